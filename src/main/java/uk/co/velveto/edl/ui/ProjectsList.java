/*
 * Shows the user's visible projects in a list and keeps the list in step with the server and the
 * shared DataModel. Periodic tasks from the BackgroundTasks scheduler fetch all projects and
 * pending invites. Project results rebuild the list adapter from DataModel's visible projects.
 * Invite results open an accept/decline dialog whose answer is posted back, and an accept is
 * followed by a fresh project fetch. Visibility changes go to DataModel and are committed, either
 * per project through a long-press context menu or for all projects through a multi-choice dialog;
 * on destroy the in-app scheduler stops and a repeating system alarm takes over until onCreate
 * cancels it.
 */
package uk.co.velveto.edl.ui;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.comms.GetAllProjectInvites;
import uk.co.velveto.edl.comms.GetAllProjects;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.comms.ProjectInviteResponse;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.ProjectInvites;
import uk.co.velveto.edl.data.ProjectInvitesPackage;
import uk.co.velveto.edl.service.BackgroundTasks;

public class ProjectsList extends EthOSBaseActivity 
{
	/**
	 * Backing list for listItemAdapter, replaced by a fresh copy of the visible projects on each
	 * setupListView call.
	 */
	private ArrayList<Project> projectsArray;
	private ArrayAdapter<Project> listItemAdapter;		
	/**
	 * Both values serve as dialog ids for showDialog and onCreateDialog; PROJECT_LIST is also the
	 * request code used when opening ProjectDetail.
	 */
	private static final int PROJECT_LIST = 0;	
	private static final int PROJECT_INVITES = 1;	
	/**
	 * _options, _projectApiId and _selections are parallel arrays filled by onCreateDialog for
	 * PROJECT_LIST, with one slot per project in DataModel order; both dialog handlers index them
	 * by that same position.
	 */
	private CharSequence[] _options = null;	
	private String[] _projectApiId = null;
	private boolean[] _selections = null;
	/**
	 * Row of the last long-pressed project, saved in onContextItemSelected for use in
	 * onContextMenuClosed.
	 */
	private int selectedItemPos;
	private Map<String, Object> _projectInviteData;
	protected static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 2468;
	/**
	 * Invite currently offered in the PROJECT_INVITES dialog; acceptProject and declineProject
	 * answer its invite_id.
	 */
	private ProjectInvites invites;
	private BackgroundTasks _backgroundTasks = BackgroundTasks.getTaskScheduler();
	/**
	 * Guards createBackgroundTasks so the periodic tasks are started at most once while the flag
	 * stays true.
	 */
	private boolean bBackgroundRunning = false;
	
	/**
	 * Shared request code that makes the PendingIntents in startAlarmTasks and killAlarmTask
	 * match, so cancel finds the alarm set earlier.
	 */
	private static final int ALARM_ID = 6265; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.projects_list);
		setTitle(getString(R.string.projects));
		// Button 2 is the add button that actionButtonPressed handles.
		setActionButtonIcon(R.drawable.plus, ACTION_BUTTON2);

		// Start delays for the two periodic polls: invites normally wait 10 while projects start
		// at once, and either drops to 0 when the intent signals new data of that kind.
		int initialGetInvitesTime = 10;
		int initialGetProjectsTime = 0;
		
		Intent intent = getIntent();

		// Cancels any repeating alarm left by an earlier onDestroy, since this activity now does
		// the polling itself.
		killAlarmTask();
				
		// Periodic polling is started only when the launching intent carries an action; a launch
		// without one skips it.
		if(intent.getAction()!= null)
		{
			if(intent.getAction().equals(EthOSApp.NEW_INVITES))
			{
				// Shows the invite already held in DataModel straight away instead of waiting for
				// the next poll.
				projectInvites(DataModel.retrieveData().getPendingInvitesData());
				initialGetInvitesTime = 0;
				
			}
			if(intent.getAction().equals(EthOSApp.NEW_PROJECTS))
			{
				setupListView();
				initialGetProjectsTime = 0;
			}
			createBackgroundTasks(initialGetInvitesTime, initialGetProjectsTime);
		}
		
		// Wires clicks and the context menu only; the adapter itself is set by setupListView,
		// which onStart calls.
		setupProjectsListView();
	}
	
	
	
	private void setupProjectsListView()
	{
		ListView lv = (ListView) findViewById(R.id.ListView01);
			
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				try
				{
					Intent newIntent = new Intent(getBaseContext(), ProjectDetail.class);
					
					Project p = (Project) parent.getItemAtPosition(position);
					// The project's API id is appended to the view URI so ProjectDetail can tell
					// which project to show.
					Uri uri = Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, p.getProjectpApiID());
					
					// Set URI on intent
					newIntent.setData(uri);					
					// onActivityResult is empty, so whatever ProjectDetail returns is ignored.
					startActivityForResult(newIntent, PROJECT_LIST);
					
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
			}
		});	
		
		// A long press opens the view_projects menu built in onCreateContextMenu.
		registerForContextMenu(lv);
	}
	
	private void createBackgroundTasks(int initialGetInvitesTime, int initialGetProjectsTime) 
	{
		try
		{
			// onDestroy nulls this field, so the shared scheduler is fetched again here when
			// needed.
			if(_backgroundTasks == null)
				_backgroundTasks = BackgroundTasks.getTaskScheduler();
			
			if(!bBackgroundRunning)
			{
				// Fetches all projects, starting after initialGetProjectsTime and repeating with
				// period 300 in the scheduler's units; each success rebuilds the list from
				// DataModel.
				_backgroundTasks.startPeriodHttpTask(new GetAllProjects(),
														this, 
														new HttpResponse()
				{				
					@Override
					public void onResponseSuccess(String response, Map<String, Object> responseData) 
					{
						try
						{
							setupListView();
							
						} catch (Exception e) 
						{							
							e.printStackTrace();
						}
						
					}
	
					@Override
					public void onResponseFailure(String response)
					{
						Log.v("EthOS", "Background task fail - " + response);					
					}
				}
				,initialGetProjectsTime,300);
				
				// Invites are polled half as often, with period 600; each success opens the invite
				// dialog for the first invite.
				_backgroundTasks.startPeriodHttpTask(
						new GetAllProjectInvites(), this,new HttpResponse() 
						{						
							@Override
							public void onResponseSuccess(final String response, final Map<String, Object> responseData) 
							{
								try 
								{
									projectInvites(responseData);
								} catch (Exception e) 
								{							
									e.printStackTrace();
								}
							}		
	
							@Override
							public void onResponseFailure(String response) 
							{
								projectInvitesFail(response);
								
							}
						}
				,initialGetInvitesTime,600);
				bBackgroundRunning = true;
			}
		}
		catch(Exception e)
		{
			Log.e("EthOS", "Error starting background task " + e);
			// Left false after a failure so a later call may try again.
			bBackgroundRunning = false;
		}
	}
	
	
	
	@Override
	protected void actionButtonPressed(int id) 
	{
		if(id== ACTION_BUTTON1)
		{
			// Button 1 triggers a one-off project fetch alongside the periodic one.
			Toast.makeText(this, R.string.checking_for_new_projects, Toast.LENGTH_LONG).show();
			getProject(); 
		}
		else if(id==ACTION_BUTTON2)
		{
			startAddProjectActivity();
		}		
	}
	
	private void killAlarmTask() 
	{
		// Intent, request code and flags must equal those in startAlarmTasks, or the PendingIntent
		// would not match and cancel would do nothing.
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this,
			ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		am.cancel(sender);		
	}



	protected void projectInvitesFail(String response)
	{
		//TODO reschedule to check again later
	}



	protected void projectInvites(Map<String, Object> responseData) 
	{
		_projectInviteData = responseData;
		// The package must hold at least one invited project; only the first one is offered each
		// time.
		ProjectInvitesPackage pip = (ProjectInvitesPackage) _projectInviteData.get(ProjectInvitesPackage.ProjectInvitesData);		
		
		invites = pip.getInvitedProjects().get(0);
		// acceptProject and declineProject read the invites field when a button is clicked, so the
		// dialog is built afresh to show this invite's message.
		removeDialog(PROJECT_INVITES);
		showDialog(PROJECT_INVITES);
	}
	
	public void startAlarmTasks() 
	{
		Intent intent = new Intent(this, AlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(this,
			ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		// The first broadcast comes 15 minutes from now and then repeats
		// every 15 minutes, waking the device if needed.
		am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
			AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender);
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Hands polling over: the in-app scheduler stops and the repeating alarm set next replaces
		// it until onCreate cancels it.
		BackgroundTasks.stopTaskScheduler();
		startAlarmTasks();
		_backgroundTasks = null;
	}
	
	@Override public void onPause() 
	{
		super.onPause();
		// Persists DataModel whenever the activity leaves the foreground, which also covers
		// changes made by the background callbacks.
		DataModel.commitData();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Rebuilds the list each time the activity becomes visible, so projects added or hidden in
		// other screens show up.
		setupListView();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.view_projects, menu);
	    // Each menu opens with projectVisible ticked, so closing it without a choice hides
	    // nothing.
	    menu.findItem(R.id.projectVisible).setChecked(true);
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		boolean handled = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		// Remembered because onContextMenuClosed receives only the menu, not the list position.
		selectedItemPos = info.position;
		
		switch(item.getItemId())
		{
			case R.id.projectVisible:
			case R.id.projectInvisible:
				
				// Toggles the tick; onContextMenuClosed acts on the projectInvisible tick when the
				// menu closes.
				if(item.isChecked())
					item.setChecked(false);
				else
					item.setChecked(true);
			
			handled = true;
			break;
			
			default :
				handled = super.onContextItemSelected(item);
				break;
		}		
	    
	    return (handled);
		
	}
	
	

	@Override
	public void onContextMenuClosed(Menu menu) 
	{
		// Example: long-press row 2, pick projectInvisible, and on close the project at row 2 is
		// marked invisible, saved and dropped from the adapter.
		if(menu.findItem(R.id.projectInvisible).isChecked())
		{
			ListView lv = (ListView) findViewById(R.id.ListView01);
			Project p = (Project) lv.getItemAtPosition(selectedItemPos);			
			DataModel.retrieveData().markProjectAsInvisible(p);
			DataModel.commitData();
			listItemAdapter.remove(p);
			// The host reports the close again when the menu dialog goes; that second report
			// must not hide another project.
			menu.findItem(R.id.projectVisible).setChecked(true);
		}
	}
	
	// This is called when the Options menu is created and where we can add our new item
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.projectlistmenu, menu);		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		
		switch(item.getItemId())
		{
			case R.id.new_note:
				MediaActivities.startNewNoteActivity(this);	
				break;
			case R.id.new_photo:
				MediaActivities.startNewPhotoActivity(this);	
				break;
			case R.id.new_video:
				MediaActivities.startNewVideoActivity(this);	
				break;
			case R.id.new_audio:
				MediaActivities.startNewAudioActivity(this);	
				break;
			
			case R.id.add_project:
				startAddProjectActivity();
				break;
			
			case R.id.show_all_projects: 
				showAllProjects();
				break;
			default:
				return super.onOptionsItemSelected(item);
			
		}
		return true;
	}
	
	private void showAllProjects()
	{
		// Built afresh each time, so the ticks match the projects' current visibility.
		removeDialog(PROJECT_LIST);
		showDialog(PROJECT_LIST);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{					
		Dialog d = null;
		String title = "";
		
		switch(id)
		{
			case PROJECT_LIST:
				
				title = getString(R.string.all_projects_select_to_display);
				
				// One slot per project, visible or not, so the user can bring hidden projects
				// back.
				int numProjects = DataModel.retrieveData().getProjects().size();
				_selections = new boolean[numProjects]; 
				_options = new CharSequence[numProjects];
				_projectApiId = new String[numProjects];
				int i = 0;
				for(Project p: DataModel.retrieveData().getProjects())
				{
					// Ticks start from each project's saved visibility, and the row text is the
					// title and description on two lines.
					_selections[i] = p.isVisible();
					_options[i] = p.getProjectTitle() + "\n" + p.getDescription();
					_projectApiId[i] = p.getProjectpApiID();	
					i++;
				}
								
				// Ticks are recorded in _selections by DialogSelectionClickHandler and applied to
				// DataModel only when OK is pressed.
				d = new AlertDialog.Builder(this)
						.setTitle(title)
						.setMultiChoiceItems(_options, _selections, new DialogSelectionClickHandler())
						.setPositiveButton(android.R.string.ok, new DialogButtonClickHandler())
						.create();
				break;
				
			case PROJECT_INVITES:
				// A dialog restored after the screen was recreated has no invite yet; the next
				// check offers it again.
				if(invites == null)
					break;
				title = getString(R.string.project_invitation);
						
				String projectInviteMessage = invites.invite_msg;				
				
				d = new AlertDialog.Builder(this)
				
						.setTitle(title)
						.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() 
						{
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{						
								acceptProject();
							}
						})
						.setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								declineProject();
							}
						})
						.setMessage(projectInviteMessage)
						.create();
				break;
				
		}
		
		return d;		
	}

	protected void declineProject()
	{
		// Both answers use the invite held in the field, which projectInvites replaces before each
		// showing.
		sendProjectInviteResponse(invites.invite_id, false);
	}

	protected void acceptProject() 
	{
		sendProjectInviteResponse(invites.invite_id, true);		
	}
	
	private void sendProjectInviteResponse(final String invite_id, final boolean accepted)
	{
		// One-off request; after an accept the projects are fetched again so the joined project
		// can appear in the list.
		_backgroundTasks.startHttpTask(new ProjectInviteResponse(invite_id, accepted),
				this, new HttpResponse() 
				{					
					@Override
					public void onResponseSuccess(String response,
							Map<String, Object> responseData)
					{
						if(accepted)
							getProject();						
					}
	
					@Override
					public void onResponseFailure(String response) 
					{							
						
					}
				});		
	}
	
	protected void getProject()
	{
		
		// Single fetch, unlike the periodic one in createBackgroundTasks, with the same success
		// and failure handling.
		_backgroundTasks.startHttpTask(new GetAllProjects(),
				this,
				new HttpResponse() 
				{					
					@Override
					public void onResponseSuccess(String response, Map<String, Object> responseData) 
					{
						setupListView();						
					}
	
					@Override
					public void onResponseFailure(String response)
					{
						Log.v("EthOS", "Background task fail - " + response);					
					}
				});	
	}

	private void startAddProjectActivity() 
	{
		Intent i = new Intent(this, NewProject.class);
		startActivity(i);		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
	
	private void setupListView()
	{
		try
		{
			// Builds a new list and adapter on each call; the adapter holds a copy of DataModel's
			// visible projects, so adds and removes on it leave DataModel's own collection alone.
			projectsArray = new ArrayList<Project>();
			projectsArray.addAll(DataModel.retrieveData().getVisibleProjects());
		
			listItemAdapter =  new ArrayAdapter<Project>(this, R.layout.projectsummary, projectsArray)
			{
				@Override
				public View getView(int position, View convertView, ViewGroup parent)
				{
					View v = convertView;
					ViewHolder holder;
					
					// Recycled rows keep their TextViews in the tag, so findViewById runs only
					// when a row is first inflated.
					if (v == null) 
					{
						LayoutInflater vi = (LayoutInflater) ProjectsList.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);            
						v = vi.inflate(R.layout.projectsummary, null);
						holder = new ViewHolder();
						holder.tv = (TextView) v.findViewById(R.id.TitleText);           
						holder.dv = (TextView) v.findViewById(R.id.DescriptionText);
						holder.thv = (TextView) v.findViewById(R.id.ThemesText);
						holder.mv = (TextView) v.findViewById(R.id.MessagesText);
						
						v.setTag(holder);
					}
					else 
					{
						holder = (ViewHolder) v.getTag();
					}			
					try 
					{
						Project p = getItem(position);			
					
						holder.tv.setText(p.getProjectTitle() );
						holder.dv.setText(p.getDescription());
						holder.thv.setText(p.getThemesString());
						// The fourth field shows how many events the project has; for example,
						// three events display as 3.
						holder.mv.setText("" + p.getEvents().size());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					return v; 
				}			
			};		 
		 
			ListView lv = (ListView) findViewById(R.id.ListView01);
			lv.setAdapter(listItemAdapter);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Caches the four TextViews of a projectsummary row.
	 */
	static class ViewHolder 
	{	    
	    public TextView dv;
	    public TextView tv;
	    public TextView thv;
	    public TextView mv;
	  }
	
	public class DialogButtonClickHandler implements DialogInterface.OnClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int clicked)
		{
			switch(clicked)
			{
				case DialogInterface.BUTTON_POSITIVE:
					// The adapter is cleared and refilled in DataModel order, so after OK it holds
					// exactly the ticked projects. For example, ticks true, false, true mark the
					// first and third visible and add them, and mark the second invisible.
					listItemAdapter.clear();
					
					for(int i = 0; i < _selections.length; i++)
					{
						Project p = DataModel.retrieveData().getProjectWithID(_projectApiId[i]);
								
						if(_selections[i])
						{						
							DataModel.retrieveData().markProjectAsVisible(p);
							listItemAdapter.add(p);
						}
						else
						{
							DataModel.retrieveData().markProjectAsInvisible(p);
							listItemAdapter.remove(p);
						}
					}
					// One commit after the loop saves all visibility changes together.
					DataModel.commitData();
					break;
			}
		}		
	}
	
	public class DialogSelectionClickHandler implements DialogInterface.OnMultiChoiceClickListener
	{

		@Override
		public void onClick(DialogInterface dialog, int clicked, boolean selected)
		{
			try
			{
				// clicked is the row index, matching the slot in the parallel arrays.
				_selections[clicked] = selected;
														
			} catch (Exception e)
			{
				e.printStackTrace();
			}			
		}
	}	
}
