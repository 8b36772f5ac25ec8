/*
 * Tests TypeNdef writing a message of one text record and one app record to StandInTag NDEF tags:
 * writable, read-only, too small and NDEF-formatable ones, and with records removed. onTag()
 * delivers the tag and adds the two records, so every test starts with them queued.
 */
package com.welsaza.library.nfc.tech.mandatory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.nfc.NdefRecord;

import com.welsaza.standin.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class TypeNdefTest {

	private static final byte[] UID = {0x04, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06};

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	private TypeNdef onTag(StandInTag tag) throws Exception {
		TypeNdef ndef = new TypeNdef(activity);
		assertTrue(ndef.onNewIntent(activity, tag.intent()));
		ndef.addRecords(TypeNdef.createTextRecord("hi"));
		ndef.addRecords(TypeNdef.createAppRecord("com.welsaza.example"));
		return ndef;
	}

	@Test
	public void textAndAppRecordsAreWrittenToAWritableTag() throws Exception {
		// Capacity 128 and writable, going by the read-only and too-small cases below.
		StandInTag tag = StandInTag.ndef(UID, 128, true);
		TypeNdef ndef = onTag(tag);
		assertEquals("org.nfcforum.ndef.type2", ndef.getType());

		assertTrue(ndef.writeNDEF());
		NdefRecord[] written = tag.ndefMessage.getRecords();
		// A text record's payload is status byte 2 (the length of the language code), then "en",
		// then the text.
		assertArrayEquals(new byte[] {2, 'e', 'n', 'h', 'i'}, written[0].getPayload());
		assertArrayEquals(NdefRecord.RTD_TEXT, written[0].getType());
		// The app record's payload is the package name as bytes.
		assertEquals("com.welsaza.example", new String(written[1].getPayload()));
	}

	@Test
	public void readOnlyAndTooSmallTagsAreNotWritten() throws Exception {
		StandInTag readOnly = StandInTag.ndef(UID, 128, false);
		// Neither tag is written; writeNDEF returns false instead of throwing.
		assertFalse(onTag(readOnly).writeNDEF());
		StandInTag small = StandInTag.ndef(UID, 10, true);
		assertFalse(onTag(small).writeNDEF());
		assertNull(readOnly.ndefMessage);
		assertNull(small.ndefMessage);
	}

	@Test
	public void aFormatableTagIsFormattedWithTheMessageAlsoAfterAnNdefTag() throws Exception {
		StandInTag tag = StandInTag.ndefFormatable(UID);
		assertTrue(onTag(tag).writeNDEF());
		assertEquals(2, tag.ndefMessage.getRecords().length);

		StandInTag ndefTag = StandInTag.ndef(new byte[] {0x04, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, 0x0f}, 128, true);
		TypeNdef ndef = onTag(ndefTag);
		StandInTag next = StandInTag.ndefFormatable(new byte[] {0x04, 0x1a, 0x1b, 0x1c, 0x1d, 0x1e, 0x1f});
		// The same TypeNdef moves on to a formatable tag; writeNDEF formats it with the message
		// and leaves the earlier tag unwritten.
		assertTrue(ndef.onNewIntent(activity, next.intent()));
		assertTrue(ndef.writeNDEF());
		assertEquals(2, next.ndefMessage.getRecords().length);
		assertNull(ndefTag.ndefMessage);
	}

	@Test
	public void removeRecordsKeepsTheOthersAndNoRecordsIsAnError() throws Exception {
		StandInTag tag = StandInTag.ndef(UID, 128, true);
		TypeNdef ndef = onTag(tag);
		ndef.addRecords(TypeNdef.createTextRecord("last"));
		// Removing index 1 drops the app record; index 5 is out of range and changes nothing, as
		// the two records written below show.
		ndef.removeRecords(1);
		ndef.removeRecords(5);
		assertTrue(ndef.writeNDEF());
		NdefRecord[] written = tag.ndefMessage.getRecords();
		assertEquals(2, written.length);
		assertArrayEquals(new byte[] {2, 'e', 'n', 'l', 'a', 's', 't'}, written[1].getPayload());

		ndef.removeRecords(0);
		ndef.removeRecords(0);
		// With no records left, writeNDEF throws IOException instead of returning false.
		assertThrows(IOException.class, ndef::writeNDEF);
	}
}
