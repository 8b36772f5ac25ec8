package com.welsaza.library.nfc.tech.chip.inf;

/**
 * This interface is used to handle the external GPIO pins.
 * 
 */
public interface GPIOHandler {

	/** All GPIO pins. */
	public static final byte PIN_GPIO_ALL = (byte) 0xFF;
	
	/**
	 * There is one bit per pin, in the same layout as the BIT_n masks in SICRegisters. PIN_GPIO_n
	 * equals 1 << n, matching the b7-for-p7 order of the direction byte. OR-ing all eight gives
	 * PIN_GPIO_ALL (0xFF).
	 */
	public static final byte PIN_GPIO_7 = (byte) 0x80;
	public static final byte PIN_GPIO_6 = (byte) 0x40;
	public static final byte PIN_GPIO_5 = (byte) 0x20;
	public static final byte PIN_GPIO_4 = (byte) 0x10;
	public static final byte PIN_GPIO_3 = (byte) 0x08;
	public static final byte PIN_GPIO_2 = (byte) 0x04;
	public static final byte PIN_GPIO_1 = (byte) 0x02;
	public static final byte PIN_GPIO_0 = (byte) 0x01;

	/**
	 * These function pin masks reuse the GPIO bit values. PIN_UART_RX is the bit of PIN_GPIO_2,
	 * PIN_UART_TX that of PIN_GPIO_1, PIN_UART_RTS that of PIN_GPIO_3, PIN_RF_BUSY that of
	 * PIN_GPIO_4 and PIN_PWR_RDY that of PIN_GPIO_5.
	 */
	public static final byte PIN_UART_RX = (byte) 0x04;
	/**
	 * PIN_UART_CTS and PIN_RF_DETECT both hold 0x01, the bit of PIN_GPIO_0, so a mask test alone
	 * cannot tell them apart.
	 */
	public static final byte PIN_UART_CTS = (byte) 0x01;
	public static final byte PIN_PWR_RDY = (byte) 0x20;
	public static final byte PIN_RF_BUSY = (byte) 0x10;
	public static final byte PIN_UART_RTS = (byte) 0x08;
	public static final byte PIN_UART_TX = (byte) 0x02;
	public static final byte PIN_RF_DETECT = (byte) 0x01;

	/**
	 * These are per-pin argument values, not masks. 0 and 1 match the bit meaning in the direction
	 * byte (1 = output), so output on PIN_GPIO_3 corresponds to 0x08 in that byte.
	 */
	public static final byte DIRECTION_INPUT = (byte) 0x00;
	public static final byte DIRECTION_OUTPUT = (byte) 0x01;

	/**
	 * 0 selects plain GPIO and 1 the function mode. They are passed as the mode argument, not
	 * combined as a bit mask.
	 */
	public static final byte GPIO_MODE = (byte) 0x00;
	public static final byte FUNCTION_MODE = (byte) 0x01;

	/**
	 * These are level values for setGPIOBitOut. They are 0 and 1 rather than bit masks, so they
	 * are not OR-ed with PIN_GPIO_n.
	 */
	public static final byte LOGIC_LOW = (byte) 0x00;
	public static final byte LOGIC_HIGH = (byte) 0x01;

	/**
	 * Initialize the GPIO pins of the device.
	 * 
	 * Initially all pins are in input mode.
	 */
	public void initGPIO();

	/** 
	 * Configure one or all GPIO pins of the device.
	 * @param pin - Specifies which GPIO pin to be configured:<p>
	 * GPIOHandler.PIN_GPIO_0 to PIN_GPIO_7 or GPIOHandler.PIN_GPIO_ALL for all pins.
	 * @param direction - Set direction input, or output:<p>
	 * GPIOHandler.DIRECTION_INPUT (0) or GPIOHandler.DIRECTION_OUTPUT (1).
	 * @param mode - Set GPIO or function mode:<p>
	 * GPIOHandler.GPIO_MODE (0) or GPIOHandler.FUNCTION_MODE (1).
	 * @return SICHandler.ERR_SUCCESS if successful, an error value in the other
	 * case.
	 */
	public byte configGPIO(int pin, int direction, int mode);

	/**
	 * Get the direction of the GPIO pins.
	 * 
	 * @return A byte variable in which each bit corresponds to a certain pin
	 * (0 = Input; 1 = Output):<p>
	 * 
	 * - b7 for p7; b0 for p0.
	 */
	public byte getGPIODirection();

	/**
	 * Set the direction of the GPIO pins.
	 * 
	 * @param direction - A byte variable in which each bit corresponds to
	 * a certain pin (0 = Input; 1 = Output):<p>
	 * 
	 * - b7 for p7; b0 for p0.
	 */
	public void setGPIODirection(byte direction);

	/**
	 * Configure GPIO pin direction.
	 * 
	 * @param pin - Specifies which GPIO pin to be configured:<p>
	 * GPIOHandler.PIN_GPIO_0 to PIN_GPIO_7 or GPIOHandler.PIN_GPIO_ALL for all pins.
	 * @param direction - Set direction input, or output:<p>
	 * GPIOHandler.DIRECTION_INPUT (0) or GPIOHandler.DIRECTION_OUTPUT (1).
	 */
	public void setGPIOBitDirection(int pin, int direction);

	/** Get GPIO mode. */
	public byte getGPIOMode();

	/** Set GPIO mode. */
	public void setGPIOMode(byte mode);

	/**
	 * Configure GPIO pin mode.
	 * 
	 * @param pin - Specifies which GPIO pin to be configured:<p>
	 * GPIOHandler.PIN_GPIO_0 to PIN_GPIO_7 or GPIOHandler.PIN_GPIO_ALL for all pins.
	 * @param mode - Set GPIO or function mode:<p>
	 * GPIOHandler.GPIO_MODE (0) or GPIOHandler.FUNCTION_MODE (1).
	 */
	public void setGPIOBitMode(int pin, int mode);

	/** Get GPIO out. */
	public byte getGPIOOut();

	/** Set GPIO out. */
	public void setGPIOOut(byte out);

	/** Configure GPIO pin out level. */
	public void setGPIOBitOut(int pin, int value);

}
