/*
 * Displays a text note by putting the current event's note text into the NoteText view once the
 * layout has been set.
 */
package uk.co.velveto.edl.ui;

import android.os.Bundle;
import android.widget.TextView;

import uk.co.velveto.edl.data.TextNote;

public class ViewTextNote
    extends ViewNoteBase
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.viewnote);

        setupNoteBase();
    }
    
    @Override
    protected void setupExtras()
    {
        TextView note = (TextView)findViewById(R.id.NoteText);

        // The cast requires the event's note to be a TextNote, otherwise a ClassCastException is
        // thrown.
        note.setText(((TextNote)getEvent().getNote()).getNoteText());
    }

    @Override
    protected void setupButtons()
    {
    }

}
