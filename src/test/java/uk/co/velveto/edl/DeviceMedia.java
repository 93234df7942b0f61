package uk.co.velveto.edl;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The device's media store as the tests answer for it: content URIs of media items and the file
 * path (the _data column) each one stands for.
 */
public class DeviceMedia extends ContentProvider {

	static final Map<Uri, String> files = new HashMap<>();

	/** Registers the store and a file in it, and returns the file's content URI. */
	static Uri add(String kind, String path) {
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
		return store(kind, path);
	}

	private static Uri store(String kind, String path) {
		Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + (files.size() + 1));
		files.put(uri, path);
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(new String[] {"_data"});
		if (files.containsKey(uri))
			cursor.addRow(new Object[] {files.get(uri)});
		return cursor;
	}

	/** The scan that gives a file handed to the camera its content URI. */
	@Override
	public Bundle call(String method, String path, Bundle extras) {
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, store("images", path));
		return out;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
