package uk.co.velveto.edl.data;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.ui.EthOSResources;

/***************************************************************************
* <br><br>
* DataModel.java - This class manages the Application's data model<br><br>
***************************************************************************/

public class  DataModel extends Application implements EthOSResources,Serializable
{
	private static final long serialVersionUID = -2324741381853440460L;
	private static final String TAG = "EthOS";
	/**
	 * Static fields are never written by serialization. The context and display metrics are set
	 * again on every loadDataModel call.
	 */
	transient private static DisplayMetrics displayMetrics;

	private static  transient Context _context;
	/**
	 * Name of the app-private file that holds the whole serialized model. Changing it loses
	 * previously saved data.
	 */
	static String DBFILENAME = "EthOSDB";
	
	private String siteUrl = 			SiteDetails.SITE_NAME;
	/**
	 * Single shared instance. saveDataModel writes it and loadDataModel restores it.
	 */
	private static DataModel theDataModel = null;		// This data model is the holder for the whole application
	/**
	 * Keyed by project API ID. visibleProjects uses the same keys and holds the projects marked
	 * visible by addProject or markProjectAsVisible.
	 */
	private HashMap<String,Project>    projects = new HashMap<String,Project>();
	private HashMap<String,Project>	   visibleProjects = new HashMap<String,Project>();
	private Project		   			   currentProject;
	private String					   ID=		"";
	private String					   userEmailAddress = "";
	private boolean					   bUseEmail = false;
	private String 					   apiKey = "";
	private String					   userName = "";
	private String                     password = "";
	private boolean					   isBackgroundRunning = false;
	
	private boolean 				   projectsListIsStale = false;
	
	private Map<String,Object> 		   pendingProjectsData = null;
	private Map<String,Object> 		   pendingInvitesData = null;

	private UserDetails					user = null;
	
	/**
	 * Default fragment size is 512000 bytes (500 × 1024).
	 */
	private int							fragmentSize = 512000;

	
	/**
	 * Package-private Constructor
	 */
	DataModel()
	{
	}
	
	
	/**
	 * Synchronized method for committing Data Model to file
	 */
	static public synchronized void commitData()
	{
				saveDataModel();
	}

	/**
	 * Synchronized Method to load Data model
	 * @param c The android application context
	 * @return DataModel	The persistent data store for the application
	 */
	static public synchronized DataModel loadDataModel(Context c) 
	{
		// Set on every call, even when the model is already loaded. clearSending below may call
		// commitData, which needs this context to open the file.
		_context = c;
		setDisplayMetrics(_context.getResources().getDisplayMetrics());

		// Only the first call reads the file. Later calls return the same instance.
		if (theDataModel == null)
		{
			try
			{
				FileInputStream fs = c.openFileInput(DBFILENAME);
				ObjectInputStream os = new ObjectInputStream(fs);
				theDataModel = (DataModel) os.readObject(); 
				os.close();
				theDataModel.clearSending();
			}
			catch(FileNotFoundException e)
			{
				// A missing file is the normal first-run case, so no warning is shown.
				Log.v(TAG,"Error loading DB " + e);
			}
			catch(IOException e)
			{
				Log.v(TAG,"Error loading DB " + e);
				showCorruptDBWarning();
			}
			catch(Exception e)
			{
				Log.v(TAG,"Error loading DB " + e);
				showCorruptDBWarning();
			}
			// Any load failure leaves a fresh empty model. The next save replaces the old file
			// with it.
			if (theDataModel == null)
			{
				theDataModel = new DataModel();
			}
		}
		return theDataModel;
	}

	static public synchronized void saveDataModel()
	{
		try
		{
			// MODE_PRIVATE replaces the whole file. If loadDataModel has not set the context, the
			// resulting exception is caught below.
			FileOutputStream fs = _context.openFileOutput(DBFILENAME,MODE_PRIVATE);
			ObjectOutputStream os = new ObjectOutputStream(fs);
			// Writes the whole object graph, projects included, so everything reachable must be
			// Serializable.
			os.writeObject(theDataModel);
			os.close();
		}
        catch(FileNotFoundException e)
        {
        		showCorruptDBWarning();
        		e.printStackTrace();
        }
        catch(IOException e)
        {
        	  	showCorruptDBWarning();
  			e.printStackTrace();
        }
		catch(Exception e) {
			e.printStackTrace();
			showCorruptDBWarning();
		}
	}
	
	static public DisplayMetrics getDisplayMetrics() {
		return displayMetrics;
	}


	static private void setDisplayMetrics(DisplayMetrics displayMetrics) {
		DataModel.displayMetrics = displayMetrics;
	}

	/** If the database could not be read from disk for some reason (maybe file does not exists, or perhaps has changed incompatibly  */
	static private void showCorruptDBWarning()
	{
		if (_context!= null)
		{
		}
		
		
		Log.v(TAG, "Corrupt DB");
	}

	/**
	 * Get a reference to the current data model 
	 * @return DataModel
	 */

	static public synchronized DataModel retrieveData()
	{
		// Null until loadDataModel has run.
		return theDataModel;
	}
	
    public synchronized void setCurrentProject(Project p)
    {
    		currentProject = p;
    }

    public synchronized Project getCurrentProject()
    {
    		return currentProject;
    }
    
    public synchronized void addProject(Project p)
    {
    	projectsListIsStale = true;
    	// A project with the same API ID replaces the earlier entry.
    	projects.put(p.getProjectpApiID(), p);
    	if (p.isVisible())
    		visibleProjects.put(p.getProjectpApiID(),p);
    }
    
    /**
     * Changes the Id of a stored project
     * @param p the Project to change the ID for
     * @param id The new Id to set to
     */
    public synchronized void changeProjectId(Project p, String id)
    {
		// The entries must be removed under the old ID before the ID changes. Otherwise the old key
		// would stay in the maps.
		if (projects.containsValue(p))
		{
			projects.remove(p.getProjectpApiID());
			visibleProjects.remove(p.getProjectpApiID());
			p.setProjectpApiID(id);
			addProject(p);
		}
    }
	
    public synchronized void deleteProject(Project p)
    {
    		try
    		{
				// A null project is ignored, and any exception during removal is swallowed.
				if (p == null)
					return;
				projectsListIsStale = true;
				projects.remove(p.getProjectpApiID());
				visibleProjects.remove(p.getProjectpApiID());
    		}
    		catch (Exception e)
    		{
    			
    		}
    }
    
    public synchronized boolean markProjectAsInvisible(Project p)
    {
    	// Returns true whether or not the project was known.
    	boolean retVal = true;
       	if (projects.containsKey(p.getProjectpApiID()))
       	{
    		p.setVisible(false);
    		visibleProjects.remove(p.getProjectpApiID());
       	}
    	return retVal;
    }

    public synchronized boolean markProjectAsVisible(Project p)
    {
    	boolean retVal = true;
       	// Only projects already stored are changed. The result is true either way.
       	if (projects.containsKey(p.getProjectpApiID()))
    		{
    		p.setVisible(true);
    		visibleProjects.put(p.getProjectpApiID(),p);
    		}
    	return retVal;
    }
    
    public synchronized Collection<Project> getProjects()
    {
    	// values() returns a view backed by the map, not a copy.
    	return projects.values();
    }

    public synchronized Collection<Project> getVisibleProjects()
    {
    	return visibleProjects.values();
    }

    public synchronized Project getProjectWithID(String id)
    {
    	Project retProj = null;
    	try
    	{
    		// Returns null for an unknown ID.
    		retProj = projects.get(id);
    	}
    	catch(Exception e)
    	{
    		Log.v(TAG,"Error getting project id " + id + "error is " + e);
    	}
    	return retProj;
    }


   public synchronized void setID(String iD) {
		ID = iD;
	}

	public String getID() {
		return ID;
	}
	
    public synchronized void setUserEmailAddress(String emailAddress)
    {
    		userEmailAddress = emailAddress;
    }

    public synchronized String getUserEmailAddress()
    {
    		return userEmailAddress;
    }

 
    public synchronized void populateDataModel()
    {
    }


	public synchronized void setbUseEmail(boolean bUseEmail) {
		this.bUseEmail = bUseEmail;
	}

	public synchronized boolean isbUseEmail() {
		return bUseEmail;
	}


	public synchronized void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}


	public synchronized String getApiKey() {
		return apiKey;
	}

	public synchronized void setUserName(String userName) {
		this.userName = userName;
	}

	public synchronized String getUserName() {
		return userName;
	}
	
	public synchronized void setPassword(String password) {
		this.password = password;
	}

	public synchronized String getPassword() {
		return password;
	}


	public synchronized void setBackgroundRunning(boolean isBackgroundRunning) {
		this.isBackgroundRunning = isBackgroundRunning;
	}


	public synchronized boolean isBackgroundRunning() {
		return isBackgroundRunning;
	}
	
	/**
	 * Notes left in the 'sending' state when the app was restarted are stuck there.
	 * This method checks through the data model for such notes and marks them as failed to send
	 */
	public synchronized void clearSending()
	{
		try
		{
			for(Project p : getProjects())
			{
				for (Event e :p.getEvents())
				{
					// SENDING becomes SENT_FAIL. The model is saved after each changed note.
					if (e.getNote().getSendingState() == Note.SENDING)
					{
						Log.v(TAG,"Event " + e + " failed to send");
						e.getNote().setSendingState(Note.SENT_FAIL);
						// Store the data model change
						commitData();
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.v(TAG,"Error checking sending states " + e);
		}
	}
	
	
	public synchronized Context get_context() {
		return _context;
	}


	public void setPendingProjectsData(Map<String, Object> pendingProjectsData) {
		this.pendingProjectsData = pendingProjectsData;
	}


	public Map<String, Object> getPendingProjectsData() {
		return pendingProjectsData;
	}


	public void setPendingInvitesData(Map<String, Object> pendingInvitesData) {
		this.pendingInvitesData = pendingInvitesData;
	}


	public Map<String, Object> getPendingInvitesData() {
		return pendingInvitesData;
	}


	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}


	public String getSiteUrl() {
		return siteUrl;
	}


	public void setUser(UserDetails userDetails) {
		this.user = userDetails;
	}


	public UserDetails getUserDetails() {
		return user;
	}


	/**
	 * Does nothing when no user is set.
	 */
	public void setUserSentToWeb() {
		if (user != null) {
			user.setSentToWeb(true);
		}
	}

	/**
	 * Transient, so it is false again after the model is reloaded.
	 */
	private transient boolean info_requested = false;

	/**
	 * @param fragmentSize the fragment size to use
	 */
	public void setFragmentSize(int fragmentSize) {
		this.fragmentSize = fragmentSize;
	}

	/**
	 * @return the fragment size
	 */
	public int getFragmentSize() {
		return fragmentSize;
	}

	public boolean isInfo_requested() {
		return info_requested;
	}

	public void setInfo_requested(boolean info_requested) {
		this.info_requested = info_requested;
	}


	
}
