/*
 * Base screen for viewing one event's note. It reads the project id and event index from the
 * launching intent's URI, loads both from the data model, fills the shared title, location, date,
 * status, themes and tags views, and wires a send button. It then hands over to subclasses through
 * setupButtons and setupExtras. Subclasses must set their content view before calling
 * setupNoteBase. sendNote queues an upload of the event, marks the note as sending, saves and
 * closes the screen; the HTTP callback later records success or failure and saves again.
 */
package uk.co.velveto.edl.ui;

import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Map;

import uk.co.velveto.edl.comms.CreateNewEvent;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.service.BackgroundTasks;

public abstract class ViewNoteBase extends EthOSBaseActivity {

	private Project project;
	private Event event;
	private Button sendButton;
	
	public Project getProject() {
		return project;
	}

	public void setProject(Project project) {
		this.project = project;
	}

	public Event getEvent() {
		return event;
	}

	public void setEvent(Event event) {
		this.event = event;
	}	
	
	// Setup base, including content
	public void setupNoteBase() {
		Intent intent = getIntent();
		Uri uri = intent.getData();
		
		// The last path segment is parsed as the event index and the third segment (index 2) is
		// the project id; for path segments x, y, p1, 4 this gives project p1 and event 4.
		long eventId     = ContentUris.parseId(uri);
		String projectId = uri.getPathSegments().get(2);
		
		// Any exception is only printed, and the steps after the failing one are skipped, leaving
		// views unfilled and buttons unwired.
		try {
			project = DataModel.retrieveData().getProjectWithID(projectId);
			// The id is cast to int and used as a position in the project's event list, not as a
			// lookup key.
			event   = project.getEventAtIndex((int)eventId);
			
			setupNoteDefaults();
			// Subclass hooks run only after project and event are set, so they can rely on
			// getEvent().
			setupButtons();
			setupExtras();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	protected abstract void setupButtons();
	protected abstract void setupExtras();	
	
	protected void sendNote() {
		// Hide the button and start sending
		sendButton.setVisibility(View.GONE);
		// The callbacks only change the note's sending state and commit the model; they touch no
		// views, which fits a screen that is finished right after queuing.
		BackgroundTasks.getTaskScheduler().startHttpTask(new CreateNewEvent(event), this, new HttpResponse() {				
			@Override
			public void onResponseSuccess(String rtnVal, Map<String, Object> data) {
				event.getNote().setSendingState(Note.SENT_SUCCESS);
				DataModel.commitData();
			}
			
			@Override
			public void onResponseFailure(String rtnVal) {
				event.getNote().setSendingState(Note.SENT_FAIL);
				DataModel.commitData();
			}
		});
		
		// SENDING is saved at once, to be replaced by SENT_SUCCESS or SENT_FAIL when the task
		// answers.
		event.getNote().setSendingState(Note.SENDING);
		DataModel.commitData();
		
		// show toast warning the user the note is being sent
		Toast.makeText(this, R.string.sending_note_to_web, Toast.LENGTH_SHORT).show();
		// finish off the activity
		finish();
	}
	
	private void setupNoteDefaults() {
		TextView titleTextField    = (TextView) findViewById(R.id.TitleText);
		TextView locationTextField = (TextView) findViewById(R.id.LocationText);
		TextView dateTextField     = (TextView) findViewById(R.id.DateText);    
		TextView statusTextField   = (TextView) findViewById(R.id.StatusText);
		TextView themesTextField   = (TextView) findViewById(R.id.ThemesText);
		TextView tagsTextField     = (TextView) findViewById(R.id.TagsText);

		titleTextField.setText(event.getDescription());
		locationTextField.setText(event.getLocation());
		// Date.toGMTString gives a fixed GMT format that does not follow the device locale.
		dateTextField.setText(event.getNote().getDate().toGMTString());
		statusTextField.setText(event.getState());

		// Hide the themes/tags layout when there are none
		String themes = event.getThemesString();    
		String tags   = event.getTagsString();

		if (themes.length() != 0) {
			themesTextField.setText(themes);
		} else {
			findViewById(R.id.ThemesLayout).setVisibility(View.GONE);
		}

		if (tags.length() != 0) {
			tagsTextField.setText(tags);
		}
		else
		{
			findViewById(R.id.TagsLayout).setVisibility(View.GONE);
		}

		// Setup the done/send button
		sendButton = (Button) findViewById(R.id.SendButton);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNote();
			}
		});
		// Hide it here if this note cannot be sent
		if (!event.canSend()) {
			sendButton.setVisibility(View.GONE);
		}

		// The base activity's first action button is hidden on every note screen.
		hideActionButton(ACTION_BUTTON1);

	}
	
	/**
	 * Closes the screen without sending, leaving the note's sending state unchanged.
	 */
	protected void finishIntent() {
		finish();
	}

}
