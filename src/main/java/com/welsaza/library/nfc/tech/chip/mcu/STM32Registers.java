/*
 * Constants for STM32Commands and code that extends UARTHandler: single-bit line values,
 * bootloader reply flags and fixed erase payloads. EREASE_MEMORY_TOTAL_MASS is one shared array
 * that STM32Commands matches by reference, so callers must pass this exact object.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;

public interface STM32Registers extends UARTHandler {

    /* Control lines */
    byte BOOT0PIN = (byte) 0x20;
    byte RESETPIN = (byte) 0x80;

    /* Bootloader configuration flag */
    public static final int FLAG_BL_NULL = 0;
    public static final int FLAG_BL_ACK = 0x79;
    public static final int FLAG_BL_NACK = 0x1f;

    /* Bootloader data buffer for erease operation */
    public static final byte[] EREASE_MEMORY_TOTAL_MASS = initEreaseMemoryTotalMass();
    public static final byte[] EXTENDED_EREASE_MEMORY_GLOBAL_MASS = {(byte) 0xFF, (byte) 0xFF};
    public static final byte[] EXTENDED_EREASE_MEMORY_BANK_1 = {(byte) 0xFF, (byte) 0xFE};
    public static final byte[] EXTENDED_EREASE_MEMORY_BANK_2 = {(byte) 0xFF, (byte) 0xFD};

    private static byte[] initEreaseMemoryTotalMass() {
        // Only the first byte is set, so the array is {0xFF, 0x00}.
        byte[] trme = new byte[2];
        trme[0] = (byte) 0xFF;
        return trme;
    }

}
