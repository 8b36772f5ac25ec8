package com.welsaza.library.nfc.tech.optional;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.library.utils.Preconditions;

/**
 * UART Command allow self defined by user.<br>
 * Supply user by manufacturer for Serial port communication via Host MCU UART to Module.<br>
 * @see CommandsHandler
 */
public enum UARTCommands implements CommandsHandler{
	
	/** Send Data Buffer to HCE <SC>, (Host Card Emulate) */
	SEND_SINGLE_PACKET				(240101) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF0; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	SEND_SINGLE_PACKET_WITH_ACK		(240102) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF1; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	SEND_MULTIPLE_PACKET			(240103) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF2; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	SEND_MULTIPLE_PACKET_WITH_ACK	(240104) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF3; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	
	/** Receive Data Buffer from HCE <SC>, (Host Card Emulate) */
	RECEIVE_SINGLE_PACKET			(240201) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF4; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	RECEIVE_SINGLE_PACKET_WITH_ACK	(240202) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF5; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	RECEIVE_MULTIPLE_PACKET			(240203) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF6; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	RECEIVE_MULTIPLE_PACKET_WITH_ACK(240204) {
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF7; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	
	/** Write & Read NDEF-Related */
	WRITE_NDEF						(240301){
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF8; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	READ_NDEF						(240302){
		@Override
		public byte[] getBuffer(byte[] data) {
			if (checkDataBuffer(data, 1, FileHandler.MAX_SIZE_PAYLOAD)) {
				byte[] buffer = new byte[data.length+1];
				buffer[0] = (byte) 0xF9; // commandCode
				System.arraycopy(data, 0, buffer, 1, data.length);
				return buffer;
			}
			return null;
		}
	},
	
	/** Config Module */
	RESET							(240401){
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = (byte) 0xFC; // commandCode
			return buffer;
		}
	},
	SLEEP							(240402){
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = (byte) 0xFD; // commandCode
			return buffer;
		}
	},
	;
	
	/** A command id int value. */
	private final int commandID;
	
	private UARTCommands(int cID) {
		commandID = cID;
	}

	/**
	 * Returns the command's ID value.
	 * @return commandID value
	 */
	public int getID() {
		return commandID;
	}
	
	
	/**
	 * Return an byte-Array for MCU UART command.<br>
	 * May return null when the data buffer is invalid.<br>
	 * @param data: data Buffer
	 * @return The byte-array
	 */
	abstract public byte[] getBuffer(byte[] data);
	
	/**
	 * Returns true/false check of the data buffer.<br>
	 * @param data: data Buffer
	 * @param min_size: Check in your data length buffer at least this minimum size
	 * @param max_size: Check in your data length buffer at maximum size
	 * @return boolean, Return true if data buffer ok, otherwise false
	 */
	private static boolean checkDataBuffer(byte[] data, int min_size, int max_size) {
		try {
			// error buffer of null argument
			Preconditions.checkNotNull(data);
			// error buffer output of range input array
			Preconditions.checkPositionIndexes(min_size, data.length, max_size);
			return true;
		} catch (Exception e) {
			Log.e("UARTCommands$checkDataBuffer", e.getMessage());
		}
		return false;
	}
}
