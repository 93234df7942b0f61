package uk.co.velveto.edl.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.data.AudioNote;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.EventUpdates;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.PhotoNote;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.TextNote;
import uk.co.velveto.edl.data.VideoNote;

/**
 * 
 * Displays details about a given project
 *
 */
public class ProjectDetail extends EthOSBaseActivity implements EventUpdates {

	
	// Variables for the drag handle 
	Project project;
	ImageButton dragHandle = null;
	int heightDescription = 0;
	int heightDragHandle = 0;
	int maxHeight = 600;
	int minHeight = 200;
	LinearLayout contentLayout = null;
	String projectId;
	List<Event> events;

	ArrayAdapter<Event> listItemAdapter;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		project = null;
		setContentView(R.layout.projectdetails);
		Intent intent = getIntent();
		Uri uri = intent.getData();
		// The last path segment is the project id; it is reused in every URI this screen builds.
		projectId = uri.getLastPathSegment();
		project = DataModel.retrieveData().getProjectWithID(projectId);
		if (project != null) {
			setTitle(getString(R.string.project_detail));
			// Button 2 shows the plus icon, and actionButtonPressed treats it as "add event".
			hideActionButton(ACTION_BUTTON1);
			setActionButtonIcon(R.drawable.plus, ACTION_BUTTON2);
			showActionButton(ACTION_BUTTON2);
			TextView title = (TextView)findViewById(R.id.TitleView);
			TextView description = (TextView)findViewById(R.id.DescriptionView);
			TextView tags = (TextView)findViewById(R.id.TagsText);
			TextView themes = (TextView)findViewById(R.id.ThemesText);
			TextView respondents = (TextView)findViewById(R.id.RespondentText);
			TextView client = (TextView)findViewById(R.id.ClienID);

			title.setText(project.getProjectTitle());
			description.setText(project.getDescription());
			tags.setText(project.getTagsString());	
			themes.setText(project.getThemesStringSeparatedBy("\n"));
			respondents.setText(project.getRespondentsString());
			client.setText(project.getClient().getClientName());

			events = project.getEvents();

			project.registerForEventUpdates(this);
			contentLayout  = (LinearLayout)findViewById(R.id.contentLayout);

			ListView lv=(ListView)findViewById(R.id.EventsList);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			      public void onItemClick(AdapterView<?> parent, View view,	int position, long id) {

			    	  Event ev = events.get(position);
			    	  Note note = ev.getNote();
			    	  // Classes are compared exactly, so a subclass of any of these note types
			    	  // matches no branch.
			    	  Class<? extends ViewNoteBase> noteViewClass = null;
			    	  if(note.getClass() == VideoNote.class) {
			    		  noteViewClass = ViewVideo.class;
			    	  }
			    	  if(note.getClass() == PhotoNote.class) {
			    		  noteViewClass = ViewPhoto.class;
			    	  }
			    	  if(note.getClass() == TextNote.class) {
			    		  noteViewClass = ViewTextNote.class;
			    	  }
			    	  if(note.getClass() == AudioNote.class){
			    		  noteViewClass = ViewAudioNote.class;
			    	  }
			    	  startIntent(noteViewClass, ev,position);
			      }
			    });

			// Views are not laid out yet in onCreate, so this is normally 0; onWindowFocusChanged
			// reads the real value.
			heightDescription = findViewById(R.id.scrollView1).getHeight();

			dragHandle = (ImageButton)findViewById(R.id.dragHandle);

			// Let's add on touch listener so we can detect dragging of the handle...
			dragHandle.setOnTouchListener( new View.OnTouchListener() {

				public boolean onTouch(View v, MotionEvent event) {
					// Returning false leaves the event unconsumed, so the button's own touch
					// handling still runs.
					boolean retVal = false;

					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						moveViews(event);
					} else 	if (event.getAction() == MotionEvent.ACTION_DOWN) {
						// Alpha runs 0 to 255; 128 dims the handle to about half while it is held.
						dragHandle.setAlpha(128);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						dragHandle.setAlpha(255);
					}
					
					
					return retVal;
				}
			});

			// Provisional value until onWindowFocusChanged measures the handle.
			heightDragHandle = 20;

			// One fifth of the display height, e.g. 800 px gives 160 px minimum for the
			// description.
			minHeight = getWindowManager().getDefaultDisplay().getHeight() / 5;
			
		} else {
			Toast.makeText(this, R.string.error_retrieving_project, Toast.LENGTH_LONG).show();
			finish();
		}
	}

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Snag the initial heights now that all the views are on screen
        if(hasFocus) {
            this.heightDescription = findViewById(R.id.scrollView1).getHeight();
            this.heightDragHandle = dragHandle.getHeight();
            // Leaves room for the handle so it can never be dragged off the content area. This
            // runs on every focus gain, so heightDescription is re-measured each time.
            this.maxHeight = contentLayout.getHeight() - heightDragHandle;
        }
    }

    /**
	 * Move the views around on the screen, in particular between the description
	 * and the event list. Do this by making the Description view (top) grow and shrink
	 * and filling up the rest of the screen with the event list (which is a ListView
	 * with scrolling)
	 * 
	 * @param event Motion event that caused this event
	 */
	protected void moveViews(MotionEvent event) {
		// How far have we moved?
		int pos = (int)event.getY();

		int newHeightDelta = 0;

		// How much to add to heightDescription as offset from the pos?
		newHeightDelta = (pos-heightDragHandle/2);

		int newDescriptionHeight = heightDescription + newHeightDelta;

		// Clamp to [minHeight, maxHeight] so neither the description nor the event list collapses.
		if (newDescriptionHeight < minHeight) newDescriptionHeight = minHeight;
		if (newDescriptionHeight > maxHeight) newDescriptionHeight = maxHeight;

		ScrollView scrollView = (ScrollView)findViewById(R.id.scrollView1);
		// Changing layout params in place takes effect only after the requestLayout below.
		scrollView.getLayoutParams().height = newDescriptionHeight;

		contentLayout.requestLayout();
		
		// Stored so the next move is measured from the new size; the handle has moved too, so getY
		// stays relative to it.
		heightDescription = newDescriptionHeight;
	}

	/**
	 * Starts the described intent
	 * @param viewClass Activity class that views the note
	 * @param ev Event to view
	 * @param position Position of the event in the project
	 */
	protected void startIntent(Class<? extends ViewNoteBase> viewClass, Event ev, int position) {
		Intent newIntent = new Intent( getBaseContext(), viewClass);
		// The viewer finds the event by its index in the project, e.g. project 7, position 2 gives
		// "Project/7/Event/2".
		Uri uri = Uri.withAppendedPath(EthOSApp.EVENTVIEW_URI, "Project/" + projectId + "/Event/" + position);
		newIntent.setData(uri);
		startActivityForResult(newIntent,0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.projectdetails_menu, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.new_note:
			startNewNoteActivity();
			break;
		case R.id.new_photo:
			startNewPhotoActivity();
			break;
		case R.id.new_video: 
			startNewVideoActivity();
			break;
		case R.id.new_audio:
			startNewAudioActivity();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return true;
	}

	/**
	 * Starts the new video activity published API.
	 */
	private void startNewVideoActivity() {
 		try {
			// The new-note screen receives the project through this URI. A failed start is only
			// logged, leaving the user here.
			Intent newIntent = new Intent( this, NewVideo.class);
			Uri uri = Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, projectId);
			newIntent.setData(uri);
			startActivityForResult(newIntent,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Starts the new audio activity published API.
	 */
	private void startNewAudioActivity() {
 		try {
			Intent newIntent = new Intent( this, NewAudio.class);
			Uri uri = Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, projectId);
			newIntent.setData(uri);
			startActivityForResult(newIntent,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts new photo activity using the published API.
	 */
	private void startNewPhotoActivity() {
 		try {
			Intent newIntent = new Intent( this, NewPhoto.class);
			Uri uri = Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, projectId);
			newIntent.setData(uri);
			startActivityForResult(newIntent,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Start new note activity using the published API
	 */
	private void startNewNoteActivity() {
 		try {
			Intent newIntent = new Intent( this, NewNote.class);
			Uri uri = Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, projectId);
			newIntent.setData(uri);
			startActivityForResult(newIntent,0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// finish() in onCreate skips onStart and onPause, so project is non-null here and in
		// freeBitmaps. The adapter is rebuilt so cells reload thumbnails freed on pause.
		setupListView();
	}
	
	/**
	 *  Remember to free these bitmaps
	 */
	protected void onPause() {
		super.onPause();
		
		freeBitmaps();
	}

	private void freeBitmaps() {
		List<Event> events = project.getEvents();

		for (Event e:events) {
			e.getNote().freeThumbnailBitmap();
		}
	}

	private void setupListView() {
		List<Event> events = project.getEvents();

		try {
			listItemAdapter = new ArrayAdapter<Event>(this, R.layout.eventlist_cell, events) {

				public View getView(int position, View convertView, ViewGroup parent) {
					// Recycled cells are reused instead of re-inflated.
					View v = convertView;
					if(v == null) {
						LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = vi.inflate(R.layout.eventlist_cell, null);
					}
					try {
						Event e = getItem(position);
						TextView tv = (TextView)(v.findViewById(R.id.TitleText));
						TextView dv = (TextView)(v.findViewById(R.id.DateText));
						ImageView iv = (ImageView)(v.findViewById(R.id.imageThumbnail));
						ImageView iv2 = (ImageView)(v.findViewById(R.id.noteStatusIcon));
						tv.setText(e.getDescription());
						dv.setText(e.getNote().getDate().toGMTString());
						iv.setImageDrawable(e.getNote().getThumbNail());
						iv2.setImageResource(e.getNote().getSendingStateIcon());
					} catch (Exception e) {
						e.printStackTrace();
					}

					return v;
				}
			};


			ListView lv=(ListView)findViewById(R.id.EventsList);

			lv.setAdapter(listItemAdapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called when an event has been added or deleted from our project - need to update listview
	 */
	public void eventUpdated(Event ev) {

		// Redraws the cells from the adapter's list after an event is added or removed.
		listItemAdapter.notifyDataSetChanged();
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(this.project != null) { this.project.deRgisterForEventUpdates(this); }  // project is null when it could not be retrieved
    }

    @Override
    protected void actionButtonPressed(int id) {
        if(id == ACTION_BUTTON2) {
            createNewEventMenu();
        }
    }

    /**
     * Open the 'add item' menu that will allow the user to create a new event
     * Simulates the user pressing the 'menu' key
     */
    private void createNewEventMenu()
    {
        // A synthetic Menu key-down opens the options panel built by onCreateOptionsMenu, as if
        // the user pressed Menu.
        KeyEvent k = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU);
        getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, k);
    }
}
