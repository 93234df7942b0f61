/*
 * Collects application-wide constants in a class that cannot be instantiated. They are keys for
 * values passed between activities, two action names, and the content provider authority with its
 * MIME types and view URIs.
 */
package uk.co.velveto.edl.app;

import android.net.Uri;

// Class to hold all application-wide constants
// ----------------------------------------------------------------------------------------------
public final class EthOSApp {

	private EthOSApp() {
	}

	// Strings for the activity intent parameters
	public static final String PROJECT = "Project";
	public static final String EVENT = "Event";
	public static final String ENTRY_ID = "EntryId";
	public static final String NOTE_ID = "NoteId";
	public static final String NEW_PROJECTS = "uk.co.velveto.NEW_PROJECTS";
	public static final String NEW_INVITES = "uk.co.velveto.NEW_INVITES";

	// Content provider classes
	public static final String AUTHORITY = "uk.co.velveto.EthOS";
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.organise.project";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.organise.project";
	/**
	 * Both view URIs are built from AUTHORITY, so changing it moves every provider path with it.
	 */
	public static final Uri PROJECTVIEW_URI = Uri.parse("content://" + AUTHORITY + "/ProjectView");
	public static final Uri EVENTVIEW_URI = Uri.parse("content://" + AUTHORITY + "/EventView");

}
