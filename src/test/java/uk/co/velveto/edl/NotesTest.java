/*
 * Exercises every kind of note screen against the local project service. Text, photo, video, audio
 * and barcode notes are created, then saved or sent, and the viewers show and resend them. The
 * device's camera, gallery and recorder are played by answer, which returns a result to the
 * request a screen last started. DeviceMedia maps the content URIs those results carry to files.
 * Uploads finish on worker threads, so assertUploaded waits until the note leaves SENDING, then
 * compares the uuid, MIME type and bytes the service holds with the local note and its file.
 */
package uk.co.velveto.edl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.velveto.edl.SignInTest.click;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Event;
import uk.co.velveto.edl.data.Note;
import uk.co.velveto.edl.data.PhotoNote;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.data.Tag;
import uk.co.velveto.edl.data.TextNote;
import uk.co.velveto.edl.ui.*;

/** Jobs 10 to 15: text, photo, video, audio and barcode notes, saved and sent, and their viewers. */
public class NotesTest extends AppTestBase {

	/**
	 * Seed for project 1 under the same key survey() signs in with. The refusal test seeds project
	 * 2 under a different key, and that send fails.
	 */
	private static final String SURVEY = "project|1|Survey||||KEY-JANE|||";

	/**
	 * Signs in and stores project 1 with two tags, two themes and two respondents in a fixed
	 * order. Item 1 of the tag dialog is therefore Transport and item 0 of the theme dialog is
	 * Health, as the text test checks.
	 */
	private static Project survey() {
		DataModel.retrieveData().setApiKey("KEY-JANE");
		Project p = addProject("1", "Survey");
		p.addTag(new Tag("Housing", "11"), false);
		p.addTag(new Tag("Transport", "12"), false);
		p.addTheme(new Tag("Health", "21"), false);
		p.addTheme(new Tag("Safety", "22"), false);
		p.addRespondent(new Tag("Ann", "31"), false);
		p.addRespondent(new Tag("Bob", "32"), false);
		return p;
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setClass lets one intent that carries only data open any screen class.
		return Robolectric.buildActivity(screen, intent.setClass(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	private static Intent forProject(String id) {
		// The project id appended to PROJECTVIEW_URI tells a note screen which project it starts
		// with.
		return new Intent().setData(Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, id));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static List<String> names(List<Tag> tags) {
		List<String> names = new ArrayList<>();
		for (Tag t : tags)
			names.add(t.getTagName());
		return names;
	}

	/** Opens a pick dialog with the button, ticks the item and confirms. */
	private static void pick(Activity a, int button, int item) {
		a.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// settle lets the dialog lay out its list first, so clickOnItem has a row to click.
		settle();
		shadowOf(dialog).clickOnItem(item);
		click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** Answers the request the screen last started, as the device's app would. */
	private static Intent answer(Activity a, int result, Uri data) {
		// Takes the request the screen started and answers it. A null URI sends a result with no
		// intent, as a cancelled app does.
		Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(request, result, data == null ? null : new Intent().setData(data));
		return request;
	}

	/**
	 * Files are written to the application's cache directory.
	 */
	private static File file(String name, byte[] content) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	/** Writes a picture of one colour to the file as PNG. */
	private static File picture(File f, int width, int height, int color) throws Exception {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Lossless PNG at quality 100 keeps the colour exact, so a single pixel of the shown
			// bitmap can be compared with it.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	private static void playable(String path) {
		// Registers the path with ShadowMediaPlayer with a 1000 ms duration, so the players in the
		// note screens can prepare it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(path)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	private void assertUploaded(Event e, File original) throws Exception {
		// Either success or failure ends the wait, which is why the state is asserted right after.
		waitFor(() -> e.getNote().getSendingState() != Note.SENDING);
		assertEquals("Sent", e.getState());
		stub.ProjectService.Event held = service.events.get(e.getEventID());
		assertEquals(e.getUuid(), held.fields.get("uuid"));
		assertEquals(e.getNote().getMimeType(), held.fields.get("mime_type"));
		// The file the service reassembled must match the source file byte for byte, so a lost or
		// reordered part fails here.
		assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(held.file));
	}

	@Test
	public void textNoteIsSavedWithItsChoices() {
		// With no project to add it to, the note is not reported saved.
		NewNote orphan = open(NewNote.class, new Intent());
		((EditText) orphan.findViewById(R.id.NoteText)).setText("Lost");
		// With no project stored, save must neither finish the screen nor show a toast.
		orphan.findViewById(R.id.NewNoteSaveButton).performClick();
		assertFalse(orphan.isFinishing());
		assertNull(ShadowToast.getTextOfLatestToast());

		Project p = survey();
		addProject("2", "River");
		// A known GPS fix makes the saved location text predictable: 51.5074 and -0.1278 format
		// with two decimals as lat:51.51 long:-0.13.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5074);
		here.setLongitude(-0.1278);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

		NewNote note = open(NewNote.class, new Intent());
		Spinner spinner = note.findViewById(R.id.NewNoteProjectSpinner);
		// The spinner's order is not assumed, so the position that holds River is found first.
		spinner.setSelection("River".equals(spinner.getItemAtPosition(0)) ? 0 : 1);
		// River has no respondents, so their button is hidden; switching to Survey, which has
		// some, shows it again.
		assertEquals(View.GONE, note.findViewById(R.id.selectRespondentsButton).getVisibility());
		spinner.setSelection("Survey".equals(spinner.getItemAtPosition(0)) ? 0 : 1);
		assertEquals(View.VISIBLE, note.findViewById(R.id.selectRespondentsButton).getVisibility());

		((EditText) note.findViewById(R.id.NoteText)).setText("Met the residents");
		// Each confirmed pick writes the chosen name followed by a comma into its text field.
		pick(note, R.id.SelectTags, 1);
		assertEquals("Transport,", text(note, R.id.TagsText));
		pick(note, R.id.SelectThemes, 0);
		assertEquals("Health,", text(note, R.id.ThemesText));
		pick(note, R.id.selectRespondentsButton, 1);
		assertEquals("Bob,", text(note, R.id.RespondentText));

		note.findViewById(R.id.SelectTags).performClick();
		// The tag dialog's neutral button opens the new-tag dialog, and the new tag is appended
		// after the project's two existing tags.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		AlertDialog newTag = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) newTag.findViewById(R.id.newTagText)).setText("Parking");
		click(newTag, DialogInterface.BUTTON_POSITIVE);
		assertEquals(List.of("Housing", "Transport", "Parking"), names(p.getTags()));

		note.findViewById(R.id.NewNoteSaveButton).performClick();
		assertEquals("Note saved", ShadowToast.getTextOfLatestToast());
		assertTrue(note.isFinishing());

		// After the restart, the note, its tags, theme, respondent and location must all come back
		// from storage, and a saved note stays Not Sent.
		AppStartTest.restart();
		Event e = DataModel.retrieveData().getProjectWithID("1").getEventAtIndex(0);
		assertEquals("Met the residents", ((TextNote) e.getNote()).getNoteText());
		assertEquals(List.of("Transport"), names(e.getTags()));
		assertEquals(List.of("Health"), names(e.getThemes()));
		assertEquals("Bob,", e.getRespondentString());
		assertEquals(String.format("lat:%.2f long:%.2f", 51.5074, -0.1278), e.getLocation());
		assertEquals("Not Sent", e.getState());
	}

	@Test
	public void textNoteIsSentInPartsOrFailsWhenRefused() throws Exception {
		// Project 2 is seeded under another key, so the second send in this test is refused by the
		// service.
		startService(SignInTest.JANE, SURVEY, "project|2|River||||KEY-SAM|||");
		Project p = survey();
		Project river = addProject("2", "River");
		river.addTag(new Tag("Plots", "41"), false);
		// A tiny fragment size forces the note through the multi-part upload loop instead of a
		// single part.
		DataModel.retrieveData().setFragmentSize(5);
		NewNote note = open(NewNote.class, forProject("2"));
		// The tag is picked while River is selected. After the switch to Survey, the event must
		// carry no tags, which the empty tags field below checks.
		pick(note, R.id.SelectTags, 0);
		Spinner spinner = note.findViewById(R.id.NewNoteProjectSpinner);
		spinner.setSelection("Survey".equals(spinner.getItemAtPosition(0)) ? 0 : 1);
		// 25 bytes make exactly five parts of five.
		((EditText) note.findViewById(R.id.NoteText)).setText("A note longer than a part");
		note.findViewById(R.id.NewNoteSendButton).performClick();
		Event sent = p.getEventAtIndex(0);
		// The state reads Sending as soon as the button is clicked, before the worker finishes.
		assertEquals("Sending", sent.getState());
		assertEquals(5, sent.getNote().getNumberOfResourceParts());
		assertUploaded(sent, new File(sent.getNote().getFileName()));
		// The service must have received one request per part.
		assertEquals(5, service.events.get(sent.getEventID()).parts.size());
		assertEquals("", service.events.get(sent.getEventID()).fields.get("tags"));

		note = open(NewNote.class, forProject("2"));
		((EditText) note.findViewById(R.id.NoteText)).setText("Not my project");
		note.findViewById(R.id.NewNoteSendButton).performClick();
		// The refused event stays on River, and its state turns to Failed to Send once the worker
		// gives up.
		Event refused = river.getEventAtIndex(0);
		waitFor(() -> refused.getNote().getSendingState() != Note.SENDING);
		assertEquals("Failed to Send", refused.getState());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoNoteFromCameraOrGalleryIsShownAndSent() throws Exception {
		startService(SignInTest.JANE, SURVEY);
		Project p = survey();
		File jpg = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png"), 200, 100, Color.BLUE);
		// DeviceMedia resolves this content URI back to the picture's path, as the gallery result
		// needs.
		Uri taken = DeviceMedia.add("images", jpg.getPath());

		NewPhoto photo = open(NewPhoto.class, forProject("1"));
		assertFalse(photo.findViewById(R.id.NewNoteSendButton).isEnabled());
		photo.findViewById(R.id.PhotoButton).performClick();
		// The positive button is the camera. Cancelling it must only show the toast.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answer(photo, Activity.RESULT_CANCELED, null).getAction());
		assertEquals("Picture was not taken or picked", ShadowToast.getTextOfLatestToast());

		photo.findViewById(R.id.PhotoButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		// The gallery answer carries the picked URI. The blue picture then appears and send
		// becomes enabled.
		Intent gallery = answer(photo, Activity.RESULT_OK, taken);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.ImageView01)).getDrawable();
		assertEquals(Color.BLUE, shown.getBitmap().getPixel(1, 1));
		assertTrue(photo.findViewById(R.id.NewNoteSendButton).isEnabled());

		// The camera writes the picture to the file it was given and answers with no data.
		photo.findViewById(R.id.PhotoButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
		// The output URI handed to the camera is looked up in DeviceMedia.files to find the file,
		// and a red picture is written there before the result arrives.
		File written = picture(new File(DeviceMedia.files.get(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))), 200, 100, Color.RED);
		shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
		shown = (BitmapDrawable) ((ImageView) photo.findViewById(R.id.ImageView01)).getDrawable();
		// A red pixel shows that the camera's file replaced the earlier gallery picture.
		assertEquals(Color.RED, shown.getBitmap().getPixel(1, 1));

		photo.findViewById(R.id.NewNoteSendButton).performClick();
		Event e = p.getEventAtIndex(0);
		assertTrue(e.getNote() instanceof PhotoNote);
		// The uploaded bytes must match the camera's file, the last picture taken.
		assertUploaded(e, written);
	}

	@Test
	public void videoNoteIsRecordedPlayedAndSaved() throws Exception {
		Project p = survey();
		File clip = file("clip.mp4", new byte[] {1, 2, 3});
		// Makes the clip playable, so the Play button can start it.
		playable(clip.getPath());
		NewVideo video = open(NewVideo.class, forProject("1"));
		video.findViewById(R.id.VideoButton).performClick();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The video comes back as a content URI, which the screen resolves to the clip's path, as
		// the saved file name later shows.
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answer(video, Activity.RESULT_OK, DeviceMedia.add("video", clip.getPath())).getAction());
		View play = video.findViewById(R.id.Play);
		assertEquals(View.VISIBLE, play.getVisibility());
		play.performClick();
		// Play stays disabled while the clip is playing.
		assertFalse(play.isEnabled());
		video.findViewById(R.id.NewNoteSaveButton).performClick();
		// The saved note keeps the resolved file path and the type video/mp4.
		assertEquals(clip.getPath(), p.getEventAtIndex(0).getNote().getFileName());
		assertEquals("video/mp4", p.getEventAtIndex(0).getNote().getMimeType());
	}

	@Test
	public void audioNoteIsRecordedPlayedAndSent() throws Exception {
		startService(SignInTest.JANE, SURVEY);
		Project p = survey();
		File sound = file("sound.amr", "#!AMR sound".getBytes());
		playable(sound.getPath());
		NewAudio audio = open(NewAudio.class, forProject("1"));
		audio.findViewById(R.id.Record).performClick();
		// A cancelled recording shows a toast and leaves send disabled.
		answer(audio, Activity.RESULT_CANCELED, null);
		assertEquals("Audio was not recorded or picked", ShadowToast.getTextOfLatestToast());
		assertFalse(audio.findViewById(R.id.NewNoteSendButton).isEnabled());
		audio.findViewById(R.id.Record).performClick();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, answer(audio, Activity.RESULT_OK, DeviceMedia.add("audio", sound.getPath())).getAction());
		audio.findViewById(R.id.Play).performClick();
		assertFalse(audio.findViewById(R.id.Play).isEnabled());
		audio.findViewById(R.id.NewNoteSendButton).performClick();
		// The upload must carry the recorded file's bytes unchanged.
		assertUploaded(p.getEventAtIndex(0), sound);
	}

	@Test
	public void scannedBarcodeBecomesANoteAndAnInviteIsAccepted() throws Exception {
		startService(SignInTest.JANE, SURVEY, "project|2|River|Clean-up|Trust|0|KEY-SAM|||",
				"invitation|7|TOKEN-RIVER|KEY-JANE|2|Come and help");
		Project p = survey();
		MainScreen pad = open(MainScreen.class, new Intent());
		pad.findViewById(R.id.barcode).performClick();
		// A product barcode scanned from the launch pad must open NewBarcode rather than sign in
		// or join anything.
		QrSignInTest.answerScan(pad, "EAN_13", "5012345678900");
		Intent barcode = shadowOf(pad).getNextStartedActivity();
		assertEquals(NewBarcode.class.getName(), barcode.getComponent().getClassName());
		NewBarcode note = open(NewBarcode.class, barcode);
		// Format and contents each end with a newline in the note text.
		assertEquals("EAN_13\n5012345678900\n", text(note, R.id.NoteText));
		note.findViewById(R.id.NewNoteSaveButton).performClick();
		assertEquals("EAN_13\n5012345678900\n", ((TextNote) p.getEventAtIndex(0).getNote()).getNoteText());

		pad.findViewById(R.id.barcode).performClick();
		// A QR code holding invite JSON is acted on directly: the project is joined on the service
		// and stored on the phone instead of becoming a note.
		QrSignInTest.answerScan(pad, "QR_CODE", "{\"type\":\"invite\",\"ethosApiKey\":\"KEY-JANE\",\"project\":2,"
				+ "\"token\":\"TOKEN-RIVER\",\"info_req\":0,\"invite\":{\"invite_msg\":\"Come and help\",\"sender_name\":\"Sam\",\"sender_email\":\"s@x\"}}");
		waitFor(() -> DataModel.retrieveData().getProjectWithID("2") != null);
		assertTrue(service.projects.get("2").members.contains("KEY-JANE"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Any activity started after the invite must have no component, so no note screen opened
		// for it.
		for (Intent started; (started = shadowOf(pad).getNextStartedActivity()) != null; )
			assertEquals(null, started.getComponent());
	}

	private static Intent event(int index) {
		// The path names project 1 and the event's index in the order the events were added to it.
		return new Intent().setData(Uri.withAppendedPath(EthOSApp.EVENTVIEW_URI, "Project/1/Event/" + index));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void viewersShowTheNoteAndSendIt() throws Exception {
		startService(SignInTest.JANE, SURVEY);
		Project p = survey();
		Event text = new Event(new TextNote("Met the residents"), p);
		text.setDescription("Visit");
		text.addTag(new Tag("Housing"));
		text.addTheme(new Tag("Health"));
		p.addEvent(text);
		File png = picture(new File(RuntimeEnvironment.getApplication().getCacheDir(), "seen.png"), 800, 600, Color.BLUE);
		Event photo = new Event(new PhotoNote(png.getPath()), p);
		// Marked as sent, so its viewer must hide the send button.
		photo.getNote().setSendingState(Note.SENT_SUCCESS);
		p.addEvent(photo);
		File clip = file("seen.mp4", new byte[] {1});
		playable(clip.getPath());
		p.addEvent(new Event(new uk.co.velveto.edl.data.VideoNote(clip.getPath()), p));
		p.addEvent(new Event(new uk.co.velveto.edl.data.AudioNote(clip.getPath()), p));

		// The project's event list draws the photo's thumbnail.
		View list = open(ProjectDetail.class, forProject("1")).findViewById(R.id.EventsList);
		// Drawing the list into a bitmap makes its rows render, including the photo's thumbnail.
		list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));

		ViewTextNote viewer = open(ViewTextNote.class, event(0));
		assertEquals("Visit", text(viewer, R.id.TitleText));
		// No location fix is set in this test, so the viewer shows 0.00 for both coordinates.
		assertEquals(String.format("lat:%.2f long:%.2f", 0.0, 0.0), text(viewer, R.id.LocationText));
		assertEquals(text.getNote().getDate().toGMTString(), text(viewer, R.id.DateText));
		assertEquals("Not Sent", text(viewer, R.id.StatusText));
		assertEquals("Health,", text(viewer, R.id.ThemesText));
		assertEquals("Housing,", text(viewer, R.id.TagsText));
		assertEquals("Met the residents", text(viewer, R.id.NoteText));
		viewer.findViewById(R.id.SendButton).performClick();
		// Send finishes the viewer at once, and the upload continues on a worker until
		// assertUploaded sees it end.
		assertTrue(viewer.isFinishing());
		assertUploaded(text, new File(text.getNote().getFileName()));

		// Window focus is delivered as well as setup, as on a device once the screen appears,
		// before the shown picture is checked.
		ViewPhoto seen = Robolectric.buildActivity(ViewPhoto.class, event(1).setClass(RuntimeEnvironment.getApplication(), ViewPhoto.class))
				.setup().windowFocusChanged(true).get();
		assertEquals(View.GONE, seen.findViewById(R.id.SendButton).getVisibility());
		assertEquals(View.GONE, seen.findViewById(R.id.ThemesLayout).getVisibility());
		assertEquals(View.GONE, seen.findViewById(R.id.TagsLayout).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) seen.findViewById(R.id.ImageView01)).getDrawable()).getBitmap();
		// The corner is the white border round the picture, and the centre is the blue picture
		// itself.
		assertEquals(Color.WHITE, shown.getPixel(0, 0));
		assertEquals(Color.BLUE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

		for (Class<? extends Activity> player : List.of(ViewVideo.class, ViewAudioNote.class)) {
			// Index 2 is the video event and 3 the audio event, following the order they were
			// added.
			ActivityController<? extends Activity> playing = Robolectric.buildActivity(player,
					event(player == ViewVideo.class ? 2 : 3).setClass(RuntimeEnvironment.getApplication(), player)).setup();
			View play = playing.get().findViewById(R.id.Play);
			play.performClick();
			assertFalse(play.isEnabled());
			// Left while playing, the note can be played again on return.
			playing.pause().resume();
			assertTrue(play.isEnabled());
		}
	}
}
