/*
 * Robolectric tests that drive the launch pad, the project list, the new-project form and the
 * project detail screen, then check the DataModel singleton, the intents the screens started and
 * the projects held by the stub service. Each test seeds state through the AppTestBase helpers. It
 * uses addProject for local projects and startService with pipe-separated records for the service
 * side. It then builds an activity, clicks views or menu items and reads the results back through
 * shadows. Tests that reach the service first set the key KEY-JANE on DataModel, and they use
 * waitFor wherever the result lands only after the click returns.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.velveto.edl.SignInTest.click;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.velveto.edl.data.AudioNote;
import uk.co.velveto.edl.data.ClientDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.Tag;
import uk.co.velveto.edl.data.TextNote;
import uk.co.velveto.edl.ui.*;

/** Jobs 5 to 9 and 20: launch pad, project list, show and hide, new project, detail, changes sent. */
public class ProjectsTest extends AppTestBase {

	/**
	 * Each call takes one intent off the shadow's queue of started activities, so calls must
	 * follow the clicks in the same order; if nothing was started, getComponent is called on null
	 * and the test fails.
	 */
	private static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * The view found by id is cast to TextView, so a missing id or a view of another kind fails
	 * the test rather than returning a value.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Walks the tree depth first, in child order, adding the text of every TextView or subclass it
	 * meets. A view is checked both as a TextView and as a ViewGroup, so a branch adds nothing of
	 * its own and only its children count.
	 */
	private static void collectTexts(View v, List<String> into) {
		if (v instanceof TextView)
			into.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), into);
	}

	/**
	 * Keeps the list order of the tags, and a null list gives an empty list, so assertions can
	 * compare against List.of() instead of failing on null.
	 */
	private static List<String> names(List<Tag> tags) {
		List<String> names = new ArrayList<>();
		if (tags != null)
			for (Tag t : tags)
				names.add(t.getTagName());
		return names;
	}

	@Test
	public void launchPadButtonsOpenTheirScreens() {
		MainScreen pad = Robolectric.buildActivity(MainScreen.class).setup().get();
		// With no projects, each of the four capture buttons shows a toast instead of a screen:
		// four clicks give four toasts and no started activity.
		for (int id : new int[] {R.id.photo, R.id.video, R.id.text, R.id.audio})
			pad.findViewById(id).performClick();
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals("There are no projects yet", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(pad).getNextStartedActivity());

		// With exactly one project, the projects button skips the list and opens that project's
		// detail, with the ID "7" as the last path segment of the intent data.
		addProject("7", "Survey");
		pad.findViewById(R.id.projects).performClick();
		Intent detail = shadowOf(pad).getNextStartedActivity();
		assertEquals(ProjectDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("7", detail.getData().getLastPathSegment());

		// A second project makes the projects button open the list instead, and the capture
		// buttons now start their screens.
		addProject("8", "River");
		pad.findViewById(R.id.projects).performClick();
		assertEquals(ProjectsList.class.getName(), started(pad));
		pad.findViewById(R.id.photo).performClick();
		assertEquals(NewPhoto.class.getName(), started(pad));
		pad.findViewById(R.id.video).performClick();
		assertEquals(NewVideo.class.getName(), started(pad));
		pad.findViewById(R.id.text).performClick();
		assertEquals(NewNote.class.getName(), started(pad));
		pad.findViewById(R.id.audio).performClick();
		assertEquals(NewAudio.class.getName(), started(pad));
		pad.findViewById(R.id.barcode).performClick();
		// The scanner is matched by its intent action name, not by a component class.
		assertEquals("com.google.zxing.client.android.SCAN", shadowOf(pad).getNextStartedActivity().getAction());
	}

	@Test
	public void refreshAddsNewProjectsAndUpdatesKnownOnes() throws Exception {
		// Field order follows the assertions below: ID, title, description, client, the key, then
		// tags, themes and respondents; "Health;Safety" shows that a semicolon separates several
		// names within one field.
		startService(SignInTest.JANE,
				"project|1|Survey|New description|New client|0|KEY-JANE|Housing=11|Health=21;Safety=22|Ann=31",
				"project|2|River|Clean-up|Trust|0|KEY-JANE|Litter=41|Environment=51|Bob=61");
		DataModel.retrieveData().setApiKey("KEY-JANE");
		// The local copy starts with an old description, a tag "Old" and one event, so the refresh
		// must replace the fields while the event count shown as MessagesText stays at 1.
		Project known = addProject("1", "Survey");
		known.setDescription("old", false);
		known.addTag(new Tag("Old"), false);
		known.addEvent(new Event(new TextNote("hello"), known));

		ProjectsList list = Robolectric.buildActivity(ProjectsList.class).setup().get();
		ListView lv = list.findViewById(R.id.ListView01);
		// Before the refresh only the local project is listed; the toast confirms the check
		// started, and waitFor polls until project 2 makes the count 2.
		assertEquals(1, lv.getAdapter().getCount());
		list.findViewById(R.id.actionButton).performClick();
		assertEquals("Checking for new projects…", ShadowToast.getTextOfLatestToast());
		waitFor(() -> ((ListView) list.findViewById(R.id.ListView01)).getAdapter().getCount() == 2);

		assertEquals("New description", known.getDescription());
		assertEquals("New client", known.getClient().getClientName());
		// The old local tag "Old" is gone, so the server's tags replace the local ones rather than
		// being merged into them.
		assertEquals(List.of("Housing"), names(known.getTags()));
		assertEquals(List.of("Health", "Safety"), names(known.getThemes()));
		assertEquals(List.of("Ann"), names(known.getRespondents()));
		Project added = DataModel.retrieveData().getProjectWithID("2");
		assertEquals("River", added.getProjectTitle());
		assertEquals("Trust", added.getClient().getClientName());
		assertEquals(List.of("Litter"), names(added.getTags()));
		assertEquals(List.of("Environment"), names(added.getThemes()));
		assertEquals(List.of("Bob"), names(added.getRespondents()));

		// Rows are built straight through the adapter, so no layout pass is needed. Their order
		// isn't assumed, so each row is recognised by its title.
		lv = list.findViewById(R.id.ListView01);
		for (int i = 0; i < 2; i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (text(row, R.id.TitleText).equals("Survey")) {
				assertEquals("New description", text(row, R.id.DescriptionText));
				// Themes are joined with a comma after each name, so two themes give
				// "Health,Safety,".
				assertEquals("Health,Safety,", text(row, R.id.ThemesText));
				assertEquals("1", text(row, R.id.MessagesText));
			} else {
				assertEquals("River", text(row, R.id.TitleText));
				assertEquals("0", text(row, R.id.MessagesText));
			}
		}
	}

	@Test
	public void projectsAreShownAndHiddenAndTheChoiceIsSaved() {
		addProject("1", "Survey");
		addProject("2", "River");
		ProjectsList list = Robolectric.buildActivity(ProjectsList.class).setup().get();
		assertTrue(shadowOf(list).clickMenuItem(R.id.show_all_projects));
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(choose).getItems();
		// The dialog's item order isn't assumed; River's index is found from the label prefix, and
		// settle runs before the item is clicked.
		int river = items[0].toString().startsWith("River") ? 0 : 1;
		settle();
		// Clicking River's item unticks it, and OK applies the choice, leaving only Survey in the
		// list.
		shadowOf(choose).clickOnItem(river);
		click(choose, DialogInterface.BUTTON_POSITIVE);
		ListView lv = list.findViewById(R.id.ListView01);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Survey", ((Project) lv.getAdapter().getItem(0)).getProjectTitle());

		// After a restart, project 2 is still hidden, so the choice was stored and not just held
		// in memory.
		AppStartTest.restart();
		assertFalse(DataModel.retrieveData().getProjectWithID("2").isVisible());
		assertEquals(1, DataModel.retrieveData().getVisibleProjects().size());

		list = Robolectric.buildActivity(ProjectsList.class).setup().get();
		assertTrue(shadowOf(list).clickMenuItem(R.id.show_all_projects));
		// Confirming the dialog again without touching it shows every project that is still
		// ticked.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		lv = list.findViewById(R.id.ListView01);
		// A long press on the first row opens its context menu, and the item at index 1 hides that
		// project.
		assertTrue(lv.showContextMenuForChild(lv.getChildAt(0)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(menu).clickOnItem(1);
		// The main looper is drained so that the posted list update runs before the count is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, lv.getAdapter().getCount());
		assertFalse(DataModel.retrieveData().getProjectWithID("1").isVisible());

		// Opened again, the dialog shows the long-pressed project unticked.
		assertTrue(shadowOf(list).clickMenuItem(R.id.show_all_projects));
		choose = ShadowAlertDialog.getLatestAlertDialog();
		settle();
		int survey = shadowOf(choose).getItems()[0].toString().startsWith("Survey") ? 0 : 1;
		assertFalse(choose.getListView().isItemChecked(survey));
		click(choose, DialogInterface.BUTTON_POSITIVE);
		// Confirming with Survey unticked keeps it hidden rather than bringing it back.
		assertFalse(DataModel.retrieveData().getProjectWithID("1").isVisible());
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void newProjectIsKeptAndCreatedOnTheService() throws Exception {
		startService(SignInTest.JANE);
		DataModel.retrieveData().setApiKey("KEY-JANE");
		ProjectsList list = Robolectric.buildActivity(ProjectsList.class).setup().get();
		// Both the add_project menu item and the visible floating button (actionButton1) start
		// NewProject.
		assertTrue(shadowOf(list).clickMenuItem(R.id.add_project));
		assertEquals(NewProject.class.getName(), started(list));
		assertEquals(View.VISIBLE, list.findViewById(R.id.actionButton1).getVisibility());
		list.findViewById(R.id.actionButton1).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(NewProject.class.getName(), add.getComponent().getClassName());

		NewProject form = Robolectric.buildActivity(NewProject.class, add).setup().get();
		type(form, R.id.projectName, "Allotments");
		type(form, R.id.projectDescription, "Plot survey");
		type(form, R.id.projectClient, "Parish");
		type(form, R.id.projectTags, "Soil,Water");
		type(form, R.id.projectThemes, "Food");
		// Clicking socialMedia marks the project as social, which is then checked both locally and
		// on the service.
		form.findViewById(R.id.socialMedia).performClick();
		form.findViewById(R.id.okButton).performClick();
		assertTrue(form.isFinishing());
		// Only one project exists at this point, so the first one the iterator yields is the new
		// one.
		Project p = DataModel.retrieveData().getProjects().iterator().next();
		assertEquals("Plot survey", p.getDescription());
		assertEquals("Parish", p.getClient().toString());
		assertEquals(List.of("Soil", "Water"), names(p.getTags()));
		assertEquals(List.of("Food"), names(p.getThemes()));
		assertTrue(p.isSocial());

		// The project's API ID holds Project.waitingId until the service has created it, so the
		// test waits for the real ID before looking it up on the service.
		waitFor(() -> !p.getProjectpApiID().equals(Project.waitingId));
		stub.ProjectService.Project held = service.projects.get(p.getProjectpApiID());
		assertEquals("Allotments", held.name);
		assertEquals("Parish", held.client);
		assertEquals("Plot survey", held.description);
		// The service's tag and theme keys are expected in the order they were typed, split at
		// commas.
		assertEquals(List.of("Soil", "Water"), new ArrayList<>(held.tags.keySet()));
		assertEquals(List.of("Food"), new ArrayList<>(held.themes.keySet()));
		assertTrue(held.social);
		// After creation, the model finds the same local project under the ID given by the
		// service.
		assertEquals(p, DataModel.retrieveData().getProjectWithID(held.id));
		list = Robolectric.buildActivity(ProjectsList.class).setup().get();
		assertEquals(1, ((ListView) list.findViewById(R.id.ListView01)).getAdapter().getCount());

		// Empty tag and theme fields give none.
		form = Robolectric.buildActivity(NewProject.class).setup().get();
		type(form, R.id.projectName, "Pond");
		form.findViewById(R.id.okButton).performClick();
		// The model now holds two projects, so Pond is looked up by title.
		Project pond = null;
		for (Project q : DataModel.retrieveData().getProjects())
			if (q.getProjectTitle().equals("Pond"))
				pond = q;
		assertEquals(List.of(), names(pond.getTags()));
		assertEquals(List.of(), names(pond.getThemes()));
	}

	@Test
	public void leavingANewProjectAsksFirst() {
		NewProject form = Robolectric.buildActivity(NewProject.class).setup().get();
		// Cancel only asks for confirmation; the form keeps running until the positive button is
		// pressed.
		form.findViewById(R.id.cancelButton).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Discard this project?", shadowOf(ask).getMessage().toString());
		assertFalse(form.isFinishing());
		click(ask, DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());

		form = Robolectric.buildActivity(NewProject.class).setup().get();
		// The back key takes the same confirm path, and discarding both forms leaves the model
		// with no projects.
		form.onBackPressed();
		assertFalse(form.isFinishing());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(form.isFinishing());
		assertTrue(DataModel.retrieveData().getProjects().isEmpty());
	}

	@Test
	public void projectDetailShowsTheProjectAndOpensNotes() {
		Project p = addProject("7", "Survey");
		p.setDescription("Door to door", false);
		p.setClient(new ClientDetails("Council"), false);
		p.addTag(new Tag("Housing"), false);
		p.addTheme(new Tag("Health"), false);
		p.addTheme(new Tag("Safety"), false);
		p.addRespondent(new Tag("Ann"), false);
		// Unselected ones are left out of the texts.
		p.addTag(new Tag("Closed", false), false);
		p.addTheme(new Tag("Closed", false), false);
		p.addRespondent(new Tag("Closed", false), false);
		Event text = new Event(new TextNote("hello"), p);
		text.setDescription("Met residents");
		// The SENT_SUCCESS state is what the row shows as the circle_check_2x status icon checked
		// below.
		text.getNote().setSendingState(Note.SENT_SUCCESS);
		p.addEvent(text);
		p.addEvent(new Event(new AudioNote("/a.amr"), p));

		// The detail screen takes its project from PROJECTVIEW_URI with the ID "7" appended as the
		// last segment.
		ProjectDetail detail = Robolectric.buildActivity(ProjectDetail.class,
				new Intent().setData(android.net.Uri.withAppendedPath(uk.co.velveto.edl.app.EthOSApp.PROJECTVIEW_URI, "7"))).setup().get();
		assertEquals("Survey", text(detail.getWindow().getDecorView(), R.id.TitleView));
		assertEquals("Door to door", text(detail.getWindow().getDecorView(), R.id.DescriptionView));
		// Tags and respondents end each name with a comma and themes with a newline, and none of
		// the "Closed" entries appear.
		assertEquals("Housing,", text(detail.getWindow().getDecorView(), R.id.TagsText));
		assertEquals("Health\nSafety\n", text(detail.getWindow().getDecorView(), R.id.ThemesText));
		assertEquals("Ann,", text(detail.getWindow().getDecorView(), R.id.RespondentText));
		assertEquals("Council", text(detail.getWindow().getDecorView(), R.id.ClienID));

		ListView events = detail.findViewById(R.id.EventsList);
		// Row 0 is the text event, since it was added first; its date is shown in toGMTString
		// form.
		View row = events.getAdapter().getView(0, null, events);
		assertEquals("Met residents", text(row, R.id.TitleText));
		assertEquals(text.getNote().getDate().toGMTString(), text(row, R.id.DateText));
		assertTrue(((ImageView) row.findViewById(R.id.imageThumbnail)).getDrawable() != null);
		assertEquals(R.drawable.circle_check_2x,
				shadowOf(((ImageView) row.findViewById(R.id.noteStatusIcon)).getDrawable()).getCreatedFromResId());

		// The popup is not part of the activity's view tree, so its labels are read from the
		// newest window root held by WindowManagerGlobal.
		detail.findViewById(R.id.actionButton1).performClick();
		settle();
		WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
		String[] roots = windows.getViewRootNames();
		List<String> menuTexts = new ArrayList<>();
		collectTexts(windows.getRootView(roots[roots.length - 1]), menuTexts);
		assertTrue(menuTexts.toString(), menuTexts.containsAll(List.of("Note", "Photo", "Video", "Audio")));
		// The two arrays are parallel: menu item i must start screen i, carrying project ID "7".
		int[] items = {R.id.new_note, R.id.new_photo, R.id.new_video, R.id.new_audio};
		Class<?>[] screens = {NewNote.class, NewPhoto.class, NewVideo.class, NewAudio.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(detail).clickMenuItem(items[i]));
			Intent note = shadowOf(detail).getNextStartedActivity();
			assertEquals(screens[i].getName(), note.getComponent().getClassName());
			assertEquals("7", note.getData().getLastPathSegment());
		}

		// Position 1 is the audio event, which opens ViewAudioNote. Removing "/EventView/" from a
		// path such as "/EventView/Project/7/Event/1" leaves "Project/7/Event/1".
		events.performItemClick(null, 1, 1);
		Intent viewer = shadowOf(detail).getNextStartedActivity();
		assertEquals(ViewAudioNote.class.getName(), viewer.getComponent().getClassName());
		assertEquals("Project/7/Event/1", viewer.getData().getPath().replace("/EventView/", ""));
	}

	@Test
	public void projectChangesAreSentToTheService() throws Exception {
		// The three empty trailing fields seed project 1 with no tags, themes or respondents.
		startService(SignInTest.JANE, "project|1|Survey|Old|Old client|0|KEY-JANE|||");
		DataModel.retrieveData().setApiKey("KEY-JANE");
		Project p = addProject("1", "Survey");
		// Passing true sends each change to the service at once, as the stored name, description
		// and client show.
		p.setProjectTitle("Estate survey", true);
		p.setDescription("Door to door", true);
		p.setClient(new ClientDetails("Council"), true);
		assertEquals("Estate survey", service.projects.get("1").name);
		assertEquals("Door to door", service.projects.get("1").description);
		assertEquals("Council", service.projects.get("1").client);
		// Passing false changes only the local copy, so the service still holds "Door to door".
		p.setDescription("Kept on the phone", false);
		assertEquals("Door to door", service.projects.get("1").description);
	}
}
