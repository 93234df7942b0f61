/*
 * Callback contract for an API call, reporting either response data or a failure message.
 */
package uk.co.velveto.edl.comms;

import java.util.Map;

public interface ApiResponse
{
	void ResponseSuccess(String response, Map<String,Object> responseData );
	void ResponseFailure( String failureMessage );
}
