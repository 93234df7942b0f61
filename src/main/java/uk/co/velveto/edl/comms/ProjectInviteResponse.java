/*
 * Sends a user's accept or decline answer to a project invite and reports the result through the
 * methods inherited from MessageSenderBase. begin checks for a stored API key, builds the invite
 * URL and runs an HttpRequest synchronously, with this object as the callback. ResponseSuccess
 * parses the XML body and succeeds only when the first stat element reads ok. Any transport or
 * parse failure becomes a failure result.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.velveto.edl.data.DataModel;

public class ProjectInviteResponse extends MessageSenderBase implements HttpRequestResponse
{
    private static final String _apiCall = "/api/update-invite/";
    private String _projectToken = null;
    private boolean _accetped = false;
	/**
	 * Indexed by the accepted flag: 0 gives decline and 1 gives accept.
	 */
	private static final String[] acceptedState = {"decline", "accept"} ;

    public ProjectInviteResponse(String projectToken, boolean accepted)
    {
        _projectToken = projectToken; 
        _accetped = accepted;
    }
    
    public void begin()
    {
       String apiKey = DataModel.retrieveData().getApiKey();
       // An empty key means the user is not logged in. No request is sent and a failure is
       // reported at once.
       if(apiKey.length() > 0)
       {
    	    int acceptedStringIndex = 0;
    	    if(_accetped)
    	    {
    	    	acceptedStringIndex = 1;
    	    }  
    	   
           // For example, token abc with accepted true gives SITE_NAME +
           // "/api/update-invite/abc/accept/", sent as a GET because requestType keeps its
           // default.
           HttpRequest req = new HttpRequest(SiteDetails.SITE_NAME + _apiCall
        		   										+ _projectToken
        		   										+ "/"
        		   										+acceptedState[acceptedStringIndex]
        		   										+ "/", "", this, false);
           req.AddHttpHeader("apiKey", DataModel.retrieveData().getApiKey());
           
           req.begin();

       }
       else
       {
            ResponseFailure("Not logged-in");
       }
    }

    private void parseResponse(String response)
    {
   	 try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
          
            InputStream is = new ByteArrayInputStream( response.getBytes() );
        
            Document doc = db.parse(is);
            Element e = doc.getDocumentElement();
            e.normalize();
        
            // Only the first stat element is checked. If there is none, item(0) is null and the
            // resulting exception lands in the catch below.
            NodeList nodes = doc.getElementsByTagName("stat");
            Node statKeys  = nodes.item(0);
            NamedNodeMap map = statKeys.getAttributes();
            Log.v("EthOS", "Node Map is " + map );
            // The value lives in the element's text child, so the element is replaced by its first
            // child before it is read.
            if ( statKeys.getNodeType() != Node.TEXT_NODE) 
            {
            	statKeys = statKeys.getChildNodes().item(0);
            }
            Log.v("EthOS", "StatKey = " + statKeys );
            // The value is lower-cased before comparing, so "OK" or "Ok" also count as success.
            if(statKeys.getNodeValue().toLowerCase().compareTo("ok") == 0)
            {
                sendSuccessResult("Project invite response success", null);
            }
            else
            {
                sendFailureResult("Project invite response");
            }
            
          
	    } catch( Exception pce ) {
            // Malformed XML and a missing stat element or text child all end here with the same
            // message.
            sendFailureResult("Failed to parse project invite response"); 
	    }
    }

    
    public void ResponseSuccess(String response)
    {
    	parseResponse(response);
    }

    public void ResponseFailure(String response)
    {
        // Wraps the transport message, which is empty when the server returned a non-success
        // status.
        sendFailureResult("Failed to get project invite response - " + response);
    }
    
}
