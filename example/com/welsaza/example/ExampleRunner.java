/*
 * Drives ExampleActivity through Robolectric. NFC hardware, the NFC feature and an enabled adapter
 * are set before setup, so the activity's device finds NFC on. A StandInTag intent is then
 * delivered, and the power status, the tag's chip registers and the MCU's LCD text are printed.
 */
package com.welsaza.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import com.welsaza.library.utils.Tools;
import com.welsaza.standin.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNfcAdapter;

/** Starts ExampleActivity under Robolectric with NFC on, brings it the stand-in tag and prints what the device holds. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

	@Test
	public void run() {
		// Sends log output, including the activity's Log calls, to standard output.
		ShadowLog.stream = System.out;
		ShadowNfcAdapter.setNfcHardwareExists(true);
		ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class);
		Activity activity = controller.get();
		// The NFC feature and the enabled adapter must be in place before controller.setup(),
		// which runs onCreate and onResume.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		controller.setup();

		StandInTag tag = StandInTag.nfcA(new byte[] {0x04, 0x5A, 0x11, 0x22, 0x33, 0x44, 0x55});
		// The tag arrives through onNewIntent, which makes the activity write its LCD text.
		controller.newIntent(tag.intent());

		System.out.println("Power status: " + Tools.parseByteArrayToHexString(new byte[] {controller.get().getPowerStatus()}));
		System.out.println("Chip registers 00-0E: " + Tools.parseByteArrayToHexString(tag.registers));
		System.out.println("STM32 LCD text: \"" + tag.mcu.lcdText + "\"");
		controller.pause();
	}
}
