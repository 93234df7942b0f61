package uk.co.velveto.edl.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import uk.co.velveto.edl.data.DataModel;

/**
 * Helpers for sizing and framing note pictures.
 */
public class ImageUtilities
{
	private static final int BORDER = 4;

	/**
	 * Converts density-independent pixels to pixels for this display.
	 */
	public static int getPxFromDpi( int dp )
	{
		return (int) ( dp * DataModel.getDisplayMetrics().density + 0.5f );
	}

	/**
	 * Returns a copy of the picture inside a white border.
	 */
	public static Bitmap borderdBitmap( Bitmap bm )
	{
		Bitmap framed = Bitmap.createBitmap( bm.getWidth() + 2 * BORDER, bm.getHeight() + 2 * BORDER, Bitmap.Config.ARGB_8888 );
		Canvas canvas = new Canvas( framed );
		canvas.drawColor( Color.WHITE );
		canvas.drawBitmap( bm, BORDER, BORDER, null );
		return framed;
	}
}
