/*
 * Sends a project's title, client name and description to the server and reports the outcome to an
 * optional HttpRequestResponse. begin needs a stored API key, builds the update URL and runs an
 * HttpRequest synchronously, with this object as its callback. The XML reply counts as success
 * only when its first stat element reads ok. The requestor then receives fixed messages rather
 * than the server text. Extending SiteDetails lets the class use SITE_NAME without qualifying it.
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
import uk.co.velveto.edl.data.Project;

public class UpdateProject extends SiteDetails implements HttpRequestResponse
{
    private Project _project;
    /**
     * May be null, and every callback below checks it before forwarding.
     */
    private HttpRequestResponse _requestor;

    public UpdateProject(Project p, HttpRequestResponse req)
    {
        _project = p;
        _requestor = req;
    }

    public void begin()
    {
       // The update is a GET with the project API ID in the path and the name, client and
       // description as query values. For example, ID 7 gives SITE_NAME +
       // "/api/projects/7/update?name=...". String.valueOf turns a null field into the text "null"
       // before it is encoded.
       String apiKey = DataModel.retrieveData().getApiKey();
       // An empty key means the user is not logged in, and no request is sent.
       if(apiKey.length() > 0)     
       {
          // Query values are encoded so user text cannot alter the request
          HttpRequest req = new HttpRequest(SITE_NAME + "/api/projects/", _project.getProjectpApiID() + "/update?name=" + URLUTF8Encoder.encode(String.valueOf(_project.getProjectTitle())) + "&client=" + URLUTF8Encoder.encode(String.valueOf(_project.getClient().getClientName())) + "&description=" + URLUTF8Encoder.encode(String.valueOf(_project.getDescription())), this, false);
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
        
            // Only the first stat element is used. If it is missing, item(0) is null and the
            // exception falls to the catch below.
            NodeList nodes = doc.getElementsByTagName("stat");
            Node statKeys  = nodes.item(0);
            NamedNodeMap map = statKeys.getAttributes();
            Log.v("EthOS", "Node Map is " + map );
            // The status text sits in the element's first child, so the element is swapped for
            // that child before getNodeValue is read.
            if ( statKeys.getNodeType() != Node.TEXT_NODE) 
            {
            	statKeys = statKeys.getChildNodes().item(0);
            }
            Log.v("EthOS", "StatKey = " + statKeys );
            // The lower-cased comparison accepts "ok" in any case. Any other value is reported as
            // a failed update.
            if(statKeys.getNodeValue().toLowerCase().compareTo("ok") == 0)
            {
                if(_requestor != null)
                {
                    _requestor.ResponseSuccess("Project updated");
                }
            }
            else
            {
                if(_requestor != null)
                {
                    _requestor.ResponseFailure("Failed to update project"); 
                }
            }
	    } catch( Exception pce ) {
	        // Parse failures are logged and then reported with the same message as a refusal from
	        // the server.
	        Log.v("EthOS", pce.toString());
            if(_requestor != null)
            {
                _requestor.ResponseFailure("Failed to update project"); 
            }
	    }
    }

    public void ResponseFailure(String response)
    {
        if(_requestor != null)
        {
            // The transport message is dropped, and the requestor always receives the fixed text.
            _requestor.ResponseFailure("Failed to update project");
        }
    }

    public void ResponseSuccess(String response)
    {
    	parseResponse(response);
    }
}
