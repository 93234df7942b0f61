/*
 * Performs one HTTP call and relays the result through the HttpRequestResponse callbacks, which it
 * also implements itself. Callers build it from a base URL plus a request path, add headers and
 * options, then call begin, which runs the whole exchange on the calling thread. The constructors
 * that take file data route run through HttpMultiPartRequest, passing this object as its callback.
 * Results from that path return through ResponseSuccess or ResponseFailure and go on to the
 * original requestor. Otherwise getViaHttpConnection sends a GET or POST. In test mode it returns
 * a canned XML reply without using the network.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpRequest implements HttpRequestResponse
{
    private static final String TAG = "EthOS";
    /**
     * Turns the verbose Log.v tracing on or off. The response status line is logged at debug level
     * either way.
     */
    private boolean bShowDebug = false;
    
    private String _header = null;
    private String _key = null;
    
    /**
     * The canned body returned in test mode. When null, a built-in XML reply is used and stored
     * here for later calls.
     */
    private String testReturnType = null;
    
    /**
     * An extra status code accepted as success. getViaHttpConnection accepts 200 as well, while
     * the multipart path accepts only this value.
     */
    private int _successResponeCode = 200;
    private AbstractContentBody _fileBody = null;
    private boolean _useMultiPartRequest = false;
    /**
     * Defaults used as the multipart part name and as the stored MIME type. The FileBody
     * constructor leaves both unchanged.
     */
    private String _fileName = "filename.jpg";
    private String _mimeType = "image/jpg";

    /**
     * Headers applied to every request. A Hashtable keeps one value per name and rejects null keys
     * or values, and its enumeration order is not the insertion order.
     */
    private Hashtable<String, String> _headers = new Hashtable<String, String>();
    private String _request;
    
    private String requestType = "GET";

    HttpRequestResponse _requestor;

    private boolean _test;

    /**
     * The byte array is wrapped in a ByteArrayBody with mimeType, and the same type is stored for
     * getMimeType. This constructor and the FileBody one both send run down the multipart path.
     */
    public HttpRequest(String url, String request, String mimeType, HttpRequestResponse requester, byte[] data, boolean test)
    {
        _request = url + request;
        _requestor = requester;
        _test = test;
        _fileBody = new ByteArrayBody(data, mimeType);
        _useMultiPartRequest = true;
        setMimeType(mimeType);
    }

    public HttpRequest(String url, String request, HttpRequestResponse requester, FileBody fileData, boolean test)
    {
        _request = url + request;
        _requestor = requester;
        _test = test;
        _fileBody = fileData;
        _useMultiPartRequest = true;
    }

    /**
     * A plain request with no file data, so run takes the GET or POST path.
     */
    public HttpRequest(String url, String request, HttpRequestResponse requester, boolean test)
    {
        _request = url + request;
        _requestor = requester;
        _test = test;
    }

    
    
    /**
     * Adding a key that is already present replaces its earlier value. _key and _header hold only
     * the most recent pair.
     */
    public void AddHttpHeader(String key, String header)
    {
        _key = key;
        _header = header;
        _headers.put(_key, _header);
    }

    public void begin()
    {
        // No thread is started here, so the callbacks fire before begin returns.
        run();
    }

    public void run()
    {
        try
        {
            if (_useMultiPartRequest)
            {
                try
                {
                    // The success code is copied over before send. The headers are copied by the
                    // loop below, where HttpMultiPartRequest encodes each name and value.
                    HttpMultiPartRequest req = new HttpMultiPartRequest(_request, _headers,  "upload_field", getFileName(), getMimeType() , _fileBody, this);
                    req.set_successResponeCode(get_successResponeCode());
                    Enumeration<String> e = _headers.keys();
                    while (e.hasMoreElements())
    				{
    		   			String key = e.nextElement();
    					if(bShowDebug)
    					{
    					Log.v(TAG, key);
    					}
    		   			req.AddHttpHeader(key, _headers.get(key));
    				}
                    req.send();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // An exception escaping the multipart constructor or send becomes a failure
                    // callback carrying the exception text.
                    ResponseFailure("Error sending " + e);
                }

            }
            else
            {
                getViaHttpConnection(_request);
            }
        }
        catch (IOException e)
        {
            // An IOException raised while closing the response reader is printed here, and no
            // further callback follows it.
            e.printStackTrace();
        }
    }

    void getViaHttpConnection(String url) throws IOException
    {
        BufferedReader dis = null;
        // Test mode answers at once from testReturnType, skipping headers, the request type and
        // the network.
        if (_test)
        {
            if (testReturnType == null)
            {
                // The built-in reply carries a stat of ok and a user element with an api_key. The
                // stat and api_key lookups in this package's parsers therefore find values.
                testReturnType = "<?xml version=\"1.0\"?>"
                        + "<response>"
                        + "<stat>ok</stat>"
                        + "<user id=\"1\">"
                        + "<id>1</id><lang_id>1</lang_id><email>jane.doe@mail.example</email><first_name>Jane</first_name><last_name>Doe</last_name>"
                        + "<api_key>API_KEY_PLACEHOLDER</api_key>"
                        + "<created_at>2010-06-19 13:57:49</created_at>"
                        + "<updated_at>2010-06-19 13:57:49</updated_at>" + "</user>" + "</response>";
            }
            ResponseSuccess(testReturnType);
            return;
        }

        try
        {

            try
            {

                if (bShowDebug)
                    Log.v(TAG, "opening " + url);
                HttpClient client = new DefaultHttpClient();

                if (bShowDebug)
                    Log.v(TAG, "opened connector " + url);
                HttpRequestBase request = null;

                // requestType is compared ignoring case. Any value other than POST, such as PUT,
                // falls back to GET.
                if (requestType.equalsIgnoreCase("POST"))
                {
                    request = new HttpPost(url);
                }
                else
                {
                    request = new HttpGet(url);
                }

                Enumeration<String> e = _headers.keys();
                while (e.hasMoreElements())
                {
                    String key = e.nextElement();
                    if (bShowDebug)
                        Log.v(TAG, key + "=" + _headers.get(key));
                    // setHeader replaces any existing header with the same name.
                    request.setHeader(key, _headers.get(key));
                }

                if (requestType.equalsIgnoreCase("POST"))
                {
                    // This is set after the caller's headers, so it replaces any Content-Type the
                    // caller added. The POST carries no entity, so any parameters must already be
                    // in the URL.
                    request.setHeader("Content-Type", "application/x-www-form-urlencoded");
                }
                if (bShowDebug)
                    Log.v(TAG, "request is " + request.getRequestLine() + " headers - "
                            + request.getAllHeaders().toString());
                org.apache.http.HttpResponse res = client.execute(request);
                Log.d(TAG, "Response code: " + res.getStatusLine());
                // This assumes the response has an entity. A null one throws a
                // NullPointerException, which the catch below turns into a failure callback.
                dis = new BufferedReader(new InputStreamReader(res.getEntity().getContent()));

                // Accepts 200 or the configured code. For example, with the code set to 201, both
                // 200 and 201 succeed while 204 fails.
                if (res.getStatusLine().getStatusCode() == 200
                        || res.getStatusLine().getStatusCode() == get_successResponeCode())
                {
                    StringBuilder s = new StringBuilder();
                    String ss;
                    // readLine strips line breaks, so a multi-line body arrives as one joined
                    // string. For example, "a\nb" becomes "ab".
                    while ((ss = dis.readLine()) != null)
                    {
                        s.append(ss);
                    }

                    if (bShowDebug)
                        Log.v(TAG, "Response -\r\n" + s);
                    ResponseSuccess(s.toString());
                }
                else
                {
                    // network request failed
                    String error = "";

                    // A non-success status reports an empty message, and the body is not read.
                    ResponseFailure(error);
                }

            }
            catch (Exception e)
            {
                // Any failure while building, sending or reading, including connection errors,
                // reaches the requestor with the exception text appended.
                ResponseFailure("Error sending " + e);
            }
        }
        catch (ClassCastException e)
        {
            // Wasn't an HTTPS URL after all
            ResponseFailure("Error sending " + e);
            throw new IllegalArgumentException("Not an HTTPS URL");
        }
        finally
        {
            if (dis != null)
            {
                // The reader is closed whether the call succeeded or failed. An IOException from
                // close propagates up to run.
                dis.close();
            }
        }
    }
    
    /**
     * Only a case-insensitive "POST" changes the behaviour of getViaHttpConnection. It must be set
     * before begin.
     */
    public void setRequestType(String requestType)
    {
        this.requestType = requestType;
    }

    public String getRequestType()
    {
        return requestType;
    }

    /**
     * Replaces the canned test reply. It is used only when the object was built with test set to
     * true.
     */
    public void setTestReturnVal(String string)
    {
        testReturnType = string;
    }



    /**
     * Passes straight through to the requestor. It is also the callback target used by
     * HttpMultiPartRequest on the multipart path.
     */
    public void ResponseFailure(String response)
    {
        _requestor.ResponseFailure(response);
    }

    public void ResponseSuccess(String response)
    {
        _requestor.ResponseSuccess(response);
    }

	public void set_successResponeCode(int _successResponeCode) 
	{
		this._successResponeCode = _successResponeCode;
	}

	public int get_successResponeCode() {
		return _successResponeCode;
	}

	
    public void setFileName(String _fileName)
    {
        this._fileName = _fileName;
    }

    public String getFileName()
    {
        return _fileName;
    }  
    
    public void setMimeType(String _mimeType)
    {
        this._mimeType = _mimeType;
    }

    public String getMimeType()
    {
        return _mimeType;
    }  

    

}
