package com.welsaza.library.utils;

import java.nio.charset.StandardCharsets;

/**Conversions between bytes, hex strings and integers used by the commands and the bootloader. */
public final class Tools {

	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	private Tools() {
	}

	/**@return Two upper-case hex digits per byte, e.g. {0x0a, (byte) 0xff} gives "0AFF". */
	public static String parseByteArrayToHexString(byte[] data) {
		StringBuilder hex = new StringBuilder(data.length * 2);
		for(byte b : data) {
			hex.append(HEX_DIGITS[(b >> 4) & 0x0f]).append(HEX_DIGITS[b & 0x0f]);
		}
		return hex.toString();
	}

	public static String parseByteArrayToASCIIString(byte[] data) {
		return new String(data, StandardCharsets.US_ASCII);
	}

	/**An odd number of digits reads as if a 0 stood before the first, e.g. "315" gives {0x03, 0x15}. */
	public static byte[] parseHexStringToByteArray(String hex) {
		if(hex.length() % 2 != 0) {
			hex = "0" + hex;
		}
		byte[] data = new byte[hex.length() / 2];
		for(int i = 0 ; i < data.length ; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**@return The value big-endian in exactly length bytes; higher bytes are cut off. */
	public static byte[] parseFixIntToByteArray(int value, int length) {
		byte[] data = new byte[length];
		for(int i = length - 1 ; i >= 0 ; i--, value >>= 8) {
			data[i] = (byte) value;
		}
		return data;
	}

	/**@return The big-endian value of the bytes. */
	public static int parseByteArrayToInt(byte[] data) {
		int value = 0;
		for(byte b : data) {
			value = (value << 8) | (b & 0xff);
		}
		return value;
	}

	/**@return The STM32 bootloader checksum: the XOR of all bytes. */
	public static byte checkSum(byte[] data) {
		byte sum = 0;
		for(byte b : data) {
			sum ^= b;
		}
		return sum;
	}

	/**@return The hex digits of the string's bytes, e.g. "log" gives "6C6F67". */
	public static String toHex(String text) {
		return parseByteArrayToHexString(text.getBytes(StandardCharsets.US_ASCII));
	}
}
