/*
 * Logs a user in by exchanging an email and password for an API key, which it stores in DataModel
 * and then persists. begin sends a GET with the credentials in request headers, using this object
 * as the callback. The success path parses the XML body for the first api_key element. Results
 * reach callers through the inherited sendSuccessResult and sendFailureResult.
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

public class RetrieveApiKey extends MessageSenderBase implements HttpRequestResponse
{
    private String _userName;
    private String _password;
    
   
   
	private final static String TAG = "RetrieveApiKey";

    public RetrieveApiKey(String userName, String password)
    {
        _userName = userName;
        _password = password;
    }
    
    @Override
    public void begin()
    {
  	  Log.v(TAG, "Retrieving api key");
        // The credentials travel as "email" and "password" headers rather than query parameters,
        // so the trailing "?" leaves an empty query.
        HttpRequest req = new HttpRequest(SiteDetails.SITE_NAME + "/api/users?", "", this, false);
        // HttpRequest already accepts 200, so this only makes the code explicit.
        req.set_successResponeCode( 200 );
        req.AddHttpHeader("password", _password); 
        req.AddHttpHeader("email", _userName);
        req.setRequestType("GET");
        req.begin();
    }


    public void ResponseFailure(String response)
    {
    	Log.v(TAG,"Got a http response failure" + response);
        // Every transport failure maps to this fixed message. The response text is only logged.
        sendFailureResult("Failed to create user");
    }

    public void ResponseSuccess(String response)
    {
    	Log.v(TAG,"Got a http response success");
    	parseResponse(response);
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
        
            NodeList nodes = doc.getElementsByTagName("api_key");
            Node apiKey  = nodes.item(0);
            // A body with no api_key element, such as an error reply, counts as a failure, and
            // nothing is stored.
            if(apiKey != null)
            {
            	NamedNodeMap map = apiKey.getAttributes();
            	
            	Log.v("EthOS", "Node Map is " + map );
            	
            	// Steps to the text child so that getNodeValue returns the key. An empty element
            	// has no child, and the resulting exception is handled below.
            	if ( apiKey.getNodeType() != Node.TEXT_NODE) 
                {
                	apiKey = apiKey.getChildNodes().item(0);
                }
            	
            	Log.v(TAG,"API key retrieved");
            	DataModel.retrieveData().setApiKey(apiKey.getNodeValue());
            	// The key is set in memory before listeners are notified. commitData runs only
            	// after sendSuccessResult returns.
            	sendSuccessResult("New user created", null);
            	DataModel.commitData();
            }
            else
            {
            	sendFailureResult("Failed to retrieve user");
            }
        } catch(Exception ex) {
        	Log.v(TAG,ex.toString());
            // Parse errors and exceptions from storing the key share the same failure message.
            sendFailureResult("Failed to retrieve user");
        }
    	
    }
    


    
}
