package uk.co.velveto.edl.comms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.Project;

/**
 * Uploads one event: the project is created on the service first if it still waits for its id,
 * then the event's details are sent, and the note's file follows in fragment-sized parts.
 * Every step must answer with stat ok; any refusal ends in sendFailureResult.
 */
public class CreateNewEvent extends MessageSenderBase implements HttpRequestResponse
{
	private static final String TAG = "EthOS";
	private Event _event;
	private String _response = null;

	public CreateNewEvent( Event event )
	{
		_event = event;
	}

	public void begin()
	{
		String apiKey = DataModel.retrieveData().getApiKey();
		Project project = _event.getProject();
		if ( apiKey.length() == 0 )
		{
			sendFailureResult( "Not logged-in" );
			return;
		}
		project.checkProjectApi();
		if ( project.getProjectpApiID().equals( Project.waitingId ) )
		{
			sendFailureResult( "Failed to create project" );
			return;
		}

		Note note = _event.getNote();
		HttpRequest req = new HttpRequest( SiteDetails.SITE_NAME + "/api/projects/" + project.getProjectpApiID(),
				"/events/new?description=" + URLUTF8Encoder.encode( _event.getDescription() ) +
				"&tags=" + URLUTF8Encoder.encode( _event.getTagsString() ) +
				"&themes=" + URLUTF8Encoder.encode( _event.getThemeIds() ) +
				"&respondents=" + URLUTF8Encoder.encode( _event.getRespondentString() ) +
				"&lat=" + _event.getLattitude() +
				"&long=" + _event.getLongitude() +
				"&date=" + note.getDate().getTime() +
				"&uuid=" + URLUTF8Encoder.encode( _event.getUuid() ) +
				"&mime_type=" + URLUTF8Encoder.encode( note.getMimeType() ),
				this, false );
		Document doc = send( req, apiKey );
		Node id = doc == null ? null : doc.getElementsByTagName( "id" ).item( 0 );
		if ( id == null )
		{
			sendFailureResult( "Failed to create event" );
			return;
		}
		_event.setEventID( id.getTextContent() );

		int parts = note.getNumberOfResourceParts();
		for ( int part = 0; part < parts; part++ )
		{
			byte[] data = note.getResourcePart( part );
			// An empty file has no data to send.
			if ( data == null )
				break;
			req = new HttpRequest( SiteDetails.SITE_NAME + "/api/events/" + _event.getEventID(),
					"/parts/" + part + "?total=" + parts, note.getMimeType(), this, data, false );
			req.setFileName( new File( note.getFileName() ).getName() );
			if ( send( req, apiKey ) == null )
			{
				sendFailureResult( "Failed to send part " + part );
				return;
			}
		}
		_event.setSentToAPI( true );
		sendSuccessResult( "Event sent", null );
	}

	/**
	 * Runs one request and returns its answer when that answer is stat ok, else null.
	 */
	private Document send( HttpRequest req, String apiKey )
	{
		_response = null;
		req.AddHttpHeader( "apiKey", apiKey );
		req.set_successResponeCode( 201 );
		req.begin();
		try
		{
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse( new ByteArrayInputStream( _response.getBytes() ) );
			Node stat = doc.getElementsByTagName( "stat" ).item( 0 );
			if ( stat.getTextContent().equalsIgnoreCase( "ok" ) )
				return doc;
		}
		catch ( Exception e )
		{
			Log.v( TAG, "CreateNewEvent response error " + e );
		}
		return null;
	}

	public void ResponseSuccess( String response )
	{
		_response = response;
	}

	public void ResponseFailure( String response )
	{
		_response = null;
	}
}
