package com.welsaza.library.nfc.tech.chip;

import com.welsaza.library.nfc.tech.Registers;

/**
 * A total of 15 registers are defined in I/O configuration and 8 bytes of NVRAM
 * are defined for on-chip status registers.
 * 
 */
public interface SICRegisters extends Registers {

	/**
	 * The ACK value 0x1A has bit 7 clear, so it never tests as FLAG_B_NAK. It does set BIT_1,
	 * BIT_3 and BIT_4, which are also NAK cause bits, so compare a reply with this value as a
	 * whole byte, not bit by bit.
	 */
	public static final byte FLAG_B_ACK = 0x1A;

	/**
	 * This has the same value as BIT_7. The NAK cause flags below use only BIT_0 to BIT_5, so one
	 * status byte can carry this marker together with its causes. As a Java byte, 0x80 is -128, so
	 * a sign test such as b > 0 reads it as negative.
	 */
	public static final byte FLAG_B_NAK = (byte) 0x80;

	/** 1000 0000 */
	public static final byte BIT_7 = (byte) 0x80;

	/** 0100 0000 */
	public static final byte BIT_6 = (byte) 0x40;

	/** 0010 0000 */
	public static final byte BIT_5 = (byte) 0x20;

	/** 0001 0000 */
	public static final byte BIT_4 = (byte) 0x10;

	/** 0000 1000 */
	public static final byte BIT_3 = (byte) 0x08;

	/** 0000 0100 */
	public static final byte BIT_2 = (byte) 0x04;

	/** 0000 0010 */
	public static final byte BIT_1 = (byte) 0x02;

	/** 0000 0001 */
	public static final byte BIT_0 = (byte) 0x01;

	/** 0000 0000 */
	public static final byte BIT_N = (byte) 0x00; /* None*/

	/** Send this to flush the TX FIFO (it must be in the low-power state). */
	public static final byte FLAG_C_FLUSH_TX_FIFO = BIT_0;

	/** Send this to flush the RX FIFO (it must be in the low-power state). */
	public static final byte FLAG_C_FLUSH_RX_FIFO = BIT_1;

	/**
	 * Send this to clear power loss detected flag (if possible XVDD).
	 * 
	 * SICHandler.CMD_CLEAR_RF_VDD_DROPPED_FLAG.
	 */
	public static final byte FLAG_C_CLEAR_PWR_LOW_FLAG = BIT_2;

	/**
	 * Send this to clear XVDD drop flag.
	 * 
	 * SICHandler.CMD_CLEAR_RF_MIN_VDD_TRIGGER_FLAG.
	 */
	public static final byte FLAG_C_CLEAR_XVDD_DROP_FLAG = BIT_3;

	/**
	 * Send this to clear oscillator stopped flag.
	 * 
	 * SICHandler.CMD_CLEAR_OSC_STOPPED_FLAG.
	 */
	public static final byte FLAG_C_CLEAR_OSC_STOP_FLAG = BIT_4;

	/** - Downlink data flow error. */
	public static final byte FLAG_B_NAK_DL_FIFO_OVF = BIT_0;

	/** - Uplink data is empty. */
	public static final byte FLAG_B_NAK_UL_FIFO_EMP = BIT_1;

	/** Uplink data flow error. */
	public static final byte FLAG_B_NAK_UL_FIFO_OVF = BIT_2;

	/**
	 * - Hardware power is too low, not to stop supplying power to external
	 * sensors.
	 * 
	 * SICHandler.FLAG_INPUT_POWER_TRIGGERED.
	 */
	public static final byte FLAG_B_NAK_RSPW_LOW = BIT_3;

	/**
	 * - Abnormal power loss on the receiving side, do not stop supplying power
	 * to the external sensors.
	 * 
	 * SICHandler.FLAG_RF_VDD_DROPPED.
	 */
	public static final byte FLAG_B_NAK_XVDD_DROP = BIT_4;

	/** UART fault (waiting for host recovery). */
	public static final byte FLAG_B_NAK_UART_FAIL = BIT_5;

	/** 10000000 - Internal 13.56 MHz RF limit voltage adjustment threshold. */
	public static final byte ANALOG_CONFIG_RF_LIMIT_LEVEL = BIT_7;

	/** 01000000 - External 13.56 MHz RF field detection threshold. */
	public static final byte ANALOG_CONFIG_SCAP_LEVEL = BIT_6;

	/** 00100000 - External 13.56 MHz RF field detection enable. */
	public static final byte ANALOG_CONFIG_SCAP_ENABLE = BIT_5;

	/** 00010000 - Output 3.3V LDO to other pins (J2-4 to VDD_ANT5). */
	public static final byte ANALOG_CONFIG_LDO_ENABLE = BIT_4;

	/** 00001000 - Reserved; not set. */
	public static final byte ANALOG_CONFIG_LDO_DROP_LEV = BIT_3;

	/** 00000 111 - Output power intensity configuration (500 μA by default). */
	public static final byte ANALOG_CONFIG_PWR_LEV = BIT_0 | BIT_1 | BIT_2;

	/**
	 * 07H Bit2-Bit0 - External 13.56 MHz RF field detection threshold
	 * configuration.
	 */
	public static final byte ANALOG_CONFIG_RE_DET_LEV = BIT_0 | BIT_1 | BIT_2;

	/**
	 * 07H Bit2-Bit0 - 125 kHz low frequency clock output on the J2-2 foot of
	 * the Bridge Board.
	 */
	public static final byte ANALOG_CONFIG_OSC_EN = BIT_0 | BIT_1 | BIT_2;

	/** 	    00H - UART Status. */
	public static final byte REG_ADDR_UART_STATUS = (byte) 0;
	/** 	    01H - Power Status.	 */
	public static final byte REG_ADDR_POWER_STATUS = (byte) 1;
	/** 	    03H - TRXRU response time. */
	public static final byte REG_ADDR_TRXRU_RESPONSE_TIME = (byte) 3;
	/** 	    04H - UART Frame. */
	public static final byte REG_ADDR_UART_FRAME = (byte) 4;
	/**   	    05H - UART Speed: UART rate = 1.84MHz / 16 / (M + 1) / (N + 1). */
	public static final byte REG_ADDR_UART_DIVIDER_M = (byte) 5;
	/**   	    06H - UART Speed: UART rate = 1.84MHz / 16 / (M + 1) / (N + 1). */
	public static final byte REG_ADDR_UART_DIVIDER_N = (byte) 6;
	/** 	    07H - Calibrate the low-power internal oscillator.	 */
	public static final byte REG_ADDR_OSC_TUNING = (byte) 7;
	/** 	    08H - I/O Direction.	 */
	public static final byte REG_ADDR_GPIO_DIRECTION = (byte) 8;
	/** 	    09H - I/O Mode.	 */
	public static final byte REG_ADDR_GPIO_MODE = (byte) 9;
	/** 	    0AH - Get or set the I/O status. */
	public static final byte REG_ADDR_GPIO_OUT = (byte) 10;
	/** 	    0BH - Get or set the I/O status.	 */
	public static final byte REG_ADDR_GPIO_IN = (byte) 11;
	/** 	    0CH - GPIO pull-up.	 */
	public static final byte REG_ADDR_GPIO_PULLUP = (byte) 12;
	/** 	    0DH - Used to configure the peripheral.	 */
	public static final byte REG_ADDR_PERIPHERAL_CONFIG = (byte) 13;
	/** 	    0EH - Used to configure peripheral parameters. */
	public static final byte REG_ADDR_PERIPHERAL_ADJUSTMENT = (byte) 14;

	/**
	 * Date send-tag bits only via PC bridge control or enhanced RE / TG modes
	 * for register access.
	 */
	public static final byte UART_STATUS_CTS = BIT_5;
	/**
	 * Date receive-tag bits only via PC bridge control or enhanced RE / TG modes
	 * for register access.
	 */
	public static final byte UART_STATUS_RTS = BIT_4;
	/**
	 * DL FIFO UART requests the tag to send data over empty indicator
	 * 
	 * - Force the SIC45x03 to initialize or clear every flag
	 * (except for this one) within 24 times.
	 * 
	 * @see SICHandler.setNFCDeviceState() for SIC45x03 forcibly.
	 */
	public static final byte UART_STATUS_DL_FF_EMT = BIT_3;
	/**
	 * DL FIFO flow control error flags
	 * 
	 * - When this flag is "1", the initialization register clears the UART
	 * return to start downlink state.
	 */
	public static final byte UART_STATUS_DL_FF_OVF = BIT_2;
	/**
	 * LL FIFO UART Status indicates empty
	 * 
	 * - When this flag is "1", SIC45x03 chipset will set NAK_LL_FIFO_EMP, except
	 * for the NAK flag.
	 */
	public static final byte UART_STATUS_UL_FF_EMT = BIT_1;
	/**
	 * UL FIFO flow control error flags
	 * 
	 * - Flag is set to "1" when the SIC45x03 set NAK_UL_FIFO_OVF.
	 */
	public static final byte UART_STATUS_UL_FF_OVF = BIT_0;

	/** Reserved. */
	public static final byte POWER_STATUS_SCAP_RDY = BIT_4;
	/**
	 * UART is ready flag.
	 * 
	 * - When SIC45x03 can respond to commands from the host UART, the flag
	 * is set to "1".
	 */
	public static final byte POWER_STATUS_UART_RDY = BIT_3;
	/**
	 * XVDD energy ready flag.
	 * 
	 * - When XVDD to the external sensors energy value reaches a sufficient
	 * level, this position "1".
	 */
	public static final byte POWER_STATUS_XVDD_RDY = BIT_2;
	/**
	 * Input power status flags.
	 * 
	 * - When received RSPW_LOW error, this will be set to "1".
	 */
	public static final byte POWER_STATUS_RSPW_RDY = BIT_1;
	/**
	 * LDO 2.7V is turned on flag.
	 * 
	 * - When the transmit side of the LDO ON flag VDD is set "1".
	 */
	public static final byte POWER_STATUS_LDO_ON = BIT_0;

	/** 0CH - 4096 mS. */
	public static final byte TRXRU_RESPONSE_TIME_4096_MS = (byte) 0x0C;
	/** 0BH - 2048 mS. */
	public static final byte TRXRU_RESPONSE_TIME_2048_MS = (byte) 0x0B;
	/** 0AH - 1024 mS. */
	public static final byte TRXRU_RESPONSE_TIME_1024_MS = (byte) 0x0A;
	/** 09H -  512 mS. */
	public static final byte TRXRU_RESPONSE_TIME_512_MS = (byte) 0x09;
	/** 08H -  256 mS. */
	public static final byte TRXRU_RESPONSE_TIME_256_MS = (byte) 0x08;
	/** 07H -  128 mS. */
	public static final byte TRXRU_RESPONSE_TIME_128_MS = (byte) 0x07;
	/** 06H -   64 mS. */
	public static final byte TRXRU_RESPONSE_TIME_64_MS = (byte) 0x06;
	/** 05H -   32 mS. */
	public static final byte TRXRU_RESPONSE_TIME_32_MS = (byte) 0x05;
	/** 04H -   16 mS. */
	public static final byte TRXRU_RESPONSE_TIME_16_MS = (byte) 0x04;
	/** 03H -    8 mS. */
	public static final byte TRXRU_RESPONSE_TIME_8_MS = (byte) 0x03;
	/** 02H -    4 mS. */
	public static final byte TRXRU_RESPONSE_TIME_4_MS = (byte) 0x02;
	/** 01H -    2 mS. */
	public static final byte TRXRU_RESPONSE_TIME_2_MS = (byte) 0x01;
	/** 00H -    1 mS. */
	public static final byte TRXRU_RESPONSE_TIME_1_MS = (byte) 0x00;

	/** Disable odd and even check;  Stop bit is 1 bit. */
	public static final byte UART_FRAME_STOP_1_BIT = (byte) 0x00;
	/** Disable odd and even check;  Stop bit is 2 bits. */
	public static final byte UART_FRAME_STOP_2_BIT = BIT_3;
	/** Odd / even check invalidation; Stop bit is 1 bit. */
	public static final byte UART_FRAME_PARITY_NONE = (byte) 0x00;
	/** Odd / even check invalidation; odd bits = 0. */
	public static final byte UART_FRAME_PARITY_SPACE = BIT_2;
	/** Odd / even check invalidation; odd bits = 1. */
	public static final byte UART_FRAME_PARITY_MARK = BIT_2 | BIT_0;
	/** Odd / even check enable, even check. */
	public static final byte UART_FRAME_PARITY_EVEN = BIT_2 | BIT_1;
	/** Odd / even check enable, odd check. */
	public static final byte UART_FRAME_PARITY_ODD = BIT_2 | BIT_1 | BIT_0;
	
	/**
	 * This is the oscillator tuning range for REG_ADDR_OSC_TUNING. 0x00 is the highest setting and
	 * 0x0F the lowest, so the setting falls as the value rises, over 16 steps in the low four
	 * bits.
	 */
	public static final byte OSC_TUNING_HIGHEST = (byte)0x00;
	/**
	 * This is the upper end of the tuning range. Values above 0x0F fall outside the span these two
	 * constants define.
	 */
	public static final byte OSC_TUNING_LOWEST = (byte) 0x0F;

	/** Output control flag is 500 μA. */
	public static final byte PERIPHERAL_CONFIG_PW_LV_500_UA = (byte) 0x00;
	/** Output control flag is 1250 μA. */
	public static final byte PERIPHERAL_CONFIG_PW_LV_1250_UA = BIT_4;
	/** Output control flag is 2500 μA. */
	public static final byte PERIPHERAL_CONFIG_PW_LV_2500_UA = BIT_5;
	/** Output control flag is 5000 μA. */
	public static final byte PERIPHERAL_CONFIG_PW_LV_5000_UA = BIT_5 | BIT_4;
	/** PWCHK_EN for checking 13.56 MHz RF via SIC45x03L1002. */
	public static final byte PERIPHERAL_CONFIG_PWCHK_EN = BIT_2;
	/** LDO EN is for controlling LDO to the outside world. */
	public static final byte PERIPHERAL_CONFIG_LDO_EN = BIT_1;
	/**
	 * 0D Bit0 - 125 kHz low frequency clock output on the J2-2 foot of the SICs.
	 */
	public static final byte PERIPHERAL_CONFIG_OSC_EN = BIT_0;

	/** LDO voltage output control is 2.4V. */
	public static final byte PERIPHERAL_ADJUSTMENT_LDO_D_LV_2_4 = (byte) 0x00;
	/** LDO voltage output control is 2.7V. */
	public static final byte PERIPHERAL_ADJUSTMENT_LDO_D_LV_2_7 = BIT_2;
	/** Magnetic level of the output is 5.2. */
	public static final byte PERIPHERAL_ADJUSTMENT_RFLM_LV_5_2 = (byte) 0x00;
	/** the output level is 6.5. */
	public static final byte PERIPHERAL_ADJUSTMENT_RFLM_LV_6_5 = BIT_1;
	/** 2B flag. */
	public static final byte PERIPHERAL_ADJUSTMENT_2B_FLAG = (byte) 0x01;

}
