/*
 * Captures a video with the camera or picks one from the gallery, keeps its file path, lets the
 * user play it back, and builds a VideoNote from that path. onCreate wires the buttons with send,
 * save and play disabled. A successful camera or gallery result sets videoUri and enables them.
 * playVideo and createNote both read videoUri. The MediaPlayer is created on first play and
 * released either in onCompletion or in onPause while it is playing, then set to null so the next
 * play builds a fresh one.
 */
package uk.co.velveto.edl.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.VideoNote;

/**
 * 
 * Let's the user take a video and add to a note
 *
 */
public class NewVideo extends NewNoteActivityBase implements MediaPlayer.OnCompletionListener {

	/**
	 * onActivityResult accepts both request codes and handles camera and gallery results the same
	 * way.
	 */
	protected static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 246810;
	protected static final int GALLERY_VIDEO_ACTIVITY_REQUEST_CODE = 246811;
	private Uri videoUri;
	private String fileName;
	private Button playButton;
	private Bitmap videoImage = null;
	private MediaPlayer mediaPlayer = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newvideo);
		setTitle("Video note");
		setupDefaults();
		setupButtons();
		if (videoImage != null) {
			ImageView imageView = (ImageView)findViewById(R.id.ImageView01);
			imageView.setImageBitmap(videoImage);
		}
		
		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		// A launch intent whose action is "ShowCamera" opens the camera straight away instead of
		// waiting for the video button.
		if (action != null && action.equals("ShowCamera")) {
			takeVideo();	
		}
	}

	private void setupButtons() {
		// Send and save stay disabled until a video result arrives, because createNote needs
		// videoUri to be set.
		getSendButton().setEnabled(false);
		getSaveButton().setEnabled(false);
		Button videoButton = (Button)findViewById(R.id.VideoButton);
		videoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseVideoSource();
			}
		});
		
		playButton = (Button)findViewById(R.id.Play);
		// The play button stays hidden until onActivityResult has a video to show.
		playButton.setVisibility(View.GONE);
		playButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				playVideo();
			}
		});
		
		playButton.setEnabled(false);
	}


	protected void playVideo() {
		if (mediaPlayer == null){
			try {
				// The player draws into the VideoView's surface holder. If creation throws,
				// mediaPlayer stays null and the start block below is skipped.
				mediaPlayer = MediaPlayer.create(this, videoUri, ((VideoView)findViewById(R.id.VideoView)).getHolder());
			}
			catch(Exception e) {
				Log.v("EthOS", "Error creating media player " + e);
			}
		}
		else {
			if (mediaPlayer.isPlaying()){
				mediaPlayer.stop();
			}
		}
		
		if (mediaPlayer != null){
			try {
				// The completion listener re-enables the play button and releases the player.
				// Disabling the button while playing stops overlapping starts.
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				playButton.setEnabled(false);
			}
			catch(Exception e) {
				Log.v("EtOS", "Error playing video " + e);
			}
			
		}
		
	}

	private void chooseVideoSource() {
		Dialog chooser;
		chooser = new AlertDialog.Builder(this)
		.setTitle(R.string.choose_source)
		.setPositiveButton(R.string.video_camera, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				takeVideo();
			}
		})
		.setNegativeButton(R.string.gallery, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,	int which) {
				Intent videoPickerIntent = new Intent(Intent.ACTION_PICK);
				videoPickerIntent.setType("video/*");
				startActivityForResult(videoPickerIntent, GALLERY_VIDEO_ACTIVITY_REQUEST_CODE);
			}
		}).create();
		chooser.show();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE ||
				requestCode == GALLERY_VIDEO_ACTIVITY_REQUEST_CODE) {
			if (resultCode == RESULT_OK) {
				try {
					// The returned content URI is turned into a file path and wrapped in a Uri so
					// getPath yields that path later. Any exception, including a null data intent,
					// is caught and shown as a toast.
					videoUri = Uri.parse(getRealPathFromURI(data.getData()));
					
					if (videoUri != null) {
						addVideoToGallery(videoUri.getPath(), this);
						getSendButton().setEnabled(true);
						getSaveButton().setEnabled(true);
						playButton.setEnabled(true);
						playButton.setVisibility(View.VISIBLE);
					}
				} 
				catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.video_was_not_taken_picked, Toast.LENGTH_SHORT).show();
				}
			} else if (resultCode == RESULT_CANCELED){ 
				Toast.makeText(this, R.string.video_was_not_taken_picked, Toast.LENGTH_SHORT).show();
			}
			else { 
				Toast.makeText(this, R.string.video_was_not_taken_picked, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 *  Hook for adding the video to the media gallery; currently does nothing
	 * 
	 * @param videoFileLocation Absolute path to the video file
	 * @param context Context to use
	 */
	public static void addVideoToGallery(String videoFileLocation, Context context) {
	}

	protected Note createNote() {
		return new VideoNote(videoUri.getPath());
	}

	public void onCompletion(MediaPlayer mp) {
		playButton.setEnabled(true);
		// The player is released and set to null so playVideo creates a new one next time.
		mp.release();
		mediaPlayer = null;
	}

	/**
	 * Called so we can stop video
	 */
	public void onPause() {
		super.onPause();
		
		// Only a player that is still playing is stopped and released here.
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				playButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Invoke the device's video camera
	 */
	public void takeVideo() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// A quality value of 1 asks the camera for high quality capture.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		startActivityForResult(intent, CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
	}
}
