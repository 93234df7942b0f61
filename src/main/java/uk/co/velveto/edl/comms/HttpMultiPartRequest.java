/*
 * Sends one multipart POST holding a single file part and reports the outcome to an
 * HttpRequestResponse callback. The constructor builds the POST and its browser-compatible
 * multipart entity up front. Headers added through AddHttpHeader and a success code set through
 * set_successResponeCode must come before send to take effect. send runs the request on the
 * calling thread and then calls ResponseSuccess or ResponseFailure on the requestor.
 */
package uk.co.velveto.edl.comms;

import android.util.Log;

import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class HttpMultiPartRequest
{
   
    /**
     * The status code that send treats as success. Any other code, even another 2xx, is reported
     * as a failure.
     */
    private int _successResponeCode = 200;
    private String _fileName="";
    private String _mimeType="";
    MultipartEntity reqEntity = null;
    HttpPost post = null;

    private HttpRequestResponse _requestor;
    static final String BOUNDARY = "----------V2ymHFg03ehbqgZCaKO6jy";

    public HttpMultiPartRequest(String url, Hashtable<String, String> params, String fileField, String fileName, String fileType, AbstractContentBody fileBody, HttpRequestResponse requestor) throws Exception
    {
    	Log.v("EthOS", "url - " + url);
        _requestor = requestor;
        
        _fileName = fileName;

        post = new HttpPost(url);
       
		reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		// The file body is added as a part named after the file
		reqEntity.addPart(_fileName, fileBody);

		post.setEntity(reqEntity);
    }
    
    	
   public void AddHttpHeader(String key, String header)
   {
     // Both the header name and the value pass through URLUTF8Encoder.encode before being added.
     // addHeader keeps earlier headers with the same name instead of replacing them.
     post.addHeader(URLUTF8Encoder.encode(key), URLUTF8Encoder.encode(header));
   }
   
   public void send() throws Exception
   {
      try 
	  {
         HttpClient client = new DefaultHttpClient();
         // A fresh DefaultHttpClient is made for each call, and the calling thread blocks until
         // the response arrives.
         org.apache.http.HttpResponse response = client.execute(post);
         Log.v("EthOS", "Post is " + post);
         HttpEntity resEntity = response.getEntity();

         if (resEntity != null)
		 {
            // The body is read fully into a string before the status is checked. It is passed on
            // only when the status matches the success code.
            String resp = EntityUtils.toString(resEntity);
            Log.i("RESPONSE",resp);
			if( response.getStatusLine().getStatusCode() == _successResponeCode)
			{	
                sendSuccess( resp );
			}else
			{
                sendFailure("Error sending event");
			}
         }
         else
         {
            // A response with no entity counts as a failure, even if its status equals the success
            // code.
            sendFailure("Error sending event");
         }
      }
	  catch(Exception e)
	  {
        e.printStackTrace();
        // Any exception from execute, from reading the body or from the success callback ends
        // here. It is reported with the same fixed message as a bad status, so the requestor
        // cannot tell the causes apart.
        sendFailure("Error sending event");
      }
   }
   
   /**
    * Both callbacks are synchronized on this instance, so they cannot run at the same moment for
    * one object.
    */
   private synchronized void sendSuccess(String response)
   {
   	    _requestor.ResponseSuccess(response);
   }
   
   private synchronized void sendFailure(String response)
   {
   	    _requestor.ResponseFailure(response);
   }
   
   
   	public void set_successResponeCode(int _successResponeCode)
	{
		this._successResponeCode = _successResponeCode;
	}

	public int get_successResponeCode()
	{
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
