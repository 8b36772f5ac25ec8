/*
 * Tests Nfc against Robolectric's NFC shadows: the wireless settings opening when the adapter is
 * off, foreground dispatch enabled on resume and disabled on pause, intents without a tag, and the
 * UID and technology lists of tags. Each test starts from the @Before state of NFC hardware
 * present, the NFC feature declared and the adapter enabled, and tests that need otherwise change
 * it afterwards.
 */
package com.welsaza.library.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.Looper;
import android.provider.Settings;

import com.welsaza.standin.StandInTag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcTest {

	private Activity activity;
	private NfcAdapter adapter;

	@Before
	public void nfcHardware() {
		// Set before the activity and the adapter are created, so both are made with NFC hardware
		// present.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		adapter = NfcAdapter.getDefaultAdapter(activity);
		shadowOf(adapter).setEnabled(true);
	}

	@Test
	public void withNfcOffTheWirelessSettingsAreOpened() {
		// Turns off the adapter that @Before enabled, so the Nfc constructor finds NFC disabled.
		shadowOf(adapter).setEnabled(false);
		new Nfc(activity);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void resumeEnablesForegroundDispatchWithTheFiltersAndPauseDisablesIt() {
		IntentFilter[] filters = {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
		String[][] techLists = {{NfcA.class.getName()}};
		Nfc nfc = new Nfc(activity, filters, techLists);
		// With the adapter on, constructing Nfc starts no activity.
		assertNull(shadowOf(activity).getNextStartedActivity());

		nfc.onResume(activity);
		assertSame(activity, shadowOf(adapter).getEnabledActivity());
		// assertSame checks that the very arrays given to the constructor reach foreground
		// dispatch.
		assertSame(filters, shadowOf(adapter).getFilters());
		assertSame(techLists, shadowOf(adapter).getTechLists());
		assertNull(shadowOf(adapter).getDisabledActivity());

		nfc.onPause(activity);
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void anIntentWithoutTagFindsNoTagAndDisablesDispatch() throws InterruptedException {
		Nfc nfc = new Nfc(activity);
		nfc.onResume(activity);
		// An intent without a tag is still accepted (true), but isNfcTag is false.
		assertTrue(nfc.onNewIntent(activity, new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)));
		assertFalse(nfc.isNfcTag());
		// The handler thread posts the disabling to the main thread, maybe after onNewIntent returned.
		for(int i = 0 ; i < 500 && shadowOf(adapter).getDisabledActivity() == null ; i++) {
			Thread.sleep(10);
			// Each idle runs what the handler thread has posted so far; the loop gives up after
			// about 5 s (500 × 10 ms).
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertSame(activity, shadowOf(adapter).getDisabledActivity());
	}

	@Test
	public void withoutNfcAnIntentWithoutTagIsLeftAlone() throws InterruptedException {
		// Without NFC hardware, the disabling step posted to the main thread has no adapter to act
		// on.
		ShadowNfcAdapter.setNfcHardwareExists(false);
		Nfc nfc = new Nfc(activity);
		nfc.onResume(activity);
		assertTrue(nfc.onNewIntent(activity, new Intent(Intent.ACTION_MAIN)));
		assertFalse(nfc.isNfcTag());
		// The disabling that the handler thread posts runs on the main thread, with no adapter to disable.
		for(int i = 0 ; i < 500 && shadowOf(Looper.getMainLooper()).isIdle() ; i++) {
			// Waits up to about 5 s for the handler thread's post to reach the main looper.
			Thread.sleep(10);
		}
		// A pending task shows that the post happened; idle() then runs it, and the test fails if
		// it throws.
		assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tagIntentsGiveTheTagsUidAndTechnologiesOneAfterAnother() {
		Nfc nfc = new Nfc(activity);
		StandInTag tag = null;
		// Fifty tags whose second UID byte differs check that each new intent replaces the UID,
		// not only the first one.
		for(int i = 0 ; i < 50 ; i++) {
			tag = StandInTag.ndef(new byte[] {0x04, (byte) i, 0x22, 0x33, 0x44, 0x55, 0x66}, 128, true);
			assertTrue(nfc.onNewIntent(activity, tag.intent()));
			assertTrue(nfc.isNfcTag());
			assertArrayEquals(tag.tag().getId(), nfc.getUID());
		}
		assertArrayEquals(new String[] {NfcA.class.getName(), Ndef.class.getName()}, nfc.getTechList());
		// getRFTechnology and its script both come from the last tag's tech list, NfcA followed by
		// Ndef.
		assertEquals(0x21, nfc.getRFTechnology());
		assertEquals("Provides access to NFC-A (ISO 14443-3A) properties and I/O operations.", nfc.getRFTechnologyScript());

		// A tag that started the activity is read by onCreate.
		Activity launched = Robolectric.buildActivity(Activity.class, tag.intent()).setup().get();
		Nfc onLaunch = new Nfc(launched);
		// onCreate reads the tag from the intent that launched the activity, without any
		// onNewIntent call.
		assertTrue(onLaunch.onCreate(launched));
		assertArrayEquals(tag.tag().getId(), onLaunch.getUID());
	}
}
