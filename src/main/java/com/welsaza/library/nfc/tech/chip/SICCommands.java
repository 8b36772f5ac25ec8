/*
 * Builds the byte frames for the chip's commands: each constant puts an opcode, 0xB1 to 0xB6,
 * before its data and carries an ID that getID exposes. Every constant except TXRU first passes
 * the data through checkDataBuffer and returns null when that check fails.
 */
package com.welsaza.library.nfc.tech.chip;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.Preconditions;

public enum SICCommands implements CommandsHandler {

	TXRU                    (0x1F4A) {
		@Override
		public byte[] getBuffer(final byte[] data) {
			// No size check: data of any length is copied after 0xB1.
			final byte[] buffer = new byte[data.length + 1];
			buffer[0] = (byte) 0xB1;
			System.arraycopy(data, 0, buffer, 1, data.length);
			return buffer;
		}
	},
	RXUR                    (0x1F54) {
		@Override
		public byte[] getBuffer(final byte[] data) {
			// Only data[0] is kept and any further bytes are dropped; CLEAR_FLAGS and
			// READ_REGISTER_PAGE do the same.
			if(checkDataBuffer(data, 1, data.length)) {
				final byte[] buffer = new byte[2];
				buffer[0] = (byte) 0xB2;
				buffer[1] = data[0];
				return buffer;
			} return null;
		}
	},
	TRXRU                   (0x1F5E) {
		@Override
		public byte[] getBuffer(final byte[] data) {
			// The upper bound is FileHandler.MAX_SIZE_PACKET, and null data yields null because
			// its length is read inside the check.
			if(checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PACKET)) {
				final byte[] buffer = new byte[data.length + 1];
				buffer[0] = (byte) 0xB3;
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			} return null;
		}
	},
	CLEAR_FLAGS             (0x1F68) {
		@Override
		public byte[] getBuffer(final byte[] data) {
			if(checkDataBuffer(data, 1, data.length)) {
				final byte[] buffer = new byte[2];
				buffer[0] = (byte) 0xB4;
				buffer[1] = data[0];
				return buffer;
			} return null;
		}
	},
	READ_REGISTER_PAGE      (0x1F72) {
		@Override
		public byte[] getBuffer(final byte[] data) {
			if(checkDataBuffer(data, 1, data.length)) {
				final byte[] buffer = new byte[2];
				buffer[0] = (byte) 0xB5;
				buffer[1] = data[0];
				return buffer;
			} return null;
		}
	},
	WRITE_REGISTER_PAGE     (0x1F7C) {
		@Override
		public byte[] getBuffer(final byte[] data) {
			// Keeps the address and value, which are the first two bytes.
			if(checkDataBuffer(data, 2, data.length)) {
				final byte[] buffer = new byte[3];
				buffer[0] = (byte) 0xB6;
				System.arraycopy(data, 0, buffer, 1, 2);
				return buffer;
			} return null;
		}
	},
	;

	private final int commandID;

	SICCommands(final int commandID) {
		this.commandID = commandID;
	}

	public int getID() {
		return commandID;
	}

	@Override
	abstract public byte[] getBuffer(final byte[] data);

	/**
	 * Any Preconditions failure is logged with its message and reported as false instead of being
	 * thrown.
	 */
	private static boolean checkDataBuffer(byte[] data, int min_size, int max_size) {
		boolean result = false;
		try {
			Preconditions.checkNotNull(data);
			Preconditions.checkPositionIndexes(min_size, data.length, max_size);
			result = true;
		} catch (final Exception e) {
			Log.e(SICCommands.class.getSimpleName() + "$" + "checkDataBuffer", e.getMessage());
		} return result;
	}
}
