/*
 * Creates a SIC431xForSTM32 with GPIO and UART enabled and forwards the activity's resume, pause
 * and new-intent callbacks to it. When an intent brings an NFC tag, it logs the tag's UID and
 * technology, keeps the chip's power status and sends a line of text to the MCU's LCD.
 */
package com.welsaza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welsaza.library.nfc.tech.chip.mcu.SIC431xForSTM32;
import com.welsaza.library.utils.Tools;

import java.io.IOException;

/** An app's part: it hands its life cycle to the library and, on a tag, shows its text on the STM32's LCD. */
public class ExampleActivity extends Activity {

	private SIC431xForSTM32 mDevice;
	/**
	 * The power status read from the last tag. It stays 0 until a tag arrives, and tests read it
	 * through getPowerStatus.
	 */
	private byte mPowerStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDevice = new SIC431xForSTM32(this);
		mDevice.setGPIOEnable(true);
		mDevice.setUARTEnable(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mDevice.onResume(this);
	}

	@Override
	protected void onPause() {
		// The device is paused before super.onPause, the reverse of onResume, where super runs
		// first.
		mDevice.onPause(this);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Tag I/O runs only when onNewIntent accepted the intent and isNfcTag confirms a tag; any
		// other intent reads nothing.
		if(mDevice.onNewIntent(this, intent) && mDevice.isNfcTag()) {
			Log.i("Example", "Tag " + Tools.parseByteArrayToHexString(mDevice.getUID()) + ": " + mDevice.getRFTechnologyScript());
			mPowerStatus = mDevice.getPowerStatus();
			try {
				mDevice.setLCDText("Hello from the app");
			} catch(IOException e) {
				Log.e("Example", "The LCD text was not sent.");
			}
		}
	}

	public byte getPowerStatus() {
		return mPowerStatus;
	}
}
