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

			Intent photoIntent = new Intent(context, NewPhoto.class);
			photoIntent.setAction("ShowCamera");

			PendingIntent pendingIntentphoto = PendingIntent.getActivity(
					context, 0, photoIntent, 0);
			views.setOnClickPendingIntent(R.id.cameraButton,
					pendingIntentphoto);

			// Video / Movie Camera
			Intent videoIntent = new Intent(context, NewVideo.class);
			videoIntent.setAction("ShowCamera");

			PendingIntent pendingIntentvideo = PendingIntent.getActivity(
					context, 0, videoIntent, 0);
			views.setOnClickPendingIntent(R.id.movieButton,
					pendingIntentvideo);

			// Note
			Intent noteIntent = new Intent(context, NewNote.class);

			PendingIntent pendingIntentnote = PendingIntent
					.getActivity(context, 0, noteIntent, 0);
			views.setOnClickPendingIntent(R.id.notesButton,
					pendingIntentnote);

			// Sound
			Intent audioIntent = new Intent(context, NewAudio.class);
			audioIntent.setAction("ShowAudio");
			PendingIntent pendingIntentSound = PendingIntent.getActivity(
					context, 0, audioIntent, 0);

			views.setOnClickPendingIntent(R.id.soundButton,
					pendingIntentSound);

			// Ethos Application
			Intent appIntent = new Intent(context, EthOSMain.class);
			appIntent.setAction("ShowEthos");

			PendingIntent pendingIntentApp = PendingIntent.getActivity(
					context, 0, appIntent, 0);
			views.setOnClickPendingIntent(R.id.ethosButton, pendingIntentApp);

			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}

	}
}
