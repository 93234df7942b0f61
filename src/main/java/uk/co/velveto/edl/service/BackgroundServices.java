/*
 * IntentService worker that, for each intent, starts a fetch of all projects and a fetch of
 * project invites, each with its own HttpResponse callback. A project result whose response string
 * ends with GetAllProjects.NEW_PROJECTS_ADDED is stored as pending projects in DataModel and
 * raises a notification; each successful invite result is stored as pending invites, committed and
 * notified. Failures are only logged. Both notifications open ProjectsList, with an intent action
 * that tells it which kind of news arrived.
 */
package uk.co.velveto.edl.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.comms.GetAllProjectInvites;
import uk.co.velveto.edl.comms.GetAllProjects;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.ui.ProjectsList;
import uk.co.velveto.edl.ui.R;

public class BackgroundServices extends IntentService {

	/**
	 * Reassigned on every intent, so these hold only the requests of the latest one.
	 */
	private GetAllProjects _getProjects = null;
	private GetAllProjectInvites _getInvites = null;
	
	public BackgroundServices() {
		// IntentService handles intents one at a time on a worker thread with this name, so
		// onHandleIntent never runs on the UI thread.
		super("EthOSBackgroundThread");
	}

	/**
	 * Separate ids let the invite and project notifications be shown side by side; posting again
	 * with the same id replaces the earlier one.
	 */
	private static final int INVITES_NOTIFICATION_ID = 0;
	private static final int PROJECTS_NOTIFICATION_ID = 1;
		
	@Override
	protected void onHandleIntent(Intent intent) {
		_getProjects = new GetAllProjects(new HttpResponse() {
			
			@Override
			public void onResponseSuccess(String response, Map<String, Object> responseData) {
				// Only a fetch that added a project says so, and only that one notifies.
				if (response.endsWith(GetAllProjects.NEW_PROJECTS_ADDED))
					setupNewProjectsNotification(responseData);
			}
			
			@Override
			public void onResponseFailure(String response) {
				Log.v("EthOS", "Background task fail - " + response);
			}
		});
		
		_getInvites = new GetAllProjectInvites(new HttpResponse() {
			
			@Override
			public void onResponseSuccess(String response, Map<String, Object> responseData) {
				projectInvites(responseData);
			}
			
			@Override
			public void onResponseFailure(String response) {
				Log.v("EthOS", "Background task fail - " + response);
			}
		});
		
		_getProjects.begin();
		_getInvites.begin();
	}
	
	protected void projectInvites(Map<String, Object> responseData) {
		// The invite data is committed straight away, whereas setupNewProjectsNotification stores
		// the projects data without calling commitData.
		DataModel.loadDataModel(this).setPendingInvitesData(responseData);
		DataModel.commitData();
		NewNotification (getString(R.string.new_project_invitations_received),
							getString(R.string.new_project_invitation_received),
							"", EthOSApp.NEW_INVITES, INVITES_NOTIFICATION_ID, ProjectsList.class);
	}
	
	private void setupNewProjectsNotification(Map<String, Object> responseData) {
		DataModel.loadDataModel(this).setPendingProjectsData(responseData);
		NewNotification (getString(R.string.new_projects_received), getString(R.string.new_projects_received), "",
				EthOSApp.NEW_PROJECTS, PROJECTS_NOTIFICATION_ID, ProjectsList.class);
	}
	
	/**
	 * Builds a notification with the Notification constructor and setLatestEventInfo, adding the
	 * default sound. Because invite and project intents differ in action,
	 * PendingIntent.getActivity with request code 0 still yields a separate pending intent for
	 * each.
	 */
	private void NewNotification(String ticker, String title, String content, String action, int notId, Class<?> cls) {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		int icon = R.drawable.ethos_status;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, ticker, when);
		notification.defaults |= Notification.DEFAULT_SOUND;

		Context context = getApplicationContext();
		
		Intent notificationIntent = new Intent(this, cls);
		notificationIntent.setAction(action);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);

		notification.setLatestEventInfo(context, title, content,
				contentIntent);
		
		mNotificationManager.notify(notId, notification);
	}

}
