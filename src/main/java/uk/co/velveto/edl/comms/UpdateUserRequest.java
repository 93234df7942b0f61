/*
 * Sends the user's first name, surname and company to the site's user update endpoint and reports
 * the outcome through the result methods inherited from MessageSenderBase. begin builds the
 * request with the stored API key and passes this object as its listener for ResponseSuccess and
 * ResponseFailure. A successful HTTP reply is parsed as XML, and only a stat value of ok, in any
 * letter case, produces a success result. Any other stat value, a missing stat element or a parse
 * error produces a failure result.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import uk.co.velveto.edl.data.DataModel;

public class UpdateUserRequest extends MessageSenderBase implements HttpRequestResponse
{
	/**
	 * These defaults are replaced by the constructor's arguments, which begin URL-encodes into the
	 * request parameters.
	 */
	private String _firstname = "";
	private String _surname = "";
	private String _company = "";
	
	public UpdateUserRequest (String firstName, String surname, String company)
	{
		_firstname = firstName;
		_surname = surname;
		_company = company;
	}
	
	public void ResponseSuccess(String response)
	{
		parseResponse(response);
	}
	
	public void ResponseFailure(String response)
	{
		sendFailureResult("Failed to update user details error - " + response);
	}
	
	public void begin()
	{
		// Each value is URL-encoded so that spaces or an ampersand in a name cannot split the
		// parameter string; lang_id is fixed at 1.
		HttpRequest req = new HttpRequest(SiteDetails.SITE_NAME + "/api/users/update?", "first_name=" + URLUTF8Encoder.encode(_firstname) + "&last_name=" + URLUTF8Encoder.encode(_surname) + "&company=" + URLUTF8Encoder.encode(_company) + "&lang_id=1" , this, false);
		req.AddHttpHeader("apiKey",DataModel.retrieveData().getApiKey());
		// Marks 201 Created as the response code that counts as success for this endpoint.
		req.set_successResponeCode(HttpURLConnection.HTTP_CREATED);
		// The header and the success code must be set before this call, because this call starts
		// the request.
		req.begin();
	}
	
	private void parseResponse(String response)
	{
		try
		{
			// Parse the XML response
			DocumentBuilderFactory	factory = DocumentBuilderFactory.newInstance();
			// Reject DOCTYPE declarations where the parser supports it
			try
			{
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (ParserConfigurationException ignored)
			{
			}
			DocumentBuilder			builder;
			InputStream				inputStream = null;
			Document				document;
			Element					element;
			NodeList				nodeList;
			Node					statKeys, statKey;
			NamedNodeMap			childNodeMap;
			builder = factory.newDocumentBuilder();
			// getBytes uses the platform's default character set to turn the reply into bytes for
			// the parser.
			inputStream = new ByteArrayInputStream( response.getBytes() );
			document = builder.parse( inputStream );
			element = document.getDocumentElement();
			element.normalize();
			nodeList = document.getElementsByTagName("stat");
			// If the reply has no stat element, item(0) returns null, the next call throws, and
			// the catch below reports a failure.
			statKeys = nodeList.item(0);
			// Check the status
			childNodeMap = statKeys.getAttributes( );
			// The attribute map is only logged and plays no part in the decision.
			Log.v("EthOS","Node Map is " + childNodeMap);
			// Unless the stat node is itself a text node, its value is in its first child
			if (statKeys.getNodeType() != Node.TEXT_NODE)
				statKey = statKeys.getChildNodes().item(0);
			else
				statKey = statKeys;
			Log.v("EthOS","StatKey = " + statKey);
			// For example, <stat>OK</stat> gives the text "OK", which lowercases to "ok" and
			// compares equal, so the result is success. An empty stat element has no child node,
			// so the call throws and the catch reports a failure.
			if (statKey.getNodeValue().toLowerCase().compareTo("ok") == 0)
			{
				// Log the project nodes
				nodeList = document.getElementsByTagName("project");
				// The project nodes are only logged, and the success result carries no data.
				Log.v("EthOS","projectNodeList is " + nodeList.toString());
				sendSuccessResult("User request success",null);
			}
			else
			{
				sendFailureResult("Failed to update project");	
			}
		}
		catch (Exception e)
		{
			// Every exception, whether from parsing, a missing node or a null value, leads to the
			// same failure message.
			Log.v("EthOS",e.toString());
			sendFailureResult("Failed to update project");	
		}
	}
}
