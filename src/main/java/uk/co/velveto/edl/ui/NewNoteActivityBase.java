/*
 * Base screen for composing a note and storing it as an event in a project; subclasses supply the
 * note through createNote. setupDefaults must run after the subclass has set its layout, because
 * it looks up views. It picks the project, wires the save and send buttons, starts GPS updates,
 * and wires the project spinner and the tag, theme and respondent pickers. The three picker
 * dialogs share one options array and one state flag, which tells the shared selection handler
 * which boolean array to write; each OK button turns those flags into a list. saveNote combines
 * the lists, the description and the latest location into an Event added to the project, and
 * sendNote also uploads it in the background.
 */
package uk.co.velveto.edl.ui;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.co.velveto.edl.comms.CreateNewEvent;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.LocationLatLong;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.Tag;
import uk.co.velveto.edl.service.BackgroundTasks;

public abstract class NewNoteActivityBase extends EthOSBaseActivity {

	/**
	 * One flag per item of the matching project list as it was when its dialog was built; each
	 * array is replaced whenever that dialog is rebuilt.
	 */
	protected boolean[] _tagSelections;
	protected boolean[] _themeSelections;
	
	private EditText descriptionText = null;

	private LocationListener       listener		= null;
	/**
	 * One object for the whole screen: seeded from the last known GPS fix, updated in place by the
	 * listener, and attached to each note that is saved.
	 */
	private LocationLatLong        location;
	private LocationManager        locateMngr;
	/**
	 * The items picked for the note. Each stays null until its picker's OK is pressed and is reset
	 * to null on a project change, and then saveNote adds none of that kind.
	 */
	private List<Tag>              tags;
	private List<Tag>              themes;
	private List<Tag>              respondents;
	private ProjectSpinner         spinner			= null;
	private Project                currentProject	= null;
	private Button					sendButton;
	private Button					saveButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden when the window first shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	public Button getSendButton() {
		return sendButton;
	}

	public Button getSaveButton() {
		return saveButton;
	}

	/**
	 * The project comes from three sources in turn: the ID in the intent data URI's last path
	 * segment, then the data model's current project, then the first visible project. Each lookup
	 * is wrapped, so a failure is printed and leaves currentProject null. For example, an empty
	 * visible list makes get(0) throw; with no project the spinner preselection is skipped and an
	 * error is logged.
	 */
	public void setupDefaults() {
        try {
        	Intent intent = getIntent();
        	Uri uri = intent.getData();
        	if (uri != null) {
        		// A URI whose last segment is 42 looks up the project with ID "42".
        		currentProject = DataModel.retrieveData().getProjectWithID(uri.getLastPathSegment());
        	}
        } catch (Exception exp) {
        	exp.printStackTrace();
        }
        
        try {
        	if (currentProject == null) {
        		currentProject = DataModel.retrieveData().getCurrentProject();
        		if (currentProject == null) {
        			currentProject = new ArrayList<Project>(DataModel.retrieveData().getVisibleProjects()).get(0);
        		}
        	}
        } catch (Exception exp) {
        	exp.printStackTrace();
        }

        setupButtons();
        setupLoctionFinder();

        spinner = new ProjectSpinner(this, R.id.NewNoteProjectSpinner);
        
        // Picking a spinner row switches project through setCurrentProject, which drops earlier
        // picks.
        spinner.spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id)
			{
				setCurrentProject(position);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				
			}

		});
        
        descriptionText = (EditText)findViewById(R.id.DescriptionText);
        // The tag and respondent views must be set up before a selection can reach
        // setCurrentProject.
        setupTagsAndThemes();
        
        // Preselects the starting project in the spinner.
        if (currentProject != null)   {
        	spinner.setSelectedProject(currentProject);
        }
        else {
        	Log.e("EthOS", "Error no currentProject");
        }
        
        hideActionButton(ACTION_BUTTON1); 
	}

    /**
     * Changing project drops the chosen tags, themes and respondents with their text and re-checks
     * the respondent button, because the old choices index the old project's lists.
     */
    protected void setCurrentProject(int position) {
		// The position is used as an index into the visible projects in their iteration order;
		// copying them into a list gives index access.
		ArrayList<Project> projects = new ArrayList<Project>(DataModel.retrieveData().getVisibleProjects());
		currentProject = projects.get(position);
		tags = null;
		themes = null;
		respondents = null;
		
		clearThemes();
		clearTags();
		setupRespondentButton(respButton);
	}

	private void setupTagsAndThemes() {
        Button b = (Button)findViewById(R.id.SelectThemes);
        b.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			showThemeSelectDialog();
    		}    		
    	});
        
        b = (Button)findViewById(R.id.SelectTags);
        b.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			showTagsSelectDialog();
    		}    		
    	});
        
        respButton = (Button)findViewById(R.id.selectRespondentsButton);
        respButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
    			showRespondentsSelectDialog();
    		}    		
    	});

        clearThemes();        
        clearTags();
        setupRespondentButton(respButton);
	}
    
	private void setupRespondentButton(Button respButton) {
		// The button and the respondent text are both hidden when there is no project or its
		// respondent list is null or empty; otherwise both are shown and the text is cleared.
		if (currentProject == null || (currentProject.getRespondents() == null || currentProject.getRespondents().size() == 0)) {
			respButton.setVisibility(View.GONE);
			findViewById(R.id.RespondentText).setVisibility(View.GONE);
		} else {
			respButton.setVisibility(View.VISIBLE);
			findViewById(R.id.RespondentText).setVisibility(View.VISIBLE);
			clearRespondents();
		}
	}

	protected void showTagsSelectDialog() {
		// Only a null tag list gives the toast. A non-null but empty list still opens a dialog,
		// because tagsDialog then returns the new-tag dialog so the first tag can be created.
		// Themes and respondents need a non-empty list.
		if (currentProject != null && currentProject.getTags() != null) {
			tagsDialog().show();
		} else {
			Toast.makeText(this, R.string.no_tags, Toast.LENGTH_SHORT).show();
		}
	}

	protected void showThemeSelectDialog() {
		if (currentProject != null && currentProject.getThemes() != null && currentProject.getThemes().size() > 0) {
			themesDialog().show();
		} else {
			Toast.makeText(this, R.string.no_themes, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void showRespondentsSelectDialog() {
		if (currentProject != null && currentProject.getRespondents() != null && currentProject.getRespondents().size() > 0) {
			respondentsDialog().show();
		} else {
			Toast.makeText(this, R.string.no_respondents, Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void clearThemes() {
    	TextView tv = (TextView)findViewById(R.id.ThemesText);
    	tv.setText("");
	}
	
	protected void clearTags() {
    	TextView tv = (TextView)findViewById(R.id.TagsText);
    	tv.setText("");
	}
	
	protected void clearRespondents() {
    	TextView tv = (TextView)findViewById(R.id.RespondentText);
    	tv.setText("");
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		// Only the new-tag id is handled; any other id gives null.
		if (id == NEW_TAG_DIALOG) {
			dialog = createNewTagDialog();
		}
		return dialog;
	}

	private Dialog createNewTagDialog() {
		final String EMPTY_STRING = "";
		LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.new_tag, null);
		EditText newTagText = (EditText)layout.findViewById(R.id.newTagText);
		newTagText.setText(EMPTY_STRING);
		
		AlertDialog.Builder builder = new Builder(this);
		builder.setView(layout);

		// OK with non-empty text adds a new tag, marked selected, to whichever project is current
		// at click time and commits; empty text adds nothing.
		Dialog dialog = builder
			.setTitle(R.string.new_tag)
			.setPositiveButton(android.R.string.ok, new DialogButtonClickHandler() {
				public void onClick(DialogInterface dialog, int clicked) {
					switch (clicked) {
						case DialogInterface.BUTTON_POSITIVE:
							String newTag = newTagText.getText().toString();
							if (newTag.length() > 0) {
								Tag t = new Tag(newTag);
								t.setSelected(true);
								currentProject.addTag(t, false);
								DataModel.commitData();
							}
							break;
						}
				}
			})
			.create();
		return dialog;
	}

	/**
	 * 0 for tags, 1 for themes, 2 for respondents. It is set by whichever picker was built last
	 * and read by DialogSelectionClickHandler, so clicks land in that picker's array.
	 */
	private int showingTagsDialogState = 0;
	protected CharSequence[] _options = null;
	
	private Dialog tagsDialog() {
		Dialog dialog;
		final int showingTags = 0;
		
		String title = getString(R.string.tags);
		showingTagsDialogState = showingTags;
		
		if (currentProject != null && currentProject.getTags().size() > 0) {
			// A fresh all-false array means the picker opens with nothing ticked, even if tags
			// were chosen before.
			_tagSelections = new boolean[currentProject.getTags().size()];
			// setTagsList pairs these flags with getTags by position, so the i-th name and the
			// i-th tag are taken to be the same item.
			_options = currentProject.getTagsNames();
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMultiChoiceItems(_options, _tagSelections, new DialogSelectionClickHandler())
				.setPositiveButton(android.R.string.ok, new DialogButtonClickHandler() {
					public void onClick(DialogInterface dialog, int clicked) {
						switch (clicked) {
							case DialogInterface.BUTTON_POSITIVE:
							setTagsList();
							break;
						}
					}
				})
				.setNeutralButton(R.string.new_tag, new DialogButtonClickHandler() {
					public void onClick(DialogInterface dialog, int clicked) {
						switch (clicked) {
							case DialogInterface.BUTTON_NEUTRAL:
								// Opens the managed new-tag dialog, built through onCreateDialog.
								showDialog(NEW_TAG_DIALOG);
								break;
							}
					}
					
				})
				.create();
		} else {
			dialog = createNewTagDialog();
		}
		
		return dialog;
	}
	
	private Dialog themesDialog() {
		Dialog dialog = null;
		
		try {
			final int showingThemes = 1;
			String title = getString(R.string.themes);
			showingTagsDialogState = showingThemes;
			// A null project or theme list throws here; the catch logs it and the method returns
			// null.
			_themeSelections = new boolean[currentProject.getThemes().size()];
			_options = currentProject.getThemesNames();
			
			dialog = new AlertDialog.Builder(this)
				.setTitle(title)
					.setMultiChoiceItems(_options, _themeSelections, new DialogSelectionClickHandler())
					.setPositiveButton(android.R.string.ok, new DialogButtonClickHandler() {
						public void onClick(DialogInterface dialog, int clicked) {
							switch (clicked) {
								case DialogInterface.BUTTON_POSITIVE:
									setThemesList();
								break;
							}
						}
					})
				.create();
		} catch (Exception e) {
			Log.v("EthOS", "Error creating themes dialog " + e);
		}
		
		return dialog;
	}
	
	protected boolean[] _respondentSelections;

	private Button respButton;
	
	private Dialog respondentsDialog() {
		Dialog dialog = null;
		
		try {
			final int showingRespondents = 2;
			String title = getString(R.string.Respondents);
			showingTagsDialogState = showingRespondents;
			// As with themes, a failure here is logged and yields a null dialog.
			_respondentSelections = new boolean[currentProject.getRespondents().size()];
			_options = currentProject.getRespondentsNames();
		
			dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMultiChoiceItems(_options, _respondentSelections, new DialogSelectionClickHandler())
				.setPositiveButton(android.R.string.ok, new DialogButtonClickHandler() {
					public void onClick(DialogInterface dialog, int clicked) {
						switch (clicked) {
						case DialogInterface.BUTTON_POSITIVE:
							setRespondentsList();
						break;
						}
					}
				})
				.create();
		} catch (Exception e) {
			Log.v("EthOS", "Error creating respondents dialog " + e);
		}
			
		return dialog;
	}

	/**
	 * Stores the clicked row's new checked state in the array chosen by showingTagsDialogState;
	 * the local constants repeat the values the three dialog builders assign.
	 */
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener {
		public void onClick( DialogInterface dialog, int clicked, boolean selected )
		{
			final int showingTags = 0;
			final int showingThemes = 1;
			final int showingRespondents = 2;
			switch (showingTagsDialogState) {
				case showingTags:
					_tagSelections[clicked] = selected;
					break;
				case showingThemes:
					_themeSelections[clicked] = selected;
					break;
				case showingRespondents:
					_respondentSelections[clicked] = selected;
					break;
			}
		}
	}

	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{
		public void onClick( DialogInterface dialog, int clicked )
		{
			setThemesList();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops GPS updates while paused, so the listener gets no fixes until updates are
		// requested again.
		stopLoctionUpdate();
	}
	
	/**
	 * Works like setTagsList but over the project's respondents and _respondentSelections, and
	 * shows the text in the respondent view.
	 */
	public void setRespondentsList() {
		int i = 0;
		String tagList = "";
		try {
			respondents = new ArrayList<Tag>();
			for (Tag t : currentProject.getRespondents()) {
				if (_respondentSelections[i]) {
					respondents.add(t);
					tagList += t.getTagName() + ",";
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView tv = (TextView)findViewById(R.id.RespondentText);
		tv.setText(tagList);
	}
	
	/**
	 * Works like setTagsList but over the project's themes and _themeSelections.
	 */
	public void setThemesList() {
		int i = 0;
		String tagList = "";
		try {
			themes = new ArrayList<Tag>();
			for (Tag t : currentProject.getThemes()) {
				if (_themeSelections[i]) {
					themes.add(t);
					tagList += t.getTagName() + ",";
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView tv = (TextView)findViewById(R.id.ThemesText);
		tv.setText(tagList);
	}

	/**
	 * Walks the project's tags with a running index into the flags, keeping flagged tags and
	 * building comma-ended text. For example, tags a, b, c with flags true, false, true give [a,
	 * c] and "a,c,". An exception is printed, and the partly built list and text are kept.
	 */
	public void setTagsList() {
		int i = 0;
		String tagList = "";
		try {
			tags = new ArrayList<Tag>();
			for (Tag t : currentProject.getTags()) {
				if (_tagSelections[i]) {
					tags.add(t);
					tagList += t.getTagName() + ",";
				}
				i++;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView tv = (TextView)findViewById(R.id.TagsText);
		tv.setText(tagList);
	}

	private void stopLoctionUpdate() {
		locateMngr.removeUpdates(listener);
	}
	
	private void setupLoctionFinder() {
		locateMngr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        // getLastKnownLocation can return null when GPS has no stored fix.
        location = new LocationLatLong(locateMngr.getLastKnownLocation(LocationManager.GPS_PROVIDER));

		listener = new LocationListener() {
			
			public void onStatusChanged(String provider, int status, Bundle extras) {
				
			}
			
			public void onProviderEnabled(String provider) {
				
			}
			
			public void onProviderDisabled(String provider) {
				
			}
			
			public void onLocationChanged(Location newLocation) {
				location.setLocation(newLocation);
			}
		};
		
		try {
			// A minimum time and distance of 0 ask for every GPS update. A failure here, such as a
			// missing permission, is printed, and the screen keeps only the last known fix.
			locateMngr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, listener);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The note is saved locally first, so it is kept whatever the upload does. Sending state:
	 * SENDING while sending, SENT_SUCCESS on success, SENT_FAIL on failure, and each change is
	 * committed.
	 */
	protected void sendNote(Note theNote) {
		// saveNote adds the event to the project but commits nothing; the commit after setting
		// SENDING persists both.
		final Event event = saveNote(theNote);
		// A note that could not be added to its project is not sent; the caller keeps the screen.
		if (event == null)
			throw new IllegalStateException("Note not saved");
		// The callbacks record the final sending state and commit again.
		BackgroundTasks.getTaskScheduler().startHttpTask(new CreateNewEvent(event), this, new HttpResponse() {
			
			@Override
			public void onResponseSuccess(String response, Map<String,Object> responseData) {
		    	event.getNote().setSendingState(Note.SENT_SUCCESS);
		    	DataModel.commitData();
			}

			@Override
			public void onResponseFailure(String response) {
		    	event.getNote().setSendingState(Note.SENT_FAIL);
		    	DataModel.commitData();
			}
		});

    	event.getNote().setSendingState(Note.SENDING);
    	DataModel.commitData();
    	Toast.makeText(this, R.string.sending_note_to_web, Toast.LENGTH_SHORT).show();
	}
	
	private void setupButtons() {
        sendButton = (Button)findViewById(R.id.NewNoteSendButton);
        sendButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
	            try {
	            	// If sendNote throws, including for an unsaved note, the error is printed and
	            	// finishIntent is skipped, so the screen stays open.
	            	sendNote(createNote());
	            	finishIntent();
	            } 
	            catch (Exception exp) {
	            	exp.printStackTrace();
	            }
    		}    		
    	});
        
        saveButton = (Button)findViewById(R.id.NewNoteSaveButton);
        saveButton.setOnClickListener(new OnClickListener() {
    		public void onClick(View v) {
	            try {
	            	// A note that could not be added to its project is not reported saved.
	            	if (saveNote(createNote()) == null)
	            		return;
	            	// saveNote does not commit, so this commit is what persists the added event.
	            	DataModel.commitData();
	            	Toast.makeText(getBaseContext(), R.string.saved_note, Toast.LENGTH_SHORT).show();
	            	finishIntent();
	            } 
	            catch (Resources.NotFoundException e) {
	            	e.printStackTrace();
	            }
    		}    		
    	});
	}
	
	/**
	 * Called after a successful save or send; protected, so a subclass can change how the screen
	 * closes.
	 */
	protected void finishIntent() {
		finish();
	}

	/**
	 * The shared location object goes onto the note first, then the event gets the description and
	 * any picked tags, themes and respondents. addEvent runs last, so the event joins the project
	 * only if every earlier step succeeded. Any exception is printed and gives null, which both
	 * buttons treat as not saved.
	 */
	protected Event saveNote(Note theNote) {
		Event thisEvent = null;
    	try {
    		theNote.setLocation(location);
			thisEvent = new Event(theNote, currentProject);
			thisEvent.setDescription(descriptionText.getText().toString());
			if (tags != null) {
				for (Tag t : tags) {
					thisEvent.addTag(t);
				}
			}
			if (themes != null) {
				for (Tag t : themes) {
					thisEvent.addTheme(t);
				}
			}
			if (respondents != null) {
				for (Tag t : respondents) {
					thisEvent.addRespondent(t);
				}
			}
			currentProject.addEvent(thisEvent);

		} 
		catch (Exception e) {
			e.printStackTrace();
			thisEvent = null;
		} 
		return thisEvent;
	}
	
	/** 
	 * Gets the real file system path of a given media content URI, as the photo, video and audio
	 * screens read the device's answers
	 * 
	 * @param contentUri Content URI to search for
	 * @return Real file system path
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String[] proj = {MediaStore.Images.Media.DATA};
		// managedQuery ties the cursor to the activity's lifecycle, so it is not closed here.
		Cursor cursor = this.managedQuery(contentUri, proj, null, null, null);
		// getColumnIndexOrThrow throws if the column is missing, and an empty result makes
		// getString throw; the caller's onActivityResult meets either.
		int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		// Only the first row is read.
		cursor.moveToFirst();
		return cursor.getString(columnIndex);
	}

	/**
	 * Builds the note from the subclass's own views; called on each send or save press.
	 */
	protected abstract Note createNote();

	private final int THEMESDLG = 1;
	private final int TAGSDLG = 2;
	/**
	 * Request id shared by showDialog and onCreateDialog.
	 */
	private final int NEW_TAG_DIALOG = 3;
}
