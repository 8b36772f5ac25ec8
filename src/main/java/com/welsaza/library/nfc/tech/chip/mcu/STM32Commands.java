/*
 * Builds the byte payloads sent to a microcontroller, with one enum constant per command, each
 * overriding getBuffer(data). The generic peripheral commands run data through checkDataBuffer and
 * prefix it with the low byte of the constant's ID, returning null when the check fails. The
 * bootloader constants instead emit fixed command/complement pairs, address or length frames
 * closed by Tools.checkSum, or empty arrays. The private static helpers hold those shared frame
 * layouts, and no constant keeps state between calls because the only field is final.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

/**
 * Implements CommandsHandler through getBuffer, so a caller can ask any constant for the bytes to
 * send.
 */
public enum STM32Commands implements CommandsHandler {

    /* *** GENERIC COMMANDS FOR ALL THE MCU *** */
    GET_REGISTER(0x20) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // checkDataBuffer gets the bounds 1 and 2 for this command; when it returns true, data
            // {0x05} becomes {0x20, 0x05}, the ID byte followed by the data unchanged.
            if (checkDataBuffer(data, 1, 2)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                // A failed check gives null rather than an exception, so callers must test the
                // result before sending it.
                return null;
            }
        }
    },
    SET_REGISTER(0x21) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, 2)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    SET_PIN(0x22) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, 2)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    GPIO(0x24) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Same layout as the register commands, but the upper bound is
            // FileHandler.MAX_SIZE_PAYLOAD; the output is always one byte longer than the input.
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    UART(0x25) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    SPI(0x26) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    I2C(0x27) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    GET_ATTRIBUTE(0x28) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    SET_ATTRIBUTE(0x29) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    TIMER(0x2C) {
        @Override
        public byte[] getBuffer(byte[] data) {
            if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
                int datlen = data.length;
                byte[] buffer = new byte[datlen + 1];
                buffer[0] = getBCID();
                System.arraycopy(data, 0, buffer, 1, datlen);
                return buffer;
            } else {
                return null;
            }
        }
    },
    ADC(0x2D) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // data is never read here, so even null is accepted; the result is only the ID byte
            // {0x2D}.
            byte[] buffer = new byte[1];
            buffer[0] = getBCID();
            return buffer;
        }
    },
    /* *** STARTUP BUFFER COMMANDS LINKED TO THE BOOTLOADER *** */
    BOOTLOADER(0x4e3f5) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Returns a zero-length array rather than null, so a caller gets a frame with nothing
            // in it.
            return new byte[0];
        }
    },
    BOOTLOADER_INIT(0x4e3f6) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Returns null whatever data holds, unlike the empty arrays of the other group
            // constants.
            return null;
        }
    },
    ENTER_BOOTLOADER(0x4e3f7) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // One fixed byte with no complement and no checksum, independent of data.
            byte[] buffer = new byte[1];
            buffer[0] = 0x7f;
            return buffer;
        }
    },
    /* *** BUFFER COMMANDS LINKED TO THE BOOTLOADER *** */
    BOOTLOADER_GET(0x4e5e8) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x00;
            // Bitwise complement of the command byte, so 0x00 pairs with 0xFF and each two-byte
            // command carries its own check.
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_GET_VERSION(0x4e5f2) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x01;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_GET_ID(0x4e5fc) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x02;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_READ_MEMORY(0x4e656) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0];
        }
    },
    BOOTLOADER_READ_MEMORY_INIT(0x4e657) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x11;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_READ_MEMORY_ADDRESS(0x4e658) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Delegates to bootloaderAddress, so data must hold at least four bytes.
            return bootloaderAddress(data);
        }
    },
    BOOTLOADER_READ_MEMORY_BYTES(0x4e659) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Only data[0] is read; a null or empty array throws instead of returning null.
            return bootloaderBytes(data[0]);
        }
    },
    BOOTLOADER_GO(0x4e6ba) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0];
        }
    },
    BOOTLOADER_GO_INIT(0x4e6bb) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x21;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_GO_ADDRESS(0x4e6bc) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return bootloaderAddress(data);
        }
    },
    BOOTLOADER_WRITE_MEMORY(0x4e71e) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0];
        }
    },
    BOOTLOADER_WRITE_MEMORY_INIT(0x4e71f) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x31;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_WRITE_MEMORY_ADDRESS(0x4e720) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return bootloaderAddress(data);
        }
    },
    BOOTLOADER_WRITE_MEMORY_BYTES(0x4e721) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return bootloaderAction(data);
        }
    },
    BOOTLOADER_ERASE_MEMORY(0x4e796) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0];
        }
    },
    BOOTLOADER_ERASE_MEMORY_INIT(0x4e797) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x43;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_ERASE_MEMORY_ACTION(0x4e798) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Compares references, not contents: only the shared EREASE_MEMORY_TOTAL_MASS array
            // itself is returned as is, and it is that shared array, so writing into the result
            // changes the constant. Any other array, even one holding the same two bytes, is
            // framed by bootloaderAction.
            if (data == STM32Registers.EREASE_MEMORY_TOTAL_MASS) {
                return  data;
            } else {
                return bootloaderAction(data);
            }
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY(0x4e7a0) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0];
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY_INIT(0x4e7a1) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x44;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION(0x4e7a2) {
        @Override
        public byte[] getBuffer(byte[] data) {
            // Takes two bytes, as in the two-byte EXTENDED_EREASE_MEMORY_* constants; further
            // bytes are ignored, and the checksum is computed while buffer[2] is still zero.
            byte[] buffer = new byte[3];
            buffer[0] = data[0];
            buffer[1] = data[1];
            buffer[2] = Tools.checkSum(buffer);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS(0x4e85e) {
        @Override
        public byte[] getBuffer(byte[] data) {
            return new byte[0];
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_INIT(0x4e85f) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x63;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_NUMBER_OF_SECTORS(0x4e860) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[1];
            // The count byte is length minus one, so three sector codes give 0x02, the same first
            // byte bootloaderAction would write; an empty array gives 0xFF.
            buffer[0] = (byte) (data.length - 1);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_SECTORS_CODES(0x4e861) {
        @Override
        public byte[] getBuffer(byte[] data) {
            int dalen = data.length;
            byte[] buffer = new byte[dalen];
            // Returns a new array, so later changes to data do not alter a buffer already built.
            System.arraycopy(data, 0, buffer, 0, dalen);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_PROTECT_SECTORS_CHECKSUM(0x4e862) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[1];
            // The checksum covers only the given data and does not include the count byte unless
            // the caller puts it in data.
            buffer[0] = Tools.checkSum(data);
            return buffer;
        }
    },
    BOOTLOADER_WRITE_UNPROTECT_SECTORS(0x4e8c2) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            buffer[0] = 0x73;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_READOUT_PROTECT_SECTORS(0x4e91c) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            // The cast is needed because 0x82 is outside the signed byte range; its complement is
            // 0x7D.
            buffer[0] = (byte) 0x82;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },
    BOOTLOADER_READOUT_UNPROTECT_SECTORS(0x4e980) {
        @Override
        public byte[] getBuffer(byte[] data) {
            byte[] buffer = new byte[2];
            // Same pattern as above: 0x92 pairs with its complement 0x6D.
            buffer[0] = (byte) 0x92;
            buffer[1] = (byte) ~buffer[0];
            return buffer;
        }
    },;

    /* Attributes */
    private final int commandID;

    /* Constructor */
    private STM32Commands(int commandID) {
        // Kept as int because the bootloader IDs such as 0x4e3f5 do not fit in a byte.
        this.commandID = commandID;
    }

    /* Methods */
    public int getID() {
        return this.commandID;
    }

    public byte getBCID() {
        // The narrowing cast keeps only the low eight bits: 0x24 stays 0x24, while 0x4e3f5 gives
        // 0xF5, so for bootloader constants this value differs from getID.
        return (byte) this.commandID;
    }

    // To be override
    @Override
    public abstract byte[] getBuffer(byte[] data);

    /* Private Methods */
    private static byte[] bootloaderAddress(byte[] address) {
        // Builds a five-byte frame from the first four address bytes plus Tools.checkSum of the
        // buffer, computed while slot 4 is still zero; extra input bytes are ignored and fewer
        // than four throw ArrayIndexOutOfBoundsException.
        byte[] buffer = new byte[5];
        buffer[0] = address[0];
        buffer[1] = address[1];
        buffer[2] = address[2];
        buffer[3] = address[3];
        buffer[4] = Tools.checkSum(buffer);
        return buffer;
    }

    private static byte[] bootloaderBytes(byte data) {
        // Decrementing before the complement sends the count minus one: 0x10 becomes {0x0F, 0xF0},
        // and 0 wraps to {0xFF, 0x00}.
        data--;
        byte[] buffer = new byte[2];
        buffer[0] = data;
        buffer[1] = (byte) ~buffer[0];
        return buffer;
    }

    private static byte[] bootloaderAction(byte[] data) {
        // Frames data as length minus one, the data, then a checksum: {a, b, c} becomes {0x02, a,
        // b, c, cs}, with cs from Tools.checkSum over the buffer while its last slot is zero. The
        // count wraps in a byte, so 256 bytes and an empty array both give 0xFF.
        int dalen = data.length;
        byte[] buffer = new byte[dalen + 2];
        buffer[0] = (byte) (dalen - 1);
        System.arraycopy(data, 0, buffer, 1, dalen);
        buffer[dalen + 1] = Tools.checkSum(buffer);
        return buffer;
    }

    private static boolean checkDataBuffer (byte[] dataBuffer, int min_size, int max_size) {
        // Any exception from the null or bounds check is caught below, logged with its message and
        // turned into false, so getBuffer callers see null instead of an exception.
        try {
            Preconditions.checkNotNull(dataBuffer);
            Preconditions.checkPositionIndexes(min_size, dataBuffer.length, max_size);
            return true;
        } catch (Exception e) {
            Log.e("STM32Commands$checkDataBuffer", e.getMessage());
            return false;
        }
    }
}
