// Stand-in for the device (NFC tag, SIC431x chip, STM32) under Robolectric: not the real hardware, never part of the library.
package com.welsaza.standin;

import android.nfc.NdefMessage;
import android.nfc.tech.Ndef;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/** Stand-in device: Ndef writes go to the StandInTag of the tag, in place of the tag service. */
@Implements(Ndef.class)
public class ShadowNdef extends ShadowBasicTagTechnology {

	@RealObject
	private Ndef ndef;

	@Implementation
	protected void writeNdefMessage(NdefMessage message) throws IOException {
		StandInTag.of(ndef.getTag()).writeNdef(ndef.isConnected(), message);
	}
}
