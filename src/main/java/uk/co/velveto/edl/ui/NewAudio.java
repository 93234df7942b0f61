/*
 * Audio note screen that obtains a recording from the system sound-recorder activity and keeps its
 * location in audioUri. It plays the recording back and builds an AudioNote from the recording's
 * path. Play, Send and Save stay disabled until a recorder result arrives. At most one MediaPlayer
 * is held; it is released when playback completes or when the screen pauses mid-playback.
 */
package uk.co.velveto.edl.ui;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import uk.co.velveto.edl.data.AudioNote;
import uk.co.velveto.edl.data.Note;

public class NewAudio extends NewNoteActivityBase implements MediaPlayer.OnCompletionListener {

	/**
	 * RECORD_REQUEST tags the recorder launch so onActivityResult can recognise its result.
	 */
	protected static final int RECORD_REQUEST = 246812;
	protected static final int PICK_AUDIO_REQUEST = 246813;
	private Button audioButton;
	private Button audioPlayButton;
	private Uri audioUri = null;
	private MediaPlayer mediaPlayer = null;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newaudio);
		setTitle("Audio note");

		setupDefaults();
		setupButtons();

		Intent startIntent = getIntent();
		String action = startIntent.getAction();
		// Started with the ShowAudio action, the screen opens the recorder immediately.
		if (action != null && action.equals("ShowAudio")) {
			recordAudio();
		}
	}

	private void setupButtons() {
		// Views are looked up once, but listeners are re-attached on every call.
		if (audioButton == null) {
			audioButton = (Button) findViewById(R.id.Record);
			audioPlayButton = (Button) findViewById(R.id.Play);
		}
		audioButton.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				recordAudio();
			}
		});

		audioPlayButton.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {
				playAudio();
			}
		});
		// Without a recording there is nothing to play or store.
		if (audioUri == null) {
			audioPlayButton.setEnabled(false);
			getSendButton().setEnabled(false);
			getSaveButton().setEnabled(false);
		}
	}

	private void recordAudio() {
		try {
			Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
			startActivityForResult(intent, RECORD_REQUEST);
		} catch (Exception e) {			
			Toast.makeText(this, "Unable to start audio recorder!", Toast.LENGTH_LONG).show();
		}
	}

	private void playAudio() {
		if (mediaPlayer == null) {
			try {
				// MediaPlayer.create returns null on failure, and the null check below then skips
				// playback.
				mediaPlayer = MediaPlayer.create(this, audioUri);
			} catch (Exception e) {
				Log.v("EthOS","Error creating media player " + e);
			}
		} else if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
		if (mediaPlayer != null) {
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.start();
			// Play stays disabled while audio plays; onCompletion or onPause turns it back on.
			audioPlayButton.setEnabled(false);
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RECORD_REQUEST || requestCode == PICK_AUDIO_REQUEST) {
			if (resultCode == RESULT_OK) {

				// The returned content URI is passed through getRealPathFromURI and the result
				// parsed into a Uri. createNote later takes its path.
				audioUri = Uri.parse(getRealPathFromURI( data.getData()) );
				if (audioUri != null) {
					getSendButton().setEnabled(true);
					getSaveButton().setEnabled(true);
					audioPlayButton.setEnabled(true);
				}
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(this, R.string.audio_was_not_recorded_picked, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, R.string.audio_was_not_recorded_picked, Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		audioPlayButton.setEnabled(true);
		mp.release();
		// Clearing the field makes the next Play build a fresh player.
		mediaPlayer = null;
	}

	@Override
	protected Note createNote() {
		// Relies on audioUri being set, which the disabled Save and Send buttons ensure until a
		// recording arrives.
		return new AudioNote(audioUri.getPath());
	}

	@Override
	public void onPause() {
		super.onPause();
		// A player that was created but is not playing stays held until completion.
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			audioPlayButton.setEnabled(true);
		}
	}
}
