package uk.co.velveto.edl.ui;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.VideoView;

/**
 * Shows a video note and plays it in the layout's VideoView.
 */
public class ViewVideo extends ViewNoteBase implements MediaPlayer.OnCompletionListener {

	private MediaPlayer mediaPlayer = null;
	private Button playButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		setupNoteBase();
		setTitle(getString(R.string.video));
	}

	@Override
	protected void setupButtons() {
		playButton = (Button) findViewById(R.id.Play);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playVideo();
			}
		});
	}

	@Override
	protected void setupExtras() {
	}

	protected void playVideo() {
		if (mediaPlayer == null) {
			try {
				mediaPlayer = MediaPlayer.create(this, Uri.parse(getEvent().getNote().getFileName()), ((VideoView) findViewById(R.id.VideoView)).getHolder());
			} catch (Exception e) {
				Log.v("EthOS", "Error creating media player " + e);
			}
		} else if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			playButton.setEnabled(false);
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		playButton.setEnabled(true);
		mp.release();
		mediaPlayer = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
