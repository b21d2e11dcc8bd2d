/*
 * Shows the user's own projects as a list. When the network is up it fetches them page by page
 * from a server picked out of resource arrays; when it is down it rebuilds the list from project
 * data cached in SharedPreferences. Online work runs through myDownloadWebPageTask: mode 1 fetches
 * one page and hands the reply to calledGetProjects, which appends rows and starts a mode 2
 * request for each project. calledupdateProjectInfo then caches that project under its id and adds
 * the id to the list that offline mode reads. Both reply handlers move ServerID to another server
 * on a bad reply, counting attempts in ServerSearch. Paging state is shared between onScroll and
 * calledGetProjects.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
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

public class TabActivityProjectOwnProjects extends Activity implements AbsListView.OnScrollListener {
	
	private String PrefUsername;
	private String PrefPass;
	
	/**
	 * Static, so rows survive across instances of the activity. Entry i of AllProjects is the row
	 * text for the id at entry i of AllProjectsIds; the click listeners rely on this to map a list
	 * position to a project id. Each row joins four parts with the separator: name, company,
	 * balance line and logo file.
	 */
	static ArrayList<String> AllProjects = new ArrayList<String>();
	static ArrayList<Integer> AllProjectsIds = new ArrayList<Integer>();
	private SharedPreferences appPrefs;
	
	private SharedPreferences ProjectPrefs;
	private int PrefServerID = 0;
	private int PrefProjectID = 0;
	/**
	 * Stored project ids, each followed by the separator, e.g. "12#=#TZ#=#34#=#TZ#=#".
	 * String.split drops the trailing empty piece, so this yields ["12","34"].
	 */
	private String PrefAllProjects = "";
	private String PrefProjectName = "";
	private String PrefProjectAId = "";
	private String PrefProjectAKey = "";
	private String PrefProjectCurrency = "EUR";
	private Float PrefProjectMaxTransAmount = 0f;
	private String PrefProjectLogofile = "";
	private String PrefProjectuCompany = "";
	private Integer PrefProjectpUsers = 0;
	private String PrefProjectpValue = "";
	/**
	 * In-memory id list from which PrefAllProjects is rebuilt. It starts empty for each instance
	 * and is cleared by getProjectsOffline, so the stored string only holds ids added since then.
	 */
	private ArrayList<Integer> PrefAllProjectsIDs = new ArrayList<Integer>(); 
	private String[] ServerDomains;
	private String[] ServerUrlUser;
	/**
	 * Index into both ServerDomains and ServerUrlUser. ServerMaxID is the last valid index, and
	 * ServerSearch counts failed attempts until a good list reply resets it.
	 */
	private int ServerID = 0;
	private int ServerMaxID = 0;
	private int ServerSearch = 0;
	/**
	 * Last value passed to onScrollStateChanged. Idle is 0, so paging only starts while the user
	 * is scrolling or flinging.
	 */
	private Integer ScrollState = 0;
	/**
	 * Page size sent as limit. Loaded counts rows received and LoadCount counts pages. Loaded
	 * equals MaxDB * LoadCount only while every page came back full: two pages of 30 give 60 =
	 * 30*2, so a third page is allowed. A second page of 12 gives 42, not 60, which stops further
	 * requests.
	 */
	private Integer MaxDB = 30;
	private Integer Loaded = 0;
	private Integer LoadCount = 0;
	private Boolean isLoading = false;
	private Boolean isWorking = false;
	/**
	 * First visible row saved when a row is tapped.
	 */
	private Integer lastPos = 0;
	
	 final Handler handler = new Handler();
	 
	 private ListView lViewOwnProjects;
	 private TextView tVHint;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_tab_activity_project_own_projects);
		ServerDomains  = getResources().getStringArray(R.array.ServerDomains);
		ServerUrlUser  = getResources().getStringArray(R.array.ServerUrlUser);
		// With three domains this is 2. ServerUrlUser is read with the same index, so it needs at
		// least as many entries.
		ServerMaxID = ServerDomains.length - 1;
		ServerSearch = 0;
		lViewOwnProjects = (ListView)findViewById(R.id.lViewOwnProjects);
		// Keeps the list scrolled to the end when its data changes; calledGetProjects sets the
		// position explicitly after a later page.
		lViewOwnProjects.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		lViewOwnProjects.setOnScrollListener(this);
        // Transparent, so the layout background stays visible, also while the list scrolls.
        lViewOwnProjects.setBackgroundColor(Color.TRANSPARENT);
        lViewOwnProjects.setCacheColorHint(Color.TRANSPARENT);
        tVHint = (TextView)findViewById(R.id.tVHint);
	}
	
	@Override
    public void onResume() {
    	super.onResume();

    	// Read on each resume, so credentials, server and project choices saved elsewhere take
    	// effect when the user returns.
    	appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
    	PrefUsername = appPrefs.getString("AppPrefsUser", "");
    	PrefPass = appPrefs.getString("AppPrefsPass", "");
    	PrefServerID = appPrefs.getInt("AppPrefsServerID", 0);
    	PrefProjectID = appPrefs.getInt("AppPrefsProjectID", 0);
    	PrefAllProjects = appPrefs.getString("AppPrefsAllProjects", "");
    	// A stored server id of 0 is ignored and the current ServerID is kept.
    	if (PrefServerID > 0) ServerID = PrefServerID;
    	// Without both stored credentials there is nothing to request, so the activity closes.
    	if(PrefUsername.equals("") || PrefPass.equals("")) { finish(); return; }
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// ActivityStart.isNetworkAvailable decides between the cached list and a fresh download.
		if(!ActivityStart.isNetworkAvailable(connectivityManager))
        {
			getProjectsOffline();
        }
		else 
		{
			// Resetting LoadCount to 0 makes calledGetProjects clear the old rows, and Loaded 0
			// makes the request start at offset 0. The check skips this while a page request is
			// pending.
			if (!isWorking && !isLoading)
			{
				LoadCount = 0;
				Loaded = 0;
				getProjectsOnline();			 
			}
		}
    }

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
		// Load the next page once the end of the list is reached
		boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;
		// Loaded > 0 blocks paging before the first page arrives, and ScrollState > 0 keeps it
		// from firing while the list sits idle.
		if (loadMore && Loaded == MaxDB * LoadCount && Loaded > 0 && !isLoading && !isWorking && ScrollState > 0)
		{
			// isLoading is set before the request and cleared in calledGetProjects once the page
			// is shown or the reply failed, so a second page cannot be requested while one is
			// pending.
			isLoading = true;
			getProjectsOnline();
			
		}
		if (isWorking)
		{
			isWorking = false;
			lViewOwnProjects.setSelectionFromTop(lastPos, 0);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		ScrollState = scrollState;
	}

    private void getProjectsOnline() {
				    	myDownloadWebPageTask GetProjectTask = new myDownloadWebPageTask();
				    	GetProjectTask.fun = "listProjects";	
				    	GetProjectTask.user = PrefUsername;
				    	GetProjectTask.passhash = PrefPass;
				    	GetProjectTask.setMode(1);
				    	GetProjectTask.limit = MaxDB;
				    	GetProjectTask.offset = Loaded;
				    	try {
							GetProjectTask.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
						} catch (Exception e) {
							if (ActivityStart.DebugMode) Log.v("ERROR", "Encoding Exception: " + e.getMessage());
						}
    }
    
    private void getProjectsOffline() {
    	// An empty id list means nothing was ever cached, which the final else reports with a
    	// toast.
    	if (!PrefAllProjects.equals("")) {
	    	String[] PrefAllProjectsIDsTemp = PrefAllProjects.split("#=#TZ#=#");
	    	PrefAllProjectsIDs.clear();
	    	if (PrefAllProjectsIDsTemp.length > 0) 
	    	{
	    		// The old rows and adapter are dropped before the cached projects are added again.
	    		AllProjects.removeAll(AllProjects);
	    		AllProjectsIds.removeAll(AllProjectsIds);
	    		lViewOwnProjects.setAdapter(null);
				for(int i=0;i<PrefAllProjectsIDsTemp.length;i++) 
				{
			    	// Each project was cached by calledupdateProjectInfo in a preferences file
			    	// named by its id.
			    	ProjectPrefs = getSharedPreferences(PrefAllProjectsIDsTemp[i], MODE_PRIVATE);
			    	PrefProjectName = ProjectPrefs.getString("pName", "");
			    	PrefProjectAId = ProjectPrefs.getString("aId", "");
			    	PrefProjectAKey = ProjectPrefs.getString("aKey", "");
			    	PrefProjectCurrency = ProjectPrefs.getString("pCurrencyShort", "EUR");
			    	PrefProjectMaxTransAmount = ProjectPrefs.getFloat("pMaxTransAmount", 0f);
			    	PrefProjectLogofile = ProjectPrefs.getString("pLogofile", "");
			    	PrefProjectuCompany = ProjectPrefs.getString("uCompany", "");
			    	PrefProjectpUsers = ProjectPrefs.getInt("pUsers", 0);
			    	PrefProjectpValue = ProjectPrefs.getString("aValue", "0");
			    	// Projects cached without account data have no aKey and are left out of the
			    	// list.
			    	if (!PrefProjectAKey.equals("")) {
						AllProjectsIds.add(Integer.parseInt(PrefAllProjectsIDsTemp[i]));
						AllProjects.add(PrefProjectName + "#=#TZ#=# " + PrefProjectuCompany + 
								"#=#TZ#=# " + "Kontostand: " + PrefProjectpValue + " " + PrefProjectCurrency + 
								"#=#TZ#=# " + PrefProjectLogofile); 
			    	}
				}
				String[] values = AllProjects.toArray(new String[0]);
    		    final ListArrayAdapterProjectsAll adapter = new ListArrayAdapterProjectsAll(this, values);
    			lViewOwnProjects.setAdapter(adapter);
    			// Offline, a tap only stores the chosen server and project and closes the
    			// activity; no web view is opened.
    			lViewOwnProjects.setOnItemClickListener(new AdapterView.OnItemClickListener () {
                    		
                    		@Override
                    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    			
                    			lastPos = lViewOwnProjects.getFirstVisiblePosition();
                    			
                    			SharedPreferences.Editor editor = appPrefs.edit();
                    			editor.putInt("AppPrefsServerID", ServerID);
                    			// The position maps to an id through the parallel AllProjectsIds
                    			// list.
                    			editor.putInt("AppPrefsProjectID", AllProjectsIds.get(position));
                    			editor.commit();
		        				
		        				Toast.makeText(getApplicationContext(), getString(R.string.ProjectSelected), Toast.LENGTH_LONG).show();
		        				
		        				finish();
		        				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
                    			
                    		} 
    			});
	    	} 
    	}
    	else Toast.makeText(getApplicationContext(), getString(R.string.ProjectNoLocalProjects), Toast.LENGTH_LONG).show();
    }

	/**
	 * Handles a listProjects reply. Text that is not JSON, or a reply with serverActive "false",
	 * moves the request to another server. A good reply appends its projects as rows and starts a
	 * getProject request for each of them.
	 */
	private void calledGetProjects(String result) {
		
        Boolean isJsonResult = true;
        try { new JSONObject(result); } catch (Exception e1) { isJsonResult = false; }
        
        if (!isJsonResult) 
    	{
    		// Moves to the next server, or wraps to 0 after the last one. With three servers
    		// (ServerMaxID 2) and every reply failing from server 0, the retries go to 1, 2, 0 and
    		// 1. At the last step ServerSearch is 4, which exceeds 3, so the activity closes.
    		if (ServerMaxID > ServerID)
    		{
    			++ServerID;
    			++ServerSearch;
    			if (ServerSearch > ServerMaxID + 1) 
    	    	{
    	    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
    	    		finish();
    	    	}
    			else
    			{
    				getProjectsOnline();
    			}
    		}
    		else if (ServerMaxID <= ServerID)
    		{
    			ServerID = 0;
    			++ServerSearch;
    			if (ServerSearch > ServerMaxID + 2) 
    	    	{
    	    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
    	    		finish();
    	    	}
    			else
    			{
    				getProjectsOnline();
    			}
    		}
    	}
        else
        {
			try {
		
					JSONObject jsonReply = new JSONObject(result);
					// A reply without status can be reported through SendJsonError when
					// ActivityStart.ReportWrongJson is on; the activity then closes.
					if (!jsonReply.has("status")) {
						if (ActivityStart.DebugMode) Log.v("ERROR", "Kein status?! " + result);
						if (ActivityStart.ReportWrongJson) {
				          SendJsonError reportJsonError = new SendJsonError();
				          reportJsonError.data = "Reason: Missing status" +
				        		  					"\n\nClass: " + new Exception().getStackTrace()[1].getClassName() +
				        		  					"\n\nReceived JSON Data:\n" + result;
				          reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
						}
						finish();
					} else {
					if (!jsonReply.has("serverActive")) {
						if (ActivityStart.DebugMode) Log.v("ERROR", "Kein serverActive?! " + result);
						if (ActivityStart.ReportWrongJson) {
				          SendJsonError reportJsonError = new SendJsonError();
				          reportJsonError.data = "Reason: Missing serverActive" +
				        		  					"\n\nClass: " + new Exception().getStackTrace()[1].getClassName() +
				        		  					"\n\nReceived JSON Data:\n" + result;
				          reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
						}
						finish();
						return;
					}
					// A non-ok status only clears isLoading, so a later scroll can request the
					// page again.
					if (!jsonReply.getString("status").equals("ok")) {
						if (ActivityStart.DebugMode) Log.v("ERROR", "Kein status?! " + result);
						isLoading = false;
					} else if (jsonReply.getString("serverActive").equals("false")) {
						
						// Same rotation as for non-JSON replies, but here both branches close the
						// activity once ServerSearch exceeds ServerMaxID + 1.
						if (ServerMaxID > ServerID)
							{
								++ServerID;
								++ServerSearch;
								if (ServerSearch > ServerMaxID + 1) 
						    	{
						    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
						    		finish();
						    		return;
						    	}
							}
						else if (ServerMaxID <= ServerID)
							{
								ServerID = 0;
								++ServerSearch;
								if (ServerSearch > ServerMaxID + 1) 
						    	{
						    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
						    		finish();
						    		return;
						    	}
							}	
						
						getProjectsOnline();
						
					} else {
						
						// A reply with an active server ends the failover count.
						ServerSearch = 0;
						
						if (jsonReply.has("result")) 
						{
							JSONObject jsonResult = jsonReply.getJSONObject("result");
							if (jsonResult.has("projects"))
							{

								// On the first page the old rows are discarded; later pages append
								// to them.
								if (LoadCount == 0)
								{
									AllProjects.removeAll(AllProjects);
						    		AllProjectsIds.removeAll(AllProjectsIds);
						    		lViewOwnProjects.setAdapter(null);
								}
								// Taken before the adapter is replaced, because a new adapter
								// resets the scroll position.
								int currentPosition = lViewOwnProjects.getFirstVisiblePosition();
								
								// Counted even when the page holds no projects.
								++LoadCount;
								
					    		JSONArray jsonProjectArray = jsonResult.getJSONArray("projects");
								for (int i=0;i<jsonProjectArray.length();i++) 
								{
									++Loaded;
						    		JSONObject jsonProjectData = jsonProjectArray.getJSONObject(i);
						    		// Each project needs an account object and every field read
						    		// here. A missing one throws, which jumps to the catch at the
						    		// end: rows added so far stay in the lists, but the adapter is
						    		// not rebuilt.
						    		JSONObject jsonAccountData = jsonProjectData.getJSONObject("account");
						    		AllProjectsIds.add(jsonProjectData.getInt("pId"));	    		
									AllProjects.add(jsonProjectData.getString("pName") + "#=#TZ#=# " + jsonProjectData.getString("uCompany") + 
											"#=#TZ#=# " + getString(R.string.AccountBalance) + ": " + jsonAccountData.getString("aValue") + " " + 
											jsonProjectData.getString("pCurrencyShort") + 
											"#=#TZ#=# " + jsonProjectData.getString("pLogofile"));
									// Starts one getProject request per row to cache that
									// project's full data for offline use.
									updateProjectInfo(jsonProjectData.getInt("pId"));		
								} 
								
				    		    // The adapter is built from a new array, so it is rebuilt with all
				    		    // rows after each page.
				    		    String[] values = AllProjects.toArray(new String[0]);
				    		    final ListArrayAdapterProjectsAll adapter = new ListArrayAdapterProjectsAll(this, values);
				    			lViewOwnProjects.setAdapter(adapter);
				    			// After a later page, the view returns to the row that was first
				    			// visible before the page was added.
				    			if (LoadCount > 1) { 
				    				
				    				lViewOwnProjects.setSelectionFromTop(currentPosition, 0);
				    				
				    			}
				    			else if (Loaded > 0) { 
				    				
				    					lViewOwnProjects.setOnItemClickListener(new AdapterView.OnItemClickListener () {
			                        		
			                        		@Override
			                        		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			                        			
			                        			lastPos = lViewOwnProjects.getFirstVisiblePosition();
			                        			
			                        			// Storing the user, server and project makes the
			                        			// choice survive into other screens before the web
			                        			// view opens.
			                        			SharedPreferences.Editor editor = appPrefs.edit();
							        			editor.putString("AppPrefsUser", PrefUsername);
							        			editor.putString("AppPrefsPass", PrefPass);
							        			editor.putInt("AppPrefsServerID", ServerID);
							        			editor.putInt("AppPrefsProjectID", AllProjectsIds.get(position));
							        			editor.commit();
			        							
			        							Intent Webview = new Intent(TabActivityProjectOwnProjects.this, WebviewActivity.class);
		    		    						Bundle b = new Bundle();
		    			                   		b.putString("wV", "ownProjectStart");
		    			                   		b.putString("uID", PrefUsername);
		    			                	    b.putString("sid", PrefPass);
		    			                   		b.putInt("pID", AllProjectsIds.get(position));
		    			                   		Webview.putExtras(b);
		    			                   		startActivity(Webview);
		    			                   		overridePendingTransition(R.anim.pull_in_right, R.anim.push_out_left);
			                        			
			                        		} 
				    					});    						
				    			}
				    		    else 
								{
				    		    	// Shown when the first page is empty (Loaded is 0).
				    		    	tVHint.setText(getString(R.string.ProjectTabOwnHint));
				    		    	tVHint.setVisibility(View.VISIBLE);
								}
				    			
				    			
				    			isLoading = false;
				    			return;
							}
							else { Toast.makeText(getApplicationContext(), "Keine Projekte vorhanden", Toast.LENGTH_LONG).show(); if (ActivityStart.DebugMode) Log.v("ERROR", "Keine Projekte vorhanden?!"); isLoading = false; }
						}
						
					}
					}
				
			} catch (Exception e) {
				if (ActivityStart.DebugMode) Log.v("ERROR", "Exception JSON..." + e.getMessage());
				// Any JSON error clears isLoading, so the next scroll to the end can retry.
				isLoading = false;
			}
        }
	}
	
	private void updateProjectInfo(int pId) {
						
					// Ids of 0 or below are not requested.
					if (pId > 0) 
					{
				    	myDownloadWebPageTask GetProjectTask = new myDownloadWebPageTask();
				    	GetProjectTask.fun = "getProject";
				    	GetProjectTask.user = PrefUsername;
				    	GetProjectTask.passhash = PrefPass;
				    	GetProjectTask.pId = pId;
				    	// Mode 2 shows no progress dialog and sends the id as params.project.pId.
				    	GetProjectTask.setMode(2);
				    	try {
							GetProjectTask.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
						} catch (Exception e) {
							if (ActivityStart.DebugMode) Log.v("ERROR", "Encoding Exception: " + e.getMessage());
						}	
					}
	}
	
	/**
	 * Handles a getProject reply for project pId. Failover works as in calledGetProjects but
	 * retries only this project. It shares ServerID and ServerSearch with the list requests, and
	 * only a good list reply resets ServerSearch.
	 */
	private void calledupdateProjectInfo(int pId, String result) {
		
        Boolean isJsonResult = true;
        try { new JSONObject(result); } catch (Exception e) { isJsonResult = false; }
        
        if (!isJsonResult) 
    	{
    		if (ServerMaxID > ServerID)
    		{
    			++ServerID;
    			++ServerSearch;
    			if (ServerSearch > ServerMaxID + 1) 
    	    	{
    	    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
    	    		finish();
    	    	}
    			else
    			{
    				updateProjectInfo(pId);
    			}
    		}
    		else if (ServerMaxID <= ServerID)
    		{
    			ServerID = 0;
    			++ServerSearch;
    			if (ServerSearch > ServerMaxID + 2) 
    	    	{
    	    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
    	    		finish();
    	    	}
    			else
    			{
    				updateProjectInfo(pId);
    			}
    		}
    	}
        else
        {
		
			try {
					JSONObject jsonReply = new JSONObject(result);
					if (!jsonReply.has("status")) {
						// The number after the error text tells the failure apart: 1 no status, 6
						// no serverActive, 2 status not ok, 3 no pName, 4 no pId, 5 servers
						// exhausted.
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":1", Toast.LENGTH_LONG).show();
						if (ActivityStart.DebugMode) Log.v("ERROR", "Kein status?! " + result);
						finish(); } else { if (!jsonReply.has("serverActive")) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":6", Toast.LENGTH_LONG).show();
							if (ActivityStart.DebugMode) Log.v("ERROR", "Kein serverActive?! " + result);
						finish();
						return;
					}
					if (!jsonReply.getString("status").equals("ok")) {
						Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":2", Toast.LENGTH_LONG).show();
						if (ActivityStart.DebugMode) Log.v("ERROR", "Kein status?! " + result);
					} else if (jsonReply.getString("serverActive").equals("false")) {
						
						if (ServerMaxID > ServerID)
							{
								++ServerID;
								++ServerSearch;
								if (ServerSearch > ServerMaxID + 1) 
						    	{
						    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
						    		finish();
						    		return;
						    	}
							}
						else if (ServerMaxID <= ServerID)
							{
								ServerID = 0;
								++ServerSearch;
								if (ServerSearch > ServerMaxID + 1) 
						    	{
						    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
						    		finish();
						    		return;
						    	}
							}	
						
						updateProjectInfo(pId);
						
					} else {
		
						if (jsonReply.has("result")) {
							JSONObject jsonResult = jsonReply.getJSONObject("result");
							JSONObject jsonProject = jsonResult.getJSONObject("project");
								if (!jsonProject.has("pName")) { Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":3", Toast.LENGTH_LONG).show(); if (ActivityStart.DebugMode) Log.v("ERROR", "Kein Projektname?!"); }
								else {
										if (jsonProject.has("pId")) { 
										// The preferences file is named by the project id, which
										// is the name getProjectsOffline opens.
										SharedPreferences ProjectAppPrefs = getSharedPreferences(jsonProject.getString("pId"), MODE_PRIVATE);
										SharedPreferences.Editor ProjectEditor = ProjectAppPrefs.edit();
										ProjectEditor.putString("pName", jsonProject.getString("pName"));
										ProjectEditor.putString("pDescShort", jsonProject.getString("pDescShort"));
										ProjectEditor.putString("pCurrencyLong", jsonProject.getString("pCurrencyLong"));
										ProjectEditor.putString("pCurrencyShort", jsonProject.getString("pCurrencyShort"));
										ProjectEditor.putString("pLogofile", jsonProject.getString("pLogofile"));
										// The maximum amount arrives as a string and is parsed
										// here; text that is not a number throws and is caught
										// below.
										ProjectEditor.putFloat("pMaxTransAmount", Float.parseFloat(jsonProject.getString("pMaxTransAmount")));
										ProjectEditor.putString("uCompany", jsonProject.getString("uCompany"));
										ProjectEditor.putInt("pUsers", jsonProject.getInt("pUsers"));	
										JSONObject jsonAccount = jsonResult.getJSONObject("account");
										// Account fields are cached only when the reply has aId;
										// without aKey the offline list skips this project.
										if (jsonAccount.has("aId"))
											{
											ProjectEditor.putString("aId", jsonAccount.getString("aId"));
											ProjectEditor.putString("aKey", jsonAccount.getString("aKey"));	
											ProjectEditor.putString("aValue", jsonAccount.getString("aValue"));
											ProjectEditor.putString("aKeyValidTill", jsonAccount.getString("aKeyValidTill"));
											}
										ProjectEditor.commit();
										Boolean foundPro = false;
										// The int pId is compared with an unboxed Integer, so this
										// compares values.
										for (int i = 0; i < PrefAllProjectsIDs.size() ; i++) {
											if (PrefAllProjectsIDs.get(i) == pId) { foundPro = true; }
										}
								    	// A new id is appended, and the whole stored string is
								    	// rebuilt from the list, e.g. [12,34] gives
								    	// "12#=#TZ#=#34#=#TZ#=#".
								    	if (!foundPro){
								    		PrefAllProjectsIDs.add(pId);
								    		PrefAllProjects = "";
											for (int i = 0; i < PrefAllProjectsIDs.size() ; i++) {
												PrefAllProjects = PrefAllProjects + PrefAllProjectsIDs.get(i).toString() + "#=#TZ#=#";
											}
											SharedPreferences.Editor NewProjectEditor = appPrefs.edit();
							            	NewProjectEditor.putString("AppPrefsAllProjects", PrefAllProjects);
							            	NewProjectEditor.commit();
										}
										
										} 
										else { Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":4", Toast.LENGTH_LONG).show(); if (ActivityStart.DebugMode) Log.v("ERROR", "Keine pId?!"); }
								}
						}

					} 
					}
		         
				} catch (Exception e) {
					if (ActivityStart.DebugMode) Log.v("ERROR", "Exception JSON..." + e.getMessage());
				}
        }
	}
	
    /**
     * The caller fills the public fields and calls setMode before execute. Mode 1 requests a page
     * of the project list and mode 2 requests a single project.
     */
    class myDownloadWebPageTask extends AsyncTask<String, Void, String> {
    	
    	public String user = "";
    	public String passhash = "";
    	public String fun = "";
    	public Integer limit = 0;
    	public Integer offset = 0;
    	private Integer mode = 0;
    	private Integer pId = 0;
    	
    	private ProgressDialog myProgressDialog;
    	
		@Override
	    protected void onPreExecute() { 
			// Only page requests block the screen with a dialog, which onPostExecute closes.
			if (mode == 1) {
		        myProgressDialog = ProgressDialog.show(TabActivityProjectOwnProjects.this,
		                getString(R.string.DialogWait), getString(R.string.ProjectTabWaitDialogReason), true);
			}
	    }
		
		
		@Override
	    protected String doInBackground(String... myURL) {
        	
			String PrintOut = "";
	        
	        // Each URL gets its own client with https registered on port 443. The reply lines are
	        // appended into one string, without line breaks.
	        for (String url : myURL) {
	                DefaultHttpClient client = new DefaultHttpClient();  
	                client.getConnectionManager().getSchemeRegistry().register(
	                        new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	                HttpPost httpPost = new HttpPost(url);  
	                
					// The body is {"fun": fun, "params": {...}}. In mode 1 params adds sort by
					// pName ascending, offset and limit. In mode 2 it adds project.pId.
					JSONObject json = new JSONObject();  
					JSONObject jsondata = new JSONObject();
					JSONObject jsonsort = new JSONObject();
					try {
		                 
						jsondata.put("user", user);
						jsondata.put("passhash", passhash);
						
						if (mode == 1) {
							jsonsort.put("field", "pName");
							jsonsort.put("order", "asc");
							jsondata.put("sort", jsonsort);
							jsondata.put("offset", offset);
							jsondata.put("limit", limit);
						}
						
						if (mode == 2) {
							JSONObject jsonPID = new JSONObject();
							jsonPID.put("pId", pId);
							jsondata.put("project", jsonPID);
						}
						
						json.put("fun", fun);
						json.put("params", jsondata);
						
						StringEntity se = new StringEntity( json.toString(), "UTF-8");  
						se.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
						
						httpPost.setEntity(se);  
						HttpResponse execute = client.execute(httpPost);  
	                    InputStream content = execute.getEntity().getContent();  
	                    
	                    BufferedReader buffer = new BufferedReader(new InputStreamReader(content));  
	                    String s = "";
	                    while ((s = buffer.readLine()) != null)  
	                    {  
	                    	PrintOut += s;  
	                    }  
	                     
	            } catch (Exception e)  
	            {  
	            	// On any failure the text read so far is returned, possibly "". The reply
	            	// handlers treat text that is not JSON as a server failure and fail over.
	            	if (ActivityStart.DebugMode) { Log.v("ERROR", String.valueOf(e.getMessage())); }
	            }
	        }
	        return PrintOut;
	    }

	    @Override
	    protected void onPostExecute(String result) {
	    	if (ActivityStart.DebugMode) { Log.v("JSON", "RESULT WAS: " + result); }
			// onPostExecute runs on the UI thread; the dialog is closed before the reply is
			// handled, because handling may start another request.
			if (mode == 1) {
				myProgressDialog.cancel();
				calledGetProjects(result);
		    }
			if (mode == 2) {
				calledupdateProjectInfo(pId, result);
		    }
	    }
	    
	    /**
	     * Must be called before execute, because onPreExecute already reads mode.
	     */
	    public void setMode(Integer setmode) {
	    	mode = setmode;
	    }
	}

}
