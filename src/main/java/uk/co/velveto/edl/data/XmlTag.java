package uk.co.velveto.edl.data;

import android.util.Log;

/**
 * This class exists to remove the need for superflous tags when adding
 * new ones
 */
public class XmlTag {

	private String _data;
	private String _tag;
	
	/**
	 * 
	 * @param data The data element to be placed between tags
	 * @param tag The tag to decorate the data with 
	 */
	public XmlTag(final String data, final String tag) {
		_data = data;
		_tag = tag; 
	}
	
	/**
	 * Note that there are no checks for malformed strings
	 */
	String getEntry() {
		// For example, data "Wales" and tag "theme" give <theme>Wales</theme>; neither part is
		// escaped.
		String tag = "<" + _tag + ">" + _data +"</" + _tag + ">";
		// Every entry built is written to the verbose log.
		Log.v("EthOS", "tag is " + tag +"\n");
		return tag;
	}
}
