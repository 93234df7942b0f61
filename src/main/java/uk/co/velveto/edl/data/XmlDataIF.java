package uk.co.velveto.edl.data;

/**
 * This interface requires that classes implement getXmlData
 */
public interface XmlDataIF {
		
	/**
	 * This method returns XML data, which will obviously be structure specific
	 */
	public String getXmlData();

}
