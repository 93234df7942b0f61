/*
 * Holds one pending project invitation: the project with its message and id, set by the
 * package-private constructor.
 */
package uk.co.velveto.edl.data;

import java.io.Serializable;

public class ProjectInvites implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public Project p;
	public String invite_msg;
	public String invite_id;
	
	ProjectInvites(Project proj, String msg, String id){
		p = proj;
		invite_msg = msg;
		invite_id = id;
	}	
}
