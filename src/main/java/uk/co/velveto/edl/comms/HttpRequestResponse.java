/*
 * A callback pair through which an HTTP exchange reports its body or a failure message.
 */
package uk.co.velveto.edl.comms;

public interface HttpRequestResponse
{
	public void ResponseFailure(String response);
	
	public void ResponseSuccess(String response);
	
}
