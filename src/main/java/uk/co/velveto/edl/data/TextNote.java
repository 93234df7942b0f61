/*
 * Holds a typed text note and mirrors its text into a .txt file in the public "Notes" external
 * storage directory, so it can be uploaded as a plain-text file body. The constructor makes sure
 * that directory exists, builds a time-stamped file name, records it as the resource path and
 * writes the text; setNoteText rewrites the file on each change. The bitmap getters return null,
 * while the icon and thumbnail come from drawable resources, the thumbnail through the context
 * held by DataModel.
 */
package uk.co.velveto.edl.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.entity.mime.content.FileBody;

import uk.co.velveto.edl.ui.EthOSResources;
import uk.co.velveto.edl.ui.R;

public class TextNote extends Note implements EthOSResources, Serializable {

	private static final long serialVersionUID = -5382296167452631057L;
	private String noteText;
	private String fileName;

	/**
	 * Note gets an empty resource path first; it is replaced by the generated path only when the
	 * Notes directory is available, otherwise fileName stays null and no file is written.
	 */
	public TextNote(final String note) {
		super("");
		noteText = note;
		if (hasExternalStorageNotes()) {
			// The name comes from the current time in milliseconds, so a note created at 12345 ms
			// is stored as Notes/note_12345.txt.
			fileName = Environment.getExternalStoragePublicDirectory("Notes")+"/"+"note_"+new Date().getTime()+".txt";
			setResourcePath(fileName);
			createNoteFile();
		}
	}
	
	/**
	 * mkdirs runs first so the directory is created when possible; a false result means it could
	 * neither be found nor created.
	 */
	private boolean hasExternalStorageNotes() {
		File path = Environment.getExternalStoragePublicDirectory("Notes");
		path.mkdirs();
		File file = new File(path, ".");
		boolean retVal = file.exists();
		return retVal;
	}


	private void createNoteFile() {
		// The note file is rewritten every time the note changes
		FileOutputStream fos;
		try {
			// FileOutputStream truncates an existing file, so shorter new text leaves no trailing
			// remains of the old text. On IOException only the stack trace is printed and noteText
			// in memory is still updated.
			fos = new FileOutputStream(new File(fileName));
			PrintStream p = new PrintStream(fos);
			p.print(noteText);
			p.flush();
			p.close();
			fos.close();
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Bitmap getMediumBitmap() {
		return null;
	}
	
	public Bitmap getLargeIcon() {
		return null;
	}
	
	private String loadText() {
		return getNoteText();
	}

	/**
	 * @param noteText the noteText to set
	 */
	public void setNoteText(String noteText) {
		this.noteText = noteText;
		// Each change rewrites the file so getResourceData() uploads the current text. Without the
		// Notes directory there is no file, as in the constructor.
		if (fileName != null)
			createNoteFile();
	}

	/**
	 * @return the noteText
	 */
	public String getNoteText() {
		return noteText;
	}
	
	

	@Override
	public void setBitmap(Bitmap capturedBitmap) {
	}

	@Override
	public Bitmap getBitmap() {
		return null;
	}

	@Override
	public int getIconResource() {
		return R.drawable.notepad;
	}
	
	@Override
	public Bitmap getBitmap(int height, int width) {
		return null;
	}

	@Override
	public String getMimeType() {
		return "text/plain";
	}

	@Override
	public String getFileName() {
		return fileName;
	}

	@Override
	public FileBody getResourceData() {
		FileBody textBody = null;
		try {
			// If fileName is null, new File(null) throws NullPointerException, which is caught
			// here, so null is returned instead of a body.
			textBody = new FileBody(new File(getFileName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return textBody;
	}

	@Override
	public Drawable getThumbNail() {
		// Relies on the context held by the DataModel instance from retrieveData().
		Context c = DataModel.retrieveData().get_context();
		return c.getResources().getDrawable(R.drawable.pencil);
	}
	

}
