package com.welsaza.library.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
		folder.mkdirs();
		try(InputStream in = BootloaderBufferTest.class.getResourceAsStream("/" + name)) {
			Files.copy(in, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static byte[] firmware() throws IOException {
		try(InputStream in = BootloaderBufferTest.class.getResourceAsStream("/fw.bin")) {
			return in.readAllBytes();
		}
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
		new Random(1).nextBytes(firmware);
		StringBuilder hex = new StringBuilder();
		for(int address = 0 ; address < firmware.length ; address += 16) {
			byte[] line = new byte[21];
			line[0] = 16;
			line[1] = (byte) (address >> 8);
			line[2] = (byte) address;
			System.arraycopy(firmware, address, line, 4, 16);
			for(int i = 0 ; i < 20 ; i++) {
				line[20] -= line[i];
			}
			hex.append(':').append(Tools.parseByteArrayToHexString(line)).append('\n');
		}
		hex.append(":00000001FF\n");
		new File(FileHandler.DEFAULT_WORK_FOLDER).mkdirs();
		Files.writeString(new File(FileHandler.DEFAULT_WORK_FOLDER, "big.hex").toPath(), hex);

		BootloaderBuffer.storeFileToBuffer("big.hex");
		assertArrayEquals(firmware, BootloaderBuffer.getDataRecord(0));
	}

	@Test
	public void sRecordFileGivesItsHeaderAndTheSameData() throws IOException {
		toWorkFolder("fw.s19");
		BootloaderBuffer.storeFileToBuffer("fw.s19");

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
		assertArrayEquals(firmware(), Arrays.copyOf(BootloaderBuffer.getDataRecord(0), 200));
	}
}
