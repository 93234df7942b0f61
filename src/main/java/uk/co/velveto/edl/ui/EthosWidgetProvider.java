package uk.co.velveto.edl.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class EthosWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		// Perform this loop procedure for each App Widget that belongs to this
		// provider
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];

			// Get the layout for the App Widget and attach an on-click listener
			// to each button
			RemoteViews views = new RemoteViews(context.getPackageName(),
					R.layout.ethos_appwidget);

			// Photo Camera

			Intent intent4 = new Intent(context, NewPhoto.class);
			intent4.setAction("ShowCamera");

			PendingIntent pendingIntentphoto = PendingIntent.getActivity(
					context, 0, intent4, 0);
			views.setOnClickPendingIntent(R.id.cameraButton,
					pendingIntentphoto);

			// Video / Movie Camera
			Intent intent5 = new Intent(context, NewVideo.class);
			intent5.setAction("ShowCamera");

			PendingIntent pendingIntentvideo = PendingIntent.getActivity(
					context, 0, intent5, 0);
			views.setOnClickPendingIntent(R.id.movieButton,
					pendingIntentvideo);

			// Note
			Intent intent6 = new Intent(context, NewNote.class);

			PendingIntent pendingIntentnote = PendingIntent
					.getActivity(context, 0, intent6, 0);
			views.setOnClickPendingIntent(R.id.notesButton,
					pendingIntentnote);

			// Sound
			Intent intent7 = new Intent(context, NewAudio.class);
			intent7.setAction("ShowAudio");
			PendingIntent pendingIntentSound = PendingIntent.getActivity(
					context, 0, intent7, 0);

			views.setOnClickPendingIntent(R.id.soundButton,
					pendingIntentSound);

			// Ethos Application
			Intent intent8 = new Intent(context, EthOSMain.class);
			intent8.setAction("ShowEthos");

			PendingIntent pendingIntentApp = PendingIntent.getActivity(
					context, 0, intent8, 0);
			views.setOnClickPendingIntent(R.id.ethosButton, pendingIntentApp);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

	}
}
