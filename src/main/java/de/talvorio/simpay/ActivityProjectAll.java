/*
 * Shows two tabs, "Own" and "All", each hosting its own activity, and recolours the tab headers by
 * hand in onTabChanged. A back button closes the screen with a slide animation. Each onResume
 * reloads the login from the "Sim-Pay" preferences and closes the screen if no user or pass hash
 * is stored, so the screen needs a completed login. The last created instance is kept in a static
 * field for getContext.
 */
package de.talvorio.simpay;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

public class ActivityProjectAll extends TabActivity implements TabHost.OnTabChangeListener
{
	private ImageView btnBack;
	private int ServerID = 0;
	private int ServerMaxID = 0;
	private int ServerSearch = 0;
	private String PrefUsername;
	private String PrefPass;
	private int PrefServerID = 0;
	private int PrefProjectID = 0;
	private String[] ServerDomains;
	private String[] ServerUrlUser;
	private SharedPreferences appPrefs;
	TabHost tabHost;
	/**
	 * Static, so it holds the most recently created instance until another onCreate replaces it.
	 */
	private static Context mContext;
	   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        setContentView(R.layout.activity_project_all);
        
        {	//just save the context from this activity
	    	mContext = this;
		}
        
        ServerDomains = this.getResources().getStringArray(R.array.ServerDomains);
        ServerUrlUser = this.getResources().getStringArray(R.array.ServerUrlUser);
        ServerMaxID = ServerDomains.length - 1;
        ServerSearch = 0;
        
        this.tabHost = getTabHost();
         
        // Tab fuer Own
        Intent ownProjectsInt = new Intent(this, TabActivityProjectOwnProjects.class);
        // The tags "Own" and "All" must match the strings tested in onTabChanged, or the colours
        // are not updated.
        TabHost.TabSpec ownProjects = tabHost.newTabSpec("Own");
        // setting Title for the Tab
        ownProjects.setIndicator(getString(R.string.ProjectTabOwn));
        ownProjects.setContent(ownProjectsInt);
 
        // Tab fuer All
        Intent allProjectsInt = new Intent(this, TabActivityProjectAllProjects.class);
        TabHost.TabSpec allProjects = tabHost.newTabSpec("All");
        allProjects.setIndicator(getString(R.string.ProjectTabAll));
        allProjects.setContent(allProjectsInt);

        // Adding all TabSpec to TabHost
        tabHost.addTab(ownProjects);
        tabHost.addTab(allProjects);
        tabHost.setCurrentTab(0);
        // Called directly because the listener is only registered below, and selecting tab 0 fires
        // no change event; this sets the initial colours.
        this.onTabChanged("Own");
        TextView tv = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title); //Selected Tab
        tv.setTextColor(Color.WHITE);
        
        tabHost.setOnTabChangedListener(this);
        
        btnBack = (ImageView)findViewById(R.id.iVBackButton);
        btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
		    	// Placed after finish so the slide-out animation replaces the default transition.
		    	overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}
        });
	}
	
	public void onTabChanged(String tabId)
	{
		// Index 0 is the "Own" header and index 1 the "All" header, following the addTab order in
		// onCreate; the selected one gets the darker background and white text.
		if(tabId.equals("Own"))
		{
			tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#e9a05f")); // selected left tab
	        TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title); //Selected Tabs
	        tv1.setTextColor(Color.WHITE);
	        tabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor("#ffe9d4")); // unselected right tab
	        TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title); //Unselected Tabs
	        tv2.setTextColor(Color.BLACK);
		}
		else if(tabId.equals("All"))
		{
			tabHost.getTabWidget().getChildAt(1).setBackgroundColor(Color.parseColor("#e9a05f")); // selected right tab
	        TextView tv1 = (TextView)tabHost.getTabWidget().getChildAt(1).findViewById(android.R.id.title); //Selected Tabs
	        tv1.setTextColor(Color.WHITE);
	        tabHost.getTabWidget().getChildAt(0).setBackgroundColor(Color.parseColor("#ffe9d4")); // unselected left tab   
	        TextView tv2 = (TextView)tabHost.getTabWidget().getChildAt(0).findViewById(android.R.id.title); //Unselected Tabs
	        tv2.setTextColor(Color.BLACK);
		}
	}
	
	@Override
    public void onResume()
	{
        super.onResume();
	     
        appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
        PrefUsername = appPrefs.getString("AppPrefsUser", "");
        PrefPass = appPrefs.getString("AppPrefsPass", "");
        PrefServerID = appPrefs.getInt("AppPrefsServerID", 0);
        PrefProjectID = appPrefs.getInt("AppPrefsProjectID", 0);
        // A stored 0 leaves ServerID as it is, which is also 0 on a fresh instance.
        if(PrefServerID > 0)
        	ServerID = PrefServerID;
        
        
        // An empty user or pass hash, which is the default when nothing was saved, closes the
        // screen on every resume.
        if(PrefUsername.equals("") || PrefPass.equals(""))
        	this.finish();
	}
	
	/**
	 * Returns null until onCreate has run once.
	 */
	public static Context getContext() 
	{
        return mContext;
    }
}
