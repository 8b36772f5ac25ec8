package com.welsaza.library.nfc.tech;

/**Provide an interface that implements registers which are used by tags I/O implementation. */
public interface Registers {

	/**
	 * The ATQA value spans two bytes, so it is an int while the other constants are bytes.
	 */
	int FLAG_NFC_ATQA = 0x4400;
		byte FLAG_NFC_SAK = 0x00;
		byte FLAG_NFC_ACK = 0x0a;
		byte FLAG_NFC_NAK= 0x0f;
	
	byte FLAG_BROADCOM = 0x7b;
	byte FLAG_CLEAN = 0x7c;
	byte FLAG_DISAPPEAR = 0x7d;
	byte FLAG_EXCEPTION = 0x7e;
	byte FLAG_UNKNOWN = 0x7f;
}
