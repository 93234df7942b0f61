package uk.co.velveto.edl.data;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class holds tags in sorted groups that are enumerable. The purpose is to sort groups e.g. Theme and
 * present appropriately in lists and also aid in searching
 */
public class TagGroups implements Serializable {

	private static final long serialVersionUID = 1202065566646573605L;

	/** 
	 * Sub class provides internal helper functions to search for a group of Tags with the same category
	 */
	private class TagGroup implements Serializable {

		private static final long serialVersionUID = 6905925536461830071L;
		public String category = "";
		private Vector<Tag> tags = new Vector<Tag>(10);
		
		public TagGroup(final String cat) {
			category = cat;
		}
		
		Vector<Tag> getTags() { return tags; }
		
		void addTag(Tag t) {
			// A tag whose category differs from this group's is ignored without notice.
			if (t.isCategory(category))
				tags.addElement(t);
		}

		void deleteTag(Tag t) {
			// Tag does not override equals, so only the same instance is removed.
			if (t.isCategory(category))
				tags.removeElement(t);
		}
	}

	public static final String RESPONDENT = "Respondent";

	public static final String THEME = "Theme";
	
	private Vector<TagGroup> tagGroups = new Vector<TagGroup>(20);
 	
	public void addTag(final Tag t) {
		TagGroup tg = null;
		for (TagGroup thisGroup : tagGroups) {
			// Groups match on the exact category string; the first tag of an unseen category
			// creates its group, so groups keep insertion order.
			if (thisGroup.category.equals(t.getCategory())) {
				tg = thisGroup;
				break;
			}
		}
		if (tg == null) {
			tg = new TagGroup(t.getCategory());
			tagGroups.addElement(tg);
		}
		tg.addTag(t);
	}	

	public boolean deleteTag(final Tag t) {
		TagGroup tg = null;
		for (TagGroup thisGroup : tagGroups) {
			if (thisGroup.category.equals(t.getCategory())) {
				tg = thisGroup;
				break;
			}
		}
		if (tg != null) {
			tg.deleteTag(t);
		}
		// Returns true even when no group or tag matched.
		return true;
	}
	
	public Vector<Tag> getTagGroup(final String category) {
		
		Vector<Tag> group = null;
		TagGroup tg = null;
		for (TagGroup thisGroup : tagGroups) {
			if (thisGroup.category.equals(category)) {
				tg = thisGroup;
				break;
			}
		}
		if (tg != null) {
			try {
				// This is the group's own Vector, so changes by the caller alter the group; the
				// result is null when no group has this category.
				group = tg.getTags();
			} catch (Exception e) {
			}
		}
		return group;
	}
	
	/**
	 * Get all tags that are not in the Theme or Respondent groups
	 * @return All tags except Theme and Respondent tags
	 */
	public Vector<Tag> getAllTags() {
		
		Vector<Tag> allTags = new Vector<Tag>(20);
		for (TagGroup tg : tagGroups) {
			// Literal patterns, so this is whole-string equality with the two reserved category
			// names.
			if (!tg.category.matches(THEME) && !tg.category.matches(RESPONDENT)) {
				for (Tag t : tg.getTags())
					allTags.addElement(t);
			}			
		}
		
		return allTags;
	}

	public void deleteAllThemesAndTags() {
		// Removes every group of every category, not only themes.
		tagGroups.removeAllElements();		
	}
}
