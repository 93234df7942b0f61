/*
 * Robolectric tests for first-start sign-in by QR code. EthOSMain opens a dialog whose positive
 * button starts the ZXing scan action for a result, and the test answers with SCAN_RESULT and
 * SCAN_RESULT_FORMAT extras the way the scanner app would. The JSON in the scanned text sets the
 * path taken. A registration stores the API key and may first ask for a name and company. An
 * invite joins a project through the stub service. Other types or barcode formats raise an alert.
 * Assertions read the latest dialog, DataModel's API key and the stub service's users, projects
 * and invitations.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.velveto.edl.SignInTest.click;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.ui.EthOSMain;
import uk.co.velveto.edl.ui.MainScreen;
import uk.co.velveto.edl.ui.R;

/** Job 3: registering or joining a project by QR code at first start. */
public class QrSignInTest extends AppTestBase {

	/**
	 * The invitation seed names project 2, the token TOKEN-RIVER and the key KEY-JANE, which
	 * INVITE_CODE must match for the invite to be accepted.
	 */
	private static final String SEED_INVITE = "invitation|7|TOKEN-RIVER|KEY-JANE|2|Come and help";
	private static final String RIVER = "project|2|River clean-up|Volunteer days|River Trust|0|KEY-SAM|||";
	/**
	 * The invite_msg, sender name and sender email are joined into the welcome message as "message
	 * by name" followed by the email on a new line.
	 */
	private static final String INVITE_CODE = "{\"type\":\"invite\",\"ethosApiKey\":\"KEY-JANE\",\"project\":2,\"token\":\"TOKEN-RIVER\","
			+ "\"invite\":{\"invite_msg\":\"Come and help\",\"sender_name\":\"Sam Roe\",\"sender_email\":\"sam@example.org\"}}";

	/** Opens the first-start screen, picks "scan barcode" and answers as the scanner app does. */
	static EthOSMain scan(String format, String contents) {
		EthOSMain main = Robolectric.buildActivity(EthOSMain.class).setup().get();
		// The positive button on the first dialog is what starts the scanner, so answerScan can
		// find a pending request.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		answerScan(main, format, contents);
		return main;
	}

	static void answerScan(Activity screen, String format, String contents) {
		// Needs a pending startActivityForResult on the screen, or reading .intent fails. The
		// result is delivered as RESULT_OK, the only case that carries scan extras.
		Intent scanner = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanner.getAction());
		shadowOf(screen).receiveResult(scanner, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
	}

	private static String latestMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private static void okOpensLaunchPad(EthOSMain main) {
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Confirming the welcome dialog starts MainScreen, the launch pad.
		assertEquals(MainScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void registrationStoresTheKeyAndWelcomes() throws Exception {
		startService(SignInTest.JANE);
		EthOSMain main = scan("QR_CODE", "{\"type\":\"registration\",\"ethosApiKey\":\"KEY-JANE\"}");
		assertEquals("KEY-JANE", DataModel.retrieveData().getApiKey());
		assertEquals("Welcome!", latestMessage());
		okOpensLaunchPad(main);
	}

	@Test
	public void registrationAsksForDetailsWhenRequested() throws Exception {
		startService(SignInTest.JANE);
		EthOSMain main = scan("QR_CODE", "{\"type\":\"registration\",\"ethosApiKey\":\"KEY-JANE\",\"info_req\":true}");
		AlertDialog details = ShadowAlertDialog.getLatestAlertDialog();
		// Pressing OK with the name left empty gives a toast, and no key is stored until the
		// details are accepted.
		click(details, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Please enter your name", ShadowToast.getTextOfLatestToast());
		assertEquals("", DataModel.retrieveData().getApiKey());

		// A fresh details dialog is shown after the rejection, so it is fetched again before
		// filling it in.
		details = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) details.findViewById(R.id.editText1)).setText("Jane Doe");
		((EditText) details.findViewById(R.id.editText2)).setText("Acme");
		click(details, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Welcome!", latestMessage());
		// The details are sent after the welcome, so the test waits for the company to arrive;
		// "Jane Doe" is split at the space into first name "Jane" and surname "Doe".
		waitFor(() -> service.users.get("KEY-JANE").company.equals("Acme"));
		assertEquals("Jane", service.users.get("KEY-JANE").firstName);
		assertEquals("Doe", service.users.get("KEY-JANE").surname);
		okOpensLaunchPad(main);
	}

	@Test
	public void inviteIsAcceptedAndWelcomedWithItsMessage() throws Exception {
		startService(SignInTest.JANE, RIVER, SEED_INVITE);
		EthOSMain main = scan("QR_CODE", INVITE_CODE);
		assertEquals("KEY-JANE", DataModel.retrieveData().getApiKey());
		assertEquals("Come and help by Sam Roe\nsam@example.org", latestMessage());
		// Accepting adds KEY-JANE to project 2's members on the service and closes the invitation.
		waitFor(() -> DataModel.retrieveData().getProjectWithID("2") != null);
		assertTrue(service.projects.get("2").members.contains("KEY-JANE"));
		assertFalse(service.invitations.get("TOKEN-RIVER").open);
		okOpensLaunchPad(main);
	}

	@Test
	public void codesThatCannotSignInRaiseTheAlert() throws Exception {
		startService(SignInTest.JANE, RIVER, SEED_INVITE);
		// A local project already holding API ID 2 makes the same invite fail with the "already
		// exists" alert.
		Project known = new Project("River clean-up", false);
		known.setProjectpApiID("2");
		DataModel.retrieveData().addProject(known);
		scan("QR_CODE", INVITE_CODE);
		assertEquals("This project already exists: please clear all app settings first", latestMessage());

		DataModel.retrieveData().deleteProject(known);
		EthOSMain main = Robolectric.buildActivity(EthOSMain.class).setup().get();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The stored key differs from the invite's KEY-JANE, so the invite is refused as meant for
		// another user.
		DataModel.retrieveData().setApiKey("KEY-SAM");
		answerScan(main, "QR_CODE", INVITE_CODE);
		assertEquals("Sorry, this invitation is for another user", latestMessage());

		DataModel.retrieveData().setApiKey("");
		// An unknown type is refused before anything changes: the invitation stays open and the
		// key stays empty.
		scan("QR_CODE", "{\"type\":\"coupon\",\"ethosApiKey\":\"KEY-JANE\"}");
		assertEquals("This is not a project invitation or registration", latestMessage());
		assertTrue(service.invitations.get("TOKEN-RIVER").open);
		assertEquals("", DataModel.retrieveData().getApiKey());
	}

	@Test
	public void aPlainBarcodeIsAnInvalidFormat() throws Exception {
		scan("EAN_13", "5012345678900");
		// The title is read only if the latest dialog is showing; otherwise the comparison is
		// against "".
		assertEquals("Invalid barcode format", ShadowAlertDialog.getLatestAlertDialog().isShowing() ?
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString() : "");
		assertEquals("", DataModel.retrieveData().getApiKey());
		// The negative button on the format alert brings back the "Log in" dialog, still showing.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("Log in", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
