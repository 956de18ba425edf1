/*
 * Base activity that delivers MIFARE Classic tag reads to subclasses. onCreate gets the default
 * NFC adapter and a pending intent, onResume enables foreground dispatch when NFC is on, and
 * onPause disables it. A discovered tag arrives through onNewIntent. resolveIntent reads up to
 * eight characters from the first block of sector 10 and passes them to onNfcAttached, which
 * subclasses override. readNFC and writeNFC set waiting flags on the UI thread, and deactivateNfc
 * clears them. A disabled adapter brings up a dialog offering the system NFC settings, and a
 * missing adapter brings up a not-supported message.
 */
package com.bellavio.employeegoods;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.MifareClassic;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class ActivityBaseNfcAppCompat extends AppCompatActivity {
	/**
	 * Indexed by a nibble value from 0 to 15 to get its uppercase hex digit in bytesToHex.
	 */
	private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

	private Dialog iNfcAllowDialog;
	/**
	 * Set between onResume and onPause; activateNfc enables foreground dispatch only while it is
	 * true, because the platform accepts that call only from a resumed activity.
	 */
	private boolean isResumed;
	private NfcAdapter iNfcAdapter;
	/**
	 * Targets this same activity class with FLAG_ACTIVITY_SINGLE_TOP, so a tag reaches the running
	 * instance through onNewIntent rather than starting a new one.
	 */
	private PendingIntent mPendingIntent;
	protected static final String NFC_ID_KEY = "KEY_NFC_ID";

	/**
	 * Set by readNFC or writeNFC and cleared by deactivateNfc; while both are false, onNfcAttached
	 * only logs and returns false.
	 */
	private boolean isWaitingToRead;
	private boolean isWaitingToWrite;
	public void requestAllPermissions() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initNFC();
	}

	@Override
	protected void onResume() {
		Log.i("NFCActivity", "ActivityBaseNfcAppCompat::onResume");
		super.onResume();

		isResumed = true;

		// With NFC off, the enable prompt is shown and dispatch stays off; a null adapter passes
		// this check, and activateNfc then shows the not-supported dialog.
		if (verifyNfcSettings())
			activateNfc();
	}

	@Override
	protected void onPause() {
		Log.i("NFCActivity", "ActivityBaseNfcAppCompat::onPause");

		isResumed = false;
		super.onPause();

		if (iNfcAdapter != null)
			iNfcAdapter.disableForegroundDispatch(this);
	}

	@Override
	protected void onDestroy() {
		if (iNfcAllowDialog != null) {
			iNfcAllowDialog.dismiss();
			iNfcAllowDialog = null;
		}

		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent iIntent) {
		Log.i("NFCActivity", "ActivityBaseNfcAppCompat::onNewIntent");
		// Makes getIntent return the tag intent from now on instead of the launching one.
		setIntent(iIntent);
		resolveIntent(iIntent);
	}
    private void initNFC()
    {
        Log.i("NFCActivity", "ActivityBaseNfcAppCompat::initNFC");
        iNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        mPendingIntent = PendingIntent.getActivity(
                this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

    }
	/**
	 * Each byte becomes two digits, high nibble first; e.g. 0x3F gives v=63, then hexArray[3]='3'
	 * and hexArray[15]='F', so "3F". The 0xFF mask keeps negative bytes from sign-extending.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}

	private void resolveIntent(Intent iIntent) {
		// Foreground dispatch is enabled with null filters, so tags arrive with this action.
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(iIntent.getAction())) {
			String str = "";
			Tag tag = iIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			MifareClassic mfc = MifareClassic.get(tag);

			try {
				mfc.connect();
				mfc.getSectorCount();

				// key A of sector 10
				byte[] keyA = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
				// The sector must be authenticated before its blocks can be read; if that fails,
				// str stays empty.
				boolean auth = mfc.authenticateSectorWithKeyA(10, keyA);
				int block;
				if (auth) {

					Log.i("NFCActivity--",String.valueOf(mfc.getBlockCountInSector(10)));

					// Reads the first block of sector 10 (16 bytes on MIFARE Classic), decodes it
					// as UTF-8 and keeps the first 8 characters.
					block = mfc.sectorToBlock(10);
					byte[] data = mfc.readBlock(block);
					str = new String(data, "UTF8");
					str = str.substring(0, 8);
					Log.i("NFCActivity--",str);
				}
			} catch (Exception e) {
				// Errors are only logged, so onNfcAttached still runs with whatever str holds at
				// that point.
				Log.i("NFCActivity--",e.toString());
			} finally {
				// close is attempted on every path so the tag connection is released; errors from
				// close are ignored.
				try {
					mfc.close();
				} catch (Exception e) {
				}
			}

			onNfcAttached(str, "");
		}
	}

	/**
	 * Subclass hook; returns true only when a read or write has been requested, so an override can
	 * call super to decide whether to act.
	 */
	protected boolean onNfcAttached(String iNFC, String iExtra) {
		if (!isWaitingToRead && !isWaitingToWrite) {
			Log.i("NFCActivity", "ActivityBaseNfcAppCompat::onNfcAttached no need for NFC, NFC ID: " + iNFC +" text is: " + iExtra) ;
			return false;
		}

		return true;
	}

	/**
	 * Posted to the UI thread because foreground dispatch must be enabled from the main thread;
	 * the flag is set even when NFC is off, and activateNfc checks the adapter again.
	 */
	public void readNFC() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				verifyNfcSettings();
				isWaitingToRead = true;
				activateNfc();
			}
		});
	}

	public void writeNFC() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				verifyNfcSettings();
				isWaitingToWrite = true;
				activateNfc();
			}
		});
	}

	/**
	 * Returns false only when an adapter exists but is off; a null adapter returns true, which
	 * lets callers reach the not-supported branch.
	 */
	private boolean verifyNfcSettings() {
		if (iNfcAdapter != null && !iNfcAdapter.isEnabled()) {
			Log.i("NFCActivity", "ActivityBaseNfcAppCompat::verifyNfcSettings nfc disabled");
			suggestUserToEnableNfc();
			return false;
		}

		return true;
	}

	private void activateNfc() {
		if (isResumed && iNfcAdapter != null) {
			if (!iNfcAdapter.isEnabled())
			{
				Log.i("NFCActivity", "ActivityBaseNfcAppCompat::activateNfcInternal nfc disabled");
				suggestUserToEnableNfc();
				return;
			}

			iNfcAdapter.enableForegroundDispatch(this, mPendingIntent, null, null);
		} else if (iNfcAdapter == null) {
			Log.i("NFCActivity", "ActivityBaseNfcAppCompat::initNFC This device doesn't support NFC");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.nfc_not_supported);
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
			builder.create().show();
		}
	}

	private void suggestUserToEnableNfc() {
		// Only one prompt at a time: an earlier one would be lost from the field and leak.
		if (iNfcAllowDialog != null)
			iNfcAllowDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.nfc_disabled);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						Intent setNfc;
						// ACTION_NFC_SETTINGS exists from JELLY_BEAN (API 16); earlier versions
						// open the wireless settings instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							setNfc = new Intent(
									android.provider.Settings.ACTION_NFC_SETTINGS);
						} else {
							setNfc = new Intent(
									android.provider.Settings.ACTION_WIRELESS_SETTINGS);
						}
						ActivityBaseNfcAppCompat.this.startActivity(setNfc);
					}
				});
		builder.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();

						if (!iNfcAdapter.isEnabled()) {
							iNfcAllowDialog = null;
						}
					}
				});

		iNfcAllowDialog = builder.create();
		iNfcAllowDialog.show();
	}

	/**
	 * Only clears the waiting flags; foreground dispatch stays enabled until onPause.
	 */
	public void deactivateNfc() {
		isWaitingToRead = false;
		isWaitingToWrite = false;
	}

	/**
	 * Produces the same uppercase hex as bytesToHex, but builds it by string concatenation.
	 */
	private String ByteArrayToHexString(byte[] inarray) {
		int i, j, in;
		String[] hex = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A",
				"B", "C", "D", "E", "F"};
		String out = "";

		for (j = 0; j < inarray.length; ++j) {
			in = inarray[j] & 0xff;
			i = (in >> 4) & 0x0f;
			out += hex[i];
			i = in & 0x0f;
			out += hex[i];
		}
		return out;
	}
}
