/*
 * Static launchers that open each note-capture screen for a result with request code 0. Each
 * catches and prints any exception from starting the activity, so a failed launch never reaches
 * the caller. The barcode launcher also passes the scanned format and content as extras under the
 * two public keys.
 */
package uk.co.velveto.edl.ui;

import android.app.Activity;
import android.content.Intent;

public class MediaActivities {

	/**
	 * Extra keys read back by NewBarcode; both sides must use these same constants.
	 */
	public static String BarcodeFormat = "uk.co.velveto.edl.ui.barcode.format";
	public static String BarcodeContent = "uk.co.velveto.edl.ui.barcode.content";
	
	public static void startNewVideoActivity(Activity _c) {

		try {

			Intent newIntent = new Intent(_c, NewVideo.class);
			_c.startActivityForResult(newIntent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startNewAudioActivity(Activity _c) {

		try {

			Intent newIntent = new Intent(_c, NewAudio.class);
			_c.startActivityForResult(newIntent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startNewPhotoActivity(Activity _c) {

		try {

			Intent newIntent = new Intent(_c, NewPhoto.class);
			_c.startActivityForResult(newIntent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startNewNoteActivity(Activity _c) {

		try {

			Intent newIntent = new Intent(_c, NewNote.class);
			_c.startActivityForResult(newIntent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void startNewBarcodeActivity(Activity _c, String format, String content) {
		try {

			Intent newIntent = new Intent(_c, NewBarcode.class);
			newIntent.putExtra(BarcodeFormat, format);
			newIntent.putExtra(BarcodeContent, content);
			_c.startActivityForResult(newIntent, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
