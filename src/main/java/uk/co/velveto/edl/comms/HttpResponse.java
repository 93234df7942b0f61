/*
 * A callback for results delivered as a named map of parsed values, or as a failure description.
 */
package uk.co.velveto.edl.comms;

import java.util.Map;

public interface HttpResponse {
	
	public void onResponseSuccess(String dataName, Map<String,Object> data);
	public void onResponseFailure(String resultDesc);

}
