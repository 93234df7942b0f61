package uk.co.velveto.edl.data;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import uk.co.velveto.edl.comms.CreateNewProject;
import uk.co.velveto.edl.comms.HttpRequestResponse;
import uk.co.velveto.edl.comms.UpdateProject;
import uk.co.velveto.edl.service.BackgroundTasks;
import uk.co.velveto.edl.ui.EthOSResources;

/**
 * A project's tags, events and followers. It also receives the responses to its own create and
 * update requests.
 */
public class Project implements EthOSResources, HttpRequestResponse, Serializable {

	private static final long serialVersionUID = -7301917251579752123L;
	private ClientDetails client = new ClientDetails("");
		
	private TagGroups tagGroups = new TagGroups();
		
	private String projectTitle = "";
	private Follower updater = new Follower("");
	private Vector<Follower> followers = new Vector<Follower>(20);
	private Vector<Event> events = new Vector<Event> (20);
	/**
	 * Holds the waitingId sentinel until the web service assigns an id. Creation requests are only
	 * made while it still matches.
	 */
	private String _projectpApiID = waitingId;
	private String description = "";
	private boolean visible =  true;
	private boolean social = false;
	
	/**
	 * Transient. Both constructors and readObject create it, so it is non-null after construction
	 * or deserialization.
	 */
	private transient HashSet<EventUpdates> eventUpdateList = null;
	
	public static String waitingId = "WAITING_ID";
	
	/**
	 * Builds a project around an already known API id. It does not contact the web service.
	 */
	public Project(String projId) {
		_projectpApiID = projId;
		eventUpdateList = new HashSet<EventUpdates>();
	}
	/**
	 * Constructor for master project
	 * @param projectTitle Title of the project
	 * @param updateWeb Whether to update web
	 */
	public Project(String projectTitle, boolean updateWeb) {
		this.projectTitle = projectTitle;
		eventUpdateList = new HashSet<EventUpdates>();

		addTags();
		if(updateWeb) {
			// Creation is queued on the background task scheduler, not run here.
			createProjectAPI();
		}
	}
	
	public void startWebCreateProject()
	{
		if(_projectpApiID.compareTo(waitingId) == 0)
		{
			createProjectAPI();
		}
	}
	
	/**
	 * Write object to stream
	 * @param out Write object to stream	
	 * @throws IOException Thrown if there is a IO exception
	 */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
  
    /**
     * Read object from stream
     * @param in Read Object from stream
     * @throws IOException IO Exception thrown
     * @throws ClassNotFoundException Class not found exception thrown
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Transient fields come back null from deserialization, so the listener set is recreated.
        eventUpdateList = new HashSet<EventUpdates>();
       
    }
    
	
	/**
	 * Create project in EthOS web service
	 */
	private void createProjectAPI()
	{
		try {
			
			// Scheduling failures are only logged. The id stays at waitingId, so a later
			// startWebCreateProject can retry.
			BackgroundTasks.getTaskScheduler().startHttpTask(new CreateNewProject(this), null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Creates the project on the web service directly if it has no API id yet
	 * @return Always true
	 */
	public boolean checkProjectApi()
	{
		if(_projectpApiID.compareTo(waitingId) == 0)
		{
			// Calls begin() directly instead of going through the background scheduler. The result
			// is true whatever happens.
			new CreateNewProject(this).begin();
		}
		return true;
	}
	/**
	 * Update project in EthOS web service
	 */
	private void UpdateProjectAPI()
	{
		try {
			
			// The project is passed as both subject and response handler, so ResponseSuccess and
			// ResponseFailure receive the result.
			UpdateProject req = new UpdateProject(this,this);
			req.begin();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Set client details for project
	 * @param client Details of client
	 * @param updateWeb Whether to update web service
	 */
	public void setClient(ClientDetails client,boolean updateWeb) {
		// A null client is ignored, but the web update is still sent if requested.
		if(client!=null) {
			this.client = client;
		}	
		 if(updateWeb) {
			 UpdateProjectAPI();
		 }
	}

	/**
	 * Get client details for the project
	 * @return ClientDetails object
	 */
	public ClientDetails getClient() 
	{
		// Never returns null. A null client is replaced with empty details.
		if(client==null)
		{
			client = new ClientDetails("");
			client.setClientAddress("");
		}
		return client;	
	}
	
	/**
	 * Set the project title
	 * @param projectTitle Title of the project
	 * @param updateWeb Whether to update web
	 */
	public void setProjectTitle(String projectTitle, boolean updateWeb) {
		this.projectTitle = projectTitle; 
		
		if (updateWeb) {
			UpdateProjectAPI();
		}
	}

	/**
	 * Gets the project title
	 * @return The project title
	 */
	public String getProjectTitle() {
		return projectTitle;
	}
	
	/**
	 * Sets the updater for the project
	 * @param updater Whoever last updated the project
	 */
	public void setUpdater(Follower updater) {
		this.updater = updater;
	}

	/**
	 * Gets the project updater
	 * @return The project updater
	 */
	public Follower getUpdater() {
		return updater;
	}
	
	
	
	/**
	 * Add tag onto the project
	 * @param newTag New tag to add
	 * @param updateWeb Whether to update the web
	 */
	public void addTag(Tag newTag, boolean updateWeb) {
		// Overwrites any category already on the tag.
		newTag.setCategory(getTagCategoryName());
		tagGroups.addTag(newTag);
		
		if(updateWeb) {
			UpdateProjectAPI();
		}
	}
	
	/**
	 * Add theme to tag
	 * @param newTag New theme to add to project
	 * @param updateWeb Whether to update the web
	 */
	public void addTheme(Tag newTag, boolean updateWeb) {
		newTag.setCategory(getThemeCategoryName());
		tagGroups.addTag(newTag);
		
		if(updateWeb) {
			UpdateProjectAPI();
		}
	}
	
	/**
	 * Add respondent to tag
	 * @param newTag New respondent to add to project
	 * @param updateWeb Whether to update the web
	 */
	public void addRespondent(Tag newTag, boolean updateWeb) {
		newTag.setCategory(getRespondentCategoryName());
		tagGroups.addTag(newTag);
		
		if(updateWeb) {
			UpdateProjectAPI();
		}
	}
	
	/**
	 * Add tag to project only, don't do other processing
	 * (used mainly for test cases)
	 * @param newTag
	 * @param updateWeb
	 */
	public void addVanillaTag(Tag newTag, boolean updateWeb) {
		// Unlike addTag, this keeps the tag's own category.
		tagGroups.addTag(newTag);
		
		if(updateWeb) {
			UpdateProjectAPI();
		}
	}
	
	/**
	 * Delete tag, theme or respondent
	 * @param t
	 */
	public void deleteTag(Tag t){
		// Does not update the web service.
		tagGroups.deleteTag(t);
	}
	
	/**
	 * Gets vector of tags
	 * @return
	 */
	public Vector<Tag> getTags(){
		return tagGroups.getAllTags();
	}
	
	/**
	 * Gets vector of themes.
	 * @return
	 */
	public Vector<Tag> getThemes(){
		return tagGroups.getTagGroup(getThemeCategoryName());
	}
	
	/**
	 * Gets vector of respondents
	 * @return
	 */
	public Vector<Tag> getRespondents(){
		return tagGroups.getTagGroup(getRespondentCategoryName());
	}
	
	/**
	 * Delete all themes and tags
	 */
	public void deleteAllThemesAndTags(){
		tagGroups.deleteAllThemesAndTags();
	}
	
	/**
	 * Get tag at a certain index.
	 * @param index Index to get tag from
	 * @return tag tag at index
	 */
	public Tag getTagAtIndex(int index){
		return tagGroups.getAllTags().elementAt(index);
	}
	
	

	/**
	 * Adds event to project
	 * @param newEvent New event
	 */
	public void addEvent(Event newEvent){
		events.addElement(newEvent);
	}
	
	/**
	 * Gets the events for the project
	 * @return Vector of events
	 */
	public Vector<Event> getEvents() {
		return events;
	}
	
	
	/**
	 * Gets event at a certain index
	 * @param index Index to get 
	 * @return The event at the given index
	 */
	public Event getEventAtIndex(int index){
		return events.elementAt(index);
	}
	
	/**
	 * Adds a follower to the project
	 * @param newFollower The follower to add
	 */
	public void addFollower(Follower newFollower) {
		followers.addElement(newFollower);
	}
	
	private void addTags(){
	}
	
	/**
	 * Gets the project followers
	 * @return Vector of followers
	 */
	public Vector<Follower> getFollowers() {
		return followers;
	}

	/**
	 * Gets a follower at a certain index
	 * @param index Index to get the follower from
	 * @return The follower at the given index
	 */
	public Follower getFollowerAtIndex(int index){
		Follower f;
		
		try
		{
			f = followers.elementAt(index);
		}
		catch(Exception ex)
		{
			// An out-of-range index appends a new empty follower and returns it. That follower
			// lands at the end, not at the requested index.
			f = new Follower("");
			addFollower(f);
		}
		return f;
	}
	
	/**
	 * Gets all tags separated by commas
	 * @return
	 */
	public String getTagsString(){
		
		String tagsString = "";
		try
		{					
			// Every name is followed by a comma, including the last one. With no tags the
			// placeholder {""} yields ",".
			for (CharSequence t : getTagsNames()) {
				tagsString += t + ",";				
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return tagsString;
	}
	
	/**
	 * Gets all themes sparated by commas
	 * @return
	 */
	public String getThemesString(){
		
		String themesString = "";
		try
		{					
			for (CharSequence t : getThemesNames()) {
				themesString += t + ",";				
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return themesString;
	}
	
	/**
	 * Gets all themes separated by input string
	 * used int string formatting
	 * @param delim Delimeter to separate the themes with
	 * @return String of themes
	 */
	public String getThemesStringSeparatedBy(String delim){
		
		String themesString = "";
		// A null delimiter is treated as empty.
		if(delim == null) {
			delim = "";
		}
		try
		{					
			for (CharSequence t : getThemesNames()) {
				themesString += t + delim;				
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return themesString;
	}
	
	/**
	 * Gets all respondents, seperated by commas
	 * @return String of respondents
	 */
	public String getRespondentsString(){
		
		String themesString = "";
		try
		{					
			for (CharSequence t : getRespondentsNames()) {
				themesString += t + ",";				
			}			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return themesString;
	}

	/**
	 * Overide toString
	 */
	public String toString() {
		return getProjectTitle();
		
	}

	/**
	 * set tagGroups
	 * @param tagGroups tags themes and respondents
	 */
	public void setTagGroups(TagGroups tagGroups) {
		this.tagGroups = tagGroups;
	}
	
	/**
	 * get the tag groups
	 * @return Tag groups object
	 */
	public TagGroups getTagGroups() {
		return tagGroups;
	}

	/**
	 * Overide interface, response failure when creating project
	 */
	public void ResponseFailure(String response) {
		Log.v("EthOS", "Failed to create project " + response);
	}

	/**
	 * Overide interface, response success when creating project
	 */
	public void ResponseSuccess(String response) {
		Log.v("EthOS", "Created project " + response);
	}

	/**
	 * @param projectapiID the _projectapiID to set
	 */
	public void setProjectpApiID(String projectapiID) {
		this._projectpApiID = projectapiID;
	}

	/**
	 * @return the _projectapiID
	 */
	public String getProjectpApiID() {
		return _projectpApiID;
	}

	/**
	 * Sets the description of the project
	 * @param description The description
	 * @param toWeb Whehter to update the web service
	 */
	public void setDescription(String description, boolean toWeb) {
		this.description = description;
		
		if(toWeb){
			UpdateProjectAPI();
		}
	}

	/**
	 * Get the description of the project
	 * @return The description
	 */
	public String getDescription() {
		return description;
	}

	
	public CharSequence[] getTagsNames(){
		
		// With no tags this returns a single empty string. Otherwise only selected non-Theme tags
		// are listed, and the array is cut to them.
		String[] tagNames = {""};
		
		try
		{			
			if(getTags().size()>0){
				
				tagNames = new String[getTags().size()];
				int count = 0;
				
				for (Tag t : tagGroups.getAllTags()) {
					if(t.isSelected() && !t.getCategory().matches("Theme")){
						
						tagNames[count] = t.getTagName();
						count++;
					}
				}	
				tagNames = Arrays.copyOf(tagNames, count);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return tagNames;
	}
	
	public CharSequence[] getThemesNames(){
		
		String[] themeNames = {""};
		try
		{
			if(getThemes()!=null && getThemes().size()>0){
				
				themeNames = new String[getThemes().size()];
				int count = 0;
				
				// The literal "Theme" matches getThemeCategoryName, which addTheme uses.
				for (Tag t : tagGroups.getTagGroup("Theme")) {
					if(t.isSelected()){			
						
						themeNames[count] = t.getTagName();
						count++;
					}
				}	
				themeNames = Arrays.copyOf(themeNames, count);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return themeNames;
	}
	
	public CharSequence[] getRespondentsNames(){
		
		String[] themeNames = {""};
		
		try
		{
			if(getRespondents()!=null && getRespondents().size()>0){
				
				themeNames = new String[getRespondents().size()];
				int count = 0;
				
				// The literal "Respondent" matches getRespondentCategoryName, which addRespondent
				// uses.
				for (Tag t : tagGroups.getTagGroup("Respondent")) {
					if(t.isSelected()){			
						
						themeNames[count] = t.getTagName();
						count++;
					}
				}	
				themeNames = Arrays.copyOf(themeNames, count);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return themeNames;
	}
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	public boolean isVisible() {
		return visible;
	}
	public void setSocial(boolean social) {
		this.social = social;
	}
	public boolean isSocial() {
		return social;
	}
	public String getTagCategoryName(){
		return "ProjectTag";
	}
	
	public String getRespondantCategoryName(){
		return "RespondantTag";
	}
	
	public String getThemeCategoryName(){
		return "Theme";
	}
	
	public String getRespondentCategoryName(){
		return "Respondent";
	}
	
	public void registerForEventUpdates(EventUpdates listener) {
		// Events are set up for notification only when the first listener registers. Events added
		// later are not set up here.
		if(eventUpdateList.size() == 0)  {
			for(Event ev : events) {
				ev.setEventUpdateNotification();
			}
		}
		eventUpdateList.add(listener);
	}
	
	public void deRgisterForEventUpdates(EventUpdates listener) {
		eventUpdateList.remove(listener);
	}
	
	void notifyEventListeners(Event e){
		// HashSet gives no defined order. A listener registered twice is notified once.
		for(Iterator<EventUpdates> itr=eventUpdateList.iterator();itr.hasNext();) {
			itr.next().eventUpdated(e);
		}
	}
}
