// Stand-in for the device (NFC tag, SIC431x chip, STM32) under Robolectric: not the real hardware, never part of the library.
package com.welsaza.standin;

import android.nfc.tech.NfcA;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/** Stand-in device: hands NfcA's exchanges to the StandInTag of the tag, in place of the tag service. */
@Implements(NfcA.class)
public class ShadowNfcA extends ShadowBasicTagTechnology {

	@RealObject
	private NfcA nfcA;

	@Implementation
	protected byte[] transceive(byte[] data) throws IOException {
		return StandInTag.of(nfcA.getTag()).transceive(nfcA.isConnected(), data);
	}

	@Implementation
	protected int getMaxTransceiveLength() {
		return 253; // what Android's NFC stack reports for NFC-A
	}

	@Implementation
	protected void setTimeout(int timeout) {
		// The stand-in answers at once.
	}
}
