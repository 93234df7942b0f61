/*
 * Collects project invitations in insertion order, with duplicates kept; addProject wraps each
 * project, message and id in a ProjectInvites entry.
 */
package uk.co.velveto.edl.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Serializable, as the data model keeps it as the pending invitations data.
 */
public class ProjectInvitesPackage implements Serializable {
	private static final long serialVersionUID = 1L;
public static final String ProjectInvitesData = "ProjectsInviteData";
	
	private ArrayList<ProjectInvites> invitedProjects = new ArrayList<ProjectInvites>();

	/**
	 * Returns the backing list itself, so removals by callers change what hasInvites reports.
	 */
	public List<ProjectInvites> getInvitedProjects() {		
		return invitedProjects;
	}
	
	public void addProject(Project p, String msg, String id) {
		invitedProjects.add(new ProjectInvites(p, msg, id));
	}
		
	public boolean hasInvites() {		
		return !invitedProjects.isEmpty();
	}
	
	
}
