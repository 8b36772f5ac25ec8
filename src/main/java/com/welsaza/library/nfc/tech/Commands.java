package com.welsaza.library.nfc.tech;

import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.utils.Preconditions;

/**Handles tag I/O messages. */
public enum Commands implements CommandsHandler {
	
	REQA(0xfaa) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = 0x26; /**REQA command */
			return buffer;
		}
		
	},
	
	WUPA(0xfb4) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = 0x52; /**WUPA command */
			return buffer;
		}
		
	},

	ANTICOLLISION(0xfbe) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = 0x00; /**Common command */
			return buffer;
		}
		
	},
	
	/**
	 * NVB 0x20 means two whole bytes are sent (SEL and NVB) and no extra bits.
	 */
	ANTICOLLISION_LEVEL1(0xfbf) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[2];
			buffer[0] = (byte)0x93; /**Only 1st cascade level */
			buffer[1] = (byte)0x20; /**NVB(1 Byte for cascade level 1: SEL + NVB) */
			return buffer;
		}
		
	},
	
	ANTICOLLISION_LEVEL2(0xfc0) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[2];
			buffer[0] = (byte)0x95; /**Only 2nd cascade level */
			buffer[1] = (byte)0x20; /**NVB(1 Byte for cascade level 2: SEL + NVB)*/
			return buffer;
		}
		
	},
	
	SELECTED(0xfc8) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = 0x00; /**Common command */
			return buffer;
		}
		
	},
	
	/**
	 * data needs at least 4 bytes or arraycopy throws; there is no length check here. The result
	 * is 93 70 88 d0 d1 d2 d3, where NVB 0x70 counts these 7 bytes.
	 */
	SELECTED_LEVEL1(0xfc9) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[7];
			buffer[0] = (byte)0x93; /**Only 1st cascade level */
			buffer[1] = (byte)0x70; /**NFC choice header to validate the select command */
			buffer[2] = (byte)0x88; /**Cascade tag */
			System.arraycopy(data, 0, buffer, 3, 4); /**Up to 1st cascade level */
			return buffer;
		}
		
	},

	/**
	 * data needs at least 5 bytes, giving 95 70 d0 d1 d2 d3 d4.
	 */
	SELECTED_LEVEL2(0xfca) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[7];
			buffer[0] = (byte)0x95; /**Only 2nd cascade level */
			buffer[1] = (byte)0x70; /**NFC choice header to validate the select command */
			System.arraycopy(data, 0, buffer, 2, 5); /**From 1st to 2nd cascade levels */
			return buffer;
		}
		
	},
	
	IDLE_STATE(0xfd2) {
		@Override
		public byte[] getBuffer(byte[] data) {
			
			// Only data[0] is used. When the check fails the result is null, so callers must test
			// for null.
			if(checkDataBuffer(data, 1, data.length)) {
				byte[] buffer = new byte[2];
				buffer[0] = 0x50;
				buffer[1] = data[0];
				return buffer;
			}
			
			return null;
		}
		
	},
	
	READ_EEPROM(0xfdc) {
		@Override
		public byte[] getBuffer(byte[] data) {
			
			// Only data[0] is used, placed after 0x30.
			if(checkDataBuffer(data, 1, data.length)) {
				byte[] buffer = new byte[2];
				buffer[0] = 0x30;
				buffer[1] = data[0];
				return buffer;
			}
			
			return null;
		}
		
	},
	
	WRITE_EEPROM(0xfe6) {
		@Override
		public byte[] getBuffer(byte[] data) {
			
			// Exactly 5 bytes are copied, giving a2 d0 d1 d2 d3 d4; any further bytes are ignored.
			if(checkDataBuffer(data, 5, data.length)) {
				byte[] buffer = new byte[6];
				buffer[0] = (byte)0xa2;
				System.arraycopy(data, 0, buffer, 1, 5);
				return buffer;
			}
			
			return null;
		}
		
	},
	
	COMPATIBILITY_WRITE_EEPROM(0xff0) {
		@Override
		public byte[] getBuffer(byte[] data) {
			byte[] buffer = new byte[1];
			buffer[0] = 0x00;
			return buffer;
		}
		
	},

	COMPATIBILITY_WRITE_EEPROM_ADDRESS(0xff1) {
		@Override
		public byte[] getBuffer(byte[] data) {
			
			// At least 5 bytes are required, yet only data[0] goes into the buffer.
			if(checkDataBuffer(data, 5, data.length)) {
				byte[] buffer = new byte[2];
				buffer[0] = (byte)0xa0;
				buffer[1] = data[0];
				return buffer;
			}
			
			return null;
		}
		
	},
	
	COMPATIBILITY_WRITE_EEPROM_DATA(0xffc) {
		@Override
		public byte[] getBuffer(byte[] data) {
			
			// Only the first 16 bytes are copied; longer input is cut off.
			if(checkDataBuffer(data, 16, data.length)) {
				byte[] buffer = new byte[16];
				System.arraycopy(data, 0, buffer, 0, 16);
				return buffer;
			}
			
			return null;
		}
		
	};
	
	/**Unique command identifier. */
	private final int commandID;
	
	/**Mainly secure the building of tag I/O messages. */
	private Commands(int id) {
		this.commandID = id;
	}
	
	/**@return Unique command identifier. */
	public int getID() {
		return commandID;
	}
	
	/**@return Tag I/O messages returned as byte buffer. */
	@Override
	public abstract byte[] getBuffer(byte[] data);
	
	/**@return Whether data length or its null value is accurate or not. */
	private static boolean checkDataBuffer(byte[] data, int lengthMin, int lengthMax) {
		
		try{
			Preconditions.checkNotNull(data);
			// With lengthMax passed as data.length, the call tests lengthMin against the actual
			// length. A failure is logged and returned as false.
			Preconditions.checkPositionIndexes(lengthMin, data.length, lengthMax);
			return true;
		}catch(Exception e) {
			Log.e("Commands$checkDataBuffer", e.getMessage());
		}
		
		return false;
	}
}
