/*
 * Constants for classes that implement this interface: a bundle name, a numeric bundle id and a
 * resource folder path.
 */
package uk.co.velveto.edl.ui;

public interface EthOSResources {
	public final static String BUNDLE_NAME = "co.uk.organise.edl";
	public final static long BUNDLE_ID = 8806290807700180901L;
	public final static String RESOURCE_PATH = "~/documents/EthOS/";
}
