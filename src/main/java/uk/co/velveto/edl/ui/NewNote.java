/*
 * Plain text note screen that reuses the note layout with the description label and field hidden,
 * and wraps the typed text in a TextNote.
 */
package uk.co.velveto.edl.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.TextNote;

public class NewNote extends NewNoteActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newnote);
		setupDefaults();
		setTitle(getString(R.string.note));
		findViewById(R.id.TextView03).setVisibility(View.GONE);
		findViewById(R.id.DescriptionText).setVisibility(View.GONE);
	}

	@Override
	protected Note createNote() {
		// Whatever is typed, including an empty string, becomes the note.
		String note = ((EditText) findViewById(R.id.NoteText)).getText().toString();
		return new TextNote(note);
	}
}
