package uk.co.velveto.edl.data;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import org.apache.http.entity.mime.content.FileBody;

import uk.co.velveto.edl.ui.EthOSResources;
import uk.co.velveto.edl.ui.R;

/**
 * Base for notes that are uploaded in parts. Subclasses supply the bitmap, file name, mime type
 * and icon. _event is transient, so it is not persisted.
 */
public abstract class Note implements EthOSResources, Serializable
{
	private static final long serialVersionUID = 1581577316631320664L;

	public static final String xmlFileName = "xmlFile.txt";
	/**
	 * The four sending states. isEditable and getSendingStateIcon switch on exactly these values.
	 */
	public static final int NOT_SENT = 0;
	public static final int SENDING = 1;
	public static final int SENT_SUCCESS = 2;
	public static final int SENT_FAIL = 3;
	
	private String resourcePath = ""; // path of note
	private long theDate; // date of note creation
	private int sendingState; // is the resource being sent?
		
	private LocationLatLong location ; //Location of note
	private int partNum = 0;
	private String queueId = "";
		
	/**
	 * Transient, so after deserialization this is null until setEvent is called again. Until then,
	 * state changes notify nobody.
	 */
	private transient Event _event = null;
	
	/**
	 * Constructor for note
	 * @param res Path of the note
	 */
	public Note(String res)
	{
		setResourcePath(res);
		setTime(new Date());
	}

	/**
	 * Get the resource path
	 * @return The path of the resource
	 */
	public String getResourcePath() {
		return resourcePath;
	}

	/**
	 * Set the resource path
	 * @param s The path of the resource
	 */
	public void setResourcePath(String s)
	{
		resourcePath = s;
		
	}
	
	/**
	 * Set the created time of the note
	 * @param d Time the note was created
	 */
	public void setTime(Date d)
	{
		// Stored as epoch milliseconds. getDate builds a new Date each call, so callers cannot
		// change the stored time through it.
		theDate = d.getTime();
	}
	
	/**
	 * Get the created time
	 * @return The created date
	 */
	public Date getDate()
	{
		return new Date(theDate);
	}
	
	/**
	 * Get the bitmap for the note 
	 * @return Bitmap of the note
	 */
	public abstract Bitmap getBitmap();
	
	/**
	 * Get the bitmap for the note scaled to the given size
	 * @return Bitmap of the note
	 */
	public abstract Bitmap getBitmap(int height, int width);
	
	/**
	 * Get the medium sized bitmap for the note
	 * @return Medium bitmap of the note
	 */
	public abstract Bitmap getMediumBitmap();

	public void freeBitmap() {
		// Does nothing
	};
	
	/**
	 * Sets the bitmap of the note 
	 * @param bm Bitmap for the note
	 */
	public abstract void setBitmap(Bitmap bm);

	
	/**
	 * Get the thumbnail for this note
	 * @return Drawable thumbnail
	 */
	public abstract Drawable getThumbNail();
	
	
	

	public void freeThumbnailBitmap() {
		// Does nothing
	}
	
	/**
	 * Get the file name for the resource
	 * @return File name
	 */
	abstract public String getFileName();
	
	/**
	 * Set the send state
	 * @param s State value to set
	 */
	public void setSendingState(int s)
	{
		sendingState = s;
		// Only an attached event is told about the state change. A detached note just records the
		// new value.
		if(getEvent()!=null)
		{
			getEvent().sendingStateUpdate();
		}
	}

	/**
	 * Get the send state
	 * @return Send state
	 */
	public int getSendingState() {
		return sendingState;
	}
	
	/**
	 * Get the mime type
	 * @return Mime type
	 */
	abstract public  String getMimeType();

	/**
	 * Gets resource as FileBody object
	 * @return FileBody file 
	 */
	public FileBody getResourceData() 
	{  
		return new FileBody(new File(getFileName()));
	}
	
	/**
	 * Overide toString.
	 * @return Path of item
	 */
	public String toString()
	{
		return this.getClass() + this.getResourcePath();
	}
	
	/**
	 * Gets the name of the XML file to hold the data properties of the note
	 * @return The name of the XML file for this note
	 */
	public String getXmlFileName() {
		return xmlFileName;
	}
	
	/**
	 * Gets the mime type of the XML file 
	 * @return mime type of XML data
	 */
	public String getXMLMimeType() {
		return "text/xml";
	}
	
	/**
	 * Gets the XML data that is to be uploaded to the web service
	 * @return The XML data
	 */
	public byte[] getXmlData() {
		return null;
	}
	
	/**
	 * Whether the info attached to the note should be editable
	 * @return Whether the info attached to the note should be editable
	 */
	public boolean isEditable()
	{
		boolean retVal = false;
		// Info can be edited only before sending or after a failed send. SENDING and SENT_SUCCESS
		// lock it.
		if(sendingState == NOT_SENT || sendingState == SENT_FAIL)
		{
			retVal = true;
		}
		else
		{
			retVal = false;
		}
		return retVal;
	}
	
	/**
	 * Sets the location component of the note
	 * @param l The location component
	 */
	public void setLocation(LocationLatLong l)
	{
		location = l;
	}
	
	/**
	 * Gets the location component of the note
	 * @return The location component
	 */
	public LocationLatLong getLocation()
	{
		return location;
	}
	
	
	public  abstract int getIconResource() ;
	
	/**
	 * get send state icon
	 * @return Drawable resource id for the send state
	 */
	public int getSendingStateIcon()
	{
		// Any value outside the four states falls back to the warning icon.
		int retVal = R.drawable.warning;
		switch(sendingState)
		{
			case NOT_SENT:
			{
				retVal = R.drawable.minus_2x;
				break;
			}
			case SENDING:
			{
				retVal = R.drawable.cloud_upload_2x;
				break;
			}
			
			case SENT_SUCCESS:
			{
				retVal = R.drawable.circle_check_2x;
				break;
			}
			case SENT_FAIL:
			{
				retVal = R.drawable.alert_2x;
				break;
			}			
		};
		
		return retVal;
	}
	
	

	/**
	 * @param partNum the partNum to set
	 */
	public void setPartNum(int partNum) {
		this.partNum = partNum;
	}

	/**
	 * @return the partNum
	 */
	public int getPartNum() {
		return partNum;
	}

	/**
	 * Get the size of the resource
	 * @return Size of the resource file in bytes
	 */
	public long getFileSize()
	{
		// The 1 survives only if an exception is thrown. A missing file gives 0 from
		// File.length().
		long retVal = 1;
		try
		{
			File f = new File(getFileName());
			retVal = f.length();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return retVal;
	}
	
	/**
	 * Returns the number of parts that the resource will be split into when sending 
	 * by HTTP POST
	 * @return The number of parts
	 */
	public int getNumberOfResourceParts()
	{
		int retVal = 1;
		try
		{
			long filesize = getFileSize();
			// Example: a 2500-byte file with fragment size 1000 gives (2499 / 1000) + 1 = 3 parts,
			// and a 2000-byte file gives 2. An empty file still gives 1. Any exception, including a
			// zero fragment size, leaves the result at 1.
			retVal = (int) ((filesize - 1) / DataModel.retrieveData().getFragmentSize()) + 1;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		return retVal;
	}
	
	/**
	 * Sets the queue ID of the note 
	 * @param s The queue ID
	 */
	public void setQueueID(String s)
	{
		queueId = s;
	}
	
	/**
	 * Returns the queue ID of the not
	 * @return The queiue ID
	 */
	public String getQueueID()
	{
		return queueId;
	}
	
	/**
	 * Gets the resource part
	 * @param partNum The part number of the resource to get 
	 * @return The resource data for the given part
	 */
	public byte[] getResourcePart(int partNum)
	{
    	BufferedInputStream is = null;
    	byte[] b = null;
    	try
    	{
    		int offSet = 0;
    		int fragSize = DataModel.retrieveData().getFragmentSize();
    		// Part n starts at n * fragSize. Example: fragSize 1000 and part 2 give offset 2000.
    		// Part 0 and negative parts start at 0.
    		if(partNum > 0)
    		{
    	    	offSet= partNum * fragSize;            
    		}
    		long fsize = getFileSize();
    		int fileSize_int = (int) fsize;
    		// A part starting at or past the end of the file returns null.
    		if(fileSize_int > offSet)
    		{
	    		is = new BufferedInputStream(new FileInputStream(getResourcePath()));
		    	// The final part is cut to the remaining bytes. Example: a 2500-byte file, part 2
		    	// and fragSize 1000 give 500 bytes.
		    	int lastFragment = fileSize_int - offSet;	    	
		    	if(lastFragment < fragSize)
		    	{
		    		fragSize = lastFragment;
		    	}
		    	b = new byte[fragSize];	 
		    	is.skip(offSet);
		    	is.read(b,0,fragSize) ;	
    		}
    	}
    	catch(IOException ex)
    	{
    		ex.printStackTrace();
    	}
    	finally
    	{
    		// The stream is closed whether or not the read succeeded.
    		if(is != null)
    		{
    			try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
    		}
    	}
		
		return b;
	}

	/**
	 * @param _event the _event to set
	 */
	public void setEvent(Event _event) {
		this._event = _event;
	}

	/**
	 * @return the _event
	 */
	public Event getEvent() {
		return _event;
	}
}
