/*
 * Stores a project follower's email, name and job title. Through XmlDataIF it serialises only the
 * email, by nesting an email tag inside a follower tag, so the name and job title are left out of
 * the XML.
 */
package uk.co.velveto.edl.data;

import java.io.Serializable;

import uk.co.velveto.edl.ui.EthOSResources;

/**
 * Holds information about project followers/ mostly a convenience wrapper for email right now
 *
 */
public class Follower implements EthOSResources, XmlDataIF, Serializable
{
	private static final long	serialVersionUID = 7093263683152041547L;
	private String followerEmail = "";
	private String followerName = "";
	private String followerJobTitle = "";
	
	/**
	 * The constructor is package-private, so followers can only be created within this package.
	 * The name and job title start empty.
	 */
	Follower(String email) {
		followerEmail = email;
	}
	
	public void setFollowerEmail(String followerEmail) {
		this.followerEmail = followerEmail;
	}
	
	public String getFollowerEmail() {
		return followerEmail;
	}

	public String getXmlData()
	{
		XmlTag email = new XmlTag(getFollowerEmail(),"email");
		// The email entry becomes the content of the follower tag, since the value comes first in
		// the arguments and the tag name second.
		XmlTag follower = new XmlTag(email.getEntry(),"follower");
		return follower.getEntry();
	}

	public void setFollowerName(String followerName) {
		this.followerName = followerName;
	}

	public String getFollowerName() {
		return followerName;
	}

	public void setFollowerJobTitle(String followerJobTitle) {
		this.followerJobTitle = followerJobTitle;
	}

	public String getFollowerJobTitle() {
		return followerJobTitle;
	}
	

}
