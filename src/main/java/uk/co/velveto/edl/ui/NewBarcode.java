/*
 * Barcode note screen that reads the scanned format and content from the extras MediaActivities
 * set. It shows them in the editable note field with the format in bold. On save it builds a text
 * note from whatever the field then holds.
 */
package uk.co.velveto.edl.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.widget.EditText;

import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.TextNote;

public class NewBarcode extends NewNoteActivityBase {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.newnote);
		setupDefaults();
		setTitle(getString(R.string.login_barcode));

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		String format = bundle.getString(MediaActivities.BarcodeFormat);
		String content = bundle.getString(MediaActivities.BarcodeContent);
		
		EditText et = (EditText) findViewById(R.id.NoteText);
		// The content is HTML-encoded before Html.fromHtml, so characters such as < in the scan
		// show as text rather than markup.
		et.setText(Html.fromHtml("<b>" + format + "</b><br></br>" + TextUtils.htmlEncode(content) + "<br></br>"));
	}

	@Override
	protected Note createNote() {
		// getText().toString() drops the bold styling, so the note keeps only plain characters.
		String note = ((EditText) findViewById(R.id.NoteText)).getText().toString();

		return new TextNote(note);
	}

}
