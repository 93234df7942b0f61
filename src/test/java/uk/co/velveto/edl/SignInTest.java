/*
 * Drives the sign-in dialogs of EthOSMain against the HTTP service started by startService, which
 * is seeded with one user. The tests cover three cases: a correct password stores the credentials
 * and opens MainScreen, a wrong one brings the login dialog back, and a site address typed into
 * the screen is used and kept across a restart.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.ui.EthOSMain;
import uk.co.velveto.edl.ui.MainScreen;
import uk.co.velveto.edl.ui.R;

/** Jobs 2 and 4: sign in with e-mail and password, against the site address typed in. */
public class SignInTest extends AppTestBase {

	/**
	 * A seed line in the form user|email|password|API key|name, read by ProjectService's
	 * constructor.
	 */
	static final String JANE = "user|jane@example.org|secret|KEY-JANE|Jane Doe";

	/**
	 * Idling the main looper runs the work posted by the click, such as dismissing this dialog or
	 * showing the next one, before the test looks.
	 */
	static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pressing the negative button of the dialog shown at start leads to the login dialog, which
	 * is then taken as the latest dialog. The login dialog is returned so that a caller can tell
	 * whether a newer one appears later.
	 */
	private static AlertDialog signIn(EthOSMain main, String email, String password) {
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) login.findViewById(R.id.editText1)).setText(email);
		((EditText) login.findViewById(R.id.editText2)).setText(password);
		click(login, DialogInterface.BUTTON_POSITIVE);
		return login;
	}

	@Test
	public void signInStoresTheKeyAndOpensTheLaunchPad() throws Exception {
		startService(JANE);
		EthOSMain main = Robolectric.buildActivity(EthOSMain.class).setup().get();
		signIn(main, "jane@example.org", "secret");
		// The answer comes from the HTTP service, so the test waits for a started activity to be
		// recorded instead of asserting at once.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		assertEquals(MainScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		DataModel model = DataModel.retrieveData();
		assertEquals("KEY-JANE", model.getApiKey());
		assertEquals("jane@example.org", model.getUserName());
		assertEquals("secret", model.getPassword());
	}

	@Test
	public void wrongPasswordShowsTheLoginDialogAgain() throws Exception {
		startService(JANE);
		EthOSMain main = Robolectric.buildActivity(EthOSMain.class).setup().get();
		AlertDialog first = signIn(main, "jane@example.org", "wrong");
		// For a wrong password the service answers 401; the test waits until a newer dialog than
		// the first has been shown.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first);
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing());
		assertEquals("jane@example.org", ((EditText) again.findViewById(R.id.editText1)).getText().toString());
		// After a failed sign-in the API key is still the empty string, and no activity has been
		// started.
		assertEquals("", DataModel.retrieveData().getApiKey());
		assertNull(shadowOf(main).peekNextStartedActivity());
	}

	@Test
	public void typedSiteAddressIsUsedAndKeptAfterRestart() throws Exception {
		String site = startService(JANE);
		// Both the static site and the stored site first point at another address, so sign-in can
		// only succeed if the address typed into siteText replaces them.
		SiteDetails.SITE_NAME = "http://127.0.0.1:9";
		DataModel.retrieveData().setSiteUrl(SiteDetails.SITE_NAME);
		EthOSMain main = Robolectric.buildActivity(EthOSMain.class).setup().get();
		((EditText) main.findViewById(R.id.siteText)).setText(site);
		main.findViewById(R.id.changeSite).performClick();
		signIn(main, "jane@example.org", "secret");
		waitFor(() -> "KEY-JANE".equals(DataModel.retrieveData().getApiKey()));

		// Resetting the static field before the restart shows that the site asserted below is read
		// back from stored data, not left over in the field.
		SiteDetails.SITE_NAME = "http://127.0.0.1:9";
		AppStartTest.restart();
		assertEquals(site, SiteDetails.SITE_NAME);
		assertEquals(site, DataModel.retrieveData().getSiteUrl());
	}
}
