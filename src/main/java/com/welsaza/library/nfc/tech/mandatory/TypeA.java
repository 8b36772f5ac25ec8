package com.welsaza.library.nfc.tech.mandatory;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.TagLostException;
import android.util.Log;

import com.welsaza.library.nfc.CommandsHandler;
import com.welsaza.library.nfc.Nfc;
import com.welsaza.library.nfc.tech.Commands;
import com.welsaza.library.nfc.tech.Registers;
import com.welsaza.library.utils.Preconditions;
import com.welsaza.library.utils.Tools;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * NfcA wrapper. Static busy flags let only one transceive run at a time, and mResponseFlags
 * records how the last exchange ended.
 */
public class TypeA extends Nfc {

	// NFC class tech method 
	// - get SAK
	// - get uid
	// - get timeout
	// - get max transceive length
	// - get atqa
	// - set timeout in milliseconds
	// - connect
	// - close
	// - transceive
	// - is connected
	// 
	// type A response flags
	// 0x0a - positive acknowledge 	- operation is successful
	// 0x0f - negative acknowledge 	-  accessing address is out of range or accessed block is locked.
	// 0x7b - broadcom chip (Rev. A)
	// 0x7c - receive [] can't response such a flag, so we use this as an empty flag
	// 0x7d - tag lost
	// 0x7e - transceiver exception
	// 0x7f - 4 bit response was ACK or NAK
	
	private int mTimeout = 1000;
	// multi transceive status, 
	// status "true" will not close.
	// status "false" will close.
	private boolean mMultiTransceive = false;
	/**
	 * Holds either the first byte of the last reply or one of the local 0x7b-0x7f codes. 0x7c
	 * means nothing has been recorded since cleanFlags.
	 */
	protected byte mResponseFlags = Registers.FLAG_CLEAN;
	
	// critical state
	// status "true" the transceiver is in use, callers wait.
	// status "false" the transceiver is free.
	private static final AtomicBoolean mCriticalState = new AtomicBoolean(false);
	/**
	 * Guards a whole nfcCommunicate call, which may span two transceives. mCriticalState guards
	 * each single transceive. Both are static, so every instance shares them, and each is taken
	 * by one atomic compare-and-set, so two callers never both go through.
	 */
	private static final AtomicBoolean mCriticalLongTermState = new AtomicBoolean(false);
	
	// E2PROM response flag
	protected static boolean mE2Response = false;
	
	private static boolean DEBUG = true;
	
	public TypeA(Activity activity) {
		super(activity);
	}
	
	@Override
	public boolean onNewIntent(Activity activity, Intent intent){
		super.onNewIntent(activity, intent);
		// Returns true only when the lowest bit of mRFTechnology is set.
		if((mRFTechnology & TAG_NFC_A) == TAG_NFC_A){
			return true;
		}
		return false;
	}
	
	@Override
	/**
	 * Check tag alive.
	 * @return alive is true
	 */
	public boolean isTagAlive(){
		try {
			// Any exception here, including a null mNfcA, counts as not alive.
			mNfcA.isConnected();
			
			// An open connection is not enough: if the last exchange ended as tag lost or
			// transceiver exception, the tag is reported dead.
			if(mResponseFlags == Registers.FLAG_EXCEPTION || mResponseFlags == Registers.FLAG_DISAPPEAR){
				return false;
			}
			
			return true;
		} catch (Exception e) { 
			return false;
		}		
	}

	public void requestTag() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// This timeout is applied only on the next fresh connect, and it stays in effect
				// for later calls too. The reply is discarded; only the flag changes, and only on
				// failure.
				setTimeout(100);
				nfcTransceive(new byte[] { (byte) 0xB0 });
			}
		}
		).start();
	}
	
	/**
	 * NFC transceive
	 * Closes the connection afterwards unless multi transceive is set.
	 * @param send_data
	 * @return receive_data
	 */
	public byte[] nfcTransceive(byte[] send_data) {
		// Set before connect so other callers spin until this exchange ends. It is cleared on
		// every path, because all exceptions are caught below.
		while(!mCriticalState.compareAndSet(false, true));
		
		byte[] receive_data = null;

		try {
			connect();
			// On failure receive_data stays null. A message containing "Transceive failed" maps to
			// 0x7e; any other message, or a null message, maps to 0x7d.
			receive_data = mNfcA.transceive(send_data);
			
			// In multi transceive mode the connection stays open, and the caller must call close.
			if(!isMultiTransceive()){
				close();
			}
			
		} catch (Exception e) {
			if(e.getMessage() != null) {
				Log.e("TypeA$nfcTransceive", e.getMessage());
				if(e.getMessage().contains("Transceive failed")){
					mResponseFlags = Registers.FLAG_EXCEPTION;
				} else {
					mResponseFlags = Registers.FLAG_DISAPPEAR;
				}
			} else {
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			}
		}
		
		mCriticalState.set(false);
		return receive_data;
	}
	
	public void connect() throws IOException, NullPointerException {
		try {
			if(!mNfcA.isConnected()) {
				mNfcA.connect();
				// The timeout is applied only when a new connection opens. Changing mTimeout while
				// connected takes effect after the next close.
				mNfcA.setTimeout(this.mTimeout);
			}
		} catch (IOException e) {
			// The rethrown exception carries no message, so nfcTransceive always maps a connect
			// failure to 0x7d.
			throw new IOException();
		} catch (NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	public void close() throws IOException, NullPointerException {
		try {
			if(mNfcA.isConnected()){
				mNfcA.close();
			}
		} catch (IOException e) {
			throw new IOException();
		} catch (NullPointerException e) {
			throw new NullPointerException();
		}
	}
	
	/**
	 * NFC communicate
	 * Send buffer and get receive data.
	 * Some commands are sent as two transceives.
	 * @param command
	 * @param data
	 * @return
	 */
	public byte[] nfcCommunicate(CommandsHandler command, byte[] data) {

		byte[] receive = null;
		byte[] buffer = command.getBuffer(data);

		// critical state
		while(!mCriticalLongTermState.compareAndSet(false, true));
		// Reset before branching, so checkDataReceive reports 0x7f only for the EEPROM commands
		// below.
		mE2Response = false;

		// A null buffer returns null without any transceive and without clearing the previous
		// flag.
		if(buffer == null) {
			if(DEBUG == true) Log.i("TypeA$nfcCommunicate", "Please check data input.");
			mCriticalLongTermState.set(false);
			return receive;
		}

		// clean previous flags
		cleanFlags();

		if(DEBUG == true) {
			Log.i("TypeA$nfcCommunicate", "Buffer (" + buffer.length + ") : " + Tools.parseByteArrayToHexString(buffer));
		}

		try {

			// cascading style
			if(command.equals(Commands.ANTICOLLISION)) {
				// Level 1 is sent first, then level 2. Only the level-2 reply is returned and
				// checked.
				buffer = Commands.ANTICOLLISION_LEVEL1.getBuffer(data);
				receive = nfcTransceive(buffer);
				buffer = Commands.ANTICOLLISION_LEVEL2.getBuffer(data);
				receive = nfcTransceive(buffer);
				
			} else if (command.equals(Commands.SELECTED)) {
				
				// Built from getUID(), not from data. Level 1 is sent first, then level 2, and
				// only the level-2 reply is kept.
				buffer = Commands.SELECTED_LEVEL1.getBuffer(getUID());
				receive = nfcTransceive(buffer);
				buffer = Commands.SELECTED_LEVEL2.getBuffer(getUID());
				receive = nfcTransceive(buffer);
				
			} else if (command.equals(Commands.COMPATIBILITY_WRITE_EEPROM)){
				
				// The reply content is ignored for EEPROM commands; checkDataReceive sets 0x7f
				// instead.
				mE2Response = true;
				buffer = Commands.COMPATIBILITY_WRITE_EEPROM_ADDRESS.getBuffer(data);
				receive = nfcTransceive(buffer);
				buffer = Commands.COMPATIBILITY_WRITE_EEPROM_DATA.getBuffer(data);
				receive = nfcTransceive(buffer);
				
			} else if (command.equals(Commands.WRITE_EEPROM)){
				
				mE2Response = true;
				receive = nfcTransceive(buffer);
			} else if (command.equals(Commands.READ_EEPROM)){
				
				mE2Response = true;
				receive = nfcTransceive(buffer);
			} else {
				
				receive = nfcTransceive(buffer); 
			}
			
			checkDataReceive(receive);
			
			if(DEBUG == true) Log.i("TypeA$nfcCommunicate", getShortFlag(mResponseFlags));
			
		} catch (Exception e) {
			
			// Any exception escaping here, for example from getBuffer, is recorded as tag lost.
			mResponseFlags = Registers.FLAG_DISAPPEAR;
			Log.e("TypeA$nfcCommunicate", "NFC communicate exception.");
		}
		
		mCriticalLongTermState.set(false);
		
		return receive;
	}
	
    /**
     * NFC communicate with exception
     * TagLostException if tag lost
     * @param command
     * @param data
     * @return
     * @throws TagLostException
     */
    public byte[] nfcCommunicateWithException(CommandsHandler command, byte[] data) throws TagLostException {
    	
    	byte[] receive = nfcCommunicate(command, data);
    	
    	// False on a NAK (0x0f) or when isTagAlive fails.
    	if(!sendCompleted()){
    		throw new TagLostException();
    	}
    	
    	return receive;
    }
	
    /**
     * Check critical state
     * @return true is has a critical state
     */
	protected boolean checkCriticalState() {
		// Non-short-circuit OR, so both flags are always read.
		return (mCriticalState.get() | mCriticalLongTermState.get());
	}
    
    /**
     * Check NFC response and set the response flag
     * @param buffer
     */
    protected void checkDataReceive(byte[] buffer) {
    	
    	try {
    		// A null reply skips to the catch below. The flag keeps whatever nfcTransceive set,
    		// and a still-clean 0x7c becomes 0x7e at the end.
    		Preconditions.checkNotNull(buffer);
    		
			if (mE2Response == true) {
				// Set even for an empty reply.
				mResponseFlags = Registers.FLAG_UNKNOWN;
				mE2Response = false;
				
				return;
			} 
			
			if(buffer.length != 0) {
				// The first byte becomes the flag, e.g. reply {0x0a} gives ACK.
				mResponseFlags = buffer[0];
				
				if(DEBUG == true) {
					Log.i("TypeA$nfcCommunicate", "Receive (" + buffer.length + ") : " + Tools.parseByteArrayToHexString(buffer));
				}
			} else {
				// An empty reply counts as tag lost.
				mResponseFlags = Registers.FLAG_DISAPPEAR;
			}

		} catch (NullPointerException e){
			if(mResponseFlags == Registers.FLAG_BROADCOM) {
				Log.e("TypeA$checkDataReceive", "Please change 4310chip to Rev C.");
			} else {
				Log.e("TypeA$checkDataReceive", "Data receive is null pointer exception.");
			}
		}
    	
		if(mResponseFlags == Registers.FLAG_CLEAN) {
			mResponseFlags = Registers.FLAG_EXCEPTION;
		}
    }

    /**
     * Clean response flags
     */
    public void cleanFlags() {
		mResponseFlags = Registers.FLAG_CLEAN;
    }
    
	public boolean sendCompleted(){
		
		// Every flag other than 0x0f, including 0x7f and unknown first bytes, counts as completed
		// while the tag is alive.
		if(mResponseFlags != Registers.FLAG_NFC_NAK && isTagAlive()) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Set timeout time
	 * @param time milliseconds
	 */
	public void setTimeout(int time) {
		this.mTimeout = time;
	}
	
	/**
	 * Set debug
	 * If set true will display debug message
	 * @param flag
	 */
	public void setDebug(boolean flag){
		// DEBUG is static, so this switches logging for all instances.
		DEBUG = flag;
	}
	
	/**
	 * get ATQA
	 * @return ATQA
	 */
	public byte[] getAtqa() {
		return mNfcA.getAtqa();
	}
	
	/**
	 * return max transceive
	 * @return max transceive
	 */
	public int getMaxTransceiveLength() {
		return mNfcA.getMaxTransceiveLength();
	}
	
	/**
	 * return SAK
	 * @return SAK
	 */
	public short getSak() {
		return mNfcA.getSak();
	}
	
	/**
	 * get TIMEOUT time
	 * @return timeout
	 */
	public int getTimeout() {
		return this.mTimeout;
	}
	
	/**
	 * return multi Transceive
	 * @return
	 */
	public boolean isMultiTransceive(){
		return mMultiTransceive;
	}
	
	/**
	 * set multi transceive
	 * @param multiTransceive
	 */
	public void setMultiTransceive(boolean multiTransceive){
		mMultiTransceive = multiTransceive;
	}
	
	/**
	 * return current response flag
	 * @return response flag
	 */
	public byte getResponseFlags(){
		return mResponseFlags;
	}
	
	@Override
	public void setIntentFilter(IntentFilter[] intentFilter) {
		super.setIntentFilter(intentFilter);
	}

	/**
	 * get short flag string
	 * @param flag
	 * @return
	 */
	public String getShortFlag(int flag){
		// 0x7f has no case here and prints " - ".
		switch (flag) {
		case Registers.FLAG_NFC_ACK:
			return "NFC ACK";
		case Registers.FLAG_NFC_NAK:
			return "NFC NAK";
		case Registers.FLAG_BROADCOM:
			return "Broadcom (Rev. A)";
		case Registers.FLAG_CLEAN:
			return "CLEAN";
		case Registers.FLAG_DISAPPEAR:
			return "Tag lost";
		case Registers.FLAG_EXCEPTION:
			return "Exception";
		default:
			return " - ";
		}
	}
	
	/**
	 * get flag string
	 * @param flag
	 * @return
	 */
	public String getFlagString(int flag){
		switch(flag){
		case Registers.FLAG_NFC_ACK:
			return "Positive acknowledge indicate operation is successful. (ACK)";
		case Registers.FLAG_NFC_NAK:
			return "Negative acknowledge indicate accessing address is out of range or accessed block is locked.  (NAK)";
		case Registers.FLAG_BROADCOM:
			return "This smart phone use broadcom chip. (Programmable)";
		case Registers.FLAG_CLEAN:
			return "Empty flag. (Programmable)";
		case Registers.FLAG_DISAPPEAR:
			return "Tag was lost flag. (Programmable)";
		case Registers.FLAG_EXCEPTION:
			return "The transceiver has some problem. (Programmable)";
		case Registers.FLAG_UNKNOWN:
			return "4 bit response was ACK or NAK flag. (Programmable)";
		default:
			return "Unknown Flag";
		}
	}
}
