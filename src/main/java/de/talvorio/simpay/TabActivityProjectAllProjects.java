/*
 * Shows a paged list of projects fetched from a server as JSON, and opens a web view to join the
 * project the user taps. onResume reads the stored credentials and server choice, then getProjects
 * starts a background POST whose reply reaches calledGetProjects on the UI thread. That method
 * either moves to another configured server and retries, or appends the page to the static lists
 * and rebuilds the adapter. onScroll asks for the next page when the end of the list is reached
 * and every page so far was full, and isLoading keeps scroll-triggered requests from overlapping.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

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

public class TabActivityProjectAllProjects extends Activity implements
		AbsListView.OnScrollListener {

	private SharedPreferences appPrefs;
	private String PrefUsername, PrefPass;
	/**
	 * ServerID indexes both ServerDomains and ServerUrlUser. ServerSearch counts consecutive
	 * unusable or inactive replies and is reset to 0 by a reply from an active server.
	 */
	private int PrefServerID = 0, PrefProjectID = 0, ServerID = 0,
			ServerMaxID = 0, ServerSearch = 0;

	private String[] ServerDomains, ServerUrlUser;

	/**
	 * MaxDB is the page size sent as limit. Loaded counts rows received and is sent as the next
	 * offset. LoadCount counts pages that carried a projects array; after two full pages Loaded is
	 * 40 and LoadCount is 2.
	 */
	private Integer ScrollState = 0, MaxDB = 20, Loaded = 0, LoadCount = 0;

	private Boolean isLoading = false, isWorking = false;

	/**
	 * First visible row, recorded when a project is tapped.
	 */
	private Integer lastPos = 0;

	private ListView lViewAllProjects;

	final Handler handler = new Handler();

	/**
	 * Static, so the lists outlive this activity instance; index i of AllProjectsIds and index i
	 * of AllProjects describe the same project, and a tapped row position is looked up in
	 * AllProjectsIds.
	 */
	static ArrayList<String> AllProjects = new ArrayList<String>();
	static ArrayList<Integer> AllProjectsIds = new ArrayList<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tab_activity_project_all_projects);

		// Servernamen
		ServerDomains = getResources().getStringArray(R.array.ServerDomains);
		ServerUrlUser = getResources().getStringArray(R.array.ServerUrlUser);
		// Highest valid server index; with three domains it is 2.
		ServerMaxID = ServerDomains.length - 1;
		ServerSearch = 0;

		lViewAllProjects = (ListView) findViewById(R.id.lViewAllProjects);
		// ALWAYS_SCROLL makes the list scroll to its bottom when its data changes, which is why
		// later pages restore the earlier position explicitly.
		lViewAllProjects.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lViewAllProjects.setOnScrollListener(this);
		lViewAllProjects.setBackgroundColor(Color.TRANSPARENT);
		lViewAllProjects.setCacheColorHint(Color.TRANSPARENT);

	}

	public void onResume() {
		super.onResume();

		appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
		PrefUsername = appPrefs.getString("AppPrefsUser", "");
		PrefPass = appPrefs.getString("AppPrefsPass", "");
		PrefServerID = appPrefs.getInt("AppPrefsServerID", 0);
		PrefProjectID = appPrefs.getInt("AppPrefsProjectID", 0);

		// A stored ID of 0 leaves ServerID unchanged, so a fallback server chosen earlier in this
		// instance stays in use.
		if (PrefServerID > 0) {
			ServerID = PrefServerID;
		}

		// finish() does not return from onResume; the return keeps the checks and the load below from running.
		if (PrefUsername.equals("") || PrefPass.equals("")) {
			finish();
			return;
		}

		if (!ActivityStart
				.isNetworkAvailable((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))) {
			new AlertDialog.Builder(TabActivityProjectAllProjects.this)
					.setMessage(R.string.ProjectTabAllNoInternet)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.DialogAbortBtn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							}).show();
		} else if (!isWorking && !isLoading) {
			// With both counters at 0, the request uses offset 0 and the reply is treated as a
			// first page, which clears the lists.
			LoadCount = 0;
			Loaded = 0;
			getProjects();
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// True once the last visible row is the last row, e.g. rows 10 to 19 visible out of 20.
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

		if (loadMore) {
			// Loaded == MaxDB * LoadCount holds only while every page was full: 20 rows after one
			// page gives 20 == 20 * 1 and loads more, while a short page of 13 gives 13 != 20 and
			// stops paging. ScrollState > 0 restricts this to moments when the list is being
			// scrolled rather than idle.
			if (Loaded == MaxDB * LoadCount && Loaded > 0 && !isLoading
					&& !isWorking && ScrollState > 0) {
				isLoading = true;
				getProjects();
			}
		}

		if (isWorking) {
			isWorking = false;
			lViewAllProjects.setSelectionFromTop(lastPos, 0);
		}
	}

	public void onScrollStateChanged(AbsListView v, int s) {
		ScrollState = s;
	}

	private void getProjects() {
		myDownloadWebPageTask GetData = new myDownloadWebPageTask();
		GetData.fun = "listAllProjects";
		GetData.user = PrefUsername;
		GetData.passhash = PrefPass;
		GetData.setMode(1);
		GetData.limit = MaxDB;
		GetData.offset = Loaded;
		try {
			GetData.execute("https://"
					+ ServerDomains[ServerID] + "/"
					+ ServerUrlUser[ServerID]);
		} catch (Exception e) {
			if (ActivityStart.DebugMode)
				Log.v("ERROR", "Encoding Exception: " + e.getMessage());
		}
	}

	/**
	 * Runs on the UI thread from onPostExecute. Any reply that is not a JSON object, including the
	 * empty string returned after a failed request, sends the next request to another server.
	 */
	private void calledGetProjects(String result) {
		Boolean isJsonResult = true;
		JSONObject jsonReply;
		try {
			jsonReply = new JSONObject(result);
		} catch (Exception e1) {
			isJsonResult = false;
		}

		if (!isJsonResult) {
			// Moves to the next server, or wraps to 0 after the last, counting each try. With
			// ServerMaxID 1 and ServerID 0: a failure goes to server 1 with ServerSearch 1 and
			// retries; the next wraps to 0 with ServerSearch 2 and retries (limit 3); the next
			// goes to server 1 with ServerSearch 3, which exceeds 2, so the activity closes.
			if (ServerMaxID > ServerID) {
				ServerID++;
				ServerSearch++;

				if (ServerSearch > (ServerMaxID + 1)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					getProjects();
				}
			} else if (ServerMaxID <= ServerID) {
				ServerID = 0;
				ServerSearch++;

				if (ServerSearch > (ServerMaxID + 2)) {
					Toast.makeText(
							getApplicationContext(),
							getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG)
							.show();
					finish();
				} else {
					getProjects();
				}
			}
		} else {
			try {
				jsonReply = new JSONObject(result);

				// A reply without status or serverActive is optionally reported with its raw text,
				// and the activity then closes.
				if (!jsonReply.has("status")) {
					if (ActivityStart.DebugMode)
						Log.v("ERROR", "Kein status?! " + result);

					if (ActivityStart.ReportWrongJson) {
						SendJsonError JsonError = new SendJsonError();
						// Frame 1 of a fresh stack trace is the caller of this method, so its
						// class name is recorded in the report.
						JsonError.data = "Reason: Missing status\n\nClass: "
								+ (new Exception()).getStackTrace()[1]
										.getClassName()
								+ "\n\nReceived JSON Data:\n" + result;
						JsonError.execute("https://"
								+ getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();
					return;
				}
				if (!jsonReply.has("serverActive")) {
					if (ActivityStart.DebugMode)
						Log.v("ERROR", "Kein serverActive?! " + result);

					if (ActivityStart.ReportWrongJson) {
						SendJsonError JsonError = new SendJsonError();
						JsonError.data = "Reason: Missing serverActive\n\nClass: "
								+ (new Exception()).getStackTrace()[1]
										.getClassName()
								+ "\n\nReceived JSON Data:\n" + result;
						JsonError.execute("https://"
								+ getString(R.string.JsonErrorDebugInfoTo));
					}
					finish();
					return;
				}

				if (jsonReply.getString("status").equals("ok")) {
					// serverActive is compared as the string "false". An inactive server triggers
					// the same move-and-count as above, with a limit of ServerMaxID + 1 in both
					// branches, and the request is then repeated.
					if (jsonReply.getString("serverActive").equals("false")) {
						if (ServerMaxID > ServerID) {
							ServerID++;
							ServerSearch++;

							if (ServerSearch > (ServerMaxID + 1)) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.ErrorServerError)
												+ ":5", Toast.LENGTH_LONG).show();
								finish();
								return;
							}
						} else if (ServerMaxID <= ServerID) {
							ServerID = 0;
							ServerSearch++;

							if (ServerSearch > (ServerMaxID + 1)) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.ErrorServerError)
												+ ":5", Toast.LENGTH_LONG).show();
								finish();
								return;
							}
						}

						getProjects();
					} else {
						ServerSearch = 0;

						if (jsonReply.has("result")) {
							JSONObject jsonResult = jsonReply
									.getJSONObject("result");

							if (jsonResult.has("projects")) {
								// LoadCount 0 marks the first page of a fresh load, so previous
								// rows and the adapter are dropped.
								if (LoadCount == 0) {
									AllProjects
											.removeAll(TabActivityProjectAllProjects.AllProjects);
									AllProjectsIds
											.removeAll(TabActivityProjectAllProjects.AllProjectsIds);
									lViewAllProjects.setAdapter(null);
								}

								// Taken before the adapter is replaced, so a later page can return
								// to this row.
								int currentPosition = lViewAllProjects
										.getFirstVisiblePosition();

								LoadCount++;

								JSONArray jsonProjectArray = jsonResult
										.getJSONArray("projects");
								for (int i = 0; i < jsonProjectArray.length(); ++i) {
									// Each row received raises the offset for the next request.
									Loaded++;

									JSONObject jsonProjectData = jsonProjectArray
											.getJSONObject(i);

									AllProjectsIds
											.add(jsonProjectData.getInt("pId"));
									// The display string joins name, company, member count with
									// its label, and logo file, using the marker "#=#TZ#=#"
									// between them.
									AllProjects.add(jsonProjectData
											.getString("pName")
											+ "#=#TZ#=#"
											+ " "
											+ jsonProjectData
													.getString("uCompany")
											+ "#=#TZ#=#"
											+ " "
											+ jsonProjectData
													.getString("pUsers")
											+ " "
											+ getString(R.string.ProjectMembers)
											+ "#=#TZ#=#"
											+ " "
											+ jsonProjectData
													.getString("pLogofile"));

								}

								// The adapter is rebuilt from the whole list on every page rather
								// than extended.
								String[] values = AllProjects
										.toArray(new String[0]);
								ListArrayAdapterProjectsAll adapter = new ListArrayAdapterProjectsAll(
										this, values);
								lViewAllProjects.setAdapter(adapter);

								// Later pages restore the row captured above; the click listener
								// is attached only on the first page, and only when it brought
								// rows.
								if (LoadCount > 1) {
									lViewAllProjects.setSelectionFromTop(
											currentPosition, 0);
								} else {
									if (Loaded > 0) {
										lViewAllProjects
												.setOnItemClickListener(new AdapterView.OnItemClickListener() {
													public void onItemClick(
															AdapterView<?> parent,
															View view,
															int position,
															long id) {
														lastPos = lViewAllProjects
																.getFirstVisiblePosition();

														// Opens the join page for the tapped project with
														// the username and the stored pass value, then
														// closes this list.
														Intent Webview = new Intent(
																TabActivityProjectAllProjects.this,
																WebviewActivity.class);

														Bundle b = new Bundle();
														b.putString("wV",
																"joinProject"); // Which
																				// WebView?
														b.putString("uID",
																PrefUsername);
														b.putString("sid",
																PrefPass);
														b.putInt(
																"pID",
																AllProjectsIds
																		.get(position));
														Webview.putExtras(b);
														startActivity(Webview);
														overridePendingTransition(
																R.anim.pull_in_right,
																R.anim.push_out_left);
														finish();
													}
												});
									}
								}

								// Cleared after a page with a projects array has been appended,
								// and on a failed reply below, so that a later scroll loads again.
								isLoading = false;
							} else {
								// Reached when the reply has a result object but no projects
								// array.
								Toast.makeText(getApplicationContext(),
										"Keine Projekte vorhanden", Toast.LENGTH_LONG).show();
								if (ActivityStart.DebugMode)
									Log.v("ERROR", "Keine Projekte vorhanden?!");
								isLoading = false;
							}
						}
					}
				} else {
					// A status other than "ok" is only logged; no retry is made.
					if (ActivityStart.DebugMode)
						Log.v("ERROR", "Kein status?! " + result);
					isLoading = false;
				}
			} catch (Exception e1) {
				if (ActivityStart.DebugMode)
					Log.v("ERROR", "Exception JSON..." + e1.getMessage());
				isLoading = false;
			}
		}
	}

	/**
	 * Posts a JSON body of fun and params (user, passhash, a sort on pName ascending, offset,
	 * limit) to each given URL and returns the text read. On any exception it returns whatever was
	 * read, often an empty string.
	 */
	class myDownloadWebPageTask extends AsyncTask<String, Void, String> {
		private ProgressDialog myProgressDialog;
		public String user = "", passhash = "", fun = "";
		public Integer limit = 0, offset = 0;
		private Integer mode = 0;

		@Override
		protected void onPreExecute() {
			// Only mode 1 shows a progress dialog.
			if (mode == 1)
				myProgressDialog = ProgressDialog.show(
						TabActivityProjectAllProjects.this,
						getString(R.string.DialogWait),
						getString(R.string.ProjectTabWaitDialogReason), true);
		}

		@Override
		protected String doInBackground(String... urls) {
			String response = "";

			// Replies from several URLs would be concatenated; getProjects passes one.
			for (String url : urls) {
				DefaultHttpClient client = new DefaultHttpClient();

				// Registers https on port 443 with the default SSL socket factory.
				client.getConnectionManager()
						.getSchemeRegistry()
						.register(
								new Scheme("https",
										SSLSocketFactory
												.getSocketFactory(), 443));

				HttpPost httpPost = new HttpPost(url);
				JSONObject json = new JSONObject();
				JSONObject jsondata = new JSONObject();
				JSONObject jsonsort = new JSONObject();

				try {
					jsondata.put("user", user);
					jsondata.put("passhash", passhash);

					jsonsort.put("field", "pName");
					jsonsort.put("order", "asc");

					jsondata.put("sort", jsonsort);
					jsondata.put("offset", offset);
					jsondata.put("limit", limit);

					json.put("fun", fun);
					json.put("params", jsondata);

					StringEntity se = new StringEntity(json.toString(), "UTF-8");

					se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE,
							"application/json"));
					httpPost.setEntity(se);

					HttpResponse execute = client.execute(httpPost);

					InputStream content = execute.getEntity().getContent();

					BufferedReader buffer = new BufferedReader(
							new InputStreamReader(content));

					String s = "";

					// readLine drops line breaks, so lines are joined without separators; JSON
					// parsing is unaffected.
					while ((s = buffer.readLine()) != null) {
						response += s;
					}
				} catch (Exception e) {
					if (ActivityStart.DebugMode) {
						Log.v("ERROR", String.valueOf(e.getMessage()));
					}
				}

			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mode > 0)
				myProgressDialog.cancel();

			if (ActivityStart.DebugMode) {
				Log.v("JSON", "RESULT WAS: " + result);
			}

			// Only mode 1 hands the reply to calledGetProjects.
			if (mode == 1) {
				calledGetProjects(result);
			}
		}

		public void setMode(Integer setmode) {
			mode = setmode;
		}
	}

}
