package uk.co.velveto.edl.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

import uk.co.velveto.edl.ui.EthOSResources;
import uk.co.velveto.edl.ui.R;

/**
 * Note object for handling audio data
 *
 */
public class AudioNote extends Note implements EthOSResources, Serializable
{
	private static final long serialVersionUID = -6738235994202623493L;
	private String fileName;

	/**
	 * The same string is passed to Note and kept as the audio file name.
	 */
	public AudioNote(String res)
	{
		super(res);
		fileName = res;
	}

	/**
	 * Audio notes have no image, so every bitmap getter returns null. Callers must allow for that.
	 */
	public Bitmap getMediumBitmap()
	{
		return null;
	}

	public Bitmap getLargeIcon()
	{
		return null;
	}
	/**
	 * Get the MIME type for this note
	 */
	public String getMimeType()
	{
		return "audio/amr";
	}

	/**
	 * This is the file name of audio and other binary note types
	 */
	public String getFileName()
	{
		return fileName;
	}

	@Override
	public void setBitmap(Bitmap bm) {
		// Do nothing!
	}

	public int getIconResource() {
		return R.drawable.microphone;
	}

	/**
	 * Relies on DataModel.loadDataModel having stored a context first.
	 */
	public Drawable getThumbNail() {
		Context c = DataModel.retrieveData().get_context();
		return c.getResources().getDrawable(R.drawable.microphone);
	}
	
	public Bitmap getBitmap() {
		return null;
	}
	
	public Bitmap getBitmap(int height, int width) {
		return null;
	}
	

}
