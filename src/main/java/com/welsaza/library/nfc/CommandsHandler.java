package com.welsaza.library.nfc;

/**Builds the frame of one command, the form in which TypeA.nfcCommunicate sends it. */
public interface CommandsHandler {

	/**@return The command's frame for the given data, or {@code null} when the data is not valid for it. */
	byte[] getBuffer(byte[] data);
}
