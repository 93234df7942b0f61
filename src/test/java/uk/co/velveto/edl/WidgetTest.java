/*
 * Checks each of the home-screen widget's five buttons. Each click must start the expected screen,
 * and that screen, when built from the same intent, must start the expected device action or
 * nothing.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.velveto.edl.ui.*;

/** Job 18: the home-screen widget's five buttons. */
public class WidgetTest extends AppTestBase {

	@Test
	public void widgetButtonsOpenTheirScreens() throws Exception {
		addProject("1", "Survey");
		// Registers DeviceMedia under "media", the authority MediaStore uses, before the media
		// screens open.
		Robolectric.setupContentProvider(DeviceMedia.class, "media");
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager widgets = AppWidgetManager.getInstance(app);
		View widget = shadowOf(widgets).getViewFor(shadowOf(widgets).createWidget(EthosWidgetProvider.class, R.layout.ethos_appwidget));

		// These three arrays run in parallel: button i opens screens[i], which then starts
		// devices[i]. For example, cameraButton opens NewPhoto, which starts ACTION_IMAGE_CAPTURE.
		// A null entry means the screen starts no activity.
		int[] buttons = {R.id.cameraButton, R.id.movieButton, R.id.notesButton, R.id.soundButton, R.id.ethosButton};
		Class<?>[] screens = {NewPhoto.class, NewVideo.class, NewNote.class, NewAudio.class, EthOSMain.class};
		String[] devices = {MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE, null,
				MediaStore.Audio.Media.RECORD_SOUND_ACTION, null};
		for (int i = 0; i < buttons.length; i++) {
			widget.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only its own
			// button's start.
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), opened.getComponent().getClassName());
			// The screen is built from the exact intent the widget sent, so it sees the same
			// extras and data.
			Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), opened).setup().get();
			Intent device = shadowOf(screen).getNextStartedActivity();
			assertEquals(devices[i], device == null ? null : device.getAction());
		}
	}
}
