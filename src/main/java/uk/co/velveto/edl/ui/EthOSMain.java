/*
 * Launcher activity that gets the user logged in and then hands off to MainScreen. At each create
 * it cancels the repeating alarm and checks for a stored API key. With no key, the user picks
 * between a QR barcode scanned by an external scanner app and a username/password dialog, which
 * fetches a key through a background HTTP task. A scanned JSON payload either registers a new user
 * or accepts a project invite. showProjects starts periodic project and invite polling once.
 * onDestroy stops that polling and sets a 15-minute alarm.
 */
package uk.co.velveto.edl.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.velveto.edl.comms.GetAllProjectInvites;
import uk.co.velveto.edl.comms.GetAllProjects;
import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.comms.ProjectInviteResponse;
import uk.co.velveto.edl.comms.RetrieveApiKey;
import uk.co.velveto.edl.comms.SiteDetails;
import uk.co.velveto.edl.comms.UpdateUserRequest;
import uk.co.velveto.edl.data.DataModel;
import uk.co.velveto.edl.data.ProjectInvites;
import uk.co.velveto.edl.data.ProjectInvitesPackage;
import uk.co.velveto.edl.data.UserDetails;
import uk.co.velveto.edl.service.BackgroundTasks;

public class EthOSMain extends Activity implements HttpResponse {
	/**
	 * Request code that lets onActivityResult tell scanner results apart from the MainScreen
	 * launch, which uses request code 0.
	 */
	static private int BARCODE_SCAN = 1235;
	/**
	 * Shared scheduler. onDestroy sets it to null and createBackgroundTasks fetches it again, but
	 * sendProjectInviteResponse and sendUserDetails use the field directly.
	 */
	private BackgroundTasks _backgroundTasks = BackgroundTasks
			.getTaskScheduler();
	/**
	 * Keeps createBackgroundTasks from registering the periodic tasks a second time; it goes back
	 * to false only when starting them throws.
	 */
	private boolean bBackgroundRunning = false;
	private Map<String, Object> _projectInviteData;
	private static final int PROJECT_INVITES = 1;

	/**
	 * Reset by showUserDetailsDialog and returned by it; no shown code sets it to true.
	 */
	private boolean bRetVal = false;
	/**
	 * Filled from the login dialog so onResponseSuccess can save it, and it refills the email
	 * field when login is retried.
	 */
	private String name = "";
	private String pwd = "";
	/**
	 * Cleared by showProjects; from then on onRestart finishes this activity.
	 */
	private boolean isStartup = true;

	private ProgressBar progressBar = null;
	/**
	 * First invitation from the latest invite poll; acceptProject and declineProject read its
	 * invite_id.
	 */
	private ProjectInvites invites;

	/**
	 * Initial-delay arguments for the scheduler: invites start at 10 and projects at 0, in the
	 * scheduler's own units.
	 */
	int initialGetInvitesTime = 10;
	int initialGetProjectsTime = 0;
	private static final int ALARM_ID = 6265; // identifies the alarm so it can
												// be cancelled

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setupSite();
		// The alarm set in onDestroy is cancelled at every create, so it only runs while this
		// activity is gone.
		killAlarmTask();
		// Logged in means a non-null, non-empty stored API key.
		if (!loggedIn()) {
			displayLoginChoiceDialog();

		} else {
			showProjects();
		}
	}

	private void setupSite() {
		LinearLayout siteLayout = (LinearLayout) findViewById(R.id.SiteLayout);
		// showChangeSite always returns false, so the site row is hidden even though its button is
		// still wired up.
		if (!showChangeSite())
			siteLayout.setVisibility(View.GONE);
		Button siteButton = (Button) findViewById(R.id.changeSite);
		EditText siteText = (EditText) findViewById(R.id.siteText);
		siteText.setText(SiteDetails.SITE_NAME);
		siteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Saves the typed site both in the static SiteDetails.SITE_NAME and in the
				// committed data model.
				SiteDetails.SITE_NAME = ((EditText) findViewById(R.id.siteText)).getText()
						.toString();
				DataModel.retrieveData().setSiteUrl(SiteDetails.SITE_NAME);
				DataModel.commitData();

			}
		});
		// show/hideProgressBar depend on this lookup, so setupSite must run before any login
		// request.
		progressBar = ((ProgressBar) findViewById(R.id.progressBar1));
		progressBar.setVisibility(View.GONE);
	}

	private boolean showChangeSite() {
		return false;
	}

	@SuppressWarnings("deprecation")
	private void displayLoginChoiceDialog() {

		// Backing out of the choice finishes the activity, so the user cannot get past it without
		// picking a login method.
		Dialog loginDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.loginChoice)
				.setPositiveButton(R.string.login_barcode,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								scanBarcode();
							}
						})
				.setNegativeButton(R.string.login_with_username,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								loginDialog();
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				}).create();

		loginDialog.show();

	}

	/**
	 * OK copies both fields into name and pwd before login, and onResponseFailure reopens this
	 * dialog with the email already filled in.
	 */
	protected void loginDialog() {
		// Set up the input
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.login, null);
		final EditText emailText = (EditText) layout.findViewById(R.id.editText1);
		final EditText pwdText = (EditText) layout.findViewById(R.id.editText2);
		emailText.setText(this.name);
		Dialog d = new AlertDialog.Builder(this).setTitle(R.string.login)
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						name = emailText.getText().toString();
						pwd = pwdText.getText().toString();
						login(name, pwd);

					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();

					}
				}).create();

		d.show();

	}

	protected void scanBarcode() {
		Intent intent;
		try {
			// Sends the scanner's SCAN action. If starting it throws, for example because no app
			// handles the action, the store page for the scanner opens instead, flagged NO_HISTORY
			// so it does not stay in the back stack.
			intent = new Intent("com.google.zxing.client.android.SCAN");
			startActivityForResult(intent, BARCODE_SCAN);
		} catch (Exception e) {
			// Scanner not installed; open its store page instead
			String zxingUrl = "market://details?id=com.google.zxing.client.android";
			intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(zxingUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
		}

	}

	private boolean loggedIn() {
		boolean retVal = false;
		if (DataModel.retrieveData().getApiKey() != null
				&& DataModel.retrieveData().getApiKey().length() > 0)
			retVal = true;

		return retVal;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Once showProjects has run, coming back to this activity (for example after MainScreen
		// finishes) closes it. During login it stays open.
		if (!isStartup)
			finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Foreground polling stops here and the alarm broadcast to AlarmReceiver takes over every
		// 15 minutes.
		BackgroundTasks.stopTaskScheduler();
		startAlarmTasks();
		_backgroundTasks = null;

	}

	public void login(final String user, final String password) {
		// This activity is both the context and the callback, so the result arrives in
		// onResponseSuccess or onResponseFailure.
		BackgroundTasks.getTaskScheduler().startHttpTask(
				new RetrieveApiKey(user, password), this, this);

		showProgressBar();
	}

	@Override
	public void onResponseSuccess(String response,
			Map<String, Object> responseData) {
		Log.v("EthOS", "Got api key response");
		// Only the name and password are saved here; this method does not store any key from the
		// response.
		DataModel.retrieveData().setUserName(name);
		DataModel.retrieveData().setPassword(pwd);
		DataModel.commitData();

		hideProgressBar();
		showProjects();

	}

	private void showProjects() {
		// Cleared before MainScreen starts, so onRestart will finish this activity when the user
		// returns.
		isStartup = false;
		createBackgroundTasks(initialGetInvitesTime, initialGetProjectsTime);
		Intent newIntent = new Intent(getBaseContext(), MainScreen.class);
		startActivityForResult(newIntent, 0);
	}

	@Override
	public void onResponseFailure(String response) {
		hideProgressBar();
		loginDialog();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only scanner results are handled. A non-QR format offers a rescan or username login, and
		// a cancel shows the login choice again.
		if (requestCode == BARCODE_SCAN) {
			if (resultCode == RESULT_OK) {
				String contents = data.getStringExtra("SCAN_RESULT");
				String format = data.getStringExtra("SCAN_RESULT_FORMAT");
				if (format.equalsIgnoreCase("QR_CODE"))
					parseQRBarcode(contents);
				else {
					Dialog d = new AlertDialog.Builder(this)
							.setTitle(R.string.invalid_barcode_format)
							.setMessage(R.string.try_again_)
							.setPositiveButton(R.string.login_barcode,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											scanBarcode();
										}
									})
							.setNegativeButton(R.string.login_with_username,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog, int which) {
											loginDialog();
										}
									}).create();

					d.show();

				}
			} else {
				// Cancelled: the choice is offered again.
				displayLoginChoiceDialog();
			}
		}
	}

	/**
	 * Expects JSON with type and ethosApiKey; info_req is optional and defaults to false. An
	 * invite also needs an int project and a token. A JSON error is only printed, with no dialog,
	 * and the method returns true in every case.
	 */
	private boolean parseQRBarcode(String contents) {
		try {
			JSONObject jso = new JSONObject(contents);
			String type = jso.getString("type");
			String failure = "";
			String apiKey = jso.getString("ethosApiKey");
			boolean info_req = false;
			try {
				info_req = jso.getBoolean("info_req");
			} catch (Exception e) {
				Log.v("EthOS", "info_req retrieval error" + e);
			}
			// True only when the scanned key matches the stored key and that stored key is
			// non-empty.
			boolean apiKeyExists = DataModel.retrieveData().getApiKey()
					.equals(apiKey)
					&& DataModel.retrieveData().getApiKey().length() > 0;
			// At this stage the request must either be for a new user or a
			// project invite.
			if (type.equalsIgnoreCase("invite")) {
				// Check to see that we're not already in this project
				Integer projId = jso.getInt("project");
				boolean projectExists = DataModel.retrieveData()
						.getProjectWithID(projId.toString()) != null;

				String inviteToken = jso.getString("token");
				// The same user is already logged in: the invite is accepted unless that project
				// id is already stored.
				if (apiKeyExists) {

					if (!projectExists) {
						sendProjectInviteResponse(inviteToken, true);
						showScanedProjectWelcomeDialog(
								getString(R.string.new_project), jso);
					} else {
						failure = getString(R.string.project_already_exists);
					}

				} else {
					// An empty stored key marks a new user; a different stored key leads to the
					// refusal below.
					if (DataModel.retrieveData().getApiKey().length() == 0) {
						// new user; may have new project attached.
						if (!projectExists) {
							boolean ok = true;
							// The details dialog does not block and returns false, so the welcome
							// is not shown here; its OK button calls showWelcomeAndSendResponse
							// itself.
							if (info_req) {
								ok = showUserDetailsDialog(jso, apiKey,
										inviteToken);
							}
							if (ok)
								showWelcomeAndSendResponse(jso, apiKey,
										inviteToken);
						} else {
							failure = getString(R.string.project_already_exists_please_clear_all_app_settings);
						}
					} else {
						failure = getString(R.string.sorry_no_invite_to_project);
					}

				}

			} else if (type.equalsIgnoreCase("registration")) {
				// A new user request
				if (DataModel.retrieveData().getApiKey().length() == 0) {
					// A registration is accepted only when no key is stored yet; otherwise it is
					// refused like an unknown type.
					boolean ok = true;
					if (info_req) {
						ok = showUserDetailsDialog(jso, apiKey, null);
					}

					if (ok)
						showWelcomeAndSendResponse(jso, apiKey, null);
				} else {
					failure = getString(R.string.not_a_project_invitation_or_registration);
				}
			} else {
				failure = getString(R.string.not_a_project_invitation_or_registration);
			}

			// Every rejected branch sets a failure message, which is shown in one alert with a
			// single OK button.
			if (failure.length() > 0) {
				Dialog d = new AlertDialog.Builder(this)
						.setTitle(R.string.alert_)
						.setMessage(failure)
						.setPositiveButton(android.R.string.ok, null)
						.setInverseBackgroundForced(true).create();
				d.show();

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The key is stored and committed before the invite response is sent, so that HTTP task starts
	 * only after the key is saved.
	 */
	public void showWelcomeAndSendResponse(final JSONObject jso,
			String apiKey, final String inviteToken) {
		DataModel.retrieveData().setApiKey(apiKey);
		DataModel.commitData();
		// inviteToken will be null for a registration.
		sendProjectInviteResponse(inviteToken, true);

		// An invite gets the project welcome. A registration gets a welcome titled with name,
		// which can be empty on the QR path. Both dialogs lead to showProjects.
		if (inviteToken != null) {
			showScanedProjectWelcomeDialog(getString(R.string.new_project), jso);

		} else {
			Dialog d = new AlertDialog.Builder(this)
					.setTitle(name)
					.setMessage(getString(R.string.welcome))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Dialog dismissed; show projects screen
									showProjects();
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showProjects();

						}
					}).create();
			d.show();
		}

	}

	private boolean showUserDetailsDialog(final JSONObject jso,
			final String apiKey, final String inviteToken) {
		bRetVal = false;
		// Set up the input
		LayoutInflater inflater = getLayoutInflater();
		View txtInputView = inflater.inflate(R.layout.enter_details_dialog,
				null);
		final EditText nameText = (EditText) txtInputView
				.findViewById(R.id.editText1);
		final EditText companyText = (EditText) txtInputView
				.findViewById(R.id.editText2);
		Dialog d = new AlertDialog.Builder(this).setTitle(R.string.app_name)
				.setMessage(R.string.enter_details).setView(txtInputView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// An empty name shows a toast and opens a fresh copy of this dialog, so
						// each invalid OK is followed by a new dialog.
						if (nameText.getText().toString().length() > 0) {
							// The key is stored first, as the details request sends it.
							showWelcomeAndSendResponse(jso, apiKey, inviteToken);
							sendUserDetails(nameText.getText().toString(),
									companyText.getText().toString());

						} else {
							// Reset dialog
							Toast.makeText(EthOSMain.this,
									R.string.please_enter_name, Toast.LENGTH_LONG).show();
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showUserDetailsDialog(jso,
											apiKey, inviteToken);
								}
							});
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {

					// Cancelling does nothing, so the scanned key is not stored and the welcome is
					// not shown.
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				}).create();
		d.show();

		return bRetVal;
	}

	private void sendProjectInviteResponse(final String invite_id,
			final boolean accepted) {
		// A null token (from a registration) sends nothing. After a successful acceptance the
		// projects are fetched once; a successful decline does nothing more.
		if (invite_id != null) {
			_backgroundTasks.startHttpTask(new ProjectInviteResponse(invite_id,
					accepted), this, new HttpResponse() {
				@Override
				public void onResponseSuccess(String response,
						Map<String, Object> responseData) {
					if (accepted)
						getProject();
				}
				@Override
				public void onResponseFailure(String response) {
				}
			});
		}
	}

	/**
	 * One-off project fetch whose callbacks only log the result.
	 */
	protected void getProject() {
		BackgroundTasks.getTaskScheduler().startHttpTask(new GetAllProjects(),
				this, new HttpResponse() {
					@Override
					public void onResponseSuccess(String response,
							Map<String, Object> responseData) {
						Log.v("EthOS", "getProject task success");
					}

					@Override
					public void onResponseFailure(String response) {
						Log.v("EthOS", "Background task fail - " + response);
					}
				});
	}

	private void sendUserDetails(String name, String company) {
		// Splits on single spaces: only the first two words are kept. For example, "Ann Lee Smith"
		// gives first name Ann and surname Lee, and "Ann" gives an empty surname.
		String[] names = name.split(" ");
		String firstName = names[0];
		String surname = "";
		if (company == null)
			company = "";
		if (names.length > 1)
			surname = names[1];
		// Saved locally first, then marked as sent to the web only if the update request succeeds.
		DataModel.retrieveData().setUser(
				new UserDetails(firstName, surname, company));
		DataModel.saveDataModel();
		_backgroundTasks.startHttpTask(new UpdateUserRequest(firstName,
				surname, company), this, new HttpResponse() {
			@Override
			public void onResponseSuccess(String response,
					Map<String, Object> responseData) {
				Log.v("EthOS", "UpdateUserRequest task success");
				DataModel.retrieveData().setUserSentToWeb();
				DataModel.saveDataModel();

			}

			@Override
			public void onResponseFailure(String response) {
				Log.v("EthOS", "UpdateUserRequest Background task fail - "
						+ response);
			}
		});

	}

	private void showScanedProjectWelcomeDialog(String name, JSONObject jso) {
		String inviteMsg = "";
		String invitee = "";
		String inviteeEmail = "";
		try {
			// A missing field stops the reads here, so every field after it stays an empty string
			// in the message.
			JSONObject invite = jso.getJSONObject("invite");
			inviteMsg = invite.getString("invite_msg");
			invitee = invite.getString("sender_name");
			inviteeEmail = invite.getString("sender_email");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Dialog d = new AlertDialog.Builder(this)
				.setTitle(name)
				.setMessage(
						inviteMsg + getString(R.string.by) + invitee + "\n"
								+ inviteeEmail)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								showProjects();
							}
						}).create();

		d.show();
	}

	void showProgressBar() {
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
	}

	void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Projects poll with period 300 and invites with period 600, each with its own initial delay.
	 * The flag is set only after both are registered.
	 */
	private void createBackgroundTasks(int initialGetInvitesTime,
			int initialGetProjectsTime) {
		try {
			if (_backgroundTasks == null)
				_backgroundTasks = BackgroundTasks.getTaskScheduler();

			// (Re)start the ethos repeating tasks
			if (!bBackgroundRunning) {
				_backgroundTasks.startPeriodHttpTask(new GetAllProjects(),
						this, new HttpResponse() {
							@Override
							public void onResponseSuccess(String response,
									Map<String, Object> responseData) {
								try {
									Log.v("EthOS", "Got projects response of "
											+ response);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResponseFailure(String response) {
								Log.v("EthOS", "Background task fail - "
										+ response);
							}
						}, initialGetProjectsTime, 300);

				_backgroundTasks.startPeriodHttpTask(new GetAllProjectInvites(),
						this, new HttpResponse() {
							@Override
							public void onResponseSuccess(String response,
									Map<String, Object> responseData) {
								try {
									// projectInvites throws on an empty invite list (get(0)); the
									// exception is caught here and printed.
									projectInvites(responseData);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onResponseFailure(String response) {
								projectInvitesFail(response);
							}
						}, initialGetInvitesTime, 600);

				bBackgroundRunning = true;
			}

		} catch (Exception e) {
			Log.e("EthOS", "Error starting background task " + e);
			bBackgroundRunning = false;

		}
	}

	/**
	 * Invite poll failures are ignored.
	 */
	protected void projectInvitesFail(String response) {
	}

	protected void projectInvites(Map<String, Object> responseData) {

		_projectInviteData = responseData;

		// Only the first invitation is shown. Every poll that returns invites opens another
		// accept/decline dialog.
		invites = ((ProjectInvitesPackage) _projectInviteData
				.get(ProjectInvitesPackage.ProjectInvitesData))
				.getInvitedProjects().get(0);

		String title = getString(R.string.project_invitation);
		final String projectInviteMessage = invites.invite_msg;

		Dialog d = new AlertDialog.Builder(this)
				.setTitle(title)
				.setPositiveButton(R.string.accept,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								acceptProject();
							}
						})
				.setNegativeButton(R.string.decline,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								declineProject();

							}
						}).setMessage(projectInviteMessage).create();

		d.show();
	}

	protected void declineProject() {
		sendProjectInviteResponse(invites.invite_id, false);
	}

	protected void acceptProject() {
		sendProjectInviteResponse(invites.invite_id, true);
	}

	/**
	 * RTC_WAKEUP fires 15 minutes from now and every 15 minutes after. The same request code and
	 * FLAG_UPDATE_CURRENT reuse a single PendingIntent rather than adding a second alarm.
	 */
	public void startAlarmTasks() {

		Intent intent = new Intent(this, AlarmReceiver.class);

		PendingIntent sender = PendingIntent.getBroadcast(this, ALARM_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		// Start the alarm for 15 mins
		am.setRepeating(AlarmManager.RTC_WAKEUP,
				System.currentTimeMillis() + AlarmManager.INTERVAL_FIFTEEN_MINUTES,
				AlarmManager.INTERVAL_FIFTEEN_MINUTES, sender);

	}

	/**
	 * Rebuilds a PendingIntent with the same request code and target as startAlarmTasks, so cancel
	 * matches the alarm set there.
	 */
	private void killAlarmTask() {
		Intent intent = new Intent(this, AlarmReceiver.class);

		PendingIntent sender = PendingIntent.getBroadcast(this, ALARM_ID,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
	}
}
