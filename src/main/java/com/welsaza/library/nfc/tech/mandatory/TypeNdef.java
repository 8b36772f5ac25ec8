package com.welsaza.library.nfc.tech.mandatory;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.utils.Preconditions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Collects records in memory and writes them as one NdefMessage, either to an NDEF tag or by
 * formatting a formatable one.
 */
public class TypeNdef extends Nfc {

    //
    // Record type use method
    // TNF_ABSOLUTE_URI
    // TNF_EMPTY
    // TNF_EXTERNAL_TYPE
    // TNF_MIME_MEDIA
    // TNF_UNKNOWN
    // 
    //
    // Well Known Type - RTD
    // TYPE_ALTERNATIVE_CARRIER
    // TYPE_HANDOVER_CARRIER
    // TYPE_HANDOVER_REQUEST
    // TYPE_HANDOVER_SELECT
    // TYPE_SMART_POSTER
    // TYPE_TEXT

	// records
    private NdefRecord[] records = new NdefRecord[0];
    private int recordCount = 0;
    
    // ndef
    private String  mType;
    private int     mMaxSize;
    private boolean mWritable;
    
    

    public TypeNdef(Activity activity) {
		super(activity);
	}
    
    @Override
	public boolean onNewIntent(Activity activity, Intent intent){
		super.onNewIntent(activity, intent);
		// True when the NDEF or the NDEF-formatable bit is set. Without mNdef the cached type, size
		// and writable values keep their previous values.
		if((mRFTechnology & TAG_NDEF) == TAG_NDEF ||
		   (mRFTechnology & TAG_NDEF_FORMATABLE) == TAG_NDEF_FORMATABLE){
			
			if(mNdef != null){
				mType		= mNdef.getType();
		        mMaxSize	= mNdef.getMaxSize();
		        mWritable	= mNdef.isWritable();
			}

			return true;
		}
		return false;
	}

	/**
     * Creates a {@link android.nfc.NdefRecord.TNF_WELL_KNOWN} and {@link android.nfc.NdefRecord.RTD_TEXT} NFC record
     * encoded using Unicode UTF-8.
     * @param payload
     * @return
     */
	public static NdefRecord createTextRecord(String payload) throws UnsupportedEncodingException{
		
		String lang = "en";
		// Uses the platform default charset, which is UTF-8 on Android.
		byte[] textBytes = payload.getBytes();
		byte[] langBytes = lang.getBytes("US-ASCII");
		int langLength = langBytes.length;
		int textLength = textBytes.length;
		// The status byte holds only the language length, 2 for "en", with bit 7 clear for UTF-8.
		// For example, "hi" gives {0x02,'e','n','h','i'}, 5 bytes.
		byte[] payload_text = new byte[1 + langLength + textLength];

		// set status byte (see NDEF spec for actual bits)
		payload_text[0] = (byte) langLength;

		// copy langbytes and textbytes into one payload array
		System.arraycopy(langBytes, 0, payload_text, 1, langLength);
		System.arraycopy(textBytes, 0, payload_text, 1 + langLength, textLength);

		NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN,
				                               NdefRecord.RTD_TEXT, 
				                               new byte[0], 
				                               payload_text);

		return ndefRecord;
	}

	public static NdefRecord createDataRecord(byte[] payload) throws FormatException{
		// Parses one complete encoded record and throws FormatException if the bytes are
		// malformed.
		return new NdefRecord(payload);
	}

	/**
	 * Creates an Android application record
	 * for the given package name.
	 * @return NdefRecord
	 */
	@TargetApi(14)
	public static NdefRecord createAppRecord(String payload){
		NdefRecord ndefRecord = NdefRecord.createApplicationRecord(payload);
		return ndefRecord;
	}

	/**
	 * Add records
	 * @param payload
	 */
	public void addRecords(NdefRecord payload){
		
		// Each add copies the list into a new array one element longer.
		NdefRecord[] new_records_part_one = new NdefRecord[recordCount];
		System.arraycopy(records, 0, new_records_part_one, 0, recordCount);
		records = new NdefRecord[recordCount+1];
		System.arraycopy(new_records_part_one, 0, records, 0, recordCount);
		records[recordCount] = payload;
		recordCount++;
	}

	/**
	 * remove records
	 * @param index
	 */
	public void removeRecords(int index){
		try {
			
			// An out-of-range index throws and is swallowed, leaving the list unchanged. For
			// example, with 3 records, removing index 1 keeps [0] and [2].
			Preconditions.checkElementIndex(index, recordCount);
			NdefRecord[] new_records_part_one = new NdefRecord[index];
			// records after the removed one
			NdefRecord[] new_records_part_two = new NdefRecord[recordCount-index-1];
			System.arraycopy(records, 0, new_records_part_one, 0, index);
			System.arraycopy(records, index+1, new_records_part_two, 0, recordCount-index-1);
			records = new NdefRecord[recordCount-1];
			System.arraycopy(new_records_part_one, 0, records, 0, index);
			System.arraycopy(new_records_part_two, 0, records, index, recordCount-index-1);
			recordCount--;
		} catch (Exception e) {
			
		}
	}

	/**
	 * Write the payload data to the nfc tag.
	 * @return true if successful, else false
	 * @throws java.io.IOException
	 * @throws android.nfc.FormatException
	 */
    public boolean writeNDEF() throws IOException, FormatException {
    	
    	try {
    	
    		// NdefMessage rejects an empty record array, so writing with no records ends in the
    		// IOException below.
    		NdefMessage message = new NdefMessage(records);

    		//when tag was NDEF format
    		if(mNdef != null) {
    			
    			// Closed first so the connect below always opens a fresh connection.
    			mNdef.close();

    			if (!mNdef.isConnected()) {
    				mNdef.connect();
    			}

    			// Uses the writable flag cached in onNewIntent, while the free-space check below
    			// reads the size live.
    			if (!mWritable) {
    				displayMessage("Read-only tag.");
    				mNdef.close();
    				return false;
    			}

    			int size = message.toByteArray().length;

    			if (mNdef.getMaxSize() < size) {
    				displayMessage("Tag doesn't have enough free space.");
    				mNdef.close();
    				return false;
    			}

    			mNdef.writeNdefMessage(message);
    			displayMessage("Tag written successfully.");
    			mNdef.close();
    			return true;

    		} else if(mFormatable != null) {   //when tag didn't format

    			try {
    				mFormatable.connect();
    				mFormatable.format(message);

    				displayMessage("Tag written successfully!");

    				mFormatable.close();
    				return true;
    			} catch (IOException e) {
    				displayMessage("Unable to format tag to NDEF.");
    				mFormatable.close();
    				// This is caught by the outer catch, logged again and rethrown as a new
    				// IOException. Every failure therefore surfaces as IOException without a
    				// cause, and FormatException never escapes.
    				throw new IOException();
    			}

    		} else {
    			displayMessage("Tag doesn't appear to support NDEF format.");
    			return false;
    		}
    		
    	} catch(Exception e){
    		// Read-only, too-small and unsupported tags return false above instead of reaching
    		// this path.
    		displayMessage("Failed to write tag" + e.toString());
    		throw new IOException();
    	}
    }

    /**
     * display Debug message to log
     * @param logMessage to log
     */
    private void displayMessage(String logMessage) {
        Log.i("TypeNdef", logMessage);
    }
	
    /**
     * get TAG MAX SIZE
     * @return max size
     */
    public int getMaxSize(){
		return mMaxSize;
    }
    
    /**
     * get TAG TYPE
     * @return tag type
     */
    public String getType(){
    	return mType;
    }
    
    /**
     * get WRITABLE
     * @return writable status
     */
    public Boolean isWritable(){
    	return mWritable;
    }
}
