/*
 * Displays a photo note's bitmap, scaled to the image view's current height and width and passed
 * through ImageUtilities.borderdBitmap. The bitmap is loaded only when the window gains focus, and
 * the note's bitmap is freed when the activity is destroyed.
 */
package uk.co.velveto.edl.ui;

import android.os.Bundle;
import android.widget.ImageView;

import uk.co.velveto.edl.utils.ImageUtilities;

public class ViewPhoto
    extends ViewNoteBase
{
    ImageView photoView = null;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.photoview);

        setupNoteBase();
    }

    @Override
    protected void setupExtras()
    {
        try
        {
            photoView = (ImageView)findViewById(R.id.ImageView01);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void setupButtons()
    {
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Frees the note's bitmap memory once the activity is gone, and drops the view reference.
        getEvent().getNote().freeBitmap();
        photoView = null;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Loading here rather than in onCreate means the view has been laid out, so getHeight and
        // getWidth return real sizes instead of zero.
        if(hasFocus)
        {
            try
            {
                photoView = (ImageView)findViewById(R.id.ImageView01);
                // Arguments are passed height first, then width; any failure is only logged and
                // leaves the image empty.
                photoView.setImageBitmap(ImageUtilities.borderdBitmap(getEvent().getNote().getBitmap(photoView.getHeight(),photoView.getWidth())));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}
