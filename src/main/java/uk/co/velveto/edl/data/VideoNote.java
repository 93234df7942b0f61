/*
 * Represents a recorded video note by the path of its file, which is passed to Note as the
 * resource path and kept for getFileName. It reports the MIME type video/mp4 and uses the movie
 * drawable for both icon and thumbnail; every bitmap getter returns null and setBitmap ignores its
 * argument.
 */
package uk.co.velveto.edl.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.Serializable;

import uk.co.velveto.edl.ui.EthOSResources;
import uk.co.velveto.edl.ui.R;

public class VideoNote extends Note implements EthOSResources, Serializable {

	private static final long serialVersionUID = 8575913495224373088L;
	private String fileName;

	public VideoNote(String res) {
		super(res);
		// The same path string serves as Note's resource and the upload file name; nothing checks
		// that the file exists.
		fileName = res;
	}
	
	public Bitmap getLargeIcon() {
		return null;
	}
	
	@Override
	public Bitmap getMediumBitmap() {
		return null;
	}
	
	@Override
	public void setBitmap(Bitmap capturedBitmap) {
	}
	
	@Override
	public Bitmap getBitmap() {
		return null;
	}

	@Override
	public Bitmap getBitmap(int height, int width) {
		return null;
	}
	
	@Override
	public int getIconResource() {
		return R.drawable.movie;
	}

	@Override
	public String getMimeType() {
		return "video/mp4";
	}
	
	@Override
	public String getFileName() {
		return fileName;
	}
	
	@Override
	public Drawable getThumbNail() {
		// The thumbnail is a fixed resource looked up through the DataModel context, not a frame
		// taken from the video.
		Context c = DataModel.retrieveData().get_context();
		return c.getResources().getDrawable(R.drawable.movie);
	}

}
