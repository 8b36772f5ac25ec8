// Stand-in for the device (NFC tag, SIC431x chip, STM32) under Robolectric: not the real hardware, never part of the library.
package com.welsaza.standin;

import com.welsaza.library.nfc.tech.chip.inf.UARTHandler;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Registers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for an STM32 on the SIC431x's UART, not the real MCU. Its reset and BOOT0 lines are the
 * chip's GPIO pins: a reset with BOOT0 high starts its bootloader, which is entered with 0x7F and
 * takes Extended Erase, Write Memory, Read Memory and Go as the STM32 bootloader does. Otherwise
 * its application takes the frames of SIC431xForSTM32 (pin, LCD text, clock, file packets), keeps
 * what each one set and answers with UARTHandler's result codes.
 */
public class StandInSTM32 {

	public static final int FLASH_START = 0x08000000;
	private static final byte ACK = (byte) STM32Registers.FLAG_BL_ACK;
	private static final byte NACK = (byte) STM32Registers.FLAG_BL_NACK;

	private enum Mode { RESET, APPLICATION, BOOTLOADER_SYNC, BOOTLOADER }

	/** What the bootloader waits for: a command, then its address, then a count or data. */
	private enum Step { COMMAND, ADDRESS, COUNT, DATA, ERASE }

	public final byte[] flash = new byte[64 * 1024];
	/** Where the last Go command jumped, -1 before any. */
	public int goAddress = -1;
	public final Map<Byte, Boolean> pins = new HashMap<>();
	public String lcdText;
	/** Year - 2000, month, day, hour, minute, second. */
	public byte[] clock;
	/** The payloads of the last whole file, from its first packet to its single (last) one. */
	public byte[] file;
	/** Flash offsets whose next write does not take, though the bootloader answers ACK. */
	public final Set<Integer> weakCells = new HashSet<>();
	/** A write-protected flash: the bootloader answers NACK to erase and write, and the flash keeps its bytes. */
	public boolean writeProtected;

	private Mode mode = Mode.APPLICATION;
	private byte lines = STM32Registers.RESETPIN;
	private final ByteArrayOutputStream filePackets = new ByteArrayOutputStream();
	/** Bootloader bytes received and not yet taken by a whole step. */
	private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
	private int command;
	private int address;
	private Step step = Step.COMMAND;

	public StandInSTM32() {
		Arrays.fill(flash, (byte) 0xFF);
	}

	public boolean inBootloader() {
		return mode == Mode.BOOTLOADER_SYNC || mode == Mode.BOOTLOADER;
	}

	/** The chip's pins changed: a rising edge on the reset line restarts, in the bootloader when BOOT0 is high. */
	void setLines(byte newLines) {
		boolean wasReset = (lines & STM32Registers.RESETPIN) == 0;
		lines = newLines;
		if((lines & STM32Registers.RESETPIN) == 0) {
			mode = Mode.RESET;
		}else if(wasReset) {
			mode = (lines & STM32Registers.BOOT0PIN) != 0 ? Mode.BOOTLOADER_SYNC : Mode.APPLICATION;
			pending.reset();
			step = Step.COMMAND;
		}
	}

	/** Takes bytes from the UART and returns what the MCU sends back. */
	byte[] receive(byte[] bytes) {
		switch(mode) {
			case APPLICATION:
				return bytes.length > 0 ? new byte[] {(byte) application(bytes)} : new byte[0];
			case RESET:
				return new byte[0];
			default:
				pending.writeBytes(bytes);
				ByteArrayOutputStream answer = new ByteArrayOutputStream();
				while(bootloaderStep(answer)) {
					// each step takes its bytes from pending
				}
				return answer.toByteArray();
		}
	}

	private int application(byte[] frame) {
		byte[] payload = Arrays.copyOfRange(frame, 1, frame.length);
		switch(frame[0] & 0xff) {
			case 0x22: // SET_PIN: pin, level
				if(payload.length != 2) {
					return UARTHandler.ERR_IO_CONTROL_FAILED;
				}
				pins.put(payload[0], payload[1] != 0);
				return UARTHandler.ERR_IO_CONTROL_DONE;
			case 0x24: // GPIO: the LCD's text
				lcdText = new String(payload, StandardCharsets.US_ASCII);
				return UARTHandler.ERR_EINK_SET_TEXT_DONE;
			case 0x2C: // TIMER
				if(payload.length != 6) {
					return UARTHandler.ERR_EINK_SET_CLOCK_FAILED;
				}
				clock = payload;
				return UARTHandler.ERR_EINK_SET_CLOCK_DONE;
			case 0xF2: // SEND_MULTIPLE_PACKET: more packets of the file follow
			case 0xF0: // SEND_SINGLE_PACKET: the file's last packet
				filePackets.writeBytes(payload);
				if(frame[0] == (byte) 0xF0) {
					file = filePackets.toByteArray();
					filePackets.reset();
				}
				return UARTHandler.ERR_WRITE_DONE;
			default:
				return UARTHandler.ERR_UNKNOWN_ERROR;
		}
	}

	/** Runs one bootloader step if all its bytes are there; returns false when it must wait for more. */
	private boolean bootloaderStep(ByteArrayOutputStream answer) {
		byte[] in = pending.toByteArray();
		int used;
		if(mode == Mode.BOOTLOADER_SYNC) {
			if(in.length < 1) {
				return false;
			}
			used = 1;
			if(in[0] == 0x7F) {
				mode = Mode.BOOTLOADER;
				answer.write(ACK);
			}
		}else if(step == Step.COMMAND) {
			if(in.length < 2) {
				return false;
			}
			used = 2;
			command = in[0] & 0xff;
			boolean taken = (command == 0x11 || command == 0x21 || command == 0x31 || command == 0x44) && (in[0] ^ in[1]) == (byte) 0xFF;
			answer.write(taken ? ACK : NACK);
			if(taken) {
				step = command == 0x44 ? Step.ERASE : Step.ADDRESS;
			}
		}else if(step == Step.ADDRESS) {
			if(in.length < 5) {
				return false;
			}
			used = 5;
			address = ((in[0] & 0xff) << 24) | ((in[1] & 0xff) << 16) | ((in[2] & 0xff) << 8) | (in[3] & 0xff);
			if(xor(in, 0, 4) != in[4] || address - FLASH_START < 0 || address - FLASH_START >= flash.length) {
				answer.write(NACK);
				step = Step.COMMAND;
			}else if(command == 0x21) {
				answer.write(ACK);
				goAddress = address;
				mode = Mode.APPLICATION;
				step = Step.COMMAND;
			}else{
				answer.write(ACK);
				step = command == 0x11 ? Step.COUNT : Step.DATA;
			}
		}else if(step == Step.COUNT) { // Read Memory: N - 1 and its complement
			if(in.length < 2) {
				return false;
			}
			used = 2;
			int count = (in[0] & 0xff) + 1;
			int offset = address - FLASH_START;
			if((in[0] ^ in[1]) != (byte) 0xFF || offset + count > flash.length) {
				answer.write(NACK);
			}else{
				answer.write(ACK);
				answer.write(flash, offset, count);
				// The library reads one byte after the data and drops it: here, the data's XOR.
				answer.write(xor(flash, offset, count));
			}
			step = Step.COMMAND;
		}else if(step == Step.DATA) { // Write Memory: N - 1, N bytes, XOR of them all
			if(in.length < 1 || in.length < (in[0] & 0xff) + 3) {
				return false;
			}
			int count = (in[0] & 0xff) + 1;
			used = count + 2;
			int offset = address - FLASH_START;
			if(xor(in, 0, count + 1) != in[count + 1] || offset + count > flash.length || writeProtected) {
				answer.write(NACK);
			}else{
				System.arraycopy(in, 1, flash, offset, count);
				for(int i = offset ; i < offset + count ; i++) {
					if(weakCells.remove(i)) {
						flash[i] = (byte) 0xFF;
					}
				}
				answer.write(ACK);
			}
			step = Step.COMMAND;
		}else{ // ERASE: a global or bank mass erase code, then its checksum
			if(in.length < 3) {
				return false;
			}
			used = 3;
			boolean mass = in[0] == (byte) 0xFF && (in[1] & 0xff) >= 0xFD;
			if(mass && xor(in, 0, 2) == in[2] && !writeProtected) {
				Arrays.fill(flash, (byte) 0xFF);
				answer.write(ACK);
			}else{
				answer.write(NACK);
			}
			step = Step.COMMAND;
		}
		pending.reset();
		pending.write(in, used, in.length - used);
		return true;
	}

	private static byte xor(byte[] data, int from, int count) {
		byte sum = 0;
		for(int i = from ; i < from + count ; i++) {
			sum ^= data[i];
		}
		return sum;
	}
}
