package com.welsaza.library.nfc.tech.chip.inf;

/**
 * This interface is used to handle the internal UART of the device.
 * 
 */
public interface UARTHandler extends GPIOHandler {

	/** 1.84 MHz. */
	public static final int SPEED_OF_UART = 1843200;

	/**
	 * These are masks for the UART frame byte: bit 3 holds the stop bits and bits 2-0 the parity.
	 * They do not overlap, so 2 stop bits with odd parity is 0x08 | 0x07 = 0x0F.
	 */
	public static final byte UART_CONFIG_STOP_BIT = (byte) 0x08;
	/**
	 * This mask covers every UART_PARITY_BIT_* value. Clearing it with ~UART_CONFIG_PARITY_BIT
	 * before OR-ing in a new parity keeps the stop bit.
	 */
	public static final byte UART_CONFIG_PARITY_BIT = (byte) 0x07;

	/**
	 * These equal UART_FRAME_STOP_1_BIT and UART_FRAME_STOP_2_BIT in SICRegisters. They differ
	 * only in bit 3, the bit UART_CONFIG_STOP_BIT selects.
	 */
	public static final byte UART_STOP_BIT_1 = (byte) 0x00;
	public static final byte UART_STOP_BIT_2 = (byte) 0x08;

	/** Data frame, no parity. */
	public static final byte UART_PARITY_BIT_NONE = (byte) 0x00;
	/** Data frame, space parity. */
	public static final byte UART_PARITY_BIT_SPACE = (byte) 0x04;
	/** Data frame, marking parity. */
	public static final byte UART_PARITY_BIT_MARK = (byte) 0x05;
	/** Data frame, even parity. */
	public static final byte UART_PARITY_BIT_EVEN = (byte) 0x06;
	/** Data frame, odd parity. */
	public static final byte UART_PARITY_BIT_ODD = (byte) 0x07;
	
	/** Uart command. */
	public static final int FLAG_ERR_CODE_UCMD = 0x7E;

	/**
	 * Result codes pair by high nibble: a low nibble of 5 means done and A means failed
	 * (0x15/0x1A, 0x35/0x3A, 0x45/0x4A, 0x55/0x5A). They are ints, so a byte read from the device
	 * must be masked with 0xFF before comparing, or values above 0x7F never match.
	 */
	public static final int ERR_IO_CONTROL_DONE = 0x015;
	/**
	 * This has the same value as FLAG_B_ACK (0x1A) in SICRegisters, so the two cannot be told
	 * apart by value alone.
	 */
	public static final int ERR_IO_CONTROL_FAILED = 0x01A;

	/**
	 * The e-ink group counts up from 0x25 for successes and from 0x2A for failures. Each DONE code
	 * plus 5 gives its FAILED code, for example 0x25 to 0x2A.
	 */
	public static final int ERR_EINK_SET_TEXT_DONE = 0x25;
	public static final int ERR_EINK_SET_CLOCK_DONE = 0x26;
	public static final int ERR_EINK_SET_DOWNCOUNT_TIMER_DONE = 0x27;

	public static final int ERR_EINK_SET_TEXT_FAILED = 0x2A;
	public static final int ERR_EINK_SET_CLOCK_FAILED = 0x2B;
	public static final int ERR_EINK_SET_DOWNCOUNT_TIMER_FAILED = 0x2C;

	public static final int ERR_WRITE_DONE = 0x35;
	public static final int ERR_WRITE_FAILED = 0x3A;

	public static final int ERR_TRANSFER_VIA_UHF_DONE = 0x45;
	public static final int ERR_TRANSFER_VIA_UHF_FAILED = 0x4A;

	public static final int ERR_READ_RETURNS_VALUES = 0x55;
	public static final int ERR_READ_FAILED = 0x5A;

	/**
	 * This value is above 0x7F, so as a Java byte it is -6. Mask with 0xFF before comparing it
	 * with this int.
	 */
	public static final int ERR_UNKNOWN_ERROR = 0xFA;

	/**
	 * Initialize the device.
	 * 
	 * Initially all pins are in GPIO/input mode and the SPEED_OF_UART is set as
	 * default baud rate (1.84 MHz).
	 */
	public void initUART();

	/** Get the baud rate of the device. 
	 * @return The value of the baud rate.
	 */
	public int getUARTBaudRate();

	/**
	 * Set a new baud rate.
	 * 
	 * @param baudRate - The value of the baud rate that has to be configured.
	 */
	public void setUARTBaudRate(int baudRate);

	/** Get the stop bits of the device. */
	public byte getUARTStopBits();

	/** Set the stop bits of the device. */
	public void setUARTStopBits(byte stopBits);

	/** Get the parity bits of the device. */
	public byte getUARTParity();

	/** Set the parity bits of the device. */
	public void setUARTParity(byte parity);

	/** Get the bit mode. */
	public byte getUARTMode();

	/** Set the bit mode. */
	public void setUARTMode(byte mode);
	
}
