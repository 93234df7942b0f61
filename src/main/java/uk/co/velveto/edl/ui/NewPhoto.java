/*
 * Builds a photo note for a NewNoteActivityBase screen. The user takes a picture with the camera
 * or picks one from the gallery, and onActivityResult turns the file's path into a PhotoNote and
 * shows its medium bitmap. createNote then returns that note. The send and save buttons are
 * enabled only after a picture has loaded. An intent with the action ShowCamera skips the choice
 * of source and opens the camera at once.
 */
package uk.co.velveto.edl.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.util.Date;

import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.PhotoNote;

/**
 * Lets the user take or pick a picture and add it to a note.
 */
public class NewPhoto extends NewNoteActivityBase {

	/**
	 * onActivityResult compares the request code against these two to tell a camera result from a
	 * gallery result, and it ignores any other request.
	 */
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 246808;
	protected static final int GALLERY_IMAGE_ACTIVITY_REQUEST_CODE = 246809;
	private PhotoNote photoNote = null;
	/**
	 * The file handed to the camera in takePhoto. A camera result is read from this path rather
	 * than from the returned intent, so it must be set before the capture request starts.
	 */
	private File cameraFile = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newphoto);
		setTitle(getString(R.string.photo));
		setupDefaults();

		// Send and save stay disabled until there is a picture for createNote.
		getSendButton().setEnabled(false);
		getSaveButton().setEnabled(false);
		Button photoButton = (Button) findViewById(R.id.PhotoButton);
		photoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				choosePhotoSource();
			}
		});

		// Opening with the ShowCamera action goes straight to the camera without the source
		// dialog.
		if ("ShowCamera".equals(getIntent().getAction())) {
			takePhoto();
		}
	}

	private void choosePhotoSource() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.choose_source)
		.setPositiveButton(R.string.camera, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				takePhoto();
			}
		})
		.setNegativeButton(R.string.gallery, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, GALLERY_IMAGE_ACTIVITY_REQUEST_CODE);
			}
		}).create().show();
	}

	/**
	 * Invoke the device's camera, which writes the picture to a new file in the public pictures
	 * folder.
	 */
	public void takePhoto() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Naming the file by the current time in milliseconds gives each capture its own file, for
		// example photo_123456.jpg, so a new picture does not overwrite an earlier one.
		cameraFile = new File(dir, "photo_" + new Date().getTime() + ".jpg");
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile)), CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ||
				requestCode == GALLERY_IMAGE_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// A camera result uses the file chosen in takePhoto, while a gallery result
					// resolves the picked content URI to a path through getRealPathFromURI. Any
					// exception here is only printed and leaves the buttons and any earlier
					// picture as they were.
					photoNote = new PhotoNote(requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE ?
							cameraFile.getPath() : getRealPathFromURI(data.getData()));
					((ImageView) findViewById(R.id.ImageView01)).setImageBitmap(photoNote.getMediumBitmap());
					getSendButton().setEnabled(true);
					getSaveButton().setEnabled(true);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				// Cancelling either source only shows a toast, and a picture loaded earlier stays
				// in place.
				Toast.makeText(this, R.string.picture_was_not_taken_picked, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Null until a picture has loaded, which is why send and save start disabled.
	 */
	protected Note createNote() {
		return photoNote;
	}
}
