/*
 * Checks that each screen opens under Robolectric and finds every view it is expected to have. The
 * test first registers one project under the API id "7" and gives it four events, one of each note
 * type. The ProjectDetail and note-viewing screens are opened with data URIs that point at that
 * project and at its events by index. Each call to open() builds one activity and checks a list of
 * view ids that can be combined from shared arrays.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.data.AudioNote;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.PhotoNote;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.TextNote;
import uk.co.velveto.edl.data.VideoNote;
import uk.co.velveto.edl.ui.*;

/** Every screen of the manifest opens and finds its views. */
public class ScreensTest extends AppTestBase {

	/**
	 * The title-bar views. Every screen checked here uses them except EthOSMain and GroupDetail.
	 */
	private static final int[] TITLE_BAR = {R.id.titleBarText, R.id.actionButton, R.id.actionButton1, R.id.actionButton2};
	/**
	 * The form views shared by the five screens that make a new note: NewNote, NewPhoto, NewVideo,
	 * NewAudio and NewBarcode.
	 */
	private static final int[] NOTE_FORM = {R.id.NewNoteProjectSpinner, R.id.DescriptionText, R.id.SelectThemes, R.id.SelectTags,
			R.id.selectRespondentsButton, R.id.NewNoteSaveButton, R.id.NewNoteSendButton};
	/**
	 * The summary views shared by the four screens that show a saved note.
	 */
	private static final int[] SUMMARY = {R.id.TitleText, R.id.LocationText, R.id.DateText, R.id.StatusText, R.id.SendButton};

	/**
	 * Builds and sets up the activity, then asserts that each id in every group is found. A
	 * failure message names the screen and the resource entry, for example "MainScreen lacks
	 * barcode".
	 */
	private Activity open(Class<? extends Activity> screen, Intent intent, int[]... idGroups) {
		// This makes the intent that the activity reads through getIntent() name the activity's
		// own class.
		intent.setClass(RuntimeEnvironment.getApplication(), screen);
		Activity a = Robolectric.buildActivity(screen, intent).setup().get();
		for (int[] ids : idGroups)
			for (int id : ids)
				assertNotNull(screen.getSimpleName() + " lacks " + a.getResources().getResourceEntryName(id), a.findViewById(id));
		return a;
	}

	/**
	 * withAppendedPath takes the path as already encoded, so "Project/7/Event/0" keeps its slashes
	 * as separators.
	 */
	private static Intent view(Uri base, String path) {
		return new Intent().setData(Uri.withAppendedPath(base, path));
	}

	@Test
	public void everyScreenOpensWithItsViews() {
		// The URIs below reach this project by its API id "7", so the id must be set and the
		// project added before any screen opens.
		Project p = new Project("Survey", false);
		p.setProjectpApiID("7");
		DataModel.retrieveData().addProject(p);
		// Events are added in this order, so index 0 is the text note, 1 the photo, 2 the video
		// and 3 the audio note, which is how the view URIs below pick them.
		p.addEvent(new Event(new TextNote("hello"), p));
		p.addEvent(new Event(new PhotoNote("/none.jpg"), p));
		p.addEvent(new Event(new VideoNote("/none.mp4"), p));
		p.addEvent(new Event(new AudioNote("/none.amr"), p));

		open(EthOSMain.class, new Intent(), new int[] {R.id.SiteLayout, R.id.siteText, R.id.changeSite, R.id.progressBar1});
		open(MainScreen.class, new Intent(), TITLE_BAR, new int[] {R.id.projects, R.id.barcode, R.id.photo, R.id.video, R.id.text, R.id.audio});
		open(ProjectsList.class, new Intent(), TITLE_BAR, new int[] {R.id.ListView01});
		open(ProjectDetail.class, view(EthOSApp.PROJECTVIEW_URI, "7"), TITLE_BAR, new int[] {R.id.TitleView, R.id.DescriptionView,
				R.id.TagsText, R.id.ThemesText, R.id.RespondentText, R.id.ClienID, R.id.EventsList, R.id.dragHandle});
		open(NewProject.class, new Intent(), TITLE_BAR, new int[] {R.id.projectName, R.id.projectDescription, R.id.projectClient,
				R.id.projectTags, R.id.projectThemes, R.id.socialMedia, R.id.okButton, R.id.cancelButton});
		open(NewNote.class, new Intent(), TITLE_BAR, NOTE_FORM, new int[] {R.id.NoteText});
		open(NewPhoto.class, new Intent(), TITLE_BAR, NOTE_FORM, new int[] {R.id.PhotoButton, R.id.ImageView01});
		open(NewVideo.class, new Intent(), TITLE_BAR, NOTE_FORM, new int[] {R.id.VideoButton, R.id.Play, R.id.VideoView});
		open(NewAudio.class, new Intent(), TITLE_BAR, NOTE_FORM, new int[] {R.id.Record, R.id.Play});
		// NewBarcode is given a barcode format and content as extras, as the screen would receive
		// after a scan.
		open(NewBarcode.class, new Intent().putExtra(MediaActivities.BarcodeFormat, "EAN_13")
				.putExtra(MediaActivities.BarcodeContent, "123"), TITLE_BAR, NOTE_FORM, new int[] {R.id.NoteText});
		Activity text = open(ViewTextNote.class, view(EthOSApp.EVENTVIEW_URI, "Project/7/Event/0"), TITLE_BAR, SUMMARY, new int[] {R.id.NoteText});
		// Checks that the note's own text reached the view, not only that the view exists.
		assertEquals("hello", ((android.widget.TextView) text.findViewById(R.id.NoteText)).getText().toString());
		open(ViewPhoto.class, view(EthOSApp.EVENTVIEW_URI, "Project/7/Event/1"), TITLE_BAR, SUMMARY, new int[] {R.id.ImageView01});
		open(ViewVideo.class, view(EthOSApp.EVENTVIEW_URI, "Project/7/Event/2"), TITLE_BAR, SUMMARY, new int[] {R.id.Play, R.id.VideoView});
		open(ViewAudioNote.class, view(EthOSApp.EVENTVIEW_URI, "Project/7/Event/3"), TITLE_BAR, SUMMARY, new int[] {R.id.Play, R.id.VideoView});
		open(EventDetail.class, new Intent(), TITLE_BAR);
		// No ids are listed here, so this only checks that GroupDetail opens without throwing.
		open(GroupDetail.class, new Intent());
	}
}
