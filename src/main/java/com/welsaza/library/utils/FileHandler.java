package com.welsaza.library.utils;

import android.os.Environment;

/** Master interface class file handler
 * 
 * This class has contained : 
 * <br> enum Image File = 0x10
 * <br> enum Text File = 0x20
 * <br> enum Audio File = 0x30
 * <br> enum Unknown File = 0x00
 */
public interface FileHandler {
	/**
	 * <h4>Working Directory</h4>
	 * <code> SDcard://SIC/ </code>
	 */
	public static final String DEFAULT_WORK_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SIC/";
	/**
	 * <h4>Media File Directory</h4>
	 * <code> SDcard://Music/ </code>
	 */
	public static final String DEFAULT_MEDIA_FILE_PATH	= Environment.getExternalStorageDirectory().getAbsolutePath() + "/Music/";
	/**
	 * <h4>Log Directory</h4>
	 * <code>SDcard://SIC/log/</code>
	 */
	public static final String DEFAULT_LOG_FOLDER	= DEFAULT_WORK_FOLDER + "log/";
	/**
	 * <h4>Temporary Directory</h4>
	 * <code>SDcard://SIC/tmp/</code>
	 */
	public static final String DEFAULT_TMP_FOLDER	= DEFAULT_WORK_FOLDER + "tmp/"; // is /tmp/
	/**
	 * <h4>Log File</h4>
	 * <code>SDcard://SIC/log/log.txt</code>
	 */
	public static final String DEFAULT_LOG_FILE_PATH	= DEFAULT_LOG_FOLDER + "log.txt";
	/**
	 * <h4>Pre-Alloc file for tmp file</h4>
	 * <code>SDcard://SIC/tmp/sic_tmp</code>
	 */
	public static final String DEFAULT_TMP_FILE_PATH	= DEFAULT_TMP_FOLDER + "sic_tmp";
	/** request code for the load file dialog */
	public static final int DIALOG_LOAD_FILE	= 1000;
	/**
	 * <h4>MAX PACKET SIZE</h4>
	 * Maximum packet size is <code>64 byte</code><br>
	 */
	public static final int MAX_SIZE_PACKET	= 64;	// max 64 bytes packet
	/**
	 * <h4>MAX PAYLOAD SIZE</h4>
	 * Maximum payload size is <code>63 byte</code>, one byte less than the packet<br>
	 */
	public static final int MAX_SIZE_PAYLOAD = MAX_SIZE_PACKET - 1;		// max 63 bytes data payload
	/**
	 * <h4>MAX DATA SIZE</h4>
	 * Maximum bootloader data size is <code>60 byte</code><br>
	 */
	public static final int MAX_SIZE_DATA_BL = MAX_SIZE_PACKET - 4;		// 60 bytes of 64 byte maximum packet
	
	
	/**
	 * The enum value that using to defined all file type (master KEY)
	 *
	 */
	public enum FileType {
		Image("IMAGE",0x10),
			raw("raw",0x10),
			jpg	("jpg",0x11),
			jpeg("jpeg",0x11),
			png("png",0x12),
			bmp	("bmp",0x13),
			gif	("gif",0x14),
			tiff("tiff",0x15),
			ico	("ico",0x16),
		Text("TEXT",0x20),
			no_ext("",0x20),
			txt("txt",0x21),
			doc	("doc",0x22),
			docx("docx",0x23),
			hex ("hex",0x2F),
			s19 ("s19",0x2E),
		Audio("AUDIO",0x30),
			wav ("wav",0x30),
			mp3	("mp3",0x31),
			wma	("wma",0x32),
			ogg	("ogg",0x33),
			ac3 ("ac3",0x34),
			aac ("aac",0x35),
		Unknown("UNKNOWN",0);
		
		private final int code;
		private final String type;
		
		private FileType(String type, int code) {
			this.type = type;
			this.code = code;
		}
		public int getCode() {
			return code;
		}
		public String getType() {
			return type;
		}
		
	};
	
}
