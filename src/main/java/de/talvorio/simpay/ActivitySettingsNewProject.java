/*
 * Shows the project registration web page in a WebView, logged in through the stored username and
 * session value, which are URL-encoded into the query string. It closes at once if either stored
 * value is empty. The WebView client keeps navigation inside the view, removes the loading dialog
 * when a page finishes, and closes the activity when a finished URL reports success. The Chrome
 * client routes upload requests from the page to a system content picker; onActivityResult hands
 * the chosen Uri back through mUploadMessage and then clears it. The back key steps back through
 * the WebView history before it closes the activity.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import java.net.URLEncoder;

public class ActivitySettingsNewProject extends Activity{
	
	WebView ProjectWebView;
	private ImageView btnBack;
	private ProgressDialog myProgressDialog;
	 
	// PreferencesActivity
	private SharedPreferences appPrefs, ProjectPrefs;
    private String PrefUsername, PrefPass;
    private int PrefServerID = 0;
    
    /**
     * The page's pending upload callback: each openFileChooser form stores it, and
     * onActivityResult answers it once and then clears it.
     */
    private ValueCallback<Uri> mUploadMessage;
    private final static int FILECHOOSER_RESULTCODE=1;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_settings_new_project);
		
		// Preferences einlesen
		appPrefs = getSharedPreferences("Sim-Pay", Context.MODE_PRIVATE);
		PrefUsername = appPrefs.getString("AppPrefsUser", ""); // Userdaten laden
		PrefPass = appPrefs.getString("AppPrefsPass", "");
		PrefServerID = appPrefs.getInt("AppPrefsServerID", 0); // ServerID laden
		
		// finish() does not stop onCreate; the return does, so no page loads with empty credentials.
		if (PrefUsername.equals("")  || PrefPass.equals("")) { // Kontrolle Userdaten noch vorhanden
			if(ActivityStart.DebugMode) Log.v("STATE", "Keine Userdaten?");
			finish();
			return;
		}
			    	
    	// WebView Baustelle
    	ProjectWebView = (WebView) findViewById(R.id.wVProjects);
    	
    	WebSettings webSettings = ProjectWebView.getSettings();
    	webSettings.setJavaScriptEnabled(true);
     
    	ProjectWebView.setWebViewClient(new myWebClient() {
          public void onReceivedError( WebView view, int errorCode, String description, String failingUrl){
        		if(ActivityStart.DebugMode) Log.v("ERROR", "WEB VIEW ERROR: "+description+" ErrorCode: "+errorCode);
       
        		// Loading a blank page replaces the WebView's own error page behind the dialog.
        		ProjectWebView.loadUrl("about:blank");
         
        		// Because the dialog is not cancelable, its button is the only way out, and that
        		// button closes the activity.
        		new AlertDialog.Builder(ActivitySettingsNewProject.this).setMessage(R.string.noInternetAll).setCancelable(false).setPositiveButton(getString(R.string.DialogAbortBtn), new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int id) {
        				finish();
        			}
        		}).show();
          }
    	});
    	
    	// Support JavaScript / Upload
    	ProjectWebView.setWebChromeClient(new WebChromeClient() {
    		
    		public void openFileChooser( ValueCallback<Uri> uploadMsg){
    			mUploadMessage = uploadMsg;
    			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.addCategory(Intent.CATEGORY_OPENABLE);
    			i.setType("image/*");
    			// This form and the three-argument form limit the picker to images.
    			startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);

    		}

    		public void openFileChooser(ValueCallback uploadMsg, String acceptType){
    			mUploadMessage = uploadMsg;
    			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.addCategory(Intent.CATEGORY_OPENABLE);
    			i.setType("*/*");
    			// This form ignores acceptType and offers any file type.
    			startActivityForResult(Intent.createChooser(i,"File Browser"), FILECHOOSER_RESULTCODE);
    		}

    		public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){
    			mUploadMessage = uploadMsg;
    			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
    			i.addCategory(Intent.CATEGORY_OPENABLE);
    			i.setType("image/*");
    			startActivityForResult(Intent.createChooser(i, "File Chooser"), ActivitySettingsNewProject.FILECHOOSER_RESULTCODE);

    		}

    		// Since Android 5 the WebView calls only this form; it hands on to openFileChooser and answers with a Uri[].
    		@Override
    		public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams){
    			// Because this delegates to the three-argument form, the picker offers only
    			// images; a null Uri from a cancelled pick is passed on as a null array.
    			openFileChooser(new ValueCallback<Uri>() {
    				public void onReceiveValue(Uri value) { filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value }); }
    			}, "", "");
    			return true;
    		}

    	});
     
    	// prüfe Internetverbindung
    	ConnectivityManager cn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
    	boolean isconnected = ActivityStart.isNetworkAvailable(cn);
     
    	if (isconnected) {
     
    		// If encoding throws, both values stay empty and the page is still requested with
    		// empty parameters.
    		String UTF8User = ""; // User Daten Encoden, um Sonderzeichen zu unterstützen
    		String UTF8sid = "";
    		try {
    			UTF8User = URLEncoder.encode(PrefUsername, "UTF-8");
    			UTF8sid = URLEncoder.encode(PrefPass, "UTF-8");
	        } catch (Exception e) { 
	        	Log.v("ERROR","Encoding Exception: "+e.getMessage());
	        }
         
        	// The session value is masked in the log, while the real value is still put into the
        	// loaded URL.
        	if(ActivityStart.DebugMode) Log.v("STATE", "CALL WEBVIEW URL: https://"+getString(R.string.ServerUrlWebViewProjectRegistration)+"?m=new&wv=1&uName="+UTF8User+"&sid=***");
        
    		// This dialog is created only on the connected path, and onPageFinished dismisses it.
    		myProgressDialog = ProgressDialog.show(this, getString(R.string.DialogWait), getString(R.string.DialogWaitReason), true); // need this to show while loading
         
           	ProjectWebView.setBackgroundColor(Color.parseColor("#fff4e9")); // set color for webview background to match the website
           	ProjectWebView.loadUrl("https://"+getString(R.string.ServerUrlWebViewProjectRegistration)+"?m=new&wv=1&uName="+UTF8User+"&sid="+UTF8sid); // Aufruf der Seite
     
    	} 
    	else {
    		if(ActivityStart.DebugMode) Log.v("ERROR", "NO INTERNET"); // Keine funktionsfähige Internetverbindung vorhanden
         
           	new AlertDialog.Builder(this).setMessage(R.string.noInternetAll).setCancelable(false).setPositiveButton(getString(R.string.DialogAbortBtn), new DialogInterface.OnClickListener() {
           		public void onClick(DialogInterface dialog, int id) {
           			finish();
           		}
           	}).show();

    	}
     

		// Back Button (OnClick Events)
		btnBack = (ImageView) findViewById(R.id.iVBackButton);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right); // Animation "Zurück" Nach rechts raus
			}
		});		
	
	}
  
	// Reaktion auf Daten vom FilePicker
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode==FILECHOOSER_RESULTCODE) {
			// A result that arrives with no pending callback is ignored.
			if (null == mUploadMessage) return;
			Uri result=null;
			
			// Result stays null when the pick is cancelled or returns no intent, and null is still
			// delivered so the page's upload request is answered.
			if (intent != null && resultCode == RESULT_OK) result = intent.getData(); 
       
			mUploadMessage.onReceiveValue(result);
			// Clearing the callback makes a later result for the same request hit the null check
			// above.
			mUploadMessage = null;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_DOWN){
			switch(keyCode){
				case KeyEvent.KEYCODE_BACK:
					// Back first walks the WebView history and closes the activity only when there
					// is no earlier page; returning true consumes the key.
					if(ProjectWebView.canGoBack() == true){
						ProjectWebView.goBack();
					}else{
						finish();
					}
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);                                                 
	}
  
  
	public class myWebClient extends WebViewClient { 
  
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
        }
	
        @Override 
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        
        	// Loading the URL in this view and returning true keeps every link inside the WebView
        	// instead of handing it to a browser.
        	view.loadUrl(url);
        
        	return true;
        }    
  
        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	// This also runs after the blank page that the error handler loads, so the dialog is
        	// removed in that case too.
        	if (myProgressDialog.isShowing()) myProgressDialog.dismiss(); // remove "loading" dialog
        
        	// The registration site signals completion by navigating to this URL, and the activity
        	// then closes.
        	if (url.contains("wvexit.php?success=true")) finish(); // finish on successful new project setup
        
        }
  }


}
