/*
 * Shows an event's audio note and plays its file when the play button is pressed. onCreate sets
 * the layout and title, then the base setup fills the shared note fields and calls setupButtons,
 * which wires the play button to playNote. playNote creates a MediaPlayer for the note's file only
 * when none exists, starts it and disables the button. onCompletion, and onPause while playing,
 * release the player and re-enable the button, so the next press builds a fresh one.
 */
package uk.co.velveto.edl.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

public class ViewAudioNote extends ViewNoteBase implements MediaPlayer.OnCompletionListener {

	/**
	 * Null until play is pressed, and null again after completion or a pause that stopped
	 * playback; playNote tests it to decide whether to create a player.
	 */
	private MediaPlayer mediaPlayer = null;
	private Button playButton;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before setupNoteBase runs, since that code finds every view
        // by id.
        setContentView(getLayout());
    	setupNoteBase();
		setTitle(getString(getTitleResource()));
    }

	/**
	 * The screen's layout and title; ViewVideo plays its note the same way in its own layout.
	 */
	protected int getLayout() {
		return R.layout.audioview;
	}

	protected int getTitleResource() {
		return R.string.audio_note;
	}
		
	@Override
    protected void setupButtons() {
		playButton = (Button) findViewById(R.id.Play);
		playButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {	
				playNote();				
			}
		});
		playButton.setEnabled(true);
	}

	@Override
	protected void setupExtras() {
		// No extra setup needed; playback starts from the play button
	}
	
	protected void playNote() {
		if (mediaPlayer == null) {
			try {
				// The player gets the surface holder of the layout's VideoView; a failure is only
				// logged, so mediaPlayer stays null and the button stays enabled.
				mediaPlayer = MediaPlayer.create(this, Uri.parse(getEvent().getNote().getFileName()), ((VideoView) findViewById(R.id.VideoView)).getHolder());
			} catch (Exception e) {
				Log.v("EthOS", "Error creating media player " + e);
			}
		} else if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		// Null here only when creation failed, and then nothing starts.
		if (mediaPlayer != null) {		
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			// Kept disabled while playing; onCompletion enables it again.
			playButton.setEnabled(false);
		}
	}
	
	@Override
	public void onCompletion(MediaPlayer mp) {
		playButton.setEnabled(true);
		// Releasing and dropping the player means the next press creates a new one.
		mp.release();
		mediaPlayer = null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				mediaPlayer = null;
				// No completion follows a stop, so the button is enabled here.
				playButton.setEnabled(true);
			}
		}
	}
	
}
