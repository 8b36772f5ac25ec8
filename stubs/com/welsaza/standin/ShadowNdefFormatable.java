// Stand-in for the device (NFC tag, SIC431x chip, STM32) under Robolectric: not the real hardware, never part of the library.
package com.welsaza.standin;

import android.nfc.NdefMessage;
import android.nfc.tech.NdefFormatable;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

/** Stand-in device: formatting writes the message to the StandInTag of the tag, in place of the tag service. */
@Implements(NdefFormatable.class)
public class ShadowNdefFormatable extends ShadowBasicTagTechnology {

	@RealObject
	private NdefFormatable formatable;

	@Implementation
	protected void format(NdefMessage firstMessage) throws IOException {
		StandInTag.of(formatable.getTag()).writeNdef(formatable.isConnected(), firstMessage);
	}
}
