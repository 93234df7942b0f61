/*
 * Holds one recorded entry of a project: a note, a description, tags grouped by category and a
 * latitude and longitude. Most setters call eventUpdate, which asks the owning project to notify
 * its event listeners. The event and its note are linked both ways. setNote and readObject both
 * call setEventUpdateNotification, so the note points back to this event after construction and
 * after deserialization. send queues a CreateNewEvent for this event, and the sending state shown
 * by getState and checked by canSend is read from the note rather than stored here.
 */
package uk.co.velveto.edl.data;

import android.app.Activity;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import uk.co.velveto.edl.comms.CreateNewEvent;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.service.BackgroundTasks;
import uk.co.velveto.edl.ui.EthOSResources;

/**
 * Event class represents one event entry in the app
 * @see Note
 */

public class Event implements EthOSResources, HttpResponse, Serializable 
{
	private Note     				   		note;
	private String       					description="";
	private TagGroups    					tagGroups = new TagGroups();
	/**
	 * Both coordinates stay at 0.0 when the note carries no location.
	 */
	private double       					lattitude,longitude;
	
	private static final long serialVersionUID = 5585158899606933445L;
	/**
	 * This flag is set to true only by onResponseSuccess or by setSentToAPI.
	 */
	private boolean						_sentToAPI = false;
	private String						_eventID = "";
	/**
	 * eventUpdate calls into this project, so it must be non-null for any setter or callback that
	 * notifies listeners.
	 */
	private Project						_project;
	private String						_uuid;  

	/**
	 * 
	 * @param note - A note, possibly with embedded GPS location data
	 * @param p - The project this event belongs to
	 */

	public Event(Note note, Project p)
	{
		_project = p;
		// Each new event gets a fresh random identifier, which setUuid can later replace.
		_uuid = UUID.randomUUID().toString();
		// If this event has a location attached then use that
		try
		{
			// A missing location is caught here and leaves both coordinates at 0.0. The note
			// itself must be non-null, because setNote below dereferences it.
			lattitude = note.getLocation().getLattitude();
			longitude = note.getLocation().getLongitude();
		}
		catch (Exception e)
		{
			Log.v("EthOS","Failed to get location " + e);
		}
		setNote(note);
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		out.defaultWriteObject();
	}

	/**
	 * Special deserialization code to work with the EventUpdates interface
	 * @param in
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();
		// This must follow defaultReadObject, because only then is the note field restored and
		// able to be linked back to this event.
		setEventUpdateNotification();
	}

	public void send(HttpResponse context, Activity activity)
	{
		// The caller's activity and response handler are passed to the background scheduler along
		// with the task.
		BackgroundTasks.getTaskScheduler().startHttpTask(new CreateNewEvent (this), activity, context);
	}

	private void setNote(Note note) {
		this.note = note;
		setEventUpdateNotification();
	}

	public Note getNote()
	{
		return note;
	}

	public void setDescription(String description)
	{
		this.description = description;
		eventUpdate();
	}

	public String getDescription()
	{
		return description;
	}

	public String getLocation()
	{
		// For example, a latitude of 51.5074 and a longitude of -0.1278 format as "lat:51.51
		// long:-0.13", using the default locale.
		return String.format("lat:%.2f long:%.2f",lattitude,longitude);
	}

	public Tag getTagAtIndex(int index)
	{
		// The index follows the order of getAllTags. An index outside that range throws
		// ArrayIndexOutOfBoundsException.
		return tagGroups.getAllTags().elementAt(index);
	}
	
	public void addTag(Tag newTag)
	{
		tagGroups.addTag(newTag);
		eventUpdate();
	}
	
	public void addTheme(Tag newTag)
	{
		newTag.setCategory("Theme");
		// addTag already notifies the listeners, so the call on the next line notifies them a
		// second time.
		addTag(newTag);
		eventUpdate();
	}
	
	public void addRespondent(Tag newTag)
	{
		newTag.setCategory("Respondent");
		addTag(newTag);
		eventUpdate();
	}
	
	public Vector<Tag> getTags()
	{
		return tagGroups.getAllTags();
	}
	
	public Vector<Tag> getTags(String category)
	{
		return tagGroups.getTagGroup(category);
	}
	
	public Vector<Tag> getThemes()
	{
		return getTags("Theme");
	}
	
	public boolean deleteTag(Tag tag)
	{
		boolean retVal = false;
		try
		{
			 // Any exception is swallowed and returns false. Deleting a tag does not notify
			 // listeners.
			 retVal = tagGroups.deleteTag(tag);
		}
		catch (Exception e)
		{
		}
		return retVal; 
	}
	
	public  String getRespondentString()
	{
		return getTagsString("Respondent");
	}
	
	public String getThemeIds()
	{
		return getTagIds("Theme");
	}

	public String getThemesString()
	{
		return getTagsString("Theme");
	}
	
	/**
	 * Only selected tags are included, and each is followed by a comma. For example, selected Red
	 * and Blue give "Red,Blue,". No selected tags gives "".
	 */
	public String getTagsString()
	{
		String tagsString = "";
		if (tagGroups.getAllTags() != null)
	    {
			try
		    {
				Enumeration<Tag> e = tagGroups.getAllTags().elements();
		    		while (e.hasMoreElements())
		    		{
		    			Tag t = e.nextElement();
		    			if (t.isSelected())
		    				tagsString = tagsString + t.getTagName() +",";
		    		}
		    }
		    catch (Exception ex)
		    {
		    		ex.printStackTrace();
		    }			
	    }
	    return tagsString;
	}
	public String getTagsString(String category)
	{
		String tagsString = "";
		// A category with no group gives "".
		if (tagGroups.getTagGroup(category) != null)
	    {
			try
		    {
		    		Enumeration<Tag> e = tagGroups.getTagGroup(category).elements();
		    		while (e.hasMoreElements())
		    		{
		    			Tag t = e.nextElement();
		    			if (t.isSelected())
		    				tagsString = tagsString + t.getTagName() +",";
		    		}
		    }
		    catch (Exception ex)
		    {
		    		ex.printStackTrace();
		    }			
	    }
	    return tagsString;
	}
	
	/**
	 * This builds the same comma-terminated list as getTagsString, but from API IDs, so selected
	 * tags with IDs 4 and 9 give "4,9,".
	 */
	public String getTagIds(String category)
	{
		String tagsString = "";
		if (tagGroups.getTagGroup(category) != null)
	    {
			try
		    {
		    		Enumeration<Tag> e = tagGroups.getTagGroup(category).elements();
		    		while (e.hasMoreElements())
		    		{
		    			Tag t = e.nextElement();
		    			if (t.isSelected())
		    			// use the tag's API ID rather than its name
		    				tagsString = tagsString + t.getTagApiID() +",";
		    		}
		    }
		    catch (Exception ex)
		    {
		    		ex.printStackTrace();
		    }			
	    }
	    return tagsString;
	}

	public void setLattitude(double lattitude) {
		this.lattitude = lattitude;
		eventUpdate();
	}

	public double getLattitude() {
		return lattitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		eventUpdate();
	}

	public double getLongitude() {
		return longitude;
	}
	
	public String toString()
	{
	   return getDescription()+tagGroups.getAllTags()+getNote();
	}

	public Project getProject() {
		return _project;
	}

	public void setEventID(String newID) {
		_eventID = newID;
	}

	public String getEventID() {
		return _eventID;
	}

	public boolean isSentToAPI() {
		return _sentToAPI;
	}

	public void setSentToAPI(boolean _sentToAPI) {
		this._sentToAPI = _sentToAPI;
	}

	/**
	 * This marks only the event as sent and leaves the note's sending state unchanged.
	 */
	public void onResponseSuccess(String response, Map<String,Object> params)
	{
		// Success
		_sentToAPI = true;
		Log.v("EthOS","Created project " + response);
		eventUpdate();
	}
	public void onResponseFailure(String response)
	{
		Log.v("EthOS","Failed to send event " + response);
		eventUpdate();
	}

	/**
	 * @return the _uuid
	 */
	public String getUuid() {
		return _uuid;
	}

	/**
	 * @param uuid the _uuid to set, ignored if null
	 */
	public void setUuid(String uuid) {
		// A null value is ignored, so the existing identifier is kept.
		if (uuid != null)
			_uuid = uuid;
	}
	public String getState()
	{
		String retVal = "";
		// The four sending states map to labels. Any other value gives "".
		switch(note.getSendingState())
		{
		case Note.NOT_SENT:
			retVal = "Not Sent";
			break;
		case Note.SENDING: 
			retVal = "Sending";
			break;
		case Note.SENT_SUCCESS:
			retVal = "Sent";
			break;
		case Note.SENT_FAIL:
			retVal = "Failed to Send";
			break;
		default:
			break;
			
		}
		return retVal;
	}
	
	public boolean canSend()
	{
		boolean retVal = false;
		// Only a note that is not sent or failed can be sent again.
		if (note.getSendingState() == Note.SENT_FAIL || note.getSendingState() == Note.NOT_SENT)
			retVal = true;
		return retVal;
	}
	
	/**
	 * This is package-private so that classes in this package can report a change in the note's
	 * sending state as an event update.
	 */
	void sendingStateUpdate()
	{
		eventUpdate();
	}
	
	private void eventUpdate()
	{
		_project.notifyEventListeners(this);
	}

	void setEventUpdateNotification() {
		// This gives the note a reference back to this event.
		note.setEvent(this);
	}
}
