/*
 * Drives the invitation flow against the local project service seeded with SEED. The periodic
 * check of EthOSMain or ProjectsList shows an invitation dialog, and declining or accepting it
 * must reach the service. The third test follows the alarm that EthOSMain schedules to
 * AlarmReceiver, which starts BackgroundServices. That service posts notifications whose tapped
 * intents open ProjectsList with NEW_INVITES or NEW_PROJECTS. waitFor spins the main looper
 * because results arrive from worker threads, and restarts between stages make each stage begin
 * from stored data only.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.velveto.edl.SignInTest.click;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.service.BackgroundServices;
import uk.co.velveto.edl.ui.AlarmReceiver;
import uk.co.velveto.edl.ui.EthOSMain;
import uk.co.velveto.edl.ui.ProjectsList;
import uk.co.velveto.edl.ui.R;

/** Jobs 16 and 17: invitations from the periodic tasks, the alarm and the background service. */
public class InvitationsTest extends AppTestBase {

	/**
	 * The last field of each invitation line is the message the dialog must show, and the token is
	 * its key in service.invitations. The invitation for project 1 points at a project the phone
	 * already holds, while those for projects 2 and 3 point at projects it lacks.
	 */
	private static final String[] SEED = {SignInTest.JANE,
			"project|1|Survey||||KEY-JANE|||",
			"project|2|River|Clean-up|Trust|0|KEY-SAM|||",
			"invitation|5|TOKEN-SURVEY|KEY-JANE|1|Rejoin the survey",
			"project|3|Lake||||KEY-SAM|||",
			"invitation|7|TOKEN-RIVER|KEY-JANE|2|Come and help",
			"invitation|8|TOKEN-LAKE|KEY-JANE|3|Join the lake"};

	/**
	 * Signs in with the key the seed's invitations name and stores project 1 as already held. The
	 * commit lets a later restart still find both.
	 */
	private static void signedInWithSurvey() {
		DataModel.retrieveData().setApiKey("KEY-JANE");
		addProject("1", "Survey");
		DataModel.commitData();
	}

	private static AlertDialog invitationDialog(String message) throws InterruptedException {
		// Waits until the latest dialog is showing with exactly this message, because an earlier
		// dialog may still be the latest one while the check runs on a worker.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Project invitation", shadowOf(invite).getTitle().toString());
		return invite;
	}

	private static List<String> listed(ProjectsList list) {
		// Reads the titles from the list's adapter rather than its drawn rows, so rows off screen
		// still count.
		ListView lv = list.findViewById(R.id.ListView01);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			titles.add(((Project) lv.getAdapter().getItem(i)).getProjectTitle());
		return titles;
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<Notification> notifications() {
		return shadowOf(notificationManager()).getAllNotifications();
	}

	private static Intent tapped(Notification n) {
		// The intent saved in the notification's PendingIntent is what tapping it would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void periodicCheckOfTheStartScreenOffersAnInviteAndSendsTheDecline() throws Exception {
		startService(SEED);
		signedInWithSurvey();
		Robolectric.buildActivity(EthOSMain.class).setup();
		// The first invitation shown is River's, not Survey's. Survey's ends closed on the service
		// and the member stays in project 1, as the next two lines check.
		AlertDialog invite = invitationDialog("Come and help");
		assertFalse(service.invitations.get("TOKEN-SURVEY").open);
		assertTrue(service.projects.get("1").members.contains("KEY-JANE"));
		// Declining must close River's invitation on the service without making the user a member
		// of project 2.
		click(invite, DialogInterface.BUTTON_NEGATIVE);
		waitFor(() -> !service.invitations.get("TOKEN-RIVER").open);
		assertFalse(service.projects.get("2").members.contains("KEY-JANE"));
	}

	@Test
	public void periodicCheckOfTheListAcceptsAnInviteAndTheProjectAppears() throws Exception {
		startService(SEED);
		signedInWithSurvey();
		ProjectsList list = Robolectric.buildActivity(ProjectsList.class, new Intent(EthOSApp.NEW_PROJECTS)).setup().get();
		click(invitationDialog("Come and help"), DialogInterface.BUTTON_POSITIVE);
		// Accepting adds the member on the service, and the open list refreshes until River
		// appears.
		waitFor(() -> listed(list).contains("River"));
		assertTrue(service.projects.get("2").members.contains("KEY-JANE"));
	}

	@Test
	public void alarmAndServiceNotifyAndTheNotificationsOpenTheList() throws Exception {
		startService(SEED);
		signedInWithSurvey();
		ActivityController<EthOSMain> main = Robolectric.buildActivity(EthOSMain.class).setup();
		// The alarm scheduled by the start screen outlives the screen, so it can be read back from
		// the AlarmManager shadow after destroy.
		main.destroy();
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		Intent alarm = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), alarm.getComponent().getClassName());

		// Broadcasting the saved intent by hand runs AlarmReceiver. The receiver must start
		// BackgroundServices, which posts one notification that opens the invitations.
		RuntimeEnvironment.getApplication().sendBroadcast(alarm);
		waitFor(() -> notifications().size() == 1);
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(BackgroundServices.class.getName(), check.getComponent().getClassName());
		Intent invites = tapped(notifications().get(0));
		assertEquals(EthOSApp.NEW_INVITES, invites.getAction());
		assertEquals(ProjectsList.class.getName(), invites.getComponent().getClassName());
		// The restart drops everything not committed, so the list opened from the notification
		// works from stored data.
		AppStartTest.restart();
		// The stored invitation is shown, then the one the list's own check finds in its place.
		service.invitations.get("TOKEN-RIVER").open = false;
		Robolectric.buildActivity(ProjectsList.class, invites).setup();
		invitationDialog("Join the lake");
		AppStartTest.restart();
		// Reopened so the background checks below find River's invitation again.
		service.invitations.get("TOKEN-RIVER").open = true;

		// With nothing new, the service posts the invitations again and no new-projects notification.
		notificationManager().cancelAll();
		// Runs the service directly with the intent the alarm started, as the next scheduled check
		// would.
		Robolectric.buildService(BackgroundServices.class, check).create().startCommand(0, 1);
		waitFor(() -> notifications().size() == 1);
		assertEquals(EthOSApp.NEW_INVITES, tapped(notifications().get(0)).getAction());

		// Adding the member to project 2 on the service gives the next check a new project, so a
		// second notification opening the list with NEW_PROJECTS must join the invitations one.
		service.projects.get("2").members.add("KEY-JANE");
		Robolectric.buildService(BackgroundServices.class, check).create().startCommand(0, 1);
		waitFor(() -> notifications().size() == 2);
		Intent projects = null;
		for (Notification n : notifications())
			if (EthOSApp.NEW_PROJECTS.equals(tapped(n).getAction()))
				projects = tapped(n);
		assertEquals(ProjectsList.class.getName(), projects.getComponent().getClassName());
		// The list opened from that notification must already show River.
		ProjectsList list = Robolectric.buildActivity(ProjectsList.class, projects).setup().get();
		assertTrue(listed(list).contains("River"));
	}
}
