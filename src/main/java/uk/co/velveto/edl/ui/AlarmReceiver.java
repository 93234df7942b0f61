/*
 * Handles an alarm broadcast by fetching the user's pending project invitations on a new thread
 * while also starting BackgroundServices. When the invitations request succeeds, the response map
 * is saved in DataModel and committed, then a notification that opens ProjectsList with the
 * NEW_INVITES action is posted. A failed request is only logged. The context from onReceive is
 * kept in a field so the response callback can reach resources and system services after onReceive
 * has returned.
 */
package uk.co.velveto.edl.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.comms.GetAllProjectInvites;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.service.BackgroundServices;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Set on each onReceive and read later from the response callback and NewNotification.
     */
    Context _context;
    private static final int INVITES_NOTIFICATION_ID = 0;

    private GetAllProjectInvites _getInvites = null;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        _context = context;

        try
        {
            // The network request runs off the thread that calls onReceive; an exception thrown
            // inside this thread is not caught by the surrounding try.
            Thread getInvitesThread = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    getProjectsAndInvites();
                }
            });

            getInvitesThread.start();
            // The service fetches the projects and posts the new-projects notification.
            context.startService(new Intent(context, BackgroundServices.class));
        }
        catch (Exception e)
        {
            Log.v("EthOS", "Exception in AlarmRrceiver " + e);
        }
    }

    private void getProjectsAndInvites()
    {
        // The callback given here decides the outcome: success stores and announces the
        // invitations, failure only writes to the log.
        _getInvites = new GetAllProjectInvites(new HttpResponse()
        {
            @Override
            public void onResponseSuccess(String response, Map<String, Object> responseData)
            {
                projectInvites(responseData);
            }

            @Override
            public void onResponseFailure( String response )
            {
                Log.v("EthOS", "Background task fail - " + response);
            }
        });

        _getInvites.begin();
}

    protected void projectInvites( Map<String, Object> responseData )
    {
        // Store the invitations data here as it they will be linked to the notification.
        DataModel.loadDataModel(_context).setPendingInvitesData(responseData);
        // The data is committed before the notification is posted, so it is already saved by the
        // time the user can tap it.
        DataModel.commitData();

        // Uses the fixed id INVITES_NOTIFICATION_ID, so each new invites notification replaces the one
        // already shown.
        NewNotification(_context.getString(R.string.new_project_invitations_received),
                _context.getString(R.string.new_project_invitation_received),
                "",
                EthOSApp.NEW_INVITES,
                INVITES_NOTIFICATION_ID,
                ProjectsList.class);
    }

    private void NewNotification( String ticker, String title, String content, String action, int notificationId, Class<?> activityClass )
    {
        NotificationManager mNotificationManager = (NotificationManager) _context.getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = R.drawable.ethos_status;
        long when = System.currentTimeMillis();
        // The ticker text is set here; the title, content and tap intent are attached below.
        Notification notification = new Notification(icon, ticker, when);

        notification.defaults |= Notification.DEFAULT_SOUND;
        Context context = _context.getApplicationContext();
        Intent notificationIntent = new Intent(_context, activityClass);
        // The action tells the opened activity what launched it; on the invites path it is
        // EthOSApp.NEW_INVITES.
        notificationIntent.setAction(action);

        // Request code 0 and flags 0 mean a later notification with the same activity and action
        // gets the matching existing PendingIntent rather than a distinct one.
        PendingIntent contentIntent = PendingIntent.getActivity(_context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, title, content, contentIntent);

        mNotificationManager.notify(notificationId, notification);
    }

}
