/*
 * Launch-pad screen whose six image buttons lead to project browsing, barcode scanning and four
 * note-capture screens. The capture buttons show a toast instead of starting anything while the
 * shared DataModel holds no projects. A scan result comes back through onActivityResult. QR codes
 * are first tried as JSON invitations in parseQRBarcode, and anything not parsed that way becomes
 * a barcode note. An accepted invite may store the scanned API key, sends an accept response
 * through the background task scheduler and shows a welcome dialog. On server success the accept
 * response triggers a refetch of all projects.
 */
package uk.co.velveto.edl.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.velveto.edl.app.EthOSApp;
import uk.co.velveto.edl.comms.GetAllProjects;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.comms.ProjectInviteResponse;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.Project;
import uk.co.velveto.edl.service.BackgroundTasks;

public class MainScreen extends EthOSBaseActivity {

	/**
	 * Request code that marks the scanner result; every other activity here is launched with
	 * request code 0.
	 */
	private int BARCODE_SCAN = 2468;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.launch_pad);
		hideActionButton(ACTION_BUTTON1);

		ImageButton projects = (ImageButton) findViewById(R.id.projects);
		ImageButton scanBarcode = (ImageButton) findViewById(R.id.barcode);
		ImageButton photo = (ImageButton) findViewById(R.id.photo);
		ImageButton video = (ImageButton) findViewById(R.id.video);
		ImageButton text = (ImageButton) findViewById(R.id.text);
		ImageButton audio = (ImageButton) findViewById(R.id.audio);

		projects.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				projectSelected();
			}

		});

		scanBarcode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				scanBarcode();
			}

		});

		photo.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				photo();
			}

		});

		video.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				video();
			}

		});

		text.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				text();
			}

		});

		audio.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				audio();
			}

		});

	}

	/**
	 * Same guard as the other three capture handlers: with an empty project set only the toast
	 * appears and no capture screen starts.
	 */
	protected void audio() {
		if (DataModel.retrieveData().getProjects().isEmpty())
			Toast.makeText(this, R.string.no_projects, Toast.LENGTH_LONG).show();
		else
			MediaActivities.startNewAudioActivity(this);
	}

	protected void text() {
		if (DataModel.retrieveData().getProjects().isEmpty())
			Toast.makeText(this, R.string.no_projects, Toast.LENGTH_LONG).show();
		else
			MediaActivities.startNewNoteActivity(this);
	}

	protected void video() {
		if (DataModel.retrieveData().getProjects().isEmpty())
			Toast.makeText(this, R.string.no_projects, Toast.LENGTH_LONG).show();
		else
			MediaActivities.startNewVideoActivity(this);
	}

	protected void photo() {
		if (DataModel.retrieveData().getProjects().isEmpty())
			Toast.makeText(this, R.string.no_projects, Toast.LENGTH_LONG).show();
		else
			MediaActivities.startNewPhotoActivity(this);
	}

	/**
	 * startActivity throws ActivityNotFoundException when no app handles the scan action, and the
	 * catch then opens the scanner's store page. NO_HISTORY keeps that store page off the back
	 * stack.
	 */
	protected void scanBarcode() {
		try {
			Intent newIntent = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(newIntent, BARCODE_SCAN);

		} catch (Exception e) {
			// no scanner installed, open its market page instead
			String zxingUrl = "market://details?id=com.google.zxing.client.android";
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(zxingUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}
	}

	/**
	 * Picks the screen by project count. A null model only shows an alert toast. Exactly one
	 * project opens its detail view directly. Zero or several projects open the list.
	 */
	protected void projectSelected() {

		if (DataModel.retrieveData() == null)
			Toast.makeText(this, R.string.alert_, Toast.LENGTH_LONG).show();

		else if (DataModel.retrieveData().getProjects().size() == 1) {

			Intent newIntent = new Intent(getBaseContext(), ProjectDetail.class);

			// The collection is turned into an array just to take its single element, so the
			// collection's ordering does not matter here.
			Project p = (Project) DataModel.retrieveData().getProjects().toArray()[0];

			// The detail screen is addressed by a URI made of PROJECTVIEW_URI with the project's
			// API id appended, e.g. base URI plus "/42".
			Uri uri = Uri.withAppendedPath(EthOSApp.PROJECTVIEW_URI, p.getProjectpApiID());
			newIntent.setData(uri);

			startActivityForResult(newIntent, 0);

		} else {

			Intent newIntent = new Intent(getBaseContext(), ProjectsList.class);

			startActivityForResult(newIntent, 0);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the scan request is handled; results of activities started with code 0 fall through
		// untouched.
		if (requestCode == BARCODE_SCAN) {
			// return from the barcode scan
			if (resultCode == RESULT_OK) {

				Log.i("EthOS", "got barcode result " + data);

				String contents = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");

				// first see if it's a QR code, as there's special
				// handling we can do...
				boolean doWeCreateOrdinaryDialog = true;
				// parseQRBarcode returns true whenever the contents parsed as the expected JSON,
				// even if it then showed a failure dialog. Only non-JSON QR codes and non-QR
				// formats reach createBarcodeEvent.
				if (format.equalsIgnoreCase("QR_CODE")) {
					doWeCreateOrdinaryDialog = !parseQRBarcode(contents);
				}

				if (doWeCreateOrdinaryDialog)
					createBarcodeEvent(format, contents);
			}
		}
	}

	private void createBarcodeEvent(String format, String contents) {
		MediaActivities.startNewBarcodeActivity(this, format, contents);
	}

	/**
	 * Parse the barcode JSON and handle project invitations.
	 */
	private boolean parseQRBarcode(String contents) {
		// check if JSON format
		boolean retVal = false;
		try {
			// A non-JSON string, a missing type, ethosApiKey or info_req key, or a non-integer
			// info_req throws JSONException. The method then returns false, so the scan becomes an
			// ordinary barcode note.
			JSONObject jso = new JSONObject(contents);
			// check type of barcode
			String type = jso.getString("type");
			// Empty means no error; any text set below is shown in one alert dialog after the
			// branches.
			String failure = "";
			String apiKey = jso.getString("ethosApiKey");
			boolean info_req = (jso.getInt("info_req") == 1);
			// Do we have a valid API key?
			final boolean isApiKeySet = 
				(DataModel.retrieveData().getApiKey().equals(apiKey)) &&
				(DataModel.retrieveData().getApiKey().length() > 0);

			if (type.equalsIgnoreCase("registration")) {

			} else if (type.equalsIgnoreCase("invite")) {
				// For an invite the stored key decides the case. A matching non-empty key accepts
				// if the project is unknown. An empty stored key adopts the scanned key, then
				// accepts. A different non-empty key refuses.
				Integer projId = jso.getInt("project");
				// The project id is looked up as a string, e.g. 7 becomes "7".
				boolean projectExists = DataModel.retrieveData().getProjectWithID(projId.toString()) != null;
				String inviteToken = jso.getString("token"); // token to be passed
															// back too!
				if (isApiKeySet) {
					if (!projectExists) {
						sendProjectInviteResponse(inviteToken, true); // accepted.
						// Inform the user that we will add a new project called ...
						// name of the project? not in the json at this point
						showScanedProjectWelcomeDialog(getString(R.string.new_project), jso);
					} else
						failure = getString(R.string.project_already_exists);
				} else if (DataModel.retrieveData().getApiKey().length() == 0) {
					// no key set
					if (!projectExists) {
						boolean ok = true;
						if (info_req) {
							ok = showUserDetailsDialog(apiKey);
						}
						if (ok) {
							// Committing persists the scanned key, so a later invite carrying the
							// same key takes the isApiKeySet branch instead.
							DataModel.retrieveData().setApiKey(apiKey);
							DataModel.commitData();
							sendProjectInviteResponse(inviteToken, true); // accepted.
							// Inform the user that we will add a new project called ...
							// name of the project? not in the json at this point
							showScanedProjectWelcomeDialog(getString(R.string.new_project), jso);
						}
					} else {
						failure = getString(R.string.project_already_exists);
					}
				} else {
					failure = getString(R.string.sorry_no_invite_to_project);
				}
			} else {
				failure = getString(R.string.not_a_project_invitation_or_registration);
			}
			if (failure.length() > 0) {
				Dialog d = new AlertDialog.Builder(this).setTitle(R.string.alert_).setMessage(failure).setPositiveButton(android.R.string.ok, null)
						.setInverseBackgroundForced(true).create();
				d.show();
			}
			// Set for every parsed payload, failures included, so the caller does not also create
			// a barcode note.
			retVal = true;
		}
		catch (JSONException e) {
			retVal = false;
			e.printStackTrace();
		}
		return retVal;
	}

	private boolean showUserDetailsDialog(String apiKey) {
		// not implemented yet, always accepts
		return true;
	}

	private void showScanedProjectWelcomeDialog(String name, JSONObject jso) {
		String inviteMsg = "";
		String invitee = "";
		String inviteeEmail = "";
		try {
			// If the invite object or any of its three fields is missing, the exception is
			// printed. Fields read before it keep their values and the rest stay empty, so the
			// dialog still appears.
			JSONObject invite = jso.getJSONObject("invite");
			inviteMsg = invite.getString("invite_msg");
			invitee = invite.getString("sender_name");
			inviteeEmail = invite.getString("sender_email");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// build up the message
		Dialog d = new AlertDialog.Builder(this).setTitle(name).setMessage(inviteMsg + "\n" + getString(R.string.by) + invitee + "\n" + inviteeEmail)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						// OK reuses projectSelected, which opens detail or list according to the
						// project count at that moment.
						projectSelected();
					}
				}).create();
		d.show();
	}

	protected void projectRejected() {

	}

	/**
	 * accepted is final so the anonymous callback can read it. Only an accepted invite leads to a
	 * project refetch, and a failed response is ignored.
	 */
	private void sendProjectInviteResponse(String invite_id, final boolean accepted) {
		// Send the project invite response using our background thread; the scheduler is fetched
		// anew, as another screen's close stops the one this screen started with
		BackgroundTasks.getTaskScheduler().startHttpTask(new ProjectInviteResponse(invite_id, accepted),
				this, new HttpResponse() {

					public void onResponseSuccess(String response, Map<String, Object> responseData) {

						if (accepted)
							getProject();

					}

					@Override
					public void onResponseFailure(String response) {

					}
				});

	}
	

	/**
	 * Both outcomes are only logged; the callbacks themselves do not touch the data model.
	 */
	protected void getProject() {
		// Fetch all projects using our background thread
				BackgroundTasks.getTaskScheduler().startHttpTask(new GetAllProjects(),
						this, new HttpResponse() {

							public void onResponseSuccess(String response, Map<String, Object> responseData) {
								
								Log.v("EthOS", "getProject task success");

							}

							@Override
							public void onResponseFailure(String response) {
								Log.v("EthOS", "Background task fail - " + response);
							}
						});

			}

}
