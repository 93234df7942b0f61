/*
 * Posts a new project to the site's project API. On a reply whose JSON stat is ok, it stores the
 * server's id on the local project, reports success and commits the data model. begin() reads the
 * stored API key, builds a form body from the project's fields and starts the request. The HTTP
 * layer then calls ResponseSuccess, which leads to parseResponse, or ResponseFailure, which
 * reports a fixed failure message.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;

public class CreateNewProject extends MessageSenderBase implements HttpRequestResponse
{
	private Project	_project;
    private boolean     bShowDebug = false;
	private final static String TAG							= "EthOS";
	
	public CreateNewProject( Project proj )
	{
		_project = proj;
	}
	
	public void begin()
	{
		String apiKey = DataModel.retrieveData().getApiKey();
		
		// An empty API key means there is no login, so no request is made and the failure path
		// runs at once.
		if ( apiKey.length()>0 )
		{
			HttpRequest req	= new HttpRequest(
									SiteDetails.SITE_NAME + "/api/projects/new?format=json", 
									"&name=" + URLUTF8Encoder.encode( _project.getProjectTitle() ) + 
									"&client=" + URLUTF8Encoder.encode( _project.getClient().toString() ) + 
									"&description=" + URLUTF8Encoder.encode( _project.getDescription() ) +
									"&themes=" + URLUTF8Encoder.encode( _project.getThemesString() ) +
									"&tags=" + URLUTF8Encoder.encode( _project.getTagsString() ) +
									"&is_social=" + URLUTF8Encoder.encode( Boolean.toString( _project.isSocial() ) ),
									this, 
									false );
            req.AddHttpHeader( "apiKey", DataModel.retrieveData().getApiKey() );
			// Sets 201 as the success code for this request, rather than leaving the request's own
			// setting.
			req.set_successResponeCode( 201 );
			req.begin();
		}
		else
		{
			ResponseFailure( "Not logged-in" );
		}
	}
	
	private void parseResponse( String response )
    {
        Log.v( TAG, "Create New Project Response is \r\n" + response );
        
		try 
		{
			JSONObject jso = new JSONObject( response );
			String stat = jso.getString( "stat" );
			
			if ( stat.equalsIgnoreCase( "ok" ) )
			{
				// Grab the new ID...
				JSONArray ja = jso.getJSONArray( "project" );
				JSONObject projectJson = ja.getJSONObject( 0 );
				long id = projectJson.getLong( "id" );
				// Only the first element of the project array is read. Its id replaces the local
				// project's id before the commit below, so the saved model holds the server id.
				DataModel.retrieveData().changeProjectId( _project, Long.toString( id ) );
				sendSuccessResult( "New project created", null );
				DataModel.commitData();
			}
			else
			{
				sendFailureResult( "Failed to create new project" );
			}
		}
		catch (JSONException e) 
        {
			sendFailureResult( "Failed to create new project" );
		}
	}

	@Override
	public void ResponseFailure( String failureMessage ) 
	{
        sendFailureResult( "Failed to create new project" );
	}

	@Override
	public void ResponseSuccess( String response ) 
	{
        parseResponse( response );
	}
}
