package com.welsaza.library.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

//*	Reads Intel-HEX & S-Record files from the folder Environment.getExternalStorageDirectory()+"/SIC/"
// static class
public class BootloaderBuffer {
	/** 
	 * Initializing your folder shared, default is "/SIC/"
	 */
	private static String mPath = FileHandler.DEFAULT_WORK_FOLDER;
	
	/**
	 * This is file format include with .S19 or .HEX 
	 * <center>*</center>
	 * Directly equivalent to your file type
	 */
	private enum FILE_FORMAT {HEX, S19}
	
	// define byte types
	private static final byte START_CODE_INTEL_HEX	= ':';	// .HEX
	private static final byte START_CODE_S_RECORD	= 'S';	// .S19
	
	private static final int BUFFER_SIZE					= 		0x10000;				// a whole 64 KiB segment
	public static final int INTEL_HEX_DATA_RECORD			= 		0x0000;					// data address - 00
	public static final int INTEL_HEX_END_OF_FILE_RECORD	= 		0x0001;					// end of record - 01
	public static final int INTEL_HEX_EXTENDED_SEGMENT_ADDRESS_RECORD	= 	0x0002;			// data extension address - 02
	public static final int INTEL_HEX_START_SEGMENT_ADDRESS_RECORD		= 	0x0003;			// data jump address - 03
	public static final int INTEL_HEX_EXTENDED_LINEAR_ADDRESS_RECORD	= 	0x0004;			// data extension 32 bit linear - 04
	public static final int INTEL_HEX_START_LINEAR_ADDRESS_RECORD		= 	0x0005;			// data jump to address - 05
	public static final int S_RECORD_S0_BLOCK_HEADER		= 0x0053;					// 'S' - 83				Block Header (Vendor specific)
	public static final int S_RECORD_S1_DATA_SEQUENCE		= 0x0054;					// S=0x53, 1=0x31
	public static final int S_RECORD_S2_DATA_SEQUENCE		= 0x0055;					// S=0x53, 2=0x32
	public static final int S_RECORD_S3_DATA_SEQUENCE		= 0x0056;					// S=0x53, 3=0x33
	public static final int S_RECORD_S5_RECORD_COUNT		= 0x0058;					// S=0x53, 5=0x35, record count 16 bit
	public static final int S_RECORD_S7_END_OF_BLOCK		= 0x005A;					// S=0x53, 7=0x37
	public static final int S_RECORD_S8_END_OF_BLOCK		= 0x005B;					// S=0x53, 8=0x38
	public static final int S_RECORD_S9_END_OF_BLOCK		= 0x005C;					// S=0x53, 9=0x39
	// variables global
	private static String[] mBufferString		=		null;						// lines of the loaded file
	private static int		rIndex				= 		0;							// record array index
	private static int		bIndex				= 		0;							// buffer array index
	private static int		mFileSize			=		0;							// data size of file
	private static int		mAddressLength		=		0;							// INTEL-HEX or S19
	private static HexDataRecords[] records		;										// definition Struct storage Pointer
	private static FILE_FORMAT mFormat			= 		FILE_FORMAT.HEX;			// default is .hex
	private static BufferedInputStream mBufferedInput	=		null;				// buffer file storage
	
	/**
	 * Method store file to buffer and separate your data to {@linkplain HexDataRecords}.<br>
	 * @param sFilename
	 * @throws IOException
	 */
	public static void storeFileToBuffer(String sFilename) throws IOException {
		boolean isLoading = false;
		int i = 0;
		
		try{
			storeFile(sFilename);
			
			rIndex = -1;
			records = new HexDataRecords[rIndex+1];
			
			while (!isLoading) {
				//get buffer & check sum
				if (ReadHexDataLineByLine(i) == null) throw new IOException("Checksum error in line " + (i + 1));
				
				switch (HexFile.mRecordType) {
					case (INTEL_HEX_DATA_RECORD): //0x0000
						//Store Data to your union variable of count records
						if (rIndex < 0) {
							createNewRecords();
						} // next new records
						System.arraycopy(HexFile.mData, 0, records[rIndex].mDataRecord, HexFile.mAddress, HexFile.mByteCount);
						
						if (records[rIndex].mStartAddress > HexFile.mAddress) records[rIndex].mStartAddress = HexFile.mAddress;
						
						// the end of the record's data so far; the end of file takes its start off
						records[rIndex].mDataLength = Math.max(records[rIndex].mDataLength, rangeDataLength(HexFile.mAddress + HexFile.mByteCount));
						break;
					case (S_RECORD_S1_DATA_SEQUENCE): //0x0054
					case (S_RECORD_S2_DATA_SEQUENCE): //0x0055
					case (S_RECORD_S3_DATA_SEQUENCE): //0x0056
						System.arraycopy(HexFile.mData, 0, records[rIndex].mDataRecord, records[rIndex].mDataLength, HexFile.mByteCount);
						
						if (records[rIndex].mDataLength == 0) { // 32-bit addresses, as bootloader() reads them
							records[rIndex].mAddrRecord = Tools.parseFixIntToByteArray(HexFile.mAddress, 4);
							records[rIndex].mJumpRecord = Tools.parseFixIntToByteArray(HexFile.mAddress, 4);
						}
						
						records[rIndex].mDataLength += rangeDataLength(HexFile.mByteCount);
						break;
					case (S_RECORD_S0_BLOCK_HEADER): //0x0053
						createNewRecords(); // next new records
						
						int length 	= 20; //module name has 20 byte
						byte[] data	= new byte[length];
						
						System.arraycopy(HexFile.mData, 0, data, 0, length);
						records[rIndex].mModuleName = Tools.parseByteArrayToASCIIString(data);
						
						length = 2; //module version has 2 byte
						data = new byte[length];
						System.arraycopy(HexFile.mData, 20, data, 0, length);
						records[rIndex].mVersion = Tools.parseByteArrayToInt(data);
						
						length = 2; //revision data has 2 byte
						data = new byte[length];
						System.arraycopy(HexFile.mData, 22, data, 0, length);
						records[rIndex].mRevision = Tools.parseByteArrayToInt(data);
						
						length = HexFile.mByteCount-24; //rest of the record is the comment
						data = new byte[length];
						System.arraycopy(HexFile.mData, 24, data, 0, length);
						records[rIndex].mTextComment = Tools.parseByteArrayToASCIIString(data);
						break;
					case (INTEL_HEX_EXTENDED_SEGMENT_ADDRESS_RECORD): //0x0002
					case (INTEL_HEX_EXTENDED_LINEAR_ADDRESS_RECORD): //0x0004
						createNewRecords(); // next new records
						System.arraycopy(HexFile.mData, 0, records[rIndex].mAddrRecord, 0, HexFile.mByteCount);
						break;
					case (INTEL_HEX_START_SEGMENT_ADDRESS_RECORD): //0x0003
					case (INTEL_HEX_START_LINEAR_ADDRESS_RECORD): //0x0005
						System.arraycopy(HexFile.mData, 0, records[rIndex].mJumpRecord, 0, HexFile.mByteCount);
						break;
					case (S_RECORD_S5_RECORD_COUNT): //0x0058
						records[rIndex].mRecordCounter = HexFile.mAddress;
					case (S_RECORD_S7_END_OF_BLOCK): //0x005A
					case (S_RECORD_S8_END_OF_BLOCK): //0x005B
					case (S_RECORD_S9_END_OF_BLOCK): //0x005C
						if ( (mBufferString.length) == (i + 1) ) isLoading = true;
						break;
					case (INTEL_HEX_END_OF_FILE_RECORD): //0x0001
						for (rIndex = 0; rIndex < records.length; rIndex++) { // every segment's record
							// the data from the start address on; a record without data stays empty
							records[rIndex].mDataLength -= Math.min(records[rIndex].mStartAddress, records[rIndex].mDataLength);
							byte[] exData = new byte[records[rIndex].mDataLength];
							System.arraycopy(records[rIndex].mDataRecord, records[rIndex].mStartAddress, exData, 0, records[rIndex].mDataLength);
							// match address to startAddress 16 bit
							System.arraycopy(Tools.parseFixIntToByteArray(records[rIndex].mStartAddress, 2), 0, records[rIndex].mAddrRecord, 2, 2);
								// optimum buffer
							records[rIndex].mDataRecord = new byte[records[rIndex].mDataLength];
							System.arraycopy(exData, 0, records[rIndex].mDataRecord, 0, records[rIndex].mDataLength);
						}
						// finish
						isLoading = true;
						break;
				}
				
				i++;
			}
		}
		catch(Exception e) {
			Log.i("BootloaderBuffer$storeFileToBuffer", "This file : \"" + sFilename + "\" has error. please check file is correct?");
			e.getStackTrace();
			throw new IOException();
		}
	}

	// rounds the byte count up to a multiple of 4
	private static int rangeDataLength(int byteCount) {
		return (byteCount + 3) / 4 * 4;
	}

	// grows the records array by one and appends a new record
	private static void createNewRecords() {
		HexDataRecords temp[] = new HexDataRecords[++rIndex];
		System.arraycopy(records, 0, temp, 0, rIndex++);
		records = new HexDataRecords[rIndex--];
		System.arraycopy(temp, 0, records, 0, rIndex);
		records[rIndex] = new HexDataRecords();
		records[rIndex].mAddressLength = mAddressLength;
		records[rIndex].setAddrRecord();
	}

	/**
	 * Load a file via {@link BufferedInputStream} and split it into lines of an Intel-Hex or S-Record file.
	 * @param sFilename : ".Hex, .S19"
	 * @throws IOException
	 */
	private static void storeFile(String sFilename) throws IOException {
		byte[] buffer = new byte[(int) new File(mPath+sFilename).length()]; // the whole file
		mBufferedInput = new BufferedInputStream(new FileInputStream(mPath+sFilename));
		
		mFileSize = mBufferedInput.read(buffer);
		byte[] exBuffer = new byte[mFileSize];
		System.arraycopy(buffer, 0, exBuffer, 0, mFileSize);
		mFormat = checkFileFormat(exBuffer[0]); //type Hex or S19
		// buffer Conversion to String
		switch(mFormat) {
			case HEX:
				mBufferString = Tools.parseByteArrayToASCIIString(exBuffer).replaceAll(":", "").split("\\r?\\n");
				break;
			case S19:
				mBufferString = Tools.parseByteArrayToASCIIString(exBuffer).replaceAll("S", "").split("\\r?\\n");
				break;
			default:
				break;
		}
		
		mBufferedInput.close();
	}

	/**
	 * Method check header's file that "HEX" or "S19"
	 * @param headerCode first byte of the file
	 * @return HEX or S19 file identifier
	 */
	private static FILE_FORMAT checkFileFormat(byte headerCode) {
		FILE_FORMAT f;
		if (headerCode == START_CODE_S_RECORD) f = FILE_FORMAT.S19;
		else f = FILE_FORMAT.HEX;
		return f;
	}
	
	/**
	 * Method resets all global variables to a default state.<br>
	 */
	public static void clearBuffer() {
		// clear references
		mBufferedInput = null;
		mBufferString = null;
		mFileSize = 0;
		mAddressLength = 0;
		mFormat = FILE_FORMAT.HEX;
		bIndex = 0;
		rIndex = 0;
		// clear records
		records = new HexDataRecords[0]; 
		
	}
	
	private static byte[] ReadHexDataLineByLine(int line) {
		bIndex = 0; // buffer access index
		
		if ( checksumCalculator(mBufferString[line]) ) { //true
			switch (mFormat) {
				case HEX:
					mAddressLength = 4; //16 bit address length
					HexFile.mByteCount = separateDataToInteger(mBufferString[line],2);
					HexFile.mAddress = separateDataToInteger(mBufferString[line],mAddressLength);
					HexFile.mRecordType = separateDataToInteger(mBufferString[line],2);
					// data bytes of this line
					HexFile.mData = separateDataToByteArray(mBufferString[line],HexFile.mByteCount*2);
					break;
				case S19:
					mAddressLength = 0;
					HexFile.mRecordType = (START_CODE_S_RECORD+separateDataToInteger(mBufferString[line],1)); 
					HexFile.mByteCount = separateDataToInteger(mBufferString[line],2);
					// address length check
					switch (HexFile.mRecordType) {
						case (S_RECORD_S7_END_OF_BLOCK): //0x005A
						case (S_RECORD_S3_DATA_SEQUENCE): //0x0056
							mAddressLength += 2;
						case (S_RECORD_S8_END_OF_BLOCK): //0x005B
						case (S_RECORD_S2_DATA_SEQUENCE): //0x0055
							mAddressLength += 2;
						case (S_RECORD_S0_BLOCK_HEADER): //0x0053
						case (S_RECORD_S5_RECORD_COUNT): //0x0058
						case (S_RECORD_S9_END_OF_BLOCK): //0x005C
						case (S_RECORD_S1_DATA_SEQUENCE): //0x0054
							mAddressLength += 4;
							break;
						default:
							break;
					}
					HexFile.mAddress = separateDataToInteger(mBufferString[line],mAddressLength);
					// the byte count covers the address and the checksum too
					HexFile.mByteCount -= mAddressLength/2 + 1;
					// data bytes of this line
					HexFile.mData = separateDataToByteArray(mBufferString[line],HexFile.mByteCount*2);
					break;
				default: break;
			}
			return HexFile.mData;
		}
		else return null;
	}

	private static int separateDataToInteger(String val, int size) {
		return Integer.parseInt(val.substring(bIndex, (bIndex += size)),16);
	}

	private static byte[] separateDataToByteArray(String val, int size) {
		return Tools.parseHexStringToByteArray(val.substring(bIndex, (bIndex += size)) );
	}

	/**
	 * Method calculates and validation check number of payload in hexadecimal file type.<br>
	 * @param val
	 * @return
	 */
	private static boolean checksumCalculator(String val) {
		byte[] val2decode = Tools.parseHexStringToByteArray(val);
		byte checkSum = 0;
		int length = val2decode.length;// length for number of payload in the hex data file line 
		// calculate checkSum for HEX -> negative sum and for S19 -> compliment
		switch (mFormat) {
			case HEX:
				for (int c=0; c<(length-1); c++) checkSum += val2decode[c];
				checkSum = (byte) ((~checkSum)+1);// negative sum of checkSum
				break;
			case S19:
				for (int c=1; c<(length-1); c++) checkSum += val2decode[c];
				checkSum = (byte) ((checkSum) ^ 0xFF); // compliment of checkSum
				break;
			default: break;
		}
		// check in your checksum vs Hex[length-1]
		if (checkSum == val2decode[length-1]) //true
			return true;
		else return false;
	}
	
	public static boolean isAvailable() {
		boolean check = false;
		try {
			check = (mBufferedInput.available() > 0);
		} catch (Exception e) {
			//do nothing
		}
		return check;
	}
	private static class HexFile {
		private static byte[] mData;
		private static int mByteCount;
		private static int mAddress;
		private static int mRecordType;
	}
	private static class HexDataRecords {
		private String	mModuleName		= "";
		private int		mVersion 		= 0;
		private int		mRevision 		= 0;
		private String	mTextComment 	= "";
		private int 	mDataLength 	= 0;
		private int 	mStartAddress;
		private byte[]	mDataRecord		= new byte[BUFFER_SIZE];
		private byte[]	mAddrRecord;
		private byte[]	mJumpRecord;
		private int 	mRecordCounter 	= 0;
		private int 	mAddressLength	= 4; // length address to offset
		
		private HexDataRecords() {
			this.mStartAddress = 0xFFFF;
		}
		
		private void setAddrRecord() {
			this.mAddrRecord = new byte[this.mAddressLength];
			this.mJumpRecord = new byte[this.mAddressLength];
		}
	} // end of HexDataRecords
	
	
	/** Get your module name for update firmware application
	 * @param index
	 * @return Module Name
	 */
	public String getModuleName(int index) {
		return records[index].mModuleName;
	}
	
	/** Get version of records data
	 * @param index
	 * @return Version Number
	 */
	public int getVersion(int index) {
		return records[index].mVersion;
	}
	
	/** Get revision of records data
	 * @param index
	 * @return Revision Number
	 */
	public int getRevision(int index) {
		return records[index].mRevision;
	}
	
	/** Get your text information
	 * @param index
	 * @return Text comments
	 */
	public String getTextComment(int index) {
		return records[index].mTextComment;
	}
	
	/**
	 * @param index
	 * @return Counter records
	 */
	public int getRecordCounter(int index) {
		return records[index].mRecordCounter;
	}
	
	/**
	 * @param line
	 * @return Buffer String
	 */
	public static String getBufferString(int line) {
		return mBufferString[line];
	}
	
	/**
	 * @return File size
	 */
	public static int getFileSize() {
		return mFileSize;
	}
	
	/**
	 * @param index
	 * @return Data records length
	 */
	public static int getDataLengthRecord(int index) {
		return records[index].mDataLength;
	}
	
	/**
	 * @param index
	 * @return Data records total
	 */
	public static byte[] getDataRecord(int index) {
		return records[index].mDataRecord;
	}
	
	/**
	 * @param index
	 * @return Address records total
	 */
	public static byte[] getAddrRecord(int index) {
		return records[index].mAddrRecord;
	}
	
	/**
	 * @param index
	 * @return Extend address records total
	 */
	public static byte[] getJumpRecord(int index) {
		return records[index].mJumpRecord;
	}
		
	public static int getAllDataLengthRecords() {
		int length = 0;
		for(int i=0; i<records.length; i++) {
			length += records[i].mDataRecord.length;
		}
		return length;
	}
	
	public static int getLengthRecords() {
		return records.length;
	}

}
