/*
 * Tests TypeA's raw NFC-A exchanges on a StandInTag: EEPROM page writes and reads, the
 * compatibility write, REQA and anticollision, exchanges right after requestTag, invalid data and
 * a removed tag. nfcCommunicate takes a Commands entry and its data, returns the tag's answer or
 * null, and leaves a response flag that getResponseFlags, getShortFlag and getFlagString report.
 */
package com.welsaza.library.nfc.tech.mandatory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.nfc.TagLostException;

import com.welsaza.library.nfc.tech.Commands;
import com.welsaza.standin.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class TypeATest {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StandInTag tag = StandInTag.nfcA(new byte[] {0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66});
	private final TypeA typeA = new TypeA(activity);

	@Test
	public void pagesWrittenReadBackAndRequestGivesTheAtqa() {
		assertTrue(typeA.onNewIntent(activity, tag.intent()));

		// Write data is the page number followed by exactly four bytes.
		typeA.nfcCommunicate(Commands.WRITE_EEPROM, new byte[] {4, 1, 2, 3, 4});
		typeA.nfcCommunicate(Commands.WRITE_EEPROM, new byte[] {5, 5, 6, 7, 8});
		// A write's answer is a 4-bit ACK, which the flag reports as 0x7f with the text below.
		assertEquals(0x7f, typeA.getResponseFlags());
		assertEquals("4 bit response was ACK or NAK flag. (Programmable)", typeA.getFlagString(typeA.getResponseFlags()));
		assertTrue(typeA.sendCompleted());
		// A read of page 4 returns 16 bytes, covering pages 4 to 7, so the two writes appear as
		// its first eight bytes.
		byte[] pages = typeA.nfcCommunicate(Commands.READ_EEPROM, new byte[] {4});
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, Arrays.copyOf(pages, 8));
		assertEquals(16, pages.length);

		// The compatibility write sends the page, then 16 bytes of which the page keeps four.
		byte[] data = {6, 9, 9, 9, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
		typeA.nfcCommunicate(Commands.COMPATIBILITY_WRITE_EEPROM, data);
		assertArrayEquals(new byte[] {6, 9, 9, 9}, Arrays.copyOf(typeA.nfcCommunicate(Commands.READ_EEPROM, new byte[] {6}), 4));

		// REQA takes no data; its answer is the two-byte ATQA, whose first byte also becomes the
		// flag, 0x44.
		assertArrayEquals(new byte[] {0x44, 0x00}, typeA.nfcCommunicate(Commands.REQA, null));
		assertEquals(0x44, typeA.getResponseFlags());
		// A flag that names no condition gives " - ".
		assertEquals(" - ", typeA.getShortFlag(typeA.getResponseFlags()));
		// Anticollision ends at cascade level 2: UID3-6 and their BCC.
		assertArrayEquals(new byte[] {0x33, 0x44, 0x55, 0x66, 0x44}, typeA.nfcCommunicate(Commands.ANTICOLLISION, null));
	}

	@Test
	public void exchangesRightAfterRequestTagEndAndReadThePage() throws InterruptedException {
		typeA.onNewIntent(activity, tag.intent());
		typeA.nfcCommunicate(Commands.WRITE_EEPROM, new byte[] {4, 1, 2, 3, 4});
		byte[][] page = new byte[1][];
		// A hang spins on a busy flag and ignores interrupts: the test leaves its thread behind.
		Thread exchanges = new Thread(() -> {
			for(int i = 0 ; i < 5000 ; i++) {
				// A tag request followed at once by a read, repeated 5000 times, to reach the
				// timing where a read starts right after requestTag.
				typeA.requestTag();
				page[0] = typeA.nfcCommunicate(Commands.READ_EEPROM, new byte[] {4});
			}
		});
		// A daemon thread cannot keep the JVM alive if it hangs.
		exchanges.setDaemon(true);
		exchanges.start();
		// Waits at most 20 s; join returns either way, so isAlive decides whether the exchanges
		// hang.
		exchanges.join(20000);
		if(exchanges.isAlive()) {
			// Free the busy flag that the stuck exchange holds, so that the tests after this one run.
			((AtomicBoolean) ReflectionHelpers.getStaticField(TypeA.class, "mCriticalLongTermState")).set(false);
			fail("the exchanges hang");
		}
		// The last read still returns page 4 as it was written.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(page[0], 4));
	}

	@Test
	public void invalidDataSendsNothingAndKeepsTheFlag() {
		typeA.onNewIntent(activity, tag.intent());
		typeA.nfcCommunicate(Commands.REQA, null);
		// Two bytes, where a write needs a page number and four bytes: nothing is sent and null is
		// returned.
		assertNull(typeA.nfcCommunicate(Commands.WRITE_EEPROM, new byte[] {4, 1}));
		// The flag stays 0x44 from the REQA, so a rejected call leaves the previous exchange's
		// flag in place.
		assertEquals(0x44, typeA.getResponseFlags());
	}

	@Test
	public void aTagTakenAwayIsLost() throws Exception {
		typeA.onNewIntent(activity, tag.intent());
		tag.remove();

		assertNull(typeA.nfcCommunicate(Commands.READ_EEPROM, new byte[] {4}));
		// A read on a removed tag returns null and sets the tag-lost flag, 0x7d.
		assertEquals(0x7d, typeA.getResponseFlags());
		assertEquals("Tag lost", typeA.getShortFlag(typeA.getResponseFlags()));
		assertFalse(typeA.sendCompleted());
		assertFalse(typeA.isTagAlive());
		// Where nfcCommunicate returns null, the WithException variant throws TagLostException.
		assertThrows(TagLostException.class, () -> typeA.nfcCommunicateWithException(Commands.REQA, null));
	}
}
