/*
 * Tests BootloaderBuffer's parsing of Intel-HEX and S-record files from
 * FileHandler.DEFAULT_WORK_FOLDER into records of start address, jump address and data, read
 * through static getters. Files are either copied from test resources by toWorkFolder(name) or
 * built line by line with hexLine and written by toWorkFolder(name, text). firmware() gives
 * fw.bin, the bytes that fw.hex and fw.s19 hold.
 */
package com.welsaza.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class BootloaderBufferTest {

	/**Copies a test resource into the work folder, where BootloaderBuffer reads it. */
	public static void toWorkFolder(String name) throws IOException {
		File folder = new File(FileHandler.DEFAULT_WORK_FOLDER);
		// Creates the work folder when it does not yet exist, so the copy has somewhere to go.
		folder.mkdirs();
		try(InputStream in = BootloaderBufferTest.class.getResourceAsStream("/" + name)) {
			// REPLACE_EXISTING lets tests copy the same resource again.
			Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static byte[] firmware() throws IOException {
		try(InputStream in = BootloaderBufferTest.class.getResourceAsStream("/fw.bin")) {
			return in.readAllBytes();
		}
	}

	/**@return An Intel-HEX line of the record type, its 16-bit address and data, with its checksum. */
	private static String hexLine(int address, int type, byte[] data) {
		// The layout is count, address high byte, address low byte, type, data, checksum, which is
		// five bytes more than the data.
		byte[] line = new byte[data.length + 5];
		line[0] = (byte) data.length;
		line[1] = (byte) (address >> 8);
		line[2] = (byte) address;
		line[3] = (byte) type;
		System.arraycopy(data, 0, line, 4, data.length);
		for(int i = 0 ; i < line.length - 1 ; i++) {
			// The checksum starts at 0 and subtracts every other byte, so all bytes of the line
			// sum to 0 mod 256; for example, count 0, address 0 and type 1 give 0xFF, as in the
			// end line :00000001FF.
			line[line.length - 1] -= line[i];
		}
		// The line is ':' followed by the bytes as upper-case hex digits and a newline.
		return ":" + Tools.parseByteArrayToHexString(line) + "\n";
	}

	private static void toWorkFolder(String name, CharSequence text) throws IOException {
		new File(FileHandler.DEFAULT_WORK_FOLDER).mkdirs();
		Files.writeString(new File(FileHandler.DEFAULT_WORK_FOLDER, name).toPath(), text);
	}

	@Test
	public void intelHexFileGivesItsRecordAddressJumpAndData() throws IOException {
		toWorkFolder("fw.hex");
		BootloaderBuffer.storeFileToBuffer("fw.hex");

		assertEquals(1, BootloaderBuffer.getLengthRecords());
		assertArrayEquals(new byte[] {0x08, 0x00, 0x00, 0x00}, BootloaderBuffer.getAddrRecord(0));
		assertArrayEquals(new byte[] {0x08, 0x00, 0x00, 0x00}, BootloaderBuffer.getJumpRecord(0));
		assertEquals(200, BootloaderBuffer.getDataLengthRecord(0));
		assertArrayEquals(firmware(), BootloaderBuffer.getDataRecord(0));
	}

	@Test
	public void aFileOfOver64KiBOfTextIsReadWhole() throws IOException {
		// 40,000 bytes at address 0 in Intel-HEX lines of 16 bytes: 110,012 characters.
		byte[] firmware = new byte[40000];
		// A fixed seed gives the same bytes on every run.
		new Random(1).nextBytes(firmware);
		StringBuilder hex = new StringBuilder();
		// There are 2,500 lines of 44 characters each (':', 42 hex digits and a newline), plus the
		// 12-character end line, which makes 110,012.
		for(int address = 0 ; address < firmware.length ; address += 16) {
			hex.append(hexLine(address, 0, Arrays.copyOfRange(firmware, address, address + 16)));
		}
		hex.append(":00000001FF\n");
		toWorkFolder("big.hex", hex);

		BootloaderBuffer.storeFileToBuffer("big.hex");
		assertArrayEquals(firmware, BootloaderBuffer.getDataRecord(0));
	}

	@Test
	public void eachSegmentKeepsItsBytesAtTheirAddressesAcrossGapsAndUpToItsTop() throws IOException {
		byte[] low = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
		byte[] top = {-1, -2, -3, -4, -5, -6, -7, -8, -9, -10, -11, -12, -13, -14, -15, -16};
		// Type-4 lines set the upper 16 address bits: 0x0800 for the first two data lines and
		// 0x0801 for the last. The data at 0x08008000 and 0x0800FFF0 form record 0, with the gap
		// between them kept at its offsets, and the line at 0x08010000 starts record 1.
		String hex = hexLine(0, 4, new byte[] {0x08, 0x00}) + hexLine(0x8000, 0, low) + hexLine(0xFFF0, 0, top)
				+ hexLine(0, 4, new byte[] {0x08, 0x01}) + hexLine(0, 0, top) + ":00000001FF\n";
		toWorkFolder("segments.hex", hex);

		BootloaderBuffer.storeFileToBuffer("segments.hex");
		assertEquals(2, BootloaderBuffer.getLengthRecords());
		assertArrayEquals(new byte[] {0x08, 0x00, (byte) 0x80, 0x00}, BootloaderBuffer.getAddrRecord(0));
		// The length is 0x0800FFF0 + 16 − 0x08008000, which is 0x8000.
		assertEquals(0x8000, BootloaderBuffer.getDataLengthRecord(0));
		assertArrayEquals(low, Arrays.copyOf(BootloaderBuffer.getDataRecord(0), 16));
		assertArrayEquals(top, Arrays.copyOfRange(BootloaderBuffer.getDataRecord(0), 0x7FF0, 0x8000));
		assertArrayEquals(new byte[] {0x08, 0x01, 0x00, 0x00}, BootloaderBuffer.getAddrRecord(1));
		assertArrayEquals(top, BootloaderBuffer.getDataRecord(1));
	}

	@Test
	public void aLineWithAWrongChecksumFailsTheFile() throws IOException {
		toWorkFolder("fw.hex");
		String hex = Files.readString(new File(FileHandler.DEFAULT_WORK_FOLDER, "fw.hex").toPath());
		// One data byte of the third line changed, its checksum kept.
		toWorkFolder("bad.hex", hex.replaceFirst(":100010005B", ":100010005C"));
		// A checksum that does not match its line makes storeFileToBuffer throw IOException for
		// the file.
		assertThrows(IOException.class, () -> BootloaderBuffer.storeFileToBuffer("bad.hex"));
	}

	@Test
	public void sRecordFileGivesItsHeaderAndTheSameData() throws IOException {
		toWorkFolder("fw.s19");
		BootloaderBuffer.storeFileToBuffer("fw.s19");

		// The header getters are called on an instance, yet a fresh one returns what the static
		// storeFileToBuffer call parsed.
		BootloaderBuffer buffer = new BootloaderBuffer();
		assertEquals("STM32 DEMO FIRMWARE ", buffer.getModuleName(0));
		assertEquals(1, buffer.getVersion(0));
		assertEquals(2, buffer.getRevision(0));
		assertEquals("made with objcopy", buffer.getTextComment(0));
		assertEquals(13, buffer.getRecordCounter(0));
		assertEquals(1, BootloaderBuffer.getLengthRecords());
		assertArrayEquals(new byte[] {0x08, 0x00, 0x00, 0x00}, BootloaderBuffer.getAddrRecord(0));
		assertArrayEquals(new byte[] {0x08, 0x00, 0x00, 0x00}, BootloaderBuffer.getJumpRecord(0));
		assertEquals(200, BootloaderBuffer.getDataLengthRecord(0));
		// Only 200 bytes are compared, so the data array may be longer than the record's length of
		// 200.
		assertArrayEquals(firmware(), Arrays.copyOf(BootloaderBuffer.getDataRecord(0), 200));
	}
}
