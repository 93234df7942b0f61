package uk.co.velveto.edl.data;

import android.graphics.Bitmap;

import java.io.Serializable;

import uk.co.velveto.edl.ui.EthOSResources;

/**
 * This class allows for text to be tagged and individual tags to have
 * a toggle property (checked ) whilst also being part of a group.
 * Groups can be used to distinguish different categories of Tag e.g.
 * Country or Region 
 */
public class Tag implements EthOSResources, XmlDataIF, Serializable {

	/**
	 * Serialized Tag objects are read back against this value; a different one makes existing
	 * streams fail to deserialize.
	 */
	private static final long serialVersionUID = 1732788262838685396L; // Don't change!

	/** The name of the Tag. Also serves as the external way to identify a Tag */
	private String tagName = "";
	/** Text that identifies the group that this Tag belongs to */
	private String category = "";
	/** Additional identifier for this tag */
	private String id = "";
	/** Is tag selected*/
	private boolean selected = false;
	/** NB This flag serves as "this tag isn't really one of the selected tags" */
	private boolean dummyTag = false;
	/** If this tag is mutli selectable flag is set true */
	private boolean multiSelect = true;
	/** Identifier used by Ethos to globally ID tags, "LOCAL" means local */
	private String _tagApiID = "LOCAL";
	
	/**
	 * Default Tag
	 */
	public Tag() {
		tagName = "";
	}
	
	/**
	 * @param name The name to give for this Tag
	 */
	public Tag(String name) {
		tagName = name;
		// A tag built from a name alone starts selected, whereas the default constructor leaves it
		// unselected.
		selected = true;
	}
	
	/**
	 * @param name The name to give for this Tag
	 * @param id The API identifier of this Tag
	 */
	public Tag(String name, String id) {
		tagName = name;
		// Replacing the "LOCAL" default makes isLocal() false unless id is itself "LOCAL".
		_tagApiID = id;
		selected = true;
	}
	
	public Tag(String name, String category, boolean selected) {
		tagName = name;
		this.category = category;
		this.selected = selected;
	}
	
	public Tag(String name, String category, String id, boolean selected) {
		tagName = name;
		this.category = category;
		_tagApiID = id;
		this.selected = selected;
	}
	
	public Tag(String name, String category, boolean selected, boolean multiSelect) {
		tagName = name;
		this.category = category;
		this.selected = selected;
		this.multiSelect = multiSelect;
	}
		
	public Tag(String name, boolean selected) {
		tagName = name;
		this.selected = selected;
	}
	
	
	public Tag(String name, boolean selected, boolean multiSelect) {
		tagName = name;
		this.selected = selected;
		this.multiSelect = multiSelect;
	}
	
	/**
	 * Copy Constructor
	 * @param t The tag to copy
	 */
	public Tag(Tag t) {
		// Only name, selected state and category are copied; the copy gets the "LOCAL" API ID, an
		// empty id, multiSelect true and dummyTag false.
		this.tagName = t.tagName;
		this.selected = t.selected;
		this.category = t.category;
	}
	
	public void setTagName(String tagName) {
		this.tagName = tagName;
	}
	
	public String getTagName() {
		return tagName;
	}
	
	public boolean isCategory(String cat) {
		// Exact, case-sensitive comparison; a null cat gives false.
		return category.equals(cat);
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	/*
	 * For icons / symbols that identify to user 
	 */
	public Bitmap getSelectedBitmap() {
		return null;
	}
	
	public void toggleSelected() {
		this.selected = !this.selected;
	}
	
	@Override
	public String toString() {
		String selectedStr = "";
		// Dummy and single-select tags print just the name and a trailing space; others add on or
		// off, e.g. "Wales on".
		if (!dummyTag && multiSelect)
			selectedStr = (selected? "on":"off");
		return getTagName() + " " + selectedStr;
	}
	
	/* (non-Javadoc)
	 * @see uk.co.velveto.edl.data.XmlDataIF#getXmlData()
	 */
	@Override
	public String getXmlData() {
		// Always uses a theme element whatever the category, e.g. "Wales" becomes
		// <theme>Wales</theme>.
		XmlTag tag = new XmlTag(getTagName(),"theme");
		return tag.getEntry();
	}
	
	public void setDummyTag(boolean dummyTag) {
		this.dummyTag = dummyTag;
	}

	public boolean isDummyTag() {
		return dummyTag;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}

	public void setTagApiID(String tagApiID) {
		this._tagApiID = tagApiID;
	}

	public String getTagApiID() {
		return _tagApiID;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
	
	public boolean isLocal() {
		boolean retVal = true;
		if (_tagApiID != null) {
			// "LOCAL" has no regex metacharacters, so this is whole-string equality; a null API ID
			// counts as local.
			retVal = _tagApiID.matches("LOCAL");
		}
		return retVal;
	}
}
