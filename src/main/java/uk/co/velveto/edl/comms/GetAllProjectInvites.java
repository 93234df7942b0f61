/*
 * Fetches project invitations as XML and passes those for unknown projects to the listener as a
 * ProjectInvitesPackage under ProjectInvitesPackage.ProjectInvitesData. begin() checks the stored
 * API key and starts the request, and the HTTP callbacks route the reply to parseResponse.
 * parseResponse checks the stat element and hands the invitation nodes to createProjectInvites.
 * That method looks up each invitation's project in the shared DataModel, offers unknown projects
 * in the package, and accepts invites for known ones at once through a separate
 * ProjectInviteResponse. When nothing is left to offer, the result is reported as a "No Invites"
 * failure.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.ProjectInvitesPackage;

public class GetAllProjectInvites extends MessageSenderBase implements HttpRequestResponse
{
    public GetAllProjectInvites()
    {
        super();
    }
    
    /**
     * Hands the caller's HttpResponse to the base class through setContext before any request
     * starts.
     */
    public GetAllProjectInvites( HttpResponse context )
    {
        this.setContext( context );
    }
    
    public void begin()
	{
		String apiKey = DataModel.retrieveData().getApiKey();
		
		// Without an API key no request is made, and ResponseFailure reports "Not logged-in"
		// through the normal failure path.
		if ( apiKey.length()>0 )
		{
			HttpRequest req	= new HttpRequest(
									SiteDetails.SITE_NAME + "/api/invitations", 
									"", 
									this, 
									false );

			req.AddHttpHeader( "apiKey", DataModel.retrieveData().getApiKey() );
			
			req.begin();
		}
		else
		{
			ResponseFailure( "Not logged-in" );
		}
	}
    
    /**
     * Returns the value of the first node in nodes whose name equals key. For an element it takes
     * the value of the element's first child; for a text node it takes its own value. For example,
     * <id>7</id> with key "id" gives "7". It returns "" when nothing matches, when the element has
     * no children, or when an exception is caught.
     */
    private String getNodeValue( NodeList nodes, String key )
    {
        String retValue = "";
        
		try
        {
            for ( int i = 0; i < nodes.getLength(); i++)
            {
                Node n = nodes.item( i );
                if ( n.getNodeName().equals( key ) )
                {
                    if ( n.getNodeType() != Node.TEXT_NODE )
                    {
                        n = n.getChildNodes().item( 0 );
                    }
                    
                    if (n != null )
                    {
                        retValue = n.getNodeValue();
                    }
                    
                    return retValue;
                }
            }
        }
        catch (Exception e)
        {
            Log.v( "EthOS", "Exception getting key = " + key );
            e.printStackTrace();
        }
		return retValue;
	}
    
	private void parseResponse( String response )
    {
        
        try
        {
            // Parse the XML response with DOM
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try
            {
                // Turning off external entities keeps the parser from loading or expanding them
                // from the response. A parser without these features throws, the exception is
                // ignored, and parsing goes on.
                factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
            }
            catch ( ParserConfigurationException e )
            {
                // Feature not supported by this parser
            }
            DocumentBuilder builder = factory.newDocumentBuilder();
            // getBytes() uses the platform default charset, so the response text is re-encoded
            // with it before parsing.
            InputStream inputStream = new ByteArrayInputStream( response.getBytes() );
            
            Document document = builder.parse( inputStream );
            
            Element rootElement = document.getDocumentElement();
            // normalize() merges adjacent text nodes, so each element's value sits in one child
            // node for the single-child lookups below.
            rootElement.normalize();
            
            Node statKeys = document.getElementsByTagName( "stat" ).item( 0 );
            
            NamedNodeMap map = statKeys.getAttributes();
            Log.v( "EthOS", "Node Map is " + map );
            
            Node statKey;
            
            // When stat is an element, its first child text node carries the value. Lowercasing it
            // before comparing with "ok" accepts any letter case.
            if ( statKeys.getNodeType() != Node.TEXT_NODE )
            {
                statKey = statKeys.getChildNodes().item( 0 );
            }
            else
            {
                statKey = statKeys;
            }
           
            Log.v( "EthOS", "StatKey = " + statKey );
            
            if ( statKey.getNodeValue().toLowerCase().compareTo( "ok" ) == 0 )
            {
                NodeList projectInviteNodes = document.getElementsByTagName( "invitation" );
                
                if ( projectInviteNodes.getLength() > 0 )
                {
                    Log.v( "EthOS", "invitationNodeList is " + projectInviteNodes.toString() );
                    
                    HashMap<String, Object> responseData = new HashMap<String, Object>();
                    // A null package means no invitation was added, because each one was for a
                    // known project and was accepted already.
                    ProjectInvitesPackage invites = createProjectInvites( projectInviteNodes );
                    if ( invites != null )
                    {
                        responseData.put( ProjectInvitesPackage.ProjectInvitesData, invites );
                        sendSuccessResult( "Project invites", responseData );
                    }
                    else
                    {
                        sendFailureResult( "No Invites" );
                    }
                }
                else
                {
                    sendFailureResult( "No Invites" );
                }
            }
            else
            {
                sendFailureResult( "No Invites" );
            }
        }
        catch (Exception e)
        {
            // A parse error, a missing stat element or a null value all end here and are reported
            // as a parse failure.
            Log.v( "EthOS", e.toString() );
            sendFailureResult( "Failed to parse project invites" );
        }
    }
    
	private ProjectInvitesPackage createProjectInvites( NodeList projectNodes )
    {
		ProjectInvitesPackage invites = new ProjectInvitesPackage();

		try
		{
			int numProjects = projectNodes.getLength();
			Log.v( "EthOS", "Processing " + numProjects + " projects" );

			for ( int i=0; i<numProjects; i++ )
			{
				Node projectNode = projectNodes.item( i );
				Log.v( "EthOS", "project node is " + projectNode.toString() );

				NodeList nodes = projectNode.getChildNodes();
				Log.v( "EthOS", "child node are " + projectNode.getChildNodes() );

				String id = getNodeValue( nodes, "id" );
                
                if ( id != null )
                {
                    String inviteMsg = getNodeValue( nodes, "invite_msg" );
                    String inivteToken = getNodeValue( nodes, "invite_token" );
                    String projectId = getNodeValue( nodes, "project_id" );
                    
                    // The project_id decides the branch. An unknown project becomes a new Project
                    // built from that id and is offered with its message and token. A known one is
                    // accepted without asking.
                    Project p = DataModel.retrieveData().getProjectWithID( projectId );
                    if ( p == null )
                    {
                        p = new Project( projectId );
                        invites.addProject( p, inviteMsg, inivteToken );
                    }
                    else
                    {
                        // Already have this project, so accept the invite straight away
                        sendProjectInviteResponse( inivteToken, true );
                    }
                }
			}
            
            // The model is committed only if the package gained an invite. An empty package
            // becomes null, so parseResponse reports "No Invites".
            if ( invites.hasInvites() )
            {
                DataModel.commitData();
            }
            else
            {
                invites = null;
            }
		}
		catch ( DOMException e )
		{
			e.printStackTrace();
		}

		return invites;
	}
    
	@Override
	public void ResponseSuccess( String response ) 
	{
		parseResponse( response );
	}

	@Override
	public void ResponseFailure( String failureMessage ) 
	{
		sendFailureResult( "Failed to get project invites - " + failureMessage );
	}
    
    /**
     * Sends an accept or decline for one invite token. Its handler ignores both outcomes, so the
     * result of an automatic accept never reaches this class's listener.
     */
    private void sendProjectInviteResponse( String invite_id, boolean success )
    {
        ProjectInviteResponse inviteResp = new ProjectInviteResponse( invite_id, success );
        inviteResp.setContext( new HttpResponse()
        {
            @Override
            public void onResponseSuccess( String response, Map<String, Object> responseData )
            {
                
            }

            @Override
            public void onResponseFailure( String failureMessage )
            {
                  
            }   
        } );
        inviteResp.begin();
    }
}
