/*
 * Drives an STM32 microcontroller wired behind a SIC431x NFC-to-UART bridge: it flashes firmware
 * through the MCU's UART bootloader, streams files in packets, sets pins, writes LCD text and
 * sends the clock. Every UART exchange funnels into uartFullCommands, which expands a composite
 * bootloader command into its sub-commands by calling back into the public uartCommunicate methods
 * and sends plain payloads through nfcCommunicate. Each parsed reply passes through
 * checkDataReceive, which records the bootloader ACK or NACK in a static flag that
 * isBootloaderSuccess reads after each step. bootloader runs its steps in a fixed order: reset
 * into the bootloader, mass erase, write, read back and patch, jump, then exitBootloader.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import android.app.Activity;
import android.text.format.Time;
import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.nfc.tech.chip.SIC431x;
import com.welsaza.library.nfc.tech.chip.SICCommands;
import com.welsaza.library.nfc.tech.chip.SICRegisters;
import com.welsaza.library.nfc.tech.chip.inf.GPIOHandler;
import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;
import com.welsaza.library.nfc.tech.optional.UARTCommands;
import com.welsaza.library.utils.BootloaderBuffer;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.FileUtils;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class SIC431xForSTM32 extends SIC431x implements GPIOHandler, UARTHandler {

    /**
     * Static, so every instance shares it: the bootloader reply byte seen by checkDataReceive, one
     * of FLAG_BL_ACK, FLAG_BL_NACK or FLAG_BL_NULL. It changes only when a reply is parsed, so a
     * reply that fails to parse leaves the previous value in place.
     */
    private static byte mBLResponseFlags = 0;
    /**
     * Static switch that uartFullCommands sets only around the write-memory data step, so the
     * nested call for BOOTLOADER_WRITE_MEMORY_BYTES takes the chunking branch instead of a single
     * nfcCommunicate.
     */
    private static boolean mStreaming = false;

    public SIC431xForSTM32(Activity activity) {
        super(activity);
    }

    /**
     * <p>The IC will not return any ACK</p>
     *
     * @param cmd The command to be sent to target device
     */
    @Override
    public byte[] uartCommunicate(CommandsHandler cmd) {
        // The overloads below differ only in the duplex mode, TXRU or TRXRU, and in which of
        // address and data they pass on as null.
        return uartFullCommands(SICCommands.TXRU, cmd, null, null);
    }

    @Override
    public byte[] uartCommunicate(CommandsHandler cmd, byte[] data) {
        return uartFullCommands(SICCommands.TXRU, cmd, null, data);
    }

    @Override
    public byte[] uartCommunicate(CommandsHandler cmd, byte[] addr, byte[] data) {
        return uartFullCommands(SICCommands.TXRU, cmd, addr, data);
    }

    /**
     * <p>The IC will return the ACK from UART.</p>
     *
     * @param cmd The command to be sent to target device
     */
    @Override
    public byte[] uartCommunicateWithReceiver(CommandsHandler cmd) {
        return uartFullCommands(SICCommands.TRXRU, cmd, null, null);
    }

    @Override
    public byte[] uartCommunicateWithReceiver(CommandsHandler cmd, byte[] data) {
        return uartFullCommands(SICCommands.TRXRU, cmd, null, data);
    }

    @Override
    public byte[] uartCommunicateWithReceiver(CommandsHandler cmd, byte[] addr, byte[] data) {
        return uartFullCommands(SICCommands.TRXRU, cmd, addr, data);
    }

    /**
     * Composite bootloader commands are matched first and expanded into INIT, address and data
     * sub-commands, each checked with isBootloaderSuccess; the first step without an ACK ends the
     * call and returns that step's reply. Sub-commands re-enter this method and, matching no
     * composite, fall through to the streaming or single-send branch. Any exception is logged,
     * cleanFlags runs, and whatever was received so far, possibly null, is returned.
     */
    private byte[] uartFullCommands(SICCommands duplex, CommandsHandler command, byte[] address, byte[] data) {
        int index = 0;
        byte[] receive = null;

        try {
            // Built before the branch choice; only the streaming and single-send branches send it.
            byte[] payload = command.getBuffer(data);
            if (command.equals(STM32Commands.BOOTLOADER_READ_MEMORY)) {
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY_INIT);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY_ADDRESS, address);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY_BYTES, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

            } else if (command.equals(STM32Commands.BOOTLOADER_GO)) {
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_GO_INIT);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_GO_ADDRESS, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

            } else if (command.equals(STM32Commands.BOOTLOADER_WRITE_MEMORY)) {
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY_INIT);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY_ADDRESS, address);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                // The flag is true only for this nested call and is reset right after it, even
                // when that call fails, because the nested call catches its own exceptions.
                mStreaming = true;
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY_BYTES, data);
                mStreaming = false;
                if (!isBootloaderSuccess()) {
                    return receive;
                }

            } else if (command.equals(STM32Commands.BOOTLOADER_ERASE_MEMORY)) {
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_ERASE_MEMORY_INIT);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_ERASE_MEMORY_ACTION, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

            } else if (command.equals(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY)) {
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY_INIT);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY_ACTION, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

            } else if (command.equals(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS)) {
                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_INIT);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                // The sector count and the sector codes go out in TXRU mode, which waits for no
                // UART reply; only the checksum step uses a receiver. Every step here is given the
                // same data array.
                receive = uartCommunicate(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_NUMBER_OF_SECTORS, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicate(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_SECTORS_CODES, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

                receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_PROTECT_SECTORS_CHECKSUM, data);
                if (!isBootloaderSuccess()) {
                    return receive;
                }

            } else if (mStreaming) {
                // Split the payload into chunks of at most 63 bytes
                do {
                    // Example with the 63-byte limit: a 130-byte payload goes as 63, 63 and 4
                    // bytes. The first two use TXRU, so no reply is awaited, and only the last
                    // uses the caller's duplex mode, so receive ends up holding the reply to the
                    // final chunk.
                    int size = Math.min((payload.length - index), FileHandler.MAX_SIZE_PAYLOAD);
                    byte[] payloadForSend = new byte[size];
                    System.arraycopy(payload, index, payloadForSend, 0, size);
                    index += size;
                    if (payload.length > index) {
                        receive = nfcCommunicate(SICCommands.TXRU, payloadForSend);
                    } else {
                        receive = nfcCommunicate(duplex, payloadForSend);
                    }
                    // A chunk that sendCompleted reports as unfinished stops the loop, and the
                    // latest reply is returned.
                    if (!sendCompleted()) {
                        return receive;
                    }
                } while (payload.length > index);

            } else {
                // Plain commands and bootloader sub-commands end here as one send.
                receive = nfcCommunicate(duplex, payload);
            }
        }catch (Exception e) {
            Log.e("SIC431x$uartCommunicate", e.toString());
            cleanFlags();
        }
        return receive;
    }

    @Override
    protected void checkDataReceive(byte[] buffer) {
        // The parent's handling runs first; this override only adds the bootloader flag.
        super.checkDataReceive(buffer);
        try {
            Preconditions.checkNotNull(buffer);
            // Byte 1 of the reply is taken as the bootloader response. A null buffer, or one
            // shorter than two bytes, throws; the exception is swallowed and mBLResponseFlags
            // keeps its previous value.
            if (buffer[1] == STM32Registers.FLAG_BL_ACK || buffer[1] == STM32Registers.FLAG_BL_NACK) {
                mBLResponseFlags = buffer[1];
            } else {
                mBLResponseFlags = STM32Registers.FLAG_BL_NULL;
            }
        } catch (Exception e) {
            // ignore malformed responses
        }
    }

    public boolean isBootloaderSuccess() {
        // Needs both an ACK in the last parsed reply and a live tag, so an ACK from a tag that has
        // since gone away counts as failure.
        if (mBLResponseFlags == STM32Registers.FLAG_BL_ACK && isTagAlive()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true once every ACK-checked step has passed. Any missing ACK or other exception is
     * logged, and false is returned. exitBootloader runs on both paths, so the MCU is reset out of
     * bootloader mode either way.
     */
    public boolean bootloader(String filename) {

        byte[] buffer;
        byte[][] splitData;
        byte[][] splitAddress;

        try {
            Log.i("SIC431x$bootloader", "Step 0 Check file");
            // Loads the file's records into BootloaderBuffer's static storage, which each later
            // step reads by record index.
            BootloaderBuffer.storeFileToBuffer(filename);

            Log.i("SIC431x$bootloader", "Step 1 Prepare Bootloader");
            // Both pins become outputs driven high, then RESET is pulsed low and high, so the MCU
            // restarts with BOOT0 high, which on STM32 selects the built-in system bootloader.
            setPinGPIOOutputDirection(STM32Registers.BOOT0PIN | STM32Registers.RESETPIN);
            setPinGPIOLogicHigh(STM32Registers.BOOT0PIN | STM32Registers.RESETPIN);
            setPinGPIOLogicLow(STM32Registers.RESETPIN);
            setPinGPIOLogicHigh(STM32Registers.RESETPIN);

            Log.i("SIC431x$bootloader", "Step 2 Bootloader INIT");
            uartCommunicateWithReceiver(STM32Commands.ENTER_BOOTLOADER);
            if (!isBootloaderSuccess()) throw new IOException("No ACK to Bootloader INIT");

            Log.i("SIC431x$bootloader", "Step 3 ERASE");
            // The response time is set again before the erase, write and read phases.
            // exitBootloader sets it back to 1 ms.
            setResponseTime(SICRegisters.TRXRU_RESPONSE_TIME_32_MS);
            // One extended erase of the whole flash comes before all writes, so the record loop
            // below never erases.
            buffer = STM32Registers.EXTENDED_EREASE_MEMORY_GLOBAL_MASS;
            uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_EXTENDED_ERASE_MEMORY, buffer);
            if (!isBootloaderSuccess()) throw new IOException("No ACK to ERASE");

            for (int rIndex = 0; rIndex < BootloaderBuffer.getLengthRecords(); rIndex++) {

                // Number of writes for this record, rounded up. Example with a 256-byte limit: a
                // 600-byte record at address A needs 3 sends of 256, 256 and 88 bytes, at A, A+256
                // and A+512.
                int maxSends = (int) Math.ceil(BootloaderBuffer.getDataLengthRecord(rIndex) / (double) FileHandler.MAX_SIZE_DATA_BL);
                int bytesIndex = 0;
                int recordAddress = Tools.parseByteArrayToInt(BootloaderBuffer.getAddrRecord(rIndex));

                Log.i("SIC431x$bootloader", "Step 4 WRITE End of file?");
                // Writes wait 8 ms for a reply, and the read-back below waits 64 ms.
                setResponseTime(SICRegisters.TRXRU_RESPONSE_TIME_8_MS);
                splitData = new byte[maxSends][];
                splitAddress = new byte[maxSends][];

                for (int index = 0; index < maxSends; index++) {
                    int dataLength = Math.min(BootloaderBuffer.getDataLengthRecord(rIndex) - bytesIndex, FileHandler.MAX_SIZE_DATA_BL);
                    splitData[index] = new byte[dataLength];
                    // The record's whole address plus the offset, encoded in 4 bytes.
                    splitAddress[index] = Tools.parseFixIntToByteArray(recordAddress + bytesIndex, 4);
                    System.arraycopy(BootloaderBuffer.getDataRecord(rIndex), bytesIndex, splitData[index], 0, dataLength);
                    bytesIndex += dataLength;
                }

                // Chunks are written in address order; the first chunk without an ACK aborts the
                // whole flash through the catch below.
                for (int index = 0; index < maxSends; index++) {
                    uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY, splitAddress[index], splitData[index]);
                    if (!isBootloaderSuccess()) throw new IOException("No ACK to WRITE");
                }

                Log.i("SIC431x$bootloader", "Step 5 READ End of file?");
                setResponseTime(SICRegisters.TRXRU_RESPONSE_TIME_64_MS);
                bytesIndex = 0;
                buffer = new byte[BootloaderBuffer.getDataLengthRecord(rIndex)];

                for (int index = 0; index < maxSends; index++) {
                    int dataLength = splitData[index].length;
                    // The read request carries the chunk length as a single byte. Each reply is
                    // taken to hold two leading bytes and one trailing byte around the data, so
                    // receive.length - 3 bytes are copied from offset 2, filling buffer back to
                    // back in record order.
                    byte[] packet = new byte[]{(byte) dataLength};
                    byte[] receive = uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_READ_MEMORY, splitAddress[index], packet);
                    dataLength = receive.length - 3;
                    System.arraycopy(receive, 2, buffer, bytesIndex, dataLength);
                    bytesIndex += dataLength;
                }

                // Rewrite the bytes whose read-back differs from the record
                int dataLength = 0;
                for (int index = 0; index < BootloaderBuffer.getDataLengthRecord(rIndex); index++) {
                    if (buffer[index] != BootloaderBuffer.getDataRecord(rIndex)[index]) {
                        byte[] address = Tools.parseFixIntToByteArray(recordAddress + index, 4);
                        // At most 4 bytes are rewritten from the first mismatch, fewer near the
                        // record's end. Example: in a 12-byte record with a mismatch at index 10,
                        // bytes 10 and 11 are rewritten, index becomes 11, the loop step makes it
                        // 12 and the scan ends. Rewritten bytes are not read back; only the ACK is
                        // checked.
                        dataLength = Math.min(BootloaderBuffer.getDataLengthRecord(rIndex) - index, 4);
                        byte[] dataWrite = new byte[dataLength];
                        System.arraycopy(BootloaderBuffer.getDataRecord(rIndex), index, dataWrite, 0, dataLength);

                        uartCommunicateWithReceiver(STM32Commands.BOOTLOADER_WRITE_MEMORY, address, dataWrite);
                        if (!isBootloaderSuccess()) throw new IOException("No ACK to WRITE");
                        // the loop's own step then goes to the byte right after the rewritten ones
                        index += dataLength - 1;
                    }
                }
            }

            // Once every record is written: the last record holds a HEX file's start address.
            Log.i("SIC431x$bootloader", "Step 6 Go to start address");
            // The composite GO is sent in TXRU mode and its outcome is not checked here, so the
            // method returns true once all records have been written and patched.
            uartCommunicate(STM32Commands.BOOTLOADER_GO, BootloaderBuffer.getJumpRecord(BootloaderBuffer.getLengthRecords() - 1));

        } catch (Exception e) {
            Log.e("SIC431x$Bootloader", e.toString());
            exitBootloader();
            return false;
        }
        exitBootloader();
        return true;
    }

    private void exitBootloader() {
        try {
            // BOOT0 drops before RESET is pulsed, so the MCU restarts from its normal boot source;
            // the 1 ms response time used outside bootloading is then restored.
            setPinGPIOLogicLow(STM32Registers.BOOT0PIN);                //Sync
            setPinGPIOLogicLow(STM32Registers.RESETPIN);                //Sync
            setPinGPIOLogicHigh(STM32Registers.RESETPIN);               //Sync
            setResponseTime(SICRegisters.TRXRU_RESPONSE_TIME_1_MS);
        } catch (Exception e) {
            // Failures here are only logged, so callers of bootloader never see an exception from
            // the exit sequence.
            Log.e("SIC431x$Bootloader", "Last step exit bootloader");
        }
    }

    /**
     * If the file cannot be read, divideFile returns no chunks, nothing is sent, and the result is
     * false.
     */
    public boolean fileTansfer(String filename) {
        byte[][] data = divideFile(filename);
        if (data.length == 0) return false;

        int dalen = data.length;
        int index = 0;
        // Each call either moves index on or throws, so the loop ends after the last chunk, or
        // returns false at the first chunk that sendCompleted rejects; nothing is resent.
        while (index < dalen) {
            try {
                index = fileTansfer(data, index);
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sends one chunk and returns the next index to send. Every chunk but the last is tagged
     * SEND_MULTIPLE_PACKET and the last SEND_SINGLE_PACKET, so a 3-chunk file goes as multiple,
     * multiple, single and a 1-chunk file as a lone single. When sendCompleted reports failure, it
     * throws IOException instead of returning an index.
     */
    public int fileTansfer(byte[][] data, int index) throws IOException {
        int dalen = data.length;
        if (index < dalen - 1) {
            uartCommunicate(UARTCommands.SEND_MULTIPLE_PACKET, data[index]);
        } else {
            uartCommunicate(UARTCommands.SEND_SINGLE_PACKET, data[index]);
        }
        if (sendCompleted()) {
            index++;
        } else{
            throw new IOException();
        }
        return index;
    }

    /**
     * Builds one buffer holding a header and the file bytes, then slices it into MAX_SIZE_PAYLOAD
     * chunks. Any failure, including a name without a dot or an empty file whose read returns -1
     * and makes the final arraycopy throw, gives an empty array, which fileTansfer treats as
     * failure.
     */
    public byte[][] divideFile(String fullfilename) {
        // Only what a single read call places in this 115200-byte buffer is sent.
        byte[] temp = new byte[115200];
        byte[] buffer;
        String filename;
        int fullSize;
        try {
            BufferedInputStream bufferTemp = new BufferedInputStream(new FileInputStream(fullfilename));
            filename = FileUtils.getFileNameFromFilePath(fullfilename);
            // Keeps the name up to its first dot, so "fw.v2.bin" becomes "fw"; with no dot,
            // indexOf gives -1 and substring throws.
            filename = filename.substring(0, filename.indexOf("."));
            Log.i("divideFile$Filename", filename);
            int dalen = bufferTemp.read(temp);
            // The 5 covers 3 size bytes, 1 file-type byte and 1 name-length byte.
            fullSize = dalen + 5 + filename.length();
            int ttsend = (int) Math.ceil(fullSize / (double) FileHandler.MAX_SIZE_PAYLOAD);
            buffer = new byte[fullSize];
            int offset=0;

            // Header: total size (3 bytes), file type, name length, name
            System.arraycopy(Tools.parseFixIntToByteArray(fullSize + ttsend, 3), 0, buffer, offset, 3);
            offset += 3;
            buffer[offset++] = (byte)FileUtils.getFileTypeFromFile(fullfilename);
            buffer[offset++] = (byte)filename.length();
            System.arraycopy(Tools.parseHexStringToByteArray(Tools.toHex(filename)), 0, buffer, offset, filename.length());
            offset += filename.length();
            System.arraycopy(temp, 0, buffer, offset, dalen);
            bufferTemp.close();
        } catch (FileNotFoundException e) {
            Log.i("SIC431x$divideFile", e.toString());
            return new byte[0][0];
        } catch (Exception e) {
            Log.i("SIC431x$divideFile", e.toString());
            return new byte[0][0];
        }

        // Gives the same chunk count as ttsend; the last chunk takes the remainder.
        int length = (int) Math.ceil(fullSize / (double) FileHandler.MAX_SIZE_PAYLOAD);
        byte[][] data = new byte[length][];
        int offset = 0;
        for(int i = 0; i < length; i++) {
            int dalen = Math.min(fullSize - offset, FileHandler.MAX_SIZE_PAYLOAD);
            data[i] = new byte[dalen];
            System.arraycopy(buffer, offset, data[i], 0, dalen);
            offset += dalen;
        }
        return data;
    }

    public void mcuIOControl(byte spin, boolean logic) throws IOException {
        // The pin state goes as a full byte, 0xFF for high and 0x00 for low, after the pin id in
        // spin.
        byte checked = (byte) (logic ? 0xFF : 0x00);
        uartCommunicate(STM32Commands.SET_PIN, new byte[]{spin, checked});
        if (sendCompleted()) {
            cleanFlags();
        } else{
            throw new IOException();
        }
    }

    /**
     * Sends the text as US-ASCII; an empty string becomes one space, so the command never carries
     * an empty payload. A null text throws NullPointerException to the caller. Flags are cleared
     * after a completed send and after an encoding error, but not when the IOException is thrown.
     */
    public void setLCDText(String text) throws IOException {
        try {
            byte[] payload = text.getBytes("US-ASCII");
            if (payload == null || payload.length == 0) {
                payload = new byte[]{0x20};
            }
            uartCommunicate(STM32Commands.GPIO, payload);
            if (!sendCompleted()) {
                throw new IOException();
            }
            cleanFlags();
        } catch (UnsupportedEncodingException e) {
            cleanFlags();
        }
    }

    public void sendCurrentTimeViaUART() {
        // Time.month is 0-based, so it is sent plus one, and the year goes in one byte as an
        // offset from 2000. The result of the send is not checked.
        Time today = new Time(Time.getCurrentTimezone());
        today.setToNow();
        uartCommunicate(STM32Commands.TIMER,
                new byte[]{(byte)(today.year - 2000), (byte)(today.month + 1), (byte)today.monthDay,
                        (byte)today.hour, (byte)today.minute, (byte)today.second});
    }
}
