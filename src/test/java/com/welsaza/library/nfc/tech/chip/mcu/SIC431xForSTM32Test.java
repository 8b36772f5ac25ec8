/*
 * Tests SIC431xForSTM32 end to end against a StandInTag with an STM32 behind its UART. It covers
 * flashing Intel-HEX and S-record files through the STM32 bootloader and starting them, writing
 * again the flash bytes that did not take, the pin, LCD and clock commands, and file transfer with
 * its header. Every test first calls onTag(), which enables UART before delivering the intent;
 * flashed(n) copies the first n bytes of the MCU's flash for comparison with fw.bin.
 */
package com.welsaza.library.nfc.tech.chip.mcu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.welsaza.library.utils.BootloaderBufferTest;
import com.welsaza.library.utils.FileHandler;
import com.welsaza.standin.StandInSTM32;
import com.welsaza.standin.StandInTag;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SIC431xForSTM32Test {

	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final StandInTag tag = StandInTag.nfcA(new byte[] {0x04, 0x32, 0x10, 0x20, 0x30, 0x40, 0x50});
	private final SIC431xForSTM32 stm32 = new SIC431xForSTM32(activity);

	private void onTag() {
		stm32.setUARTEnable(true);
		assertTrue(stm32.onNewIntent(activity, tag.intent()));
	}

	private byte[] flashed(int length) {
		byte[] flash = new byte[length];
		System.arraycopy(tag.mcu.flash, 0, flash, 0, length);
		return flash;
	}

	@Test
	public void aHexFileIsFlashedAndStartedAndAMissingFileOrAProtectedFlashFails() throws IOException {
		onTag();
		assertFalse(stm32.bootloader("missing.hex"));
		// A missing file fails before anything is written, and the flash keeps its initial 0xFF
		// bytes.
		assertArrayEquals(new byte[] {-1, -1, -1, -1}, flashed(4));
		// Android's Log throws on a null message.
		assertNotNull(ShadowLog.getLogsForTag("SIC431x$Bootloader").get(0).msg);

		// The resource is copied into FileHandler.DEFAULT_WORK_FOLDER, where bootloader() finds it
		// by its bare name.
		BootloaderBufferTest.toWorkFolder("fw.hex");
		assertTrue(stm32.bootloader("fw.hex"));
		assertArrayEquals(BootloaderBufferTest.firmware(), flashed(200));
		// After flashing, execution starts at the record's jump address, the flash start, and the
		// MCU leaves its bootloader.
		assertEquals(StandInSTM32.FLASH_START, tag.mcu.goAddress);
		assertFalse(tag.mcu.inBootloader());

		// The bootloader answers NACK to the erase and the writes.
		tag.mcu.writeProtected = true;
		// A rejected erase or write fails the run, yet the MCU is still taken out of its
		// bootloader.
		assertFalse(stm32.bootloader("fw.hex"));
		assertFalse(tag.mcu.inBootloader());
		tag.mcu.writeProtected = false;

		tag.remove();
		// With the tag gone, bootloader returns false instead of throwing.
		assertFalse(stm32.bootloader("fw.hex"));
	}

	@Test
	public void bytesThatDidNotTakeAreWrittenAgainEachOne() throws IOException {
		onTag();
		BootloaderBufferTest.toWorkFolder("fw.hex");
		// Two cells, the second right after the four bytes that a rewrite of the first sends.
		tag.mcu.weakCells.add(0x10);
		// The full match with fw.bin below shows that both weak cells ended up with the right
		// bytes.
		tag.mcu.weakCells.add(0x14);
		assertTrue(stm32.bootloader("fw.hex"));
		assertArrayEquals(BootloaderBufferTest.firmware(), flashed(200));
	}

	@Test
	public void anSRecordFileFlashesTheSameBytes() throws IOException {
		onTag();
		BootloaderBufferTest.toWorkFolder("fw.s19");
		// The S-record file holds the same firmware as fw.hex and lands at the same address.
		assertTrue(stm32.bootloader("fw.s19"));
		assertArrayEquals(BootloaderBufferTest.firmware(), flashed(200));
		assertEquals(StandInSTM32.FLASH_START, tag.mcu.goAddress);

		// two.s19: fw.s19, then the first 96 bytes of fw.bin at 0x08004000 under a header of their own.
		BootloaderBufferTest.toWorkFolder("two.s19");
		// After a file with two blocks, the start address follows the second block, 0x4000 past
		// the flash start, while the first block's bytes stay in place.
		assertTrue(stm32.bootloader("two.s19"));
		assertArrayEquals(BootloaderBufferTest.firmware(), flashed(200));
		assertArrayEquals(Arrays.copyOf(BootloaderBufferTest.firmware(), 96), Arrays.copyOfRange(tag.mcu.flash, 0x4000, 0x4000 + 96));
		assertEquals(StandInSTM32.FLASH_START + 0x4000, tag.mcu.goAddress);
	}

	@Test
	public void aHexFileAfterABootSectorIsFlashedAtItsOwnAddress() throws IOException {
		onTag();
		// app.hex: the first 96 bytes of fw.bin, made with objcopy --change-addresses 0x08004000.
		BootloaderBufferTest.toWorkFolder("app.hex");
		// The file's own addresses put the data 0x4000 past the flash start, and the jump goes to
		// the same place.
		assertTrue(stm32.bootloader("app.hex"));
		assertArrayEquals(Arrays.copyOf(BootloaderBufferTest.firmware(), 96), Arrays.copyOfRange(tag.mcu.flash, 0x4000, 0x4000 + 96));
		assertEquals(StandInSTM32.FLASH_START + 0x4000, tag.mcu.goAddress);
	}

	@Test
	public void pinTextAndClockAreSetOnTheMcu() throws IOException {
		onTag();
		// Sets pin 5 high on the MCU; its pins map keeps the last state sent for each pin.
		stm32.mcuIOControl((byte) 5, true);
		assertEquals(true, tag.mcu.pins.get((byte) 5));
		stm32.setLCDText("Hello");
		assertEquals("Hello", tag.mcu.lcdText);
		stm32.setLCDText("");
		// An empty text reaches the LCD as a single space.
		assertEquals(" ", tag.mcu.lcdText);

		stm32.sendCurrentTimeViaUART();
		// The Android clock, which stands still under Robolectric.
		ZonedDateTime now = Instant.ofEpochMilli(ShadowSystem.currentTimeMillis()).atZone(ZoneId.systemDefault());
		// The clock gets six bytes in the default time zone: year minus 2000, month, day, hour,
		// minute and second.
		assertArrayEquals(new byte[] {(byte) (now.getYear() - 2000), (byte) now.getMonthValue(), (byte) now.getDayOfMonth(),
				(byte) now.getHour(), (byte) now.getMinute(), (byte) now.getSecond()}, tag.mcu.clock);

		tag.remove();
		// Once the tag is gone, both MCU commands throw IOException.
		assertThrows(IOException.class, () -> stm32.mcuIOControl((byte) 5, false));
		assertThrows(IOException.class, () -> stm32.setLCDText("Gone"));
	}

	@Test
	public void aFileIsDeliveredWholeAndAMissingOneSendsNothing() throws IOException {
		onTag();
		File folder = new File(FileHandler.DEFAULT_WORK_FOLDER);
		folder.mkdirs();
		// A missing file returns false and sends nothing, so the MCU holds no file.
		assertFalse(stm32.fileTansfer(new File(folder, "missing.txt").getPath()));
		assertNull(tag.mcu.file);

		byte[] data = new byte[100];
		for(int i = 0 ; i < data.length ; i++) {
			data[i] = (byte) i;
		}
		File file = new File(folder, "log.txt");
		Files.write(file.toPath(), data);
		assertTrue(stm32.fileTansfer(file.getPath()));

		// Size (3 bytes: 108 bytes in 2 packets), type txt, name length, name, then the data.
		byte[] header = {0, 0, 110, 0x21, 3, 'l', 'o', 'g'};
		byte[] expected = new byte[header.length + data.length];
		System.arraycopy(header, 0, expected, 0, header.length);
		System.arraycopy(data, 0, expected, header.length, data.length);
		// The MCU's file is the 8-byte header followed by the file's 100 bytes, unchanged.
		assertArrayEquals(expected, tag.mcu.file);
	}
}
