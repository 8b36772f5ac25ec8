package com.welsaza.library.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.os.Build;

/**Provides the NFC adapter according to the device API level.*/
abstract class NfcWrapper {
	
	public abstract NfcAdapter getAdapter(Context context);

	/**Based class that checks whether the NFC implementation may be instanced or not. */
	private static class NfcInteractions extends NfcWrapper {

		/**Field for the holder pattern of the lazily created instance. */
		private static class LazyHolder {
			/**
			 * The instance is built on the first getInstance call, through JVM class
			 * initialization.
			 */
			private static final NfcWrapper sInstance = new NfcInteractions();
		}
		
		@Override
		public NfcAdapter getAdapter(Context context) {
			// getDefaultAdapter(Context) needs API 10, hence the version check.
			return NfcAdapter.getDefaultAdapter(context);
		}
	}
	
	public static final int SDK_NDEF_DEFINED = 9;
	public static final int SDK_NDEF_EXCHANGE = 10;
	
	/**@return An instance of the NFC implementation, or {@code null} if the device does not support the given SDK version. */
	public static NfcWrapper getInstance() {
		// Below API 10 this is null and LazyHolder is never loaded.
		return Build.VERSION.SDK_INT >= SDK_NDEF_EXCHANGE ? NfcInteractions.LazyHolder.sInstance : null;
	}
}
