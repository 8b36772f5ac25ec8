// Stand-in for the device (NFC tag, SIC431x chip, STM32) under Robolectric: not the real hardware, never part of the library.
package com.welsaza.standin;

import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import com.welsaza.library.nfc.tech.Registers;
import com.welsaza.library.nfc.tech.chip.SICRegisters;
import com.welsaza.library.nfc.tech.chip.mcu.STM32Registers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a device, not the real hardware: an NFC-A tag in the field with 16 pages of EEPROM,
 * a SIC431x NFC-to-UART bridge chip and, on the chip's UART, an STM32 ({@link StandInSTM32}). It
 * answers the frames that the library sends as the device does, keeps what they set, and keeps the
 * NDEF message written to it. ShadowNfcA, ShadowNdef and ShadowNdefFormatable hand it the calls.
 */
public class StandInTag {

	private static final Map<String, StandInTag> TAGS = new HashMap<>();
	private static final byte[] ACK = {Registers.FLAG_NFC_ACK};

	public final byte[] eeprom = new byte[16 * 4];
	/** The chip's register page, addresses 00 to 0E. */
	public final byte[] registers = new byte[15];
	public final StandInSTM32 mcu = new StandInSTM32();
	public NdefMessage ndefMessage;

	private final Tag tag;
	private boolean inField = true;
	private int compatibilityWritePage = -1;
	/** UART answers to TXRU frames, until RXUR reads them. */
	private final ByteArrayOutputStream uplink = new ByteArrayOutputStream();

	/** An NFC-A tag with the SIC431x chip. */
	public static StandInTag nfcA(byte[] uid) {
		return new StandInTag(uid, new int[] {TagTechnology.NFC_A}, new Bundle[] {nfcAExtras()});
	}

	/** An NFC-A tag that holds an NDEF message of at most maxSize bytes. */
	public static StandInTag ndef(byte[] uid, int maxSize, boolean writable) {
		Bundle ndef = new Bundle();
		ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, maxSize);
		ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, writable ? Ndef.NDEF_MODE_READ_WRITE : Ndef.NDEF_MODE_READ_ONLY);
		ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
		return new StandInTag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.NDEF}, new Bundle[] {nfcAExtras(), ndef});
	}

	/** An NFC-A tag that can be formatted for NDEF. */
	public static StandInTag ndefFormatable(byte[] uid) {
		return new StandInTag(uid, new int[] {TagTechnology.NFC_A, TagTechnology.NDEF_FORMATABLE}, new Bundle[] {nfcAExtras(), new Bundle()});
	}

	private static Bundle nfcAExtras() {
		Bundle nfcA = new Bundle();
		nfcA.putShort(NfcA.EXTRA_SAK, Registers.FLAG_NFC_SAK);
		nfcA.putByteArray(NfcA.EXTRA_ATQA, atqa());
		return nfcA;
	}

	private static byte[] atqa() {
		return new byte[] {(byte) (Registers.FLAG_NFC_ATQA >> 8), (byte) Registers.FLAG_NFC_ATQA};
	}

	private StandInTag(byte[] uid, int[] techs, Bundle[] extras) {
		tag = Tag.createMockTag(uid, techs, extras, 1);
		registers[SICRegisters.REG_ADDR_POWER_STATUS] = SICRegisters.POWER_STATUS_UART_RDY | SICRegisters.POWER_STATUS_XVDD_RDY | SICRegisters.POWER_STATUS_LDO_ON;
		TAGS.put(Arrays.toString(uid), this);
	}

	static StandInTag of(Tag tag) {
		return TAGS.get(Arrays.toString(tag.getId()));
	}

	public Tag tag() {
		return tag;
	}

	/** The intent that brings the tag to an activity. */
	public Intent intent() {
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** Takes the tag out of the field: every exchange with it then fails. */
	public void remove() {
		inField = false;
	}

	private void checkReachable(boolean connected) throws TagLostException {
		if(!connected) {
			throw new IllegalStateException("Call connect() first!");
		}
		if(!inField) {
			throw new TagLostException("Tag was lost.");
		}
	}

	void writeNdef(boolean connected, NdefMessage message) throws TagLostException {
		checkReachable(connected);
		ndefMessage = message;
	}

	byte[] transceive(boolean connected, byte[] frame) throws IOException {
		checkReachable(connected);
		if(compatibilityWritePage >= 0) {
			// Second part of a compatibility write: 16 bytes, of which the page takes the first 4.
			System.arraycopy(frame, 0, eeprom, compatibilityWritePage * 4, 4);
			compatibilityWritePage = -1;
			return ACK;
		}
		int pages = eeprom.length / 4;
		switch(frame[0] & 0xff) {
			case 0x26: // REQA
			case 0x52: // WUPA
				return atqa();
			case 0x93: // anticollision (NVB 20) or select (NVB 70), cascade level 1
			case 0x95: { // and level 2
				if(frame[1] != 0x20) {
					return new byte[] {Registers.FLAG_NFC_SAK};
				}
				// The 7-byte UID in two parts, each with its BCC: level 1 the cascade tag and UID0-2, level 2 UID3-6.
				byte[] id = tag.getId();
				byte[] part = frame[0] == (byte) 0x93 ? new byte[] {(byte) 0x88, id[0], id[1], id[2], 0} : new byte[] {id[3], id[4], id[5], id[6], 0};
				for(int i = 0 ; i < 4 ; i++) {
					part[4] ^= part[i];
				}
				return part;
			}
			case 0x30: { // READ: four pages, wrapping around
				if((frame[1] & 0xff) >= pages) {
					return new byte[] {Registers.FLAG_NFC_NAK};
				}
				byte[] data = new byte[16];
				for(int i = 0 ; i < data.length ; i++) {
					data[i] = eeprom[((frame[1] & 0xff) * 4 + i) % eeprom.length];
				}
				return data;
			}
			case 0xA2: // WRITE
			case 0xA0: // COMPATIBILITY WRITE, its data follows in the next frame
				if((frame[1] & 0xff) >= pages) {
					return new byte[] {Registers.FLAG_NFC_NAK};
				}
				if(frame[0] == (byte) 0xA0) {
					compatibilityWritePage = frame[1] & 0xff;
				}else{
					System.arraycopy(frame, 2, eeprom, (frame[1] & 0xff) * 4, 4);
				}
				return ACK;
			case 0xB0: // the chip's presence probe
			case 0xB4: // CLEAR_FLAGS
				return new byte[] {SICRegisters.FLAG_B_ACK};
			case 0xB1: // TXRU: to the UART, the answer waits in the uplink FIFO
				uplink.writeBytes(mcu.receive(Arrays.copyOfRange(frame, 1, frame.length)));
				return new byte[] {SICRegisters.FLAG_B_ACK};
			case 0xB3: { // TRXRU: to the UART, the reply carries the UART's answer
				uplink.reset();
				return withFlag(mcu.receive(Arrays.copyOfRange(frame, 1, frame.length)));
			}
			case 0xB2: { // RXUR: reads up to frame[1] bytes of the uplink FIFO
				byte[] waiting = uplink.toByteArray();
				int count = Math.min(waiting.length, frame[1] & 0xff);
				uplink.reset();
				uplink.write(waiting, count, waiting.length - count);
				return withFlag(Arrays.copyOf(waiting, count));
			}
			case 0xB5: // READ_REGISTER_PAGE
				if(!readable(frame[1])) {
					return new byte[] {SICRegisters.FLAG_B_NAK};
				}
				return new byte[] {SICRegisters.FLAG_B_ACK, frame[1] == SICRegisters.REG_ADDR_GPIO_IN ? pins() : registers[frame[1]]};
			case 0xB6: // WRITE_REGISTER_PAGE; status registers and GPIO In are read-only
				if(!readable(frame[1]) || frame[1] <= SICRegisters.REG_ADDR_POWER_STATUS || frame[1] == SICRegisters.REG_ADDR_GPIO_IN) {
					return new byte[] {SICRegisters.FLAG_B_NAK};
				}
				registers[frame[1]] = frame[2];
				mcu.setLines(pins());
				return new byte[] {SICRegisters.FLAG_B_ACK};
			default:
				throw new IOException("Transceive failed");
		}
	}

	private static boolean readable(byte address) {
		return address >= 0 && address < 15 && address != 2;
	}

	/** The flag byte then the UART's answer, or NAK with UL_FIFO_EMP when it sent nothing. */
	private static byte[] withFlag(byte[] answer) {
		if(answer.length == 0) {
			return new byte[] {(byte) (SICRegisters.FLAG_B_NAK | SICRegisters.FLAG_B_NAK_UL_FIFO_EMP)};
		}
		byte[] reply = new byte[answer.length + 1];
		reply[0] = SICRegisters.FLAG_B_ACK;
		System.arraycopy(answer, 0, reply, 1, answer.length);
		return reply;
	}

	/**
	 * The level of each GPIO pin: outputs at the level written to GPIO Out; inputs high where the
	 * chip's pull-up is on, and on the STM32's reset line, which the STM32 pulls up.
	 */
	public byte pins() {
		byte direction = registers[SICRegisters.REG_ADDR_GPIO_DIRECTION];
		byte inputsHigh = (byte) (registers[SICRegisters.REG_ADDR_GPIO_PULLUP] | STM32Registers.RESETPIN);
		return (byte) ((direction & registers[SICRegisters.REG_ADDR_GPIO_OUT]) | (~direction & inputsHigh));
	}
}
