/*
 * Drives the app's start screen. It loads stored credentials and project lists from shared
 * preferences, shows the terms dialog until the current version is accepted, and offers
 * registration or login when no credentials exist. Every server call goes through
 * myDownloadWebPageTask, which posts a JSON body of the form {"fun":..., "params":{...}} in the
 * background and passes the reply text to one of four callbacks chosen by its mode. Those
 * callbacks share ServerID and ServerSearch: a reply that is not JSON, or one saying the server is
 * inactive, moves ServerID to the next entry of the server arrays and repeats the same request
 * until the count runs out and the activity closes. Project data is kept in one preferences file
 * per project id, while the list of ids lives in the app's own file, joined by DivChars.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActivityStart extends Activity {

	/**
	 * Separator between project ids in the stored AppPrefsAllProjects string; onResume splits on
	 * it and calledupdateProjectInfo writes it after each id. split reads it as a regular
	 * expression, and every character in it matches itself literally.
	 */
	static final String DivChars = "#=#TZ#=#";
	static final String QRDivChar = "#";
	static final String AppPrefName = "Sim-Pay";
	static final String WWWprotocol = "https";
	/**
	 * Relative to the external storage root; the message popup reads cached logos from here when
	 * storage is mounted, otherwise from the app's cache directory.
	 */
	static final String LogoCachDir = "data/Sim-Pay-Logo-Cache";
	static final Integer ProjectUpMS = 300000; 	// 5 Minuten
	static final Boolean DebugMode = false;
	static final Boolean ReportWrongJson = false;
	/**
	 * Terms version the user must have accepted; onResume opens ShowAGB while the stored
	 * AppPrefsAgbAcceptedVer is lower, and accepting stores this value.
	 */
	static final Integer ActAgbVersion = 1;
	public static String Version = "0";

	private ImageButton btnMenuProjects, btnMenuPay, btnMenuCollect, btnMenuMessages, btnMenuSales, iBnSave;
	private TextView tVHead, tVActiveProject;
	private ImageView iVSettings, iVPLogo;
	private Dialog myDialog;

	public ImageManager imageManager;
	private File cacheDir;
	private SharedPreferences appPrefs;

	private String[] ServerDomains;
	private String[] ServerUrlUser;

	private String PrefPass, PrefUsername;
	private Boolean PrefUsernameByUser = false;
	/**
	 * PrefServerID is the server stored at registration; PrefProjectID picks which per-project
	 * preferences file onResume reads.
	 */
	private int PrefServerID = 0, PrefProjectID = 0, PrefAgbAccepted = 0;
	/**
	 * Ids of all known projects, parsed from PrefAllProjects; an empty list turns the pay, collect
	 * and sales buttons inactive and blocks pay and collect.
	 */
	private ArrayList<Integer> PrefAllProjectsIDs = new ArrayList<Integer>();
	private String PrefAllProjects = "", PrefProjectName = "", PrefProjectKey = "", PrefProjectLogofile = "";
	private long PrefProjectLastUp = 0;
	/**
	 * ServerID is the server currently asked, ServerMaxID the last valid index of ServerDomains,
	 * ServerSearch the number of failed attempts since the last success; all four reply callbacks
	 * share them.
	 */
	private int ServerID = 0, ServerMaxID = 0, ServerSearch = 0;
	/**
	 * Guards so that onResume, which runs again after every return from another activity, does not
	 * open the same window a second time.
	 */
	private Boolean showRequest = false, showPinWin = false, showMessageWin = false, showAGBWin = false;
	private String UserPin = "";
	private EditText EditTextPin;	

	private static Context mContext;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ActivityStart.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_start2);		

		tVHead = (TextView) findViewById(R.id.tVHead);
		// Tapping the greeting offers to log off: the delete button wipes stored data through
		// clearUserdata, the other button only closes the activity.
		tVHead.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				new AlertDialog.Builder(ActivityStart.this)
				.setMessage(R.string.StartLogoff)
				.setPositiveButton(getString(R.string.StartLogoffDelete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						clearUserdata();
					}})
					.setNegativeButton(getString(R.string.StartLogoffEnd), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}}).show();
			}
		});

		btnMenuProjects = (ImageButton) findViewById(R.id.bMenuProjects);
		btnMenuProjects.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent in = new Intent(ActivityStart.this,ActivityProjectAll.class);
				startActivity(in);
				overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			}});	

		btnMenuPay= (ImageButton) findViewById(R.id.bMenuPay);
		// Paying needs at least one known project but no network connection.
		btnMenuPay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (PrefAllProjectsIDs.size() == 0) {
					new AlertDialog.Builder(ActivityStart.this)
					.setMessage(R.string.PaymentNoProject)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.DialogOkBtn), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
				} else {
					Intent in = new Intent(ActivityStart.this, ActivityGeneratePayment.class);
					startActivity(in);
					overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
				}
			}});	

			btnMenuCollect = (ImageButton) findViewById(R.id.bMenuCollect);
			// Starts with the inactive image; initScreen swaps in the active one once credentials
			// and a network are present.
			btnMenuCollect.setImageResource(R.drawable.button_n_collect_inactive);
			// Collecting needs both a known project and a network, checked in that order, so
			// without projects the no-project message is shown even when offline.
			btnMenuCollect.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (PrefAllProjectsIDs.size() == 0) {
						new AlertDialog.Builder(ActivityStart.this)
						.setMessage(R.string.CollectNoProject)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.DialogOkBtn), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
					} else if (!isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) )) {
						new AlertDialog.Builder(ActivityStart.this)
						.setMessage(R.string.CollectnoInternet)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.DialogAbortBtn), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
							}
						}).show();
					} else {
						Intent in = new Intent(ActivityStart.this, ActivityReceivePayment.class);
						startActivity(in);
						overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
					}
				}});	

				btnMenuMessages = (ImageButton) findViewById(R.id.bMenuMessages);
				btnMenuMessages.setImageResource(R.drawable.button_messages_inactive);
				// The messages and sales pages open in WebviewActivity; the extra "wV" chooses the
				// page and "uID" and "sid" carry the stored username and password hash.
				btnMenuMessages.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						if (!isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ) )	{
							new AlertDialog.Builder(ActivityStart.this)
							.setMessage(R.string.noInternetAll)
							.setCancelable(false)
							.setPositiveButton(getString(R.string.DialogAbortBtn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							}).show();
						} else {
							Intent Webview = new Intent(ActivityStart.this, WebviewActivity.class);
							Bundle b = new Bundle();
							b.putString("wV", "Messages");
							b.putString("uID",PrefUsername);
							b.putString("sid",PrefPass);
							Webview.putExtras(b);
							startActivity(Webview);
							overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
						}
					}});	

					btnMenuSales = (ImageButton) findViewById(R.id.bMenuSales);
					btnMenuSales.setImageResource(R.drawable.button_sales_inactive);
					btnMenuSales.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Same network check as the messages button; only the "wV" value
							// differs.
							if (!isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ) )	{
								new AlertDialog.Builder(ActivityStart.this)
								.setMessage(R.string.noInternetAll)
								.setCancelable(false)
								.setPositiveButton(getString(R.string.DialogAbortBtn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).show();
							} else {
								Intent Webview = new Intent(ActivityStart.this, WebviewActivity.class);
								Bundle b = new Bundle();
								b.putString("wV", "Sales");
								b.putString("uID",PrefUsername);
								b.putString("sid",PrefPass);
								Webview.putExtras(b);
								startActivity(Webview);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
							}
						}});	

						ServerDomains = getResources().getStringArray(R.array.ServerDomains); 
						ServerUrlUser = getResources().getStringArray(R.array.ServerUrlUser);
						// Last valid index, e.g. three domains give 2; the rotation code wraps
						// back to 0 after it.
						ServerMaxID = ServerDomains.length - 1;
						// Reset at creation so a new activity instance starts a fresh count of
						// failed attempts.
						ServerSearch = 0;

						tVActiveProject = (TextView) findViewById(R.id.tVActiveProject);
						iVSettings = (ImageView) findViewById(R.id.iVSettings);
						iVPLogo = (ImageView) findViewById(R.id.iVPLogo);

						iVSettings.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent in = new Intent(ActivityStart.this,ActivitySettings.class);
								startActivity(in);
								overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);

							}});

	}

	/**
	 * Back opens the same log-off dialog as tapping the header, so the activity only closes
	 * through that dialog's buttons.
	 */
	public void onBackPressed() {
		tVHead.performClick();
	}

	public void onResume() {
		super.onResume();

		// Preferences are read again on every resume, so credentials saved by the login, settings
		// or registration flows show up without restarting the activity.
		appPrefs = getSharedPreferences(AppPrefName, MODE_PRIVATE);
		PrefUsername = appPrefs.getString("AppPrefsUser","");
		PrefUsernameByUser = appPrefs.getBoolean("AppPrefsUsernameByUser", false);
		PrefPass = appPrefs.getString("AppPrefsPass","");
		PrefServerID = appPrefs.getInt("AppPrefsServerID", 0);
		PrefProjectID = appPrefs.getInt("AppPrefsProjectID", 0);
		PrefAllProjects = appPrefs.getString("AppPrefsAllProjects", "");
		PrefProjectLastUp = appPrefs.getLong("AppPrefsAllProjectUpdate", 0);
		PrefAgbAccepted = appPrefs.getInt("AppPrefsAgbAcceptedVer", 0);

		// Example: "3#=#TZ#=#7#=#TZ#=#" splits to "3" and "7", since split drops the trailing
		// empty string. The list is rebuilt only when the stored string is non-empty, and a part
		// that is not a number makes parseInt throw.
		if (!PrefAllProjects.equals("")) {
			String[] PrefAllProjectsIDsTemp = PrefAllProjects.split(DivChars);
			PrefAllProjectsIDs.clear();
			if (PrefAllProjectsIDsTemp.length > 0) {
				for (int i=0;i<PrefAllProjectsIDsTemp.length;i++) {
					PrefAllProjectsIDs.add(Integer.parseInt(PrefAllProjectsIDsTemp[i]));
				}
			}
		}

		// The project file is named by the id as text; with no selected project the id 0 gives the
		// file "0", whose lookups return the empty defaults.
		SharedPreferences ProjectPrefs = getSharedPreferences(String.valueOf(PrefProjectID), MODE_PRIVATE);
		PrefProjectName = ProjectPrefs.getString("pName","");	
		PrefProjectKey = ProjectPrefs.getString("aKey","");
		PrefProjectLogofile = ProjectPrefs.getString("pLogofile","");

		// Server ID setzen
		if (PrefServerID > 0) ServerID = PrefServerID;

		// AGB prüfen..
		if (PrefAgbAccepted < ActAgbVersion) {
			// AGB wurden nicht bestätigt, also anzeigen.
			ShowAGB();
		}		

		// With credentials, the screen is drawn at once from stored data, and the online requests
		// refresh it when their replies arrive. Without credentials, a missing network ends the
		// app; otherwise the user is asked to register with a PIN or to log in.
		if (!PrefUsername.equals("") && !PrefPass.equals("")) {
			if (isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ) ) {
				getProjectsOnline();	// Server nach Infos fragen
				getLastMessage(); 		// Server nach der letzten aktuellen Message fragen
			}
			initScreen();
		} else {
			if (!isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ) ) {
				new AlertDialog.Builder(this)
				.setMessage(R.string.noInternet)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.DialogCloseBtn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				}).show();
			}
			else if (!showPinWin) {
				// Skipped once callNewUser has opened the PIN window, so a later resume does not
				// stack a second prompt over it.
				new AlertDialog.Builder(this)
				.setMessage(R.string.noUserData)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.DialogRegisterBtn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						callNewUser();
					}
				})
				.setNegativeButton(getString(R.string.DialogLogInBtn), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Login runs in its own activity; the next onResume reads whatever it
						// stored.
						Intent in = new Intent(ActivityStart.this,ActivityLogin.class);
						in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
						startActivity(in);
					}
				})
				.show();
			}
		}
	}

	/**
	 * Opens the non-cancelable terms popup in German when the device language is "de", otherwise
	 * in English; showAGBWin keeps later resumes from opening it again. Accepting stores
	 * ActAgbVersion both in preferences and in PrefAgbAccepted, and declining closes the activity.
	 */
	private void ShowAGB() {
		if (!showAGBWin) {
			myDialog = new Dialog(this);
			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			if (Locale.getDefault().getLanguage().equals("de")) myDialog.setContentView(R.layout.popup_agb_de);
			else myDialog.setContentView(R.layout.popup_agb_en);

			myDialog.setCancelable(false);
			myDialog.show();
			showAGBWin = true;

			ImageButton iBnClose = (ImageButton) myDialog.findViewById(R.id.iBnClose);
			iBnClose.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.cancel();
					SharedPreferences.Editor editor = appPrefs.edit();
					editor.putInt("AppPrefsAgbAcceptedVer", ActAgbVersion);
					editor.commit();
					PrefAgbAccepted = ActAgbVersion;
				}
			});

			ImageButton iBnCancel = (ImageButton) myDialog.findViewById(R.id.iBnCancel);
			iBnCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					myDialog.cancel();
					finish();
				}
			});

			// Scroll-Button, um ans Ende der AGB zu springen
			ImageView iVScrollEnd = (ImageView)myDialog.findViewById(R.id.iVScrollEnd);
			iVScrollEnd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Scrolls the terms text to its end in one step.
					ScrollView mainScrollView = (ScrollView) myDialog.findViewById(R.id.scrollView1);
					mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});

		}
	}

	/**
	 * Deletes the app preferences and the preferences file of every id in PrefAllProjectsIDs, then
	 * closes. When the username was entered by the user, this happens at once. Otherwise a warning
	 * dialog lets the user delete, abort or just close.
	 */
	private void clearUserdata() {
		if (PrefUsernameByUser) { // Keine Rückfrage, da das Profil vom Nutzer selbst gesetzt wurde
			// commit writes synchronously, so the data is gone before finish runs.
			getSharedPreferences(AppPrefName, MODE_PRIVATE).edit().clear().commit();
			for (int i = 0;i < PrefAllProjectsIDs.size();i++) {
				getSharedPreferences(PrefAllProjectsIDs.get(i).toString(), MODE_PRIVATE).edit().clear().commit();
			}
			finish();
		} else {
			new AlertDialog.Builder(this)
			.setMessage(R.string.StartLogoffDeleteWarning)
			.setPositiveButton(getString(R.string.StartLogoffDelete), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getSharedPreferences(AppPrefName, MODE_PRIVATE).edit().clear().commit();
					for (int i = 0;i < PrefAllProjectsIDs.size();i++) {
						getSharedPreferences(PrefAllProjectsIDs.get(i).toString(), MODE_PRIVATE).edit().clear().commit();
					}
					finish();
				}
			})
			.setNeutralButton(getString(R.string.StartLogoffAbort), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}})
				.setNegativeButton(getString(R.string.StartLogoffEnd), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}}).show();
		}
	}


	/**
	 * Sends the listProjects request (mode 4) to the current server; calledGetProjects handles the
	 * reply.
	 */
	private void getProjectsOnline() {
		// The time is saved before the request goes out, so any further call within the next five
		// minutes sends nothing. The server retries that calledGetProjects makes through this
		// method clear it first, so they are sent. Example: last update at T, a call at
		// T + 299,999 ms is skipped, a call at T + 300,000 ms is sent.
		if (isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ) && (System.currentTimeMillis()-ProjectUpMS >= PrefProjectLastUp)) {
			PrefProjectLastUp = System.currentTimeMillis();
			SharedPreferences.Editor editor = appPrefs.edit();
			editor.putLong("AppPrefsAllProjectUpdate", PrefProjectLastUp);
			editor.commit();
			myDownloadWebPageTask task = new myDownloadWebPageTask();
			task.fun = "listProjects";
			task.mode = 4;
			try {	
				// The URL is fixed here from the current ServerID; a later rotation only affects
				// the next request.
				task.execute(WWWprotocol + "://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]); // url is the server url
			} catch (Exception ed) {
				if (DebugMode) 	Log.v("ERROR", "Encoding Exception: " + ed.getMessage());
			}
		}
	}

	/**
	 * Handles the project-list reply. Rotation example with three servers (ServerMaxID 2),
	 * starting at ServerID 0: non-JSON replies move to 1 (search 1), then to 2 (search 2), then
	 * wrap to 0 (search 3, limit 4), then move to 1 (search 4, limit 3). At that point the toast
	 * shows and the activity closes, so servers 0, 1, 2 and 0 again are asked before giving up.
	 */
	private void calledGetProjects (String result) {
		Boolean isJsonResult = true;
		// Parsed once only to classify the reply; any exception, including one from the empty
		// string a failed download returns, counts as not JSON.
		try { new JSONObject(result); } 
			catch (Exception e1) { isJsonResult = false; }

			if (!isJsonResult) {
				// Not yet at the last server, so step forward.
				if (ServerMaxID > ServerID) {
					ServerID += 1;
					ServerSearch += 1;
					if (ServerSearch > ServerMaxID + 1) {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
						finish();
					} else { PrefProjectLastUp = 0; getProjectsOnline(); }
				} else if (ServerMaxID <= ServerID) {
					ServerID = 0;
					ServerSearch += 1;
					if (ServerSearch > ServerMaxID + 2) {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
						finish();
					} else { PrefProjectLastUp = 0; getProjectsOnline(); }
				}
			} else {
				try {
					JSONObject jsonReply = new JSONObject(result);
					// A reply without status closes the activity. When ReportWrongJson is set, the
					// reply and the class of the calling stack frame are first posted to the debug
					// address.
					if (!jsonReply.has("status")) {
						if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
						if (ReportWrongJson) {
							SendJsonError reportJsonError = new SendJsonError();
							reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
							reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
						}
						finish();						
					} else {
						// finish() does not return; the return keeps the code below from reading
						// the missing serverActive.
						if (!jsonReply.has("serverActive")) {
							if (DebugMode) Log.v("ERROR", "Kein serverActive?! " + result );
							if (ReportWrongJson) {
								SendJsonError reportJsonError = new SendJsonError();
								reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
								reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
							}
							finish();						
							return;
						}
						// The version comparison only runs when both version fields exist; a
						// missing one closes the activity.
						if (!jsonReply.has("AppVersion")) {
							if (DebugMode) Log.v("ERROR", "Keine AppVersion?! " + result );
							if (ReportWrongJson) {
								SendJsonError reportJsonError = new SendJsonError();
								reportJsonError.data = "Reason: Missing AppVersion\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
								reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
							}						
							finish();				
						} else if (!jsonReply.has("minAppVersion")) {
							if (DebugMode) Log.v("ERROR", "Keine minAppVersion?! " + result );
							if (ReportWrongJson) {
								SendJsonError reportJsonError = new SendJsonError();
								reportJsonError.data = "Reason: Missing minAppVersion\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
								reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
							}						
							finish();				
						} else {
							int AppVersion = jsonReply.getInt("AppVersion");
							int minAppVersion = jsonReply.getInt("minAppVersion");
							// The app's own version is app_versionName read as a plain integer,
							// with 1 used when it does not parse. Example: minAppVersion 3 and
							// AppVersion 5 with own version 4 give the optional update dialog,
							// while own version 2 gives the forced one.
							int myAppVersion = 1;
							try {
								myAppVersion = Integer.parseInt( getResources().getString(R.string.app_versionName) );
							} catch (NumberFormatException nfe) {
								if (DebugMode) Log.v("ERROR", "Exception JSON..." + nfe.getMessage());
							}
							// Forced update: both buttons end the activity, one after opening the
							// store page through a market: URI. If no app handles that URI,
							// ActivityNotFoundException only shows a toast.
							if (minAppVersion > myAppVersion) {
								new AlertDialog.Builder(this)
								.setMessage(getString(R.string.noMinAppVer))
								.setCancelable(false)
								.setNegativeButton(getString(R.string.DialogOkBtn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								}).setPositiveButton(getString(R.string.LoadNewVersion), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
										try
										{
											startActivity(goToMarket);
										}
										catch (ActivityNotFoundException e)
										{
											Toast.makeText(getApplicationContext(), "Couldn't launch the market",Toast.LENGTH_LONG).show();
										}							
										finish();
									}
								}).show();
							} else if (AppVersion > myAppVersion) {
								new AlertDialog.Builder(this)
								.setMessage(getString(R.string.noAppVer))
								.setCancelable(false)
								.setNegativeButton(getString(R.string.DialogOkBtn), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								}).setPositiveButton(getString(R.string.LoadNewVersion), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
										Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
										try
										{
											startActivity(goToMarket);
										}
										catch (ActivityNotFoundException e)
										{
											Toast.makeText(getApplicationContext(), "Couldn't launch the market",Toast.LENGTH_LONG).show();
										}							
										finish();
									}
								}).show();
							}	
						}
					}

					// Status handling runs after the version dialogs, which do not block; any
					// status other than "ok" is ignored without a retry.
					String status = jsonReply.getString("status");
					if (!status.equals("ok")) {
						if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
					} else if (jsonReply.getString("serverActive").equals("false")) {
						if (ServerMaxID > ServerID) {
							ServerID += 1;
							ServerSearch += 1;
							if (ServerSearch > ServerMaxID + 1) {
								Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
								finish();
								return;
							}
						} else if (ServerMaxID <= ServerID) {
							ServerID = 0;
							ServerSearch += 1;
							if (ServerSearch > ServerMaxID + 1) {
								Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
								finish();
								return;
							}
						}													
						PrefProjectLastUp = 0; getProjectsOnline(); // nochmal neu versuchen...
					} else {
						// A usable reply resets the failure count shared by all requests. Each
						// listed project then gets its own getProject request, whose reply stores
						// the details and redraws the screen.
						ServerSearch = 0; // alles ok...
						if (jsonReply.has("result")) {								
							JSONObject jsonResult = jsonReply.getJSONObject("result");
							if (!jsonResult.has("projects")) {
								Toast.makeText(getApplicationContext(), "Keine Projekte vorhanden", Toast.LENGTH_LONG).show();
								if (DebugMode) Log.v("ERROR", "Keine Projekte vorhanden?!" );
							} else {
								JSONArray jsonProjectArray = jsonResult.getJSONArray("projects");
								for (int i = 0; i < jsonProjectArray.length(); i++) {
									// getInt throws on an entry without pId, which jumps to the
									// catch below and leaves the remaining entries unrequested.
									updateProjectInfo( jsonProjectArray.getJSONObject(i).getInt("pId") );
								}
							}
						}
					}
				} catch (Exception e1) {
					if (DebugMode) Log.v("ERROR", "Exception JSON..." + e1.getMessage());
				}				
			}
	}

	/**
	 * Asks for messages sorted by mCreated ascending (mode 2); calledGetLastMessage handles the
	 * one message in the reply and then calls this method again, so messages are processed one
	 * request at a time.
	 */
	private void getLastMessage() {
		myDownloadWebPageTask task = new myDownloadWebPageTask();
		task.fun = "getMessage";
		task.mode = 2;
		try {	
			task.execute(WWWprotocol + "://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]); // url is the server url
		} catch (Exception ed) {
			if (DebugMode) Log.v("ERROR", "Encoding Exception: " + ed.getMessage());
		}
	}


	/**
	 * Same classification and server rotation as calledGetProjects, but when the attempts run out
	 * it only logs and closes, without a toast.
	 */
	private void calledGetLastMessage (String result) {
		Boolean isJsonResult = true;
		try { new JSONObject(result); } 
		catch (Exception e1) { isJsonResult = false; }
		if (!isJsonResult) {
			if (ServerMaxID > ServerID) {
				ServerID += 1;
				ServerSearch += 1;
				if (ServerSearch > ServerMaxID + 1) {
					if (DebugMode) Log.v("ERROR", "Antwort ist kein JSON Result, aber anscheinend schon alle Server durchgegangen: " + result );
					finish();
				} else getLastMessage();
			} else if (ServerMaxID <= ServerID) {
				ServerID = 0;
				ServerSearch += 1;
				if (ServerSearch > ServerMaxID + 2) {
					if (DebugMode) Log.v("ERROR", "Antwort ist kein JSON Result, aber anscheinend schon alle Server durchgegangen: " + result );
					finish();
				} else getLastMessage();
			}
		} else {
			try {
				JSONObject jsonReply = new JSONObject(result);
				if (!jsonReply.has("status")) {
					if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
					if (ReportWrongJson) {
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();						
				} else {
					if (!jsonReply.has("serverActive")) {
						if (DebugMode) Log.v("ERROR", "Kein serverActive?! " + result );
						if (ReportWrongJson) {
							SendJsonError reportJsonError = new SendJsonError();
							reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
							reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
						}
						finish();						
						return;
					}
					if (!jsonReply.has("AppVersion")) {
						if (DebugMode) Log.v("ERROR", "Keine AppVersion?! " + result );
						if (ReportWrongJson) {
							SendJsonError reportJsonError = new SendJsonError();
							reportJsonError.data = "Reason: Missing AppVersion\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
							reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
						}						
						finish();				
					} else if (!jsonReply.has("minAppVersion")) {
						if (DebugMode) Log.v("ERROR", "Keine minAppVersion?! " + result );
						if (ReportWrongJson) {
							SendJsonError reportJsonError = new SendJsonError();
							reportJsonError.data = "Reason: Missing minAppVersion\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
							reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
						}						
						finish();				
					} else {
						int AppVersion = jsonReply.getInt("AppVersion");
						int minAppVersion = jsonReply.getInt("minAppVersion");
						int myAppVersion = 1;
						try {
							myAppVersion = Integer.parseInt( getResources().getString(R.string.app_versionName) );
						} catch (NumberFormatException nfe) {
							if (DebugMode) Log.v("ERROR", "Exception JSON..." + nfe.getMessage());
						}
						if (minAppVersion > myAppVersion) {
							new AlertDialog.Builder(this)
							.setMessage(getString(R.string.noMinAppVer))
							.setCancelable(false)
							.setNegativeButton(getString(R.string.DialogOkBtn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							}).setPositiveButton(getString(R.string.LoadNewVersion), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									try
									{
										startActivity(goToMarket);
									}
									catch (ActivityNotFoundException e)
									{
										Toast.makeText(getApplicationContext(), "Couldn't launch the market",Toast.LENGTH_LONG).show();
									}							
									finish();
								}
							}).show();
						} else if (AppVersion > myAppVersion) {
							new AlertDialog.Builder(this)
							.setMessage(getString(R.string.noAppVer))
							.setCancelable(false)
							.setNegativeButton(getString(R.string.DialogOkBtn), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							}).setPositiveButton(getString(R.string.LoadNewVersion), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
									Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
									try
									{
										startActivity(goToMarket);
									}
									catch (ActivityNotFoundException e)
									{
										Toast.makeText(getApplicationContext(), "Couldn't launch the market",Toast.LENGTH_LONG).show();
									}							
									finish();
								}
							}).show();
						}	
					}
				}

				String status = jsonReply.getString("status");
				if (!status.equals("ok")) {
					if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
				} else if (jsonReply.getString("serverActive").equals("false")) {

					if (ServerMaxID > ServerID) {
						ServerID += 1;
						ServerSearch += 1;
						if (ServerSearch > ServerMaxID + 1) {
							if (DebugMode) Log.v("ERROR", "Server ist nicht aktiv, aber jetzt schon alle gefragt...");
							finish();
							return;
						}
					} else if (ServerMaxID <= ServerID) {
						ServerID = 0;
						ServerSearch += 1;
						if (ServerSearch > ServerMaxID + 1) {
							if (DebugMode) Log.v("ERROR", "Server ist nicht aktiv, aber jetzt schon alle gefragt...");
							finish();
							return;
						}
					}													
					getLastMessage(); // nochmal neu versuchen...
				} else if (jsonReply.has("result")) {
					JSONObject jsonMessage = jsonReply.getJSONObject("result");		
					if (jsonMessage.has("message")) {
						jsonMessage = jsonReply.getJSONObject("result").getJSONObject("message");		
						if (!jsonMessage.has("mType")) {
							if (DebugMode) Log.v("ERROR", "Message hat kein mType?! " + result );
							finish();
						} else {
							// System messages carry account and project data in mAttachment. They
							// are stored under the project id without a dialog, the rest of the
							// project is fetched, and the next message is requested at once.
							if (jsonMessage.getString("mType").equals("system")) {
								JSONObject jsonAttachmentAccount = jsonReply.getJSONObject("result").getJSONObject("message").getJSONObject("mAttachment").getJSONObject("account");
								JSONObject jsonAttachmentProject = jsonReply.getJSONObject("result").getJSONObject("message").getJSONObject("mAttachment").getJSONObject("project");
								// A pId of 0 or less stores nothing, but the next message is still
								// requested.
								if (jsonAttachmentAccount.getInt("pId") > 0) {
									SharedPreferences.Editor ProjectEditor = getSharedPreferences(jsonAttachmentAccount.getString("pId"), MODE_PRIVATE).edit();
									ProjectEditor.putInt("pId", jsonAttachmentAccount.getInt("pId"));
									ProjectEditor.putString("Username", PrefUsername);
									ProjectEditor.putString("pName", jsonAttachmentProject.getString("pName"));
									ProjectEditor.putString("aId", jsonAttachmentAccount.getString("aId"));
									ProjectEditor.putString("aKey", jsonAttachmentAccount.getString("aKey"));
									ProjectEditor.putString("aKeyValidTill", jsonAttachmentAccount.getString("aKeyValidTill"));
									ProjectEditor.commit();
									updateProjectInfo( jsonAttachmentAccount.getInt("pId") );// Projektinfos nachladen
								} else if (DebugMode) Log.v("ERROR", "System Message pId ist nicht größer 0?! " + result);
								getLastMessage();
							} else {
								// Other messages appear in a popup, and the next one is requested
								// only when the user closes it, so popups do not pile up. This
								// local myDialog hides the field of the same name, and the close
								// listener cancels this popup.
								Dialog myDialog = new Dialog(this);
								myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
								myDialog.setContentView(R.layout.popup_message);
								myDialog.setCancelable(false);
								myDialog.show();
								showMessageWin = true;

								// Projektlogo aus dem Cache anzeigen
								if (jsonMessage.has("pId") && !jsonMessage.isNull("pId")) {
								SharedPreferences ProjectAppPrefs = getSharedPreferences(String.valueOf(jsonMessage.getInt("pId")), MODE_PRIVATE);
								String tmpLogofile = ProjectAppPrefs.getString("pLogofile","");
								if (tmpLogofile.length() > 2) {
									String sdState = android.os.Environment.getExternalStorageState();
									if (sdState.equals(android.os.Environment.MEDIA_MOUNTED)) {
										File sdDir = android.os.Environment.getExternalStorageDirectory();
										cacheDir = new File(sdDir,LogoCachDir);
									} else {
										cacheDir = getApplicationContext().getCacheDir();
									}
									String filename = String.valueOf( ("http://" + tmpLogofile).hashCode() );
									Bitmap bitmapCache = BitmapFactory.decodeFile((new File(cacheDir,filename)).getPath());
									ImageView loadImage = (ImageView)myDialog.findViewById(R.id.iVPLogo);
									loadImage.setImageBitmap(bitmapCache);
								}
								}
								String MsgDateText = jsonMessage.getString("mCreated");
								// The time is parsed as UTC and printed in the device's default
								// zone, since df1 sets none. Example: 22:15 UTC on a UTC+2 device
								// shows the next day with 00:15.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss", Locale.getDefault());
								df.setTimeZone(TimeZone.getTimeZone("UTC"));
								Date MsgDate = df.parse(MsgDateText);
								DateFormat df1 = new SimpleDateFormat("dd.MM. / HH:mm", Locale.getDefault());

								TextView textTime = (TextView)myDialog.findViewById(R.id.tVDate);
								textTime.setText(df1.format(MsgDate));

								TextView textSubject = (TextView)myDialog.findViewById(R.id.tVSubject);
								textSubject.setText(jsonMessage.getString("mSubject"));

								TextView textMessage = (TextView)myDialog.findViewById(R.id.tVMessage);
								// The message text is HTML and is rendered as styled text.
								textMessage.setText(Html.fromHtml(jsonMessage.getString("mText")));

								ImageButton iBnClose = (ImageButton) myDialog.findViewById(R.id.iBnClose);
								iBnClose.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										myDialog.cancel();
										// Closing the popup asks for the next message.
										getLastMessage();
									}
								});					
							}
						}
					}
				}
			} catch (Exception e1) {
				if (DebugMode) Log.v("ERROR", "Exception JSON..." + e1.getMessage());
			}				
		}
	}

	/**
	 * Requests one project's details (mode 3, with the id carried in the task) when pId is
	 * positive and a network is present; other ids are ignored without notice.
	 */
	private void updateProjectInfo (int pId) {
		if ( (pId > 0) && (isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) )) ) {
				myDownloadWebPageTask task = new myDownloadWebPageTask();
				task.fun = "getProject";
				task.pId = pId;
				task.mode = 3;
				try {	
					task.execute(WWWprotocol + "://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]); // url is the server url
				} catch (Exception ed) {
					if (DebugMode) Log.v("ERROR", "Encoding Exception: " + ed.getMessage());
				}
		}
	}

	/**
	 * Same rotation as the other callbacks, retrying with the same pId. Failures show toasts with
	 * a code from :1 to :6 for each kind of failure.
	 */
	private void calledupdateProjectInfo (int pId, String result) {
		Boolean isJsonResult = true;
		try { new JSONObject(result); } 
		catch (Exception e) { isJsonResult = false; }
		if (!isJsonResult) {
			if (ServerMaxID > ServerID) {
				ServerID += 1;
				ServerSearch += 1;
				if (ServerSearch > ServerMaxID + 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
					finish();
				} else updateProjectInfo(pId);
			} else if (ServerMaxID <= ServerID) {
				ServerID = 0;
				ServerSearch += 1;
				if (ServerSearch > ServerMaxID + 2) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
					finish();
				} else updateProjectInfo(pId);
			}
		} else {
			try {
				JSONObject jsonReply = new JSONObject(result);
				if (!jsonReply.has("status")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":1", Toast.LENGTH_LONG).show();
					if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
					if (ReportWrongJson) {
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();						
				} else if (!jsonReply.has("serverActive")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":6", Toast.LENGTH_LONG).show();
					if (DebugMode) Log.v("ERROR", "Kein serverActive?! " + result );
					if (ReportWrongJson) {
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();						
					return;
				}

				String status = jsonReply.getString("status");
				// A status other than "ok" only shows the :2 toast, with no retry.
				if (!status.equals("ok")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":2", Toast.LENGTH_LONG).show();
					if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
				} else if (jsonReply.getString("serverActive").equals("false")) {

					if (ServerMaxID > ServerID) {
						ServerID += 1;
						ServerSearch += 1;
						if (ServerSearch > ServerMaxID + 1) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
					} else if (ServerMaxID <= ServerID) {
						ServerID = 0;
						ServerSearch += 1;
						if (ServerSearch > ServerMaxID + 1) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
					}													
					updateProjectInfo (pId); // nochmal neu versuchen...
				} else if (jsonReply.has("result")) {
					// The reply must hold result.project and, further down, result.account; a
					// missing one throws JSONException and the catch drops the whole update.
					JSONObject jsonProject = jsonReply.getJSONObject("result").getJSONObject("project");

					if (!jsonProject.has("pName")) {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":3", Toast.LENGTH_LONG).show();
						if (DebugMode) Log.v("ERROR", "Kein Projektname?!" );
					} else {
						if (jsonProject.has("pId")) {
							// The preferences file is named by the pId text of the reply.
							SharedPreferences ProjectAppPrefs = getSharedPreferences(jsonProject.getString("pId"), MODE_PRIVATE);
							SharedPreferences.Editor ProjectEditor = ProjectAppPrefs.edit();
							ProjectEditor.putString("pName", jsonProject.getString("pName"));
							ProjectEditor.putString("pDescShort", jsonProject.getString("pDescShort"));
							ProjectEditor.putString("pCurrencyLong", jsonProject.getString("pCurrencyLong"));
							ProjectEditor.putString("pCurrencyShort", jsonProject.getString("pCurrencyShort"));
							ProjectEditor.putString("pLogofile", jsonProject.getString("pLogofile"));
							// pMaxTransAmount arrives as text and is stored as a float; a value
							// that is not a number throws before commit, so nothing from this
							// reply is saved.
							ProjectEditor.putFloat ("pMaxTransAmount", Float.parseFloat(jsonProject.getString("pMaxTransAmount")));
							ProjectEditor.putString("uCompany", jsonProject.getString("uCompany"));
							// Wieviele Nutzer im Projekt
							if ( jsonProject.has("pUsers") && !jsonProject.isNull("pUsers") ) ProjectEditor.putInt("pUsers", jsonProject.getInt("pUsers"));
							else ProjectEditor.putInt("pUsers", 0);

							// Und dann die Informationen des Accounts...
							JSONObject jsonAccount = jsonReply.getJSONObject("result").getJSONObject("account");
							// Account fields are copied only when aId exists; otherwise the values
							// stored earlier stay in the file.
							if (jsonAccount.has("aId")) {
								ProjectEditor.putString("aId", jsonAccount.getString("aId"));
								ProjectEditor.putString("aKey", jsonAccount.getString("aKey"));
								ProjectEditor.putString("aValue", jsonAccount.getString("aValue"));
								// Und noch wann Valid bis, also bis wann Aktuell
								ProjectEditor.putString("aKeyValidTill", jsonAccount.getString("aKeyValidTill"));
							}
							// Saved before the list update so the project data exists once its id
							// is listed.
							ProjectEditor.commit(); // erst speichern...
							// und schauen ob in der Liste
							Boolean foundPro = false;
							for (int i=0;i<PrefAllProjectsIDs.size();i++) {
								// get(i) returns an Integer and pId is an int, so == unboxes and
								// compares the values.
								if (PrefAllProjectsIDs.get(i) == pId) foundPro = true;
							}
							// New ids are appended and the whole string is rebuilt with a trailing
							// separator: ids 3 and 7 give "3#=#TZ#=#7#=#TZ#=#".
							if (!foundPro) {
								PrefAllProjectsIDs.add(pId);
								PrefAllProjects = "";
								for (int i=0;i<PrefAllProjectsIDs.size();i++) {
									PrefAllProjects += PrefAllProjectsIDs.get(i).toString() + DivChars;
								}
								SharedPreferences.Editor NewProjectEditor = appPrefs.edit();
								NewProjectEditor.putString("AppPrefsAllProjects", PrefAllProjects);
								NewProjectEditor.commit();
							}
							// Redrawn after each project, so the menu becomes active once the
							// first project is known.
							initScreen();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":4", Toast.LENGTH_LONG).show();
							if (DebugMode) Log.v("ERROR", "Keine pId?!" );
						}
					}
				}
			} catch (Exception e) {
				if (DebugMode) Log.v("ERROR", "Exception JSON..." + e.getMessage());
			}				
		}
	}

	/**
	 * Draws the greeting and the menu images from the current state. The network block runs first
	 * and the no-project block last, so with no projects the collect, sales and pay buttons show
	 * inactive even when online, while messages stay active.
	 */
	private void initScreen() {
		tVHead.setText(getString(R.string.StartWelcome) + " " + PrefUsername + " ");

		btnMenuPay.setImageResource(R.drawable.button_n_pay);
		if (isNetworkAvailable( (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE) ) ) {
			btnMenuCollect.setImageResource(R.drawable.button_n_collect);
			btnMenuMessages.setImageResource(R.drawable.button_n_messages);
			btnMenuSales.setImageResource(R.drawable.button_n_transactions);
		} else {
			btnMenuCollect.setImageResource(R.drawable.button_n_collect_inactive);
			btnMenuMessages.setImageResource(R.drawable.button_n_messages_inactive);
			btnMenuSales.setImageResource(R.drawable.button_n_transactions_inactive);
		}

		if (PrefAllProjectsIDs.size() == 0) {
			btnMenuCollect.setImageResource(R.drawable.button_n_collect_inactive);
			btnMenuSales.setImageResource(R.drawable.button_n_transactions_inactive);
			btnMenuPay.setImageResource(R.drawable.button_n_pay_inactive);
		}
	}

	/**
	 * Opens the PIN popup used to register a new account; calledNewUser opens it again for each
	 * further server tried, so the user enters the PIN once per attempt.
	 */
	private void callNewUser() {
		Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.popup_pin);
		myDialog.setCancelable(false);
		myDialog.show();
		showPinWin = true;

		EditTextPin = (EditText) myDialog.findViewById(R.id.editTpin);

		iBnSave = (ImageButton) myDialog.findViewById(R.id.iBnSave);

		EditTextPin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					// Forces the soft keyboard open while the PIN field has focus.
					myDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		}); 

		EditTextPin.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) { 
				boolean ret = false;
				// Enter on key down acts as the save button; returning true consumes the event.
				if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
						(keyCode == KeyEvent.KEYCODE_ENTER)) {
					iBnSave.performClick();
					ret = true;
				}
				return ret;
			}
		});	

		iBnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				// A PIN shorter than four characters only shows a toast and keeps the popup open.
				if (EditTextPin.getText().length() < 4) Toast.makeText(getApplicationContext(), getString(R.string.ErrorPinToShort), Toast.LENGTH_LONG).show();
				else {
					UserPin = EditTextPin.getText().toString(); // Server fragen
					myDialog.cancel();

					myDownloadWebPageTask task = new myDownloadWebPageTask();
					task.fun = "createNew";
					task.mode = 1;
					// The PIN is then held only by the task, which clears it after sending; mode 1
					// also sends the device language.
					task.PIN = UserPin; UserPin = ""; // direkt wieder weg damit!
					try {	
						task.execute(WWWprotocol + "://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]); // url is the server url
					} catch (Exception ed) {
						if (DebugMode) Log.v("ERROR", "Encoding Exception: " + ed.getMessage());
					}
				}
			}
		});		
	}

	/**
	 * Handles the registration reply, using the same rotation as elsewhere, except that retrying
	 * means reopening the PIN popup. On success, the returned uName and uPassword become the
	 * stored credentials together with ServerID, so later sessions ask the server that created the
	 * account. AppPrefsUsernameByUser false makes a later log-off ask before deleting.
	 */
	private void calledNewUser (String result) {
		Boolean isJsonResult = true;
		try { new JSONObject(result); } 
		catch (Exception e) { isJsonResult = false; }
		if (!isJsonResult) {
			if (ServerMaxID > ServerID) {
				ServerID += 1;
				ServerSearch += 1;
				if (ServerSearch > ServerMaxID + 1) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
					finish();
				} else callNewUser();
			} else if (ServerMaxID <= ServerID) {
				ServerID = 0;
				ServerSearch += 1;
				if (ServerSearch > ServerMaxID + 2) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
					finish();
				} else callNewUser();
			}
		} else {
			try {
				JSONObject jsonReply = new JSONObject(result);
				if (!jsonReply.has("status")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":1", Toast.LENGTH_LONG).show();
					if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
					if (ReportWrongJson) {
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();						
				} else if (!jsonReply.has("serverActive")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":6", Toast.LENGTH_LONG).show();
					if (DebugMode) Log.v("ERROR", "Kein serverActive?! " + result );
					if (ReportWrongJson) {
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute(WWWprotocol + "://" + getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();						
					return;
				}

				String status = jsonReply.getString("status");
				if (!status.equals("ok")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":2", Toast.LENGTH_LONG).show();
					if (DebugMode) Log.v("ERROR", "Kein status?! " + result );
				} else if (jsonReply.getString("serverActive").equals("false")) {

					if (ServerMaxID > ServerID) {
						ServerID += 1;
						ServerSearch += 1;
						if (ServerSearch > ServerMaxID + 1) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
					} else if (ServerMaxID <= ServerID) {
						ServerID = 0;
						ServerSearch += 1;
						if (ServerSearch > ServerMaxID + 1) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
					}													
					callNewUser(); // nochmal neu versuchen...
				} else if (jsonReply.has("result")) {
					JSONObject jsonUser = jsonReply.getJSONObject("result").getJSONObject("user");

					if (!jsonUser.has("uPassword")) {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":3", Toast.LENGTH_LONG).show();
						if (DebugMode) Log.v("ERROR", "Kein Passwort hash?!" );
					} else if (!jsonUser.has("uName")) {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":4", Toast.LENGTH_LONG).show();
						if (DebugMode) Log.v("ERROR", "Kein Passwort hash?!" );
					} else {
						PrefUsername = jsonUser.getString("uName");
						// uPassword from the reply is stored as the value later sent in the
						// "passhash" fields.
						PrefPass = jsonUser.getString("uPassword");
						ServerSearch = 0; // alles ok...

						// Zugangsdaten zusammen mit der Server ID sichern
						SharedPreferences.Editor editor = appPrefs.edit();
						editor.putString("AppPrefsUser", PrefUsername);
						editor.putBoolean("AppPrefsUsernameByUser", false);
						editor.putString("AppPrefsPass", PrefPass);
						editor.putInt("AppPrefsServerID", ServerID);
						editor.commit();

						initScreen();
					}
				}
			} catch (Exception e) {
				if (DebugMode) Log.v("ERROR", "Exception JSON..." + e.getMessage());
			}				
		}
	}

	/**
	 * True only when there is an active network that reports itself connected; a null NetworkInfo,
	 * meaning no active network, gives false.
	 */
	static boolean isNetworkAvailable(ConnectivityManager cm) {
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Hex string of the bytes read as one unsigned number, in upper case and zero-padded to two
	 * digits per byte: {0x0A, 0xFF} gives the pattern "%04X" and the result "0AFF", keeping the
	 * leading zero.
	 */
	static String bin2hex(byte[] data) {
		return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
	}

	/**
	 * SHA-256 of the string's bytes in the platform default charset, giving 32 bytes.
	 */
	public byte[] getHash(String password) {
		MessageDigest digest=null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		digest.reset();
		return digest.digest(password.getBytes());
	}

	/**
	 * One instance per request: the caller sets fun (the remote function name), mode (which
	 * parameters to send and which callback gets the reply) and, where needed, PIN or pId before
	 * execute. An AsyncTask can run only once, so each request builds a new task.
	 */
	class myDownloadWebPageTask extends AsyncTask<String, Void, String> {
		private ProgressDialog myProgressDialog;
		public String fun = "";
		/**
		 * 1 is createNew, 2 getMessage, 3 getProject, 4 listProjects.
		 */
		private Integer mode = 0;
		private String PIN = "";
		private Integer pId = 0;

		@Override
		protected void onPreExecute() {

		}

		/**
		 * Runs off the UI thread and reads the activity's PrefUsername and PrefPass at send time.
		 * Example body for mode 3 with pId 7: {"fun":"getProject","params":{"user":...,
		 * "passhash":..., "project":{"pId":7}}}.
		 */
		protected String doInBackground(String... urls) {
			String response = "";
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();
				// Registers https on port 443 with the library's default SSL socket factory for
				// this client.
				client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				HttpPost httpPost = new HttpPost(url);
				JSONObject json = new JSONObject();
				JSONObject jsondata = new JSONObject();
				try {
					if (mode == 1) {					// createNew
						jsondata.put("language", Locale.getDefault().getLanguage());
						jsondata.put("PIN", PIN);
					} 
					if (mode == 2) {					// getLastMessage
						JSONObject jsonsort = new JSONObject();
						jsonsort.put("field", "mCreated");
						jsonsort.put("order", "asc");
						jsondata.put("sort", jsonsort);
						jsondata.put("user", PrefUsername);
						jsondata.put("passhash", PrefPass);	
					} 
					if (mode == 3) {					// updateProjectInfo
						JSONObject jsonPID = new JSONObject();
						jsonPID.put("pId", pId);
						jsondata.put("user", PrefUsername);
						jsondata.put("passhash", PrefPass);	
						jsondata.put("project", jsonPID);
					}
					if (mode == 4) {					// getProjects
						JSONObject jsonsort = new JSONObject();
						jsondata.put("user", PrefUsername);
						jsondata.put("passhash", PrefPass);	
						jsonsort.put("field", "pName");
						jsonsort.put("order", "asc");
						jsondata.put("sort", jsonsort);
					}
					json.put("fun",fun);
					json.put("params", jsondata);
					// The JSON text is sent as UTF-8 with an application/json content type.
					StringEntity se = new StringEntity(json.toString(), "UTF-8");
					if (DebugMode) Log.v("DEBUG", "MEIN REQ: " + fun );
					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,"application/json"));
					httpPost.setEntity(se);
					HttpResponse execute = client.execute(httpPost);
					InputStream content = execute.getEntity().getContent();
					InputStreamReader isr = new InputStreamReader(content);
					BufferedReader buffer = new BufferedReader(isr);

					String s;
					// Lines are joined without line breaks, which leaves JSON intact. On any
					// exception the text read so far, often empty, is returned, so the callback
					// treats a network failure like a non-JSON server reply and rotates servers.
					while ((s = buffer.readLine()) != null) {
						response += s;
					}
				} catch (Exception e) {
					if (DebugMode) Log.v("ERROR", String.valueOf(e.getMessage()));
				}
			}
			// Clears the PIN once the request is done.
			PIN = "";
			return response;
		}

		/**
		 * Runs on the UI thread, so callbacks may show dialogs and change views; exactly one
		 * callback runs for modes 1 to 4, and none for 0.
		 */
		@SuppressWarnings("static-access")
		protected void onPostExecute(String result) {
			if (DebugMode) Log.v("JSON", "RESULT WAS (" + mode + "): " + result );
			if (mode == 1) calledNewUser(result);		// createNew
			if (mode == 2) calledGetLastMessage(result);// getLastMessage
			if (mode == 3) calledupdateProjectInfo(pId, result);// updateProjectInfo
			if (mode == 4) calledGetProjects(result);// getProjects
		}			

		/**
		 * Another way to set mode; the outer class assigns the field directly instead.
		 */
		public void setMode (Integer setmode) {
			this.mode = setmode;
		}
	}

	/**
	 * Returns the static mContext, one value shared by all instances of the class.
	 */
	public static Context getContext() {
		return mContext;
	}

}
