package com.welsaza.library.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareClassic;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.NfcV;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

/**Nfc class compatible with API level 10 and higher in offer a set of methods to simplify the usage of device's NFC.*/
public class Nfc {

	/**Aims to manage NFC interactions. */
	private NfcAdapter mNfcAdapter;
	
	/**Refers to the activity bind with the NFC implementation. */
	private Activity mActivity;
	
	/**I/O Interface state. */
	private int mState = STATE_PAUSED;
		/**
		 * The states are ordered on purpose: disable() tests mState < STATE_RESUMING, so paused
		 * and pausing must stay numerically below resuming and resumed.
		 */
		private static final int STATE_PAUSED = 0;
		private static final int STATE_PAUSING = 1;
		private static final int STATE_RESUMING = 2;
		private static final int STATE_RESUMED = 3;
	
	/**Symbolizes the type of tag interactions to succeed that may run under one of the following modes :<br>
	 * -> {@link #MODE_PASSTHROUGH}: Do nothing<br>
	 * -> {@link #MODE_TAG_FINDING}: Providing a tag response from the discovered tag properties<br>
	 * -> {@link #MODE_EXCHANGE}: Should have been configured to go through with I/O tag transactions. */
	private volatile int mInterfaceMode = MODE_PASSTHROUGH;
		/**
		 * onNewIntent sets MODE_TAG_FINDING and waits. The handler thread ends the wait by setting
		 * MODE_EXCHANGE when there is a tag, or MODE_PASSTHROUGH through disable() when there is
		 * none.
		 */
		private static final int MODE_PASSTHROUGH = 0;
		private static final int MODE_TAG_FINDING = 1;
		private static final int MODE_EXCHANGE = 2;

	/**Symbolizes the NFC tag technology where the following constants are packed by logical operations to establish a list
	 * of supported technologies as a matter of NFC tag interfaces. */
	protected int mRFTechnology = TAG_UNKNOWN;
	protected int mRFTechnologyOptional = TAG_UNKNOWN;
	protected static final int TAG_UNKNOWN = 0x0;
	/**
	 * Each technology flag is a single bit, so isTagAlive and getRFTechnologyScript can mask one
	 * bit at a time, from 0x1 upward.
	 */
	protected static final int TAG_NFC_A = 0x1;
	protected static final int TAG_NFC_B = 0x2;
	protected static final int TAG_NFC_F = 0x4;
	protected static final int TAG_NFC_V = 0x8;
	protected static final int TAG_ISO_DEP = 0x10;
	protected static final int TAG_NDEF = 0x20;
	protected static final int TAG_NDEF_FORMATABLE = 0x40;
	/**
	 * The MIFARE values are only ever added to mRFTechnologyOptional, so they are read apart from
	 * the bits of mRFTechnology.
	 */
	protected static final int TAG_MIFARE_CLASSIC = TAG_NFC_B;
	protected static final int TAG_MIFARE_ULTRALIGHT = 0x3;
	
	/**NFC interface that may execute read/write NFC-A tag operations. */
	protected NfcA mNfcA;
	
	/**NFC interface that may execute read/write NFC-B tag operations. */
	protected NfcB mNfcB;
	
	/**NFC interface that may execute read/write NFC-F tag operations. */
	protected NfcF mNfcF;
	
	/**NFC interface that may execute read/write NFC-V tag operations. */
	protected NfcV mNfcV;
	
	/**Provides access to ISO-DEP (ISO 14443-4) properties and I/O operations. */
	protected IsoDep mIsoDep;
	
	/**Provides access to NDEF data and operations on NFC-ready tags. */
	protected Ndef mNdef;
	
	/**Provides operations for block formatting of potentially NDEF-formattable tags. */
	protected NdefFormatable mFormatable;
	
	/**MIFARE Classic tag interface. */
	protected MifareClassic mMifareClassic;
		
	/**MIFARE Ultralight tag interface. */
	protected MifareUltralight mMifareUltralight;
	
	/**Intent filters used by the foreground dispatch mode. */
	private IntentFilter[] mIntentFilters;
	
	/**Tag technologies used by the foreground dispatch mode to determine whether the host device implementation has to communicate
	 * with the targeting tag. */
	private final String[][] mTechLists;
	
	/**
	 * This stays null until a handler thread has run on an intent carrying EXTRA_TAG. getUID and
	 * getTechList dereference it, so call them only after isNfcTag returns true.
	 */
	private Tag mTag;
	
	/**Initiate the NFC foreground dispatch mode without intent filters nor tech lists.
	 * @param activity : Current activity that may receive processed intents. */
	public Nfc(Activity activity) {
		// Null filters and tech lists make foreground dispatch deliver every discovered tag to the
		// activity.
		this(activity, null, null);
	}
	
	/**Initiate the NFC foreground dispatch mode in order to retrieve the intent filter from the manifest (it stands in the
	 * <intent-filter> section).
	 * @param activity : Current activity that may receive processed intents.
	 * @param filter : Specific intent action to be filtered after the NFC is enabled.
	 * @param techList : This array contains technologies that we are interested in (in order to determine how to communicate with the
	 *                   tag). May be NULL. */
	public Nfc(Activity activity, IntentFilter[] filter, String[][] techList) {
		mActivity = activity;
		mIntentFilters = filter;
		mTechLists = techList;
		
		// Below API 10 getInstance returns null, mNfcAdapter stays null, and every adapter call in
		// this class is skipped.
		if(NfcWrapper.getInstance() != null) {
			mNfcAdapter = NfcWrapper.getInstance().getAdapter(mActivity);
		}
		
		if(mNfcAdapter == null) {
			Log.i("NFC$", "Nfc implementation not available.");
		}else if(!mNfcAdapter.isEnabled()) {
			// The adapter is kept, so onResume still enables dispatch once the user comes back
			// from settings.
			Toast.makeText(activity, "Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
			activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
	
	/**Enable the NFC foreground dispatch mode.
	 * @param intentFilter : Specific intent action to be filtered after the NFC is enabled. */
	public void setIntentFilter(IntentFilter[] intentFilter) {
		// This takes effect at the next onResume, because the filters only reach the adapter in
		// installNfcHandler.
		mIntentFilters = intentFilter;
	}
	
	/**Ensures NFC interactions already running.
	 * @param activity : Activity that may receive NFC events through intent mechanism. */
	public boolean onCreate(Activity activity) {
		// The launch intent goes through the same path as later intents, so a tag that started the
		// activity is parsed too.
		Intent intent = activity.getIntent();
		return onNewIntent(activity, intent);
	}

	/**Ensures NFC foreground dispatching when current activity resumes. */
	public void onResume(Activity activity) {
		
		mActivity = activity;
		// Once mState is at or above STATE_RESUMING, disable() treats dispatch as possibly enabled
		// and turns it off.
		mState = STATE_RESUMING;
		
		if(mNfcAdapter != null) {
			synchronized(this) {
				installNfcHandler();
			}
		}
		
		mState = STATE_RESUMED;
	}
	
	/**Ensures NFC foreground dispatching when current activity pauses. */
	public void onPause(Activity activity) {
		
		mActivity = activity;
		// Marking the pause first makes a queued disable() skip its own disableForegroundDispatch
		// call.
		mState = STATE_PAUSING;
		
		if(mNfcAdapter != null) {
			synchronized(this) {
				mNfcAdapter.disableForegroundDispatch(mActivity);
			}
		}
		
		mState = STATE_PAUSED;
	}
	
	/**Ensures NFC foreground dispatching in order to manage tag responses.
	 * @param activity : Activity that may receive NFC events through intent mechanism.
	 * @param intent : Intent containing information about the NFC tag. */
	public boolean onNewIntent(Activity activity, Intent intent) {
		
		mActivity = activity;
		// The mode is set before the thread starts. Otherwise the thread could finish first and
		// the loop below would wait for a change that already happened.
		mInterfaceMode = MODE_TAG_FINDING;
		new TagHandlerThread(intent).start();
		
		// This blocks the calling thread until the handler thread moves the mode off
		// MODE_TAG_FINDING.
		while(mInterfaceMode == MODE_TAG_FINDING) {
			/**Waiting to parse tag information. */
		}
		
		// This is true even when the intent held no tag; use isNfcTag to tell the cases apart.
		return true;
	}
	
	/**Returns {@code true} if a NFC tag has been found. */
	public boolean isNfcTag() {
		
		while(mInterfaceMode == MODE_TAG_FINDING) {
			/**Waiting to parse tag information. */
		}
		
		if(mTag != null) {
			return true;
		}
		return false;
	}
	
	/**Returns {@code true} if an interaction with the associated technologies is still available. */
	public boolean isTagAlive() {
		
		while(mInterfaceMode == MODE_TAG_FINDING) {
			/**Waiting to parse tag information. */
		}
		
		// i takes the values 0x1, 0x2, ... 0x80. Only the lowest set bit matching a case is
		// tested, because every case returns.
		for(int i = 1 ; i < 0xff ; i=i<<1) {
			
			try {
				switch(mRFTechnology & i) {
					case TAG_NFC_A: {
						mNfcA.isConnected();
						return true;
					}
					case TAG_NFC_B: {
						mNfcB.isConnected();
						return true;
					}
					case TAG_NFC_F: {
						mNfcF.isConnected();
						return true;
					}
					case TAG_NFC_V: {
						mNfcV.isConnected();
						return true;
					}
					case TAG_ISO_DEP: {
						mIsoDep.isConnected();
						return true;
					}
					case TAG_NDEF_FORMATABLE: {
						mFormatable.isConnected();
						return true;
					}
					case TAG_NDEF: {
						mNdef.isConnected();
						return true;
					}
				}
			}catch(Exception e) {
				Log.e("NFC$isTagAlive", e.getMessage());
			}
		}
		
		return false;
	}
	
	/**Returns the NFC tag UID (Unique Identifier). */
	public byte[] getUID() {
		return mTag.getId();
	}
	
	/**Returns the array of string technologies of this tag.
	 * For example NFC-A implementation might return:<br>
	 * "android.nfc.tech.NfcA", "android.nfc.tech.MifareClassicCompat", "android.nfc.tech.Ndef".<br><br>
	 * For verifying that the NFC tag may be used for communicate with a given technology, have a look to the field mTechLists. */
	public String[] getTechList() {
		return mTag.getTechList();
	}
	
	/**Returns a short description about the way the tag interface information may be applied. */
	public String getRFTechnologyScript() {
		String infoTxt = "Unsupported tag technology.";
		
		// The lowest set bit wins. For example, mRFTechnology 0x21 (NFC-A plus NDEF) gives the
		// NFC-A text.
		for(int i = 1 ; i < 0xff ; i=i<<1) {
			switch(mRFTechnology & i) {
				case TAG_NFC_A: {
					infoTxt = "Provides access to NFC-A (ISO 14443-3A) properties and I/O operations.";
					return infoTxt;
				}
				case TAG_NFC_B: {
					infoTxt = "Provides access to NFC-B (ISO 14443-3B) properties and I/O operations.";
					return infoTxt;
				}
				case TAG_NFC_F: {
					infoTxt = "Provides access to NFC-F (JIS 6319-4) properties and I/O operations.";
					return infoTxt;
				}
				case TAG_NFC_V: {
					infoTxt = "Provides access to NFC-V (ISO 15693) properties and I/O operations.";
					return infoTxt;
				}
				case TAG_ISO_DEP: {
					infoTxt = "Provides access to ISO-DEP (ISO 14443-4) properties and I/O operations.";
					return infoTxt;
				}
				case TAG_NDEF_FORMATABLE: {
					infoTxt = "Provides a format operations for tags that may be NDEF formattable.";
					return infoTxt;
				}
				case TAG_NDEF: {
					infoTxt = "Provides access to NDEF data and operations on NFC tags that have been formatted as NDEF.";
					return infoTxt;
				}
			}
		}
		
		// This is reached when none of the bits 0x01 to 0x40 is set, e.g. for TAG_UNKNOWN.
		return infoTxt;
	}
	
	/**Returns the tag interface technology needed to send commands through. */
	public int getRFTechnology() {
		return mRFTechnology;
	}

	/**Returns the tag interface optional technology needed to send commands through. */
	public int getRFTechnologyOptional() {
		return mRFTechnologyOptional;
	}

	/**Retrieve the NFC interface information. */
	private void setRFTechnology() {
		// Both masks and the NDEF interfaces are cleared so that nothing from a previous tag
		// carries over.
		mRFTechnology = TAG_UNKNOWN;
		mRFTechnologyOptional = TAG_UNKNOWN;
		mNdef = null;
		mFormatable = null;
		// Each tech name adds its flag. For NfcA, MifareClassic and Ndef, mRFTechnology becomes
		// 0x21.
		for(String tech : mTag.getTechList()) {
			if(tech.contains("NfcA")) {
				mNfcA = NfcA.get(mTag);
				if(mNfcA != null) {
					mRFTechnology += TAG_NFC_A;
				}
			}else if(tech.contains("NfcB")) {
				mNfcB = NfcB.get(mTag);
				if(mNfcB != null) {
					mRFTechnology += TAG_NFC_B;
				}
			}else if(tech.contains("NfcF")) {
				mNfcF = NfcF.get(mTag);
				if(mNfcF != null) {
					mRFTechnology += TAG_NFC_F;
				}
			}else if(tech.contains("NfcV")) {
				mNfcV = NfcV.get(mTag);
				if(mNfcV != null) {
					mRFTechnology += TAG_NFC_V;
				}
			}else if(tech.contains("IsoDep")) {
				mIsoDep = IsoDep.get(mTag);
				if(mIsoDep != null) {
					mRFTechnology += TAG_ISO_DEP;
				}
			}else if(tech.contains("Ndef")) {
				// "NdefFormatable" also contains "Ndef", so it must be tested inside this branch,
				// before plain Ndef.
				if(tech.contains("NdefFormatable")) {
					mFormatable = NdefFormatable.get(mTag);
					if(mFormatable != null) {
						mRFTechnology += TAG_NDEF_FORMATABLE;
					}
				}else{
					mNdef = Ndef.get(mTag);
					if(mNdef != null) {
						mRFTechnology += TAG_NDEF;
					}
				}
			}else if(tech.contains("MifareClassic")) {
				mMifareClassic = MifareClassic.get(mTag);
				if(mMifareClassic != null) {
					mRFTechnologyOptional += TAG_MIFARE_CLASSIC;
				}
			}else if(tech.contains("MifareUltralight")) {
				mMifareUltralight = MifareUltralight.get(mTag);
				if(mMifareUltralight != null) {
					mRFTechnologyOptional += TAG_MIFARE_ULTRALIGHT;
				}
			}
		}
	}
	
	/**Update current response when the status of the tag changes.
	 * @param intent : Intent containing information about the NFC tag. */
	private class TagHandlerThread extends Thread {
		final Intent mmIntent;
		
		TagHandlerThread(Intent intent) {
			mmIntent = intent;
		}
		
		@Override
		public void run() {
			mTag = mmIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
			if(mTag != null) {
				// The flags are filled before the mode leaves MODE_TAG_FINDING, which is the
				// signal the wait loops stop on.
				setRFTechnology();
				mInterfaceMode = MODE_EXCHANGE;
			}else{
				// With no tag, this releases the waiting callers and stops foreground dispatch.
				disable();
			}
		}
	};
	
	/**Ensures NFC foreground dispatching, the activity to stop handling I/O NFC tag events. */
	public void disable() {
		
		// This is set before posting, because onNewIntent spins on the UI thread until the mode
		// changes, and the posted Runnable cannot run before then.
		mInterfaceMode = MODE_PASSTHROUGH;
		
		// Adapter dispatch calls must run on the main thread, while disable() may be called from
		// the handler thread.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				synchronized(this) {
					
					try {
						// When paused or pausing, onPause disables dispatch itself; without an
						// adapter there is no dispatch to disable.
						if(mState < STATE_RESUMING || mNfcAdapter == null) {
							return;
						}
						
						mNfcAdapter.disableForegroundDispatch(mActivity);
					}catch(IllegalStateException ex) {
						/*Foreground dispatch could not be disabled; ignored.*/
					}
				}
			}
		});
	}
	
	/**Ensures NFC foreground dispatching. */
	private void installNfcHandler() {
		
		Intent intent = new Intent(mActivity, mActivity.getClass());
		// SINGLE_TOP delivers tags to the running instance through onNewIntent instead of starting
		// a new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// FLAG_CANCEL_CURRENT replaces the pending intent made at the previous resume.
		PendingIntent pendingIntent = PendingIntent.getActivity(mActivity, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		mNfcAdapter.enableForegroundDispatch(mActivity, pendingIntent, mIntentFilters, mTechLists);
	}
}
