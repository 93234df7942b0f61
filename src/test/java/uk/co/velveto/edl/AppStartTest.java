/*
 * Checks how the app starts. The launcher intent must name EthOSMain, and a first start with no
 * API key shows the sign-in choice. A stored key sends the user on to MainScreen, and a committed
 * data model must survive a simulated process restart. restart drops the singletons through
 * AppTestBase.endProcess and reruns the Application's onCreate, so any state seen afterwards can
 * only come from what commitData stored.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.velveto.edl.app.EthOSAppEntry;
import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.TextNote;
import uk.co.velveto.edl.ui.EthOSMain;
import uk.co.velveto.edl.ui.MainScreen;

/** Job 1: the app starts from its manifest's Application and launcher. */
public class AppStartTest extends AppTestBase {

	private EthOSMain launch() {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails if the manifest's launcher activity changes, before any activity is built.
		assertEquals(EthOSMain.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(EthOSMain.class, launcher).setup().get();
	}

	@Test
	public void firstStartShowsTheSignInChoice() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof EthOSAppEntry);
		// With nothing stored, the model's site URL equals the default SiteDetails.SITE_NAME.
		assertEquals(DataModel.retrieveData().getSiteUrl(), SiteDetails.SITE_NAME);
		launch();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(choice.isShowing());
		assertEquals("Scan barcode", choice.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		assertEquals("Log in with user name", choice.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	@Test
	public void signedInStartOpensTheLaunchPad() {
		DataModel.retrieveData().setApiKey("key-1");
		// A loopback address with nothing to contact; the test only checks that the restart copies
		// the stored URL back into SITE_NAME.
		DataModel.retrieveData().setSiteUrl("http://127.0.0.1:9");
		DataModel.commitData();
		restart();
		assertEquals("http://127.0.0.1:9", SiteDetails.SITE_NAME);
		EthOSMain main = launch();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MainScreen.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void dataComesBackAfterRestartAndSendingBecomesFailed() {
		DataModel model = DataModel.retrieveData();
		Project p = new Project("Survey", false);
		p.setProjectpApiID("7");
		model.addProject(p);
		Event e = new Event(new TextNote("met the residents"), p);
		p.addEvent(e);
		// The event is saved while marked as in the middle of sending, so the restart must turn
		// the interrupted send into Failed to Send.
		e.getNote().setSendingState(Note.SENDING);
		model.setApiKey("KEY-JANE");
		model.setUserName("jane@example.org");
		DataModel.commitData();
		restart();
		Project back = DataModel.retrieveData().getProjectWithID("7");
		assertEquals("Survey", back.getProjectTitle());
		assertEquals("met the residents", ((TextNote) back.getEventAtIndex(0).getNote()).getNoteText());
		assertEquals("Failed to Send", back.getEventAtIndex(0).getState());
		assertEquals("KEY-JANE", DataModel.retrieveData().getApiKey());
		assertEquals("jane@example.org", DataModel.retrieveData().getUserName());
	}

	/** Drops the loaded model and runs the Application's start again, as a new process does. */
	static void restart() {
		try {
			// endProcess is an instance method, so an empty anonymous subclass is made just to
			// call it; it stops the worker threads and clears the DataModel singleton.
			new AppTestBase() {}.endProcess();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		// Rerunning onCreate reloads the data model from what commitData stored, as a new process
		// would.
		RuntimeEnvironment.getApplication().onCreate();
	}
}
