/*
 * Represents a note backed by an image file, decoding it from disk on each request to fit a
 * requested box size. All bitmap getters go through getBitmapFromPath, which samples the file down
 * and then scales it to fit inside height by width with its shape kept. The thumbnail is kept in a
 * transient field until freeThumbnailBitmap drops it, so it is never serialized and is rebuilt
 * after the note is read back.
 */
package uk.co.velveto.edl.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import uk.co.velveto.edl.ui.EthOSResources;
import uk.co.velveto.edl.ui.R;
import uk.co.velveto.edl.utils.ImageUtilities;

public class PhotoNote extends Note implements EthOSResources, Serializable
{
	private static final long serialVersionUID = 8569661605361480323L;
	private transient Bitmap photoBitmap = null;
	private transient BitmapDrawable thumbNail = null;
	/**
	 * Fixed to the constructor's path and serialized with the note; unlike the resource path it
	 * has no setter here.
	 */
	private String fileName;

	/**
	 * Constructor for the photo note.
	 * @param res Resource path of the photo
	 */
	public PhotoNote(String res) {
		super(res);
		fileName = res;
	}

	public Bitmap getBitmap() { 
		return getBitmapFromPath(fileName, 800, 480);
	}

	

	public Bitmap getMediumBitmap() {
		return getBitmapFromPath(fileName, ImageUtilities.getPxFromDpi(240), ImageUtilities.getPxFromDpi(320));
	}
	
	public Bitmap getLargeIcon() {
		return null;
	}

	public Drawable getThumbNail() {
		try{
			if(thumbNail==null){
				// Decoded once and reused until freeThumbnailBitmap; any failure is only logged,
				// leaving null to be returned.
				thumbNail = new BitmapDrawable(getBitmapFromPath(fileName, 100, 100));
			}
		} catch (Exception e) {
			Log.v("EthOS", "error getting bitmap " + e);

		}

		return thumbNail;
	}

	@Override
	public void freeBitmap() {
	}

	
	@Override
	public void freeThumbnailBitmap() {
		if(thumbNail!=null){
			thumbNail = null;
		}
	}
	
	public void setBitmap(Bitmap bm) {
	}

	public String getMimeType() {
		return "image/jpg";
	}


	public String getFileName() {
		return fileName;		
	}

	@Override
	public int getIconResource() {
		return R.drawable.camera;
	}
	
	private Bitmap getBitmapFromPath(String imageUri, int height, int width) {
		
		Bitmap resizedBitmap = null;
		
		if(imageUri!= null && imageUri.length()>0) {

			try {
				// read the image dimensions first
				InputStream in = new FileInputStream(imageUri);

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true; // just gets scale of image

				BitmapFactory.decodeStream(in, null, options);
				in.close();
				
				int inWidth = options.outWidth;
				int inHeight = options.outHeight;


				InputStream in1 = new FileInputStream(imageUri);

				// decode with inSampleSize	
				options = new BitmapFactory.Options();
				// Integer ratios: a 1920x1280 image into width 480, height 800 gives max(4, 1) =
				// 4, decoding at 480x320; an image smaller than the box gives 0, which decodes at
				// full size.
				options.inSampleSize = Math.max(inWidth/width, inHeight/height);
				Bitmap roughBitmap = BitmapFactory.decodeStream(in1, null, options);
				in1.close();
				Matrix m = new Matrix();
				RectF inRect = new RectF(0, 0, roughBitmap.getWidth(), roughBitmap.getHeight());
				RectF outRect = new RectF(0, 0, width, height);
				// CENTER uses one scale for both axes, the smaller of the two ratios, so the image
				// fits the box; values[0] and values[4] hold that x and y scale. A 480x320 rough
				// bitmap in a 480x800 box scales by 1 and stays 480x320.
				m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);
				float[] values = new float[9];
				m.getValues(values);
				
				resizedBitmap = Bitmap.createScaledBitmap(roughBitmap, (int) (roughBitmap.getWidth() * values[0]), (int) (roughBitmap.getHeight() * values[4]), true);

				Log.v("EthOS", "Resized bitmap size " + resizedBitmap.getHeight() + " x " + resizedBitmap.getWidth());			
				
				
				// The subsampled bitmap is released once the scaled copy exists; the scaling hands
				// back the same bitmap when the size already fits.
				if (resizedBitmap != roughBitmap)
					roughBitmap.recycle();

			} catch (IOException e) {
				Log.e("Image", e.getMessage(), e);
			}
		}	
		
		return resizedBitmap;
	}

	@Override
	public Bitmap getBitmap(int height, int width) {
		return getBitmapFromPath(fileName, height, width);
	}

	
}
