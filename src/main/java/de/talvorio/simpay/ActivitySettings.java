/*
 * Settings screen that lets the user change the username, password or PIN through a server
 * request, open the account web page, start project registration and read the terms. Each change
 * runs in three steps: a popup method checks the input and fills UserPin and the new value, a
 * Start method sends a SimPayDownloadTask to the server at index ServerID, and the shared
 * onResponseListener passes the reply to the matching Result method according to task.function.
 * The Result methods move to the next server when the reply is not JSON or the server says it is
 * inactive. They count these steps in ServerSearch and finish the activity when the count runs
 * out. Login data comes from the Sim-Pay shared preferences, which are reloaded in onResume, and
 * confirmed password and username changes are written back there.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivitySettings extends Activity {
	private Button BtnSettingUsername;
	private Button BtnSettingPassword;
	private Button BtnSettingPIN;
	private Button BtnSettingAccount;
	private Button BtnRegisterProject;
	private Button BtnSettingTos;
	
	private ImageView btnBack;
	
	
	/**
	 * These flags stop the same popup from opening twice. Each is set when its popup is shown. It
	 * is cleared by the back key or by the success dialog's OK button, or, for the terms, by
	 * cancelling.
	 */
	private Boolean showUsernameWin = false;
	private Boolean showPasswordWin = false;
	private Boolean showPINWin = false;
	private Boolean showAGBWin = false;
	
	/**
	 * Index into ServerDomains and ServerUrlUser of the server used for the next request. Only the
	 * wrap-around resets it to 0, so later requests in this activity keep using the last server
	 * that answered.
	 */
	private int ServerID = 0;
	/**
	 * Highest valid index, set in onCreate to ServerDomains.length - 1. With three domains it is
	 * 2.
	 */
	private int ServerMaxID = 0;
	/**
	 * Counts failover steps since the last confirmed change and is compared with ServerMaxID to
	 * decide when to stop. Only a successful change sets it back to 0.
	 */
	private int ServerSearch = 0;
	private String[] ServerDomains;
	private String[] ServerUrlUser;
	/**
	 * Current PIN typed into editTpin, sent as ParamPIN with every change request.
	 */
	private String UserPin = "";
	/**
	 * New values captured by the popups before a request. They stay set, so a failover retry
	 * resends the same data without asking again.
	 */
	private String NewUsername = "";
	private String NewPassword = "";
	/**
	 * Filled from the eTOldPIN field of the PIN popup.
	 */
	private String NewUserPin = "";
	
	/**
	 * Login data from the Sim-Pay preferences, reloaded in each onResume. PrefPass is also
	 * replaced by the passhash returned after a successful password change.
	 */
	private String PrefUsername;
	private String PrefPass;
	private SharedPreferences appPrefs;
	/**
	 * True once the username has been changed. UsernameChange then shows a toast instead of its
	 * popup.
	 */
	private Boolean PrefUsernameByUser = false;
	private int PrefServerID = 0;
	private int PrefProjectID = 0;
	
	/**
	 * Holds whichever popup was opened last. All popup handlers and the success dialogs' OK
	 * buttons cancel through this one field.
	 */
	private Dialog myDialog;
	
	private EditText eTUsername;
	private EditText eTPassword;
	/**
	 * Field of the PIN popup whose text is taken as the new PIN.
	 */
	private EditText eTOldPIN;
	/**
	 * pin input from keyboard
	 */
	private EditText EditTextPin;
	/**
	 * Next button in popup
	 */
	private ImageButton iBnNext;
	
	/**
     * Async task for the settings requests
     */
    SimPayDownloadTask task;
    /**
     * Listener for the settings requests
     */
    protected SimPayDownloadTask.OnResponseListener onResponseListener = new SimPayDownloadTask.OnResponseListener() {

        // Reads the function name and result of the task held in the task field, which each Start
        // method replaces before executing, and passes the result to the Result method with the
        // same name.
        @Override
        public void onSuccess() {
        	if(task.function.equals("setPassword")) {
        		PasswordChangeResult(task.result);
        	}
        	if(task.function.equals("setUsername")) {
        		UsernameChangeResult(task.result);
        	}
        	if(task.function.equals("setPIN")) {
        		PINChangeResult(task.result);
        	}
        }
        
        // Shows the task's failure message in a plain alert. This path does not touch ServerID, so
        // no other server is tried, and any open popup stays as it was.
        @Override
        public void onFailure(String message) {
        	 AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySettings.this);
        	 builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
        		 public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
        		 }
        	 });
        	 builder.setMessage("Failure. Message: " + message);
             builder.show();
        }
	};
	
	/**
     * Instantiating views, adding listeners and loading data on create
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws. The screen
        // is also fixed to portrait.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_settings);
        
        btnBack = (ImageView) findViewById(R.id.iVBackButton);
        btnBack.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		finish();
        		// overridePendingTransition has to follow finish() directly to replace the default
        		// exit animation with the slide pair.
        		overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
        	}
        });
        
        // Each settings button only opens its popup; the request itself is sent from the popup's
        // save button.
        BtnSettingUsername = (Button) findViewById(R.id.BtnSettingUsername);
        BtnSettingUsername.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		UsernameChange();
        		
        	}
        });
        
        BtnSettingPassword = (Button) findViewById(R.id.BtnSettingPassword);
        BtnSettingPassword.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		PasswordChange();
        		
        	}
        });
        
        BtnSettingPIN = (Button) findViewById(R.id.BtnSettingPIN);
        BtnSettingPIN.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		PINChange();
        		
        	}
        });
        
        BtnSettingAccount = (Button) findViewById(R.id.BtnSettingAccount);
        BtnSettingAccount.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// Opens the account page in WebviewActivity with mode Settings and the stored
        		// username and PrefPass as uID and sid. Both values come from onResume, which runs
        		// before any click.
        		Intent Webview = new Intent(ActivitySettings.this, WebviewActivity.class);
        		Bundle b = new Bundle();
        		b.putString("wV","Settings");
        		b.putString("uID", PrefUsername);
        		b.putString("sid", PrefPass);
        		Webview.putExtras(b);
        		ActivitySettings.this.startActivity(Webview);
        		
        	}
        });
        
        BtnRegisterProject = (Button) findViewById(R.id.BtnRegisterProject);
        BtnRegisterProject.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		// Project registration runs in its own activity, and nothing is passed along.
        		Intent newProjectsInt = new Intent(ActivitySettings.this, ActivitySettingsNewProject.class);
            	ActivitySettings.this.startActivity(newProjectsInt);
        		
        	}
        });
        
        BtnSettingTos = (Button) findViewById(R.id.BtnSettingsTos);
        BtnSettingTos.setOnClickListener(new View.OnClickListener() {
        	
        	@Override
        	public void onClick(View v) {
        		
        		// The flag keeps a second terms popup from stacking on top of one that is already
        		// open.
        		if (!showAGBWin) {
        			myDialog = new Dialog(ActivitySettings.this);
        			myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        			
        			// Only a German system language picks the German layout. Any other language,
        			// e.g. fr, gets the English one.
        			String lang = Locale.getDefault().getLanguage();
        			if(lang.equals("de")) {
        				myDialog.setContentView(R.layout.popup_agb_de);
        			}else{
        				myDialog.setContentView(R.layout.popup_agb_en);
        			}
        			myDialog.setCancelable(true);
        			// Clears the flag whenever the dialog is cancelled, including by the back key,
        			// because the dialog is cancelable.
        			myDialog.setOnCancelListener(new OnCancelListener() {
        				
        				@Override
        				public void onCancel(DialogInterface dialog) {
        					showAGBWin = false;
        				}
        			});

        			myDialog.show();
        			showAGBWin = true;
        			
        			// The close icon cancels the dialog. The layout's cancel button is hidden, so
        			// close is the only button left.
        			ImageButton iBnClose = (ImageButton) myDialog.findViewById(R.id.iBnClose);
        			iBnClose.setImageResource(R.drawable.button_n_close);
        			iBnClose.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					// cancel() also runs the OnCancelListener above, which clears the same
        					// flag.
        					showAGBWin = false;
        					myDialog.cancel();
        				}
        			});
        			ImageButton iBnCancel = (ImageButton) myDialog.findViewById(R.id.iBnCancel);
        			iBnCancel.setVisibility( View.INVISIBLE );
        			
        			ImageView iVScrollEnd = (ImageView) myDialog.findViewById(R.id.iVScrollEnd);
        			// Tapping this image scrolls the terms text to its end.
        			iVScrollEnd.setOnClickListener(new View.OnClickListener() {
        				
        				@Override
        				public void onClick(View v) {
        					((ScrollView) myDialog.findViewById(R.id.scrollView1)).fullScroll(ScrollView.FOCUS_DOWN);
        				}
        			});
        		}
        		
        	}
        });
        
        // Both arrays are read once. The Start methods index both with ServerID, so ServerUrlUser
        // needs at least as many entries as ServerDomains.
        ServerDomains = getResources().getStringArray(R.array.ServerDomains);
    	ServerUrlUser = getResources().getStringArray(R.array.ServerUrlUser);
    	
    	ServerMaxID = ( ServerDomains.length - 1 );
    	// The failover counter starts fresh for each new instance of this activity.
    	ServerSearch = 0;
    }
    
     @Override 
    public void onResume() {
        super.onResume();
        
        // Preferences are reread on every resume, so values committed by this screen or elsewhere
        // are current before any button is used.
        appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
    	PrefUsername = appPrefs.getString("AppPrefsUser", "");
    	PrefUsernameByUser = appPrefs.getBoolean("AppPrefsUsernameByUser", false);
    	PrefPass = appPrefs.getString("AppPrefsPass", "");
    	PrefServerID = appPrefs.getInt("AppPrefsServerID", 0);
    	
    	// This check only warns when offline. The buttons stay usable, and each save button checks
    	// the network again.
    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(!ActivityStart.isNetworkAvailable(cm)) {
        	Toast.makeText(getApplicationContext(), getString(R.string.SettingsNoInternetError), Toast.LENGTH_LONG).show();
        }
    }
	
     private void PINChange(){
    	 // The PIN popup is built only when none is open, and the flag is set right after show().
    	 if(!showPINWin) {
    		 myDialog = new Dialog(ActivitySettings.this);
    		 // As with the activity, the no-title feature has to be requested before the dialog's
    		 // content view is set.
    		 myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		 myDialog.setContentView(R.layout.popup_settings_chg_pin);
    		 myDialog.setCancelable(true);

    		 myDialog.show();
    		 showPINWin = true;

    		 // The back key closes the popup and clears its flag. It returns true so the key
    		 // counts as handled; other keys pass through.
    		 myDialog.setOnKeyListener(new OnKeyListener() {

    			 @Override
    			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    				 if (keyCode == KeyEvent.KEYCODE_BACK) {
    					 showPINWin = false;
    					 myDialog.cancel();
    					 return true;
    				 } else 
    					 return false;
    			 }
    		 });

    		 eTOldPIN = (EditText) myDialog.findViewById(R.id.eTOldPIN);
    		 // All three change popups use the id iBnSave for their save button and store it in
    		 // iBnNext.
    		 iBnNext = (ImageButton) myDialog.findViewById(R.id.iBnSave);
    		 iBnNext.setOnClickListener(new View.OnClickListener() {

    			 @Override
    			 public void onClick(View v) {
    				 // new network state
    				 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    				 if(!ActivityStart.isNetworkAvailable(cm)) {
    					 Toast.makeText(getApplicationContext(), getString(R.string.SettingsNoInternetError), Toast.LENGTH_LONG).show();
    				 }else {
    					 // Both PIN fields need at least four characters. For example, 123 shows
    					 // the too-short toast and nothing is sent.
    					 if(eTOldPIN.getText().length() < 4) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsPINToShortError), Toast.LENGTH_LONG).show();
    					 }else {
    						 // The text of eTOldPIN becomes the new PIN, and editTpin, looked up
    						 // from the current popup on each press, supplies the current PIN sent
    						 // as ParamPIN.
    						 NewUserPin = eTOldPIN.getText().toString();
    						 EditTextPin = (EditText) myDialog.findViewById(R.id.editTpin);
    						 if(EditTextPin.getText().length() < 4) {
    							 Toast.makeText(getApplicationContext(), getString(R.string.ErrorPinToShort), Toast.LENGTH_LONG).show();
    						 }else {
    							 UserPin = EditTextPin.getText().toString();
    							 
    							 // The popup stays open while the request runs and is closed only
    							 // from the success dialog.
    							 PINChangeStart();
    						 }
    					 }
    				 }
    			 }
    		 });
    	 }
     }
     
     private void PINChangeStart() {
    	 // A fresh task object is created for every request, including failover retries, and
    	 // stored in task so the listener can read its function and result.
    	 task = new SimPayDownloadTask(ActivitySettings.this, getString(R.string.DialogWait), onResponseListener);
    	 // onSuccess compares this name to send the reply to PINChangeResult.
    	 task.function = "setPIN";
    	 task.ParamUsername = PrefUsername;
    	 task.ParamPass = PrefPass;
    	 task.ParamPIN = UserPin;
    	 task.ParamNewPIN = NewUserPin;
    	 task.showWaitDialog = true;
    	 try {
    		 task.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
    	 } catch (Exception e) {
    		 if(ActivityStart.DebugMode)
    	  	   	Log.v("ERROR", "Exception: " + e.getMessage());
    	 }
     }
     
     
     private void PINChangeResult(String result) {
    	 // The reply is parsed once just to test whether it is JSON. Any exception counts as not
    	 // JSON.
    	 Boolean isJsonResult = true;
    	 try {
    		 new JSONObject(result);
    	 } catch (Exception ex) {
    		 isJsonResult = false;
    	 }
    	 if(!isJsonResult) {
    		 // With three domains (ServerMaxID 2) and a start at 0, non-JSON replies at 0, 1 and 2
    		 // give ServerID 1, 2, 0 and ServerSearch 1, 2, 3, and each is retried. The next
    		 // failure at 0 gives ServerSearch 4, which is above 3, so the error toast appears and
    		 // the activity finishes.
    		 if(ServerMaxID > ServerID) {
    			 ServerID++;
    			 ServerSearch++;
    			 if(ServerSearch > (ServerMaxID+1)) {
    				 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    				 finish();
    			 }else {
    				 PINChangeStart();
    			 }
    		 }else if(ServerMaxID <= ServerID){
    			 // Past the last index the search wraps to the first server. This branch compares
    			 // against ServerMaxID+2, so the wrap itself is still retried.
    			 ServerID = 0;
    			 ServerSearch++;
    			 if(ServerSearch > (ServerMaxID+2)) {
    				 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    				 finish();
    			 }else {
    				 PINChangeStart();
    			 }
    		 }
    	 }else {
    		 try {
    			 // The reply is parsed again for real use. status is checked first and
    			 // serverActive second, and a missing key ends the activity.
    			 JSONObject jsonReply = new JSONObject(result);
    			 if(!jsonReply.has("status")) {
    				 if(ActivityStart.DebugMode)
    					 Log.v("ERROR", "Kein status?! " + result);
    				 if(ActivityStart.ReportWrongJson) {
						//sende Fehlerbericht
						SendJsonError reportJsonError = new SendJsonError();
						// Element 0 of a fresh stack trace is this method, so element 1 names the
						// class of its caller, the response listener.
						reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						// The report goes over https to the host in the JsonErrorDebugInfoTo
						// string, as a separate request from the user's change.
						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
					 }
    				 // Without a status the reply cannot be judged, so the screen closes, taking
    				 // the open popup with it.
    				 finish();
    			 }else {
    				 if(!jsonReply.has("serverActive")) {
    					 if(ActivityStart.DebugMode)
        					 Log.v("ERROR", "Kein serverActive?! " + result);
    					 if(ActivityStart.ReportWrongJson) {
    						//sende Fehlerbericht
    						SendJsonError reportJsonError = new SendJsonError();
    						reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
    						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
    					 }
        				 finish();
        				 return;
    				 }
    				 
    				 // Any status other than ok is a refusal, and the message text picks the
    				 // toast: the PIN error, the suspended-account error, or the server's own text
    				 // shown as is. A reply without a message throws, and the outer catch only
    				 // logs it.
    				 if(!jsonReply.getString("status").equals("ok")) {
    					 if(jsonReply.getString("message").equals("access denied")) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsPINError), Toast.LENGTH_LONG).show();
    					 }else if(jsonReply.getString("message").equals("access denied suspended account")) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsAccountError), Toast.LENGTH_LONG).show();
    					 }else {
    						 Toast.makeText(getApplicationContext(), jsonReply.getString("message"), Toast.LENGTH_LONG).show();
    						 if(ActivityStart.DebugMode)
            					 Log.v("ERROR", "Kein status?! " + result);
    					 }
    				 }else {
    					 // server Aktiv
    					 if(jsonReply.getString("serverActive").equals("false")) {
    						 // An ok reply from a server marked inactive triggers failover like a
    						 // non-JSON reply. Both branches here stop at ServerMaxID+1 and share
    						 // the retry call below.
    						 if(ServerMaxID > ServerID) {
    							 ServerID++;
    							 ServerSearch++;
    							 if(ServerSearch > (ServerMaxID+1)) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    								 finish();
    								 return;
    							 }
    						 }else if(ServerMaxID <= ServerID){
    							 ServerID = 0;
    							 ServerSearch++;
    							 if(ServerSearch > (ServerMaxID+1)) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    								 finish();
    								 return;
    							 }
    						 }
    						 PINChangeStart();
    					 }else {
    						 // A reply without result leads to no action: the popup stays open and
    						 // no message is shown.
    						 if(jsonReply.has("result")) {
    							 JSONObject jsonResult = jsonReply.getJSONObject("result");
    							 
    							 
    							 // success is read with getString, which coerces values, so both a
    							 // boolean false and the string false take the error path.
    							 if(!jsonResult.has("success")) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":6", Toast.LENGTH_LONG).show();
        							 if(ActivityStart.DebugMode)
    	    	    					 Log.v("ERROR", "Kein Success?!");
    							 }else {
    								 if(jsonResult.getString("success").equals("false")) {
    									 // Details come only from an errors array inside a user
    									 // object. A missing user object throws and ends in the
    									 // outer catch.
    									 if(jsonResult.getJSONObject("user").has("errors")) {
    										 JSONArray jsonErrorArray = jsonResult.getJSONObject("user").getJSONArray("errors");
        									 String Error = "Problem: ";
        									 int len;
        			                	        // Each entry adds a line built from its messsage
        			                	        // text and nr. Entries (A, 3) and (B, 7) give
        			                	        // Problem: followed by -A: 3 and -B: 7 on separate
        			                	        // lines. An entry missing either key throws.
        			                	        for (len = 0; len < jsonErrorArray.length(); len++){
        			                	        	JSONObject jsonErrorData = jsonErrorArray.getJSONObject(len);
        			                	        	Error += "\n-" + jsonErrorData.getString("messsage") + ": " + String.valueOf(jsonErrorData.getInt("nr"));
        			                	        }
        			                	        // The error alert's OK only dismisses it. The PIN
        			                	        // popup stays open for correction, and ServerSearch
        			                	        // is left unchanged.
        			                	        new AlertDialog.Builder(this)
        							        	.setMessage(Error)
        							        	.setCancelable(false)
        							        	.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {         	
        										    public void onClick(DialogInterface dialog, int id) {
        										    	
        										    }
        										})
        										.show();
        			                	        return;
    									 }else {
    										 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":6", Toast.LENGTH_LONG).show();
    			        	    	     	 if(ActivityStart.DebugMode)
    			        	    	        		Log.v("ERROR", "Fehler aber keine Fehlernummer?!");
    			        	    	        	 return;
    									 }
        							 }
        							 // A confirmed change ends the failover search, so a later
        							 // request starts with a fresh count at the same ServerID.
        							 ServerSearch = 0;
        							 new AlertDialog.Builder(this)
     						        	.setMessage(getString(R.string.SettingsPINSuccess))
     						        	.setCancelable(false)
     						        	.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {         	
     									    public void onClick(DialogInterface dialog, int id) {
     									    	// OK closes the PIN popup through myDialog and
     									    	// clears the flag, so the popup can be opened again.
     									    	myDialog.cancel();
     						        		    showPINWin = false;
     									    }
     									})
     									.show();
    							 }
    						 }
    					 }
    				}
    		 	}
    		 } catch (Exception e) {
    		  	// Any JSON error in the reply handling ends here and is logged only in debug mode.
    		  	// The user gets no message and the popup stays open.
    		  	if(ActivityStart.DebugMode)
    		  	Log.v("ERROR", "Exception JSON..." + e.getMessage());
    		 }
    	 }
    	 
     }
     
     private void PasswordChange(){
    	 // Same popup flow as the PIN change, with a password field in place of the new PIN field.
    	 if(!showPasswordWin) {
    		 myDialog = new Dialog(ActivitySettings.this);
    		 myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    		 myDialog.setContentView(R.layout.popup_settings_chg_password);
    		 myDialog.setCancelable(true);

    		 myDialog.show();
    		 showPasswordWin = true;

    		 myDialog.setOnKeyListener(new OnKeyListener() {

    			 @Override
    			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
    				 if (keyCode == KeyEvent.KEYCODE_BACK) {
    					 showPasswordWin = false;
    					 myDialog.cancel();
    					 return true;
    				 } else 
    					 return false;
    			 }
    		 });

    		 eTPassword = (EditText) myDialog.findViewById(R.id.eTPassword);
    		 iBnNext = (ImageButton) myDialog.findViewById(R.id.iBnSave);
    		 iBnNext.setOnClickListener(new View.OnClickListener() {

    			 @Override
    			 public void onClick(View v) {
    				 // new network state
    				 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

    				 if(!ActivityStart.isNetworkAvailable(cm)) {
    					 Toast.makeText(getApplicationContext(), getString(R.string.SettingsNoInternetError), Toast.LENGTH_LONG).show();
    				 }else {
    					 // The password needs five or more characters. For example, abcd is
    					 // rejected locally, while abcde moves on to the PIN check.
    					 if(eTPassword.getText().length() < 5) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsPasswordToShortError), Toast.LENGTH_LONG).show();
    					 }else {
    						 NewPassword = eTPassword.getText().toString();
    						 EditTextPin = (EditText) myDialog.findViewById(R.id.editTpin);
    						 if(EditTextPin.getText().length() < 4) {
    							 Toast.makeText(getApplicationContext(), getString(R.string.ErrorPinToShort), Toast.LENGTH_LONG).show();
    						 }else {
    							 UserPin = EditTextPin.getText().toString();
    							 
    							 PasswordChangeStart();
    						 }
    					 }
    				 }
    			 }
    		 });
    	 }
     }
     
     private void PasswordChangeStart() {
    	 // Sends the current login, the PIN and the new password under the function name
    	 // setPassword, which routes the reply to PasswordChangeResult.
    	 task = new SimPayDownloadTask(ActivitySettings.this, getString(R.string.DialogWait), onResponseListener);
    	 task.function = "setPassword";
    	 task.ParamUsername = PrefUsername;
    	 task.ParamPass = PrefPass;
    	 task.ParamPIN = UserPin;
    	 task.ParamNewPassword = NewPassword;
    	 task.showWaitDialog = true;
    	 try {
    		 task.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
    	 } catch (Exception e) {
    		 if(ActivityStart.DebugMode)
    	  	   	Log.v("ERROR", "Exception: " + e.getMessage());
    	 }
     }
     
     
     private void PasswordChangeResult(String result) {
    	 Boolean isJsonResult = true;
    	 try {
    		 new JSONObject(result);
    	 } catch (Exception ex) {
    		 isJsonResult = false;
    	 }
    	 if(!isJsonResult) {
    		 // Same failover steps and limits as in PINChangeResult, with PasswordChangeStart as
    		 // the retry.
    		 if(ServerMaxID > ServerID) {
    			 ServerID++;
    			 ServerSearch++;
    			 if(ServerSearch > (ServerMaxID+1)) {
    				 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    				 finish();
    			 }else {
    				 PasswordChangeStart();
    			 }
    		 }else if(ServerMaxID <= ServerID){
    			 ServerID = 0;
    			 ServerSearch++;
    			 if(ServerSearch > (ServerMaxID+2)) {
    				 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    				 finish();
    			 }else {
    				 PasswordChangeStart();
    			 }
    		 }
    	 }else {
    		 try {
    			 JSONObject jsonReply = new JSONObject(result);
    			 if(!jsonReply.has("status")) {
    				 if(ActivityStart.DebugMode)
    					 Log.v("ERROR", "Kein status?! " + result);
    				 if(ActivityStart.ReportWrongJson) {
						//sende Fehlerbericht
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
					 }
    				 finish();
    			 }else {
    				 if(!jsonReply.has("serverActive")) {
    					 if(ActivityStart.DebugMode)
        					 Log.v("ERROR", "Kein serverActive?! " + result);
    					 if(ActivityStart.ReportWrongJson) {
    						//sende Fehlerbericht
    						SendJsonError reportJsonError = new SendJsonError();
    						reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
    						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
    					 }
        				 finish();
        				 return;
    				 }
    				 
    				 // Refusals are handled as for the PIN change, so access denied shows the PIN
    				 // error text.
    				 if(!jsonReply.getString("status").equals("ok")) {
    					 if(jsonReply.getString("message").equals("access denied")) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsPINError), Toast.LENGTH_LONG).show();
    					 }else if(jsonReply.getString("message").equals("access denied suspended account")) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsAccountError), Toast.LENGTH_LONG).show();
    					 }else {
    						 Toast.makeText(getApplicationContext(), jsonReply.getString("message"), Toast.LENGTH_LONG).show();
    						 if(ActivityStart.DebugMode)
            					 Log.v("ERROR", "Kein status?! " + result);
    					 }
    				 }else {
    					 // server Aktiv
    					 if(jsonReply.getString("serverActive").equals("false")) {
    						 // Inactive-server failover as in PINChangeResult; the retry resends
    						 // the same new password.
    						 if(ServerMaxID > ServerID) {
    							 ServerID++;
    							 ServerSearch++;
    							 if(ServerSearch > (ServerMaxID+1)) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    								 finish();
    								 return;
    							 }
    						 }else if(ServerMaxID <= ServerID){
    							 ServerID = 0;
    							 ServerSearch++;
    							 if(ServerSearch > (ServerMaxID+1)) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    								 finish();
    								 return;
    							 }
    						 }
    						 PasswordChangeStart();
    					 }else {
    						 if(jsonReply.has("result")) {
    							 JSONObject jsonResult = jsonReply.getJSONObject("result");
    							 
    							 
    							 if(!jsonResult.has("success")) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":6", Toast.LENGTH_LONG).show();
        							 if(ActivityStart.DebugMode)
    	    	    					 Log.v("ERROR", "Kein Success?!");
    							 }else {
    								 if(jsonResult.getString("success").equals("false")) {
    									 if(jsonResult.getJSONObject("user").has("errors")) {
    										 JSONArray jsonErrorArray = jsonResult.getJSONObject("user").getJSONArray("errors");
        									 String Error = "Problem: ";
        									 int len;
        					                  	
        			                	        	
        			                	        // Known password rule numbers map to local texts.
        			                	        // For example, nr 42 adds the letter rule and nr 43
        			                	        // the digit rule. An unknown nr such as 50 falls
        			                	        // back to the server's messsage followed by the
        			                	        // number.
        			                	        for (len = 0; len < jsonErrorArray.length(); len++){
        			                	        	JSONObject jsonErrorData = jsonErrorArray.getJSONObject(len);
        			                	        	int ID = jsonErrorData.getInt("nr");
        			                	        	
        			                	        	switch (ID){
        			                	   	 		case 41:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsPasswordToShortError);
        			                	   	 			break;
        			                	   	 		case 42:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsPasswordLetterError);
        			                	   	 			break;
        			                	   	 		case 43:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsPasswordDigitError);
        			                	   	 			break;
        			                	   	 		case 44:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsPasswordUsernameError);
        			                	   	 			break;
        			                	   	 		default:
        			                	   	 			Error += "\n-" + jsonErrorData.getString("messsage") + ": " + String.valueOf(jsonErrorData.getInt("nr"));
        			                	   	         }
        			                	        	
        			                	        }
        			                	        new AlertDialog.Builder(this)
        							        	.setMessage(Error)
        							        	.setCancelable(false)
        							        	.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {         	
        										    public void onClick(DialogInterface dialog, int id) {
        										    	
        										    }
        										})
        										.show();
        			                	        return;
    									 }else {
    										 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":6", Toast.LENGTH_LONG).show();
            	    	    	     		 if(ActivityStart.DebugMode)
            	    	    	        		Log.v("ERROR", "Fehler aber keine Fehlernummer?!");
            	    	    	        	 return;
    									 }
        								 
        								 
        							 }
        							 
        							 // The new passhash replaces PrefPass in memory and in the
        							 // preferences, so later requests and the account page use it.
        							 // If passhash is missing, getString throws before anything is
        							 // saved. commit writes synchronously before the success
        							 // dialog appears.
        							 PrefPass = jsonResult.getString("passhash");
        							 ServerSearch = 0;
        							 
        							 //write new values to Shared Preferences
        				    		 SharedPreferences.Editor editor = appPrefs.edit();
        				    		 editor.putString("AppPrefsPass", PrefPass);
        				    		 editor.commit();
        							 
        							 new AlertDialog.Builder(this)
     						        	.setMessage(getString(R.string.SettingsPasswordSuccess))
     						        	.setCancelable(false)
     						        	.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {         	
     									    public void onClick(DialogInterface dialog, int id) {
     									    	myDialog.cancel();
     						        			showPasswordWin = false;
     									    }
     									})
     									.show();
    							 }
    						 }
    					 }
    				}
    		 	}
    		 } catch (Exception e) {
    		  	if(ActivityStart.DebugMode)
    		  	Log.v("ERROR", "Exception JSON..." + e.getMessage());
    		 }
    	 }
    	 
     }
     
     /**
      * Shows the popup to change the username and validates the input
      */
     private void UsernameChange(){
    	 // Once the username has been set by the user, the popup is not offered again and only a
    	 // toast is shown.
    	 if(PrefUsernameByUser) {
    		 Toast.makeText(getApplicationContext(), getString(R.string.SettingsPopUpChangeUsernameError), Toast.LENGTH_LONG).show();
    	 }else {
    		 if(!showUsernameWin) {
        		 myDialog = new Dialog(ActivitySettings.this);
        		 myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        		 myDialog.setContentView(R.layout.popup_settings_chg_username);
        		 myDialog.setCancelable(true);

        		 myDialog.show();
        		 showUsernameWin = true;

        		 myDialog.setOnKeyListener(new OnKeyListener() {

        			 @Override
        			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        				 if (keyCode == KeyEvent.KEYCODE_BACK) {
        					 showUsernameWin = false;
        					 myDialog.cancel();
        					 return true;
        				 } else 
        					 return false;
        			 }
        		 });

        		 eTUsername = (EditText) myDialog.findViewById(R.id.eTUsername);
        		 iBnNext = (ImageButton) myDialog.findViewById(R.id.iBnSave);
        		 iBnNext.setOnClickListener(new View.OnClickListener() {

        			 @Override
        			 public void onClick(View v) {
        				 // new network state
        				 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        				 if(!ActivityStart.isNetworkAvailable(cm)) {
        					 Toast.makeText(getApplicationContext(), getString(R.string.SettingsNoInternetError), Toast.LENGTH_LONG).show();
        				 }else {
        					 // The name must differ from the stored one and have at least four
        					 // characters. The equality test runs first, so typing the current
        					 // name shows the no-change error even when it is short.
        					 if(eTUsername.getText().toString().equals(PrefUsername)) {
        						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsNoUsernameChangeError), Toast.LENGTH_LONG).show();
        					 }else if(eTUsername.getText().length() < 4) {
        						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsUsernameToShortError), Toast.LENGTH_LONG).show();
        					 }else {
        						 NewUsername = eTUsername.getText().toString();
        						 EditTextPin = (EditText) myDialog.findViewById(R.id.editTpin);
        						 if(EditTextPin.getText().length() < 4) {
        							 Toast.makeText(getApplicationContext(), getString(R.string.ErrorPinToShort), Toast.LENGTH_LONG).show();
        						 }else {
        							 UserPin = EditTextPin.getText().toString();
        							 
        							 UsernameChangeStart();
        						 }
        					 }
        				 }
        			 }
        		 });
        	 }
    	 }
    	 
    	 
     }
     
     /**
      * Starts the background task to change the username for the passed login
      */
     private void UsernameChangeStart() {
    	 // PrefUsername is still the old name here and stays so until the server confirms the
    	 // change.
    	 task = new SimPayDownloadTask(ActivitySettings.this, getString(R.string.DialogWait), onResponseListener);
    	 task.function = "setUsername";
    	 task.ParamUsername = PrefUsername;
    	 task.ParamPass = PrefPass;
    	 task.ParamPIN = UserPin;
    	 task.ParamNewUsername = NewUsername;
    	 task.showWaitDialog = true;
    	 try {
    		 task.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
    	 } catch (Exception e) {
    		 if(ActivityStart.DebugMode)
    	  	   	Log.v("ERROR", "Exception: " + e.getMessage());
    	 }
     }
     
     /**
      * Handles the result of the background task to change the username for the passed login
      * <p>Continues on using the next server if there is an error</p>
      * @param result result of the background task to download the server's answer
      */
     private void UsernameChangeResult(String result) {
    	 Boolean isJsonResult = true;
    	 try {
    		 new JSONObject(result);
    	 } catch (Exception ex) {
    		 isJsonResult = false;
    	 }
    	 if(!isJsonResult) {
    		 // Failover as in PINChangeResult; a non-JSON reply retries through
    		 // UsernameChangeStart with the same NewUsername.
    		 if(ServerMaxID > ServerID) {
    			 ServerID++;
    			 ServerSearch++;
    			 if(ServerSearch > (ServerMaxID+1)) {
    				 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    				 finish();
    			 }else {
    				 UsernameChangeStart();
    			 }
    		 }else if(ServerMaxID <= ServerID){
    			 ServerID = 0;
    			 ServerSearch++;
    			 if(ServerSearch > (ServerMaxID+2)) {
    				 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    				 finish();
    			 }else {
    				 UsernameChangeStart();
    			 }
    		 }
    	 }else {
    		 try {
    			 JSONObject jsonReply = new JSONObject(result);
    			 if(!jsonReply.has("status")) {
    				 if(ActivityStart.DebugMode)
    					 Log.v("ERROR", "Kein status?! " + result);
    				 if(ActivityStart.ReportWrongJson) {
						//sende Fehlerbericht
						SendJsonError reportJsonError = new SendJsonError();
						reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
					 }
    				 finish();
    			 }else {
    				 if(!jsonReply.has("serverActive")) {
    					 if(ActivityStart.DebugMode)
        					 Log.v("ERROR", "Kein serverActive?! " + result);
    					 if(ActivityStart.ReportWrongJson) {
    						//sende Fehlerbericht
    						SendJsonError reportJsonError = new SendJsonError();
    						reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
    						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
    					 }
        				 finish();
        				 return;
    				 }
    				 
    				 // Refusals use the same toasts as the other changes. access denied shows the
    				 // PIN error because the PIN is the credential checked.
    				 if(!jsonReply.getString("status").equals("ok")) {
    					 if(jsonReply.getString("message").equals("access denied")) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsPINError), Toast.LENGTH_LONG).show();
    					 }else if(jsonReply.getString("message").equals("access denied suspended account")) {
    						 Toast.makeText(getApplicationContext(), getString(R.string.SettingsAccountError), Toast.LENGTH_LONG).show();
    					 }else {
    						 Toast.makeText(getApplicationContext(), jsonReply.getString("message"), Toast.LENGTH_LONG).show();
    						 if(ActivityStart.DebugMode)
            					 Log.v("ERROR", "Kein status?! " + result);
    					 }
    				 }else {
    					 // server Aktiv
    					 if(jsonReply.getString("serverActive").equals("false")) {
    						 // An inactive server moves the search on, and the limit is
    						 // ServerMaxID+1 in both branches.
    						 if(ServerMaxID > ServerID) {
    							 ServerID++;
    							 ServerSearch++;
    							 if(ServerSearch > (ServerMaxID+1)) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    								 finish();
    								 return;
    							 }
    						 }else if(ServerMaxID <= ServerID){
    							 ServerID = 0;
    							 ServerSearch++;
    							 if(ServerSearch > (ServerMaxID+1)) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":5", Toast.LENGTH_LONG).show();
    								 finish();
    								 return;
    							 }
    						 }
    						 UsernameChangeStart();
    					 }else {
    						 if(jsonReply.has("result")) {
    							 JSONObject jsonResult = jsonReply.getJSONObject("result");
    							 
    							 
    							 if(!jsonResult.has("success")) {
    								 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":6", Toast.LENGTH_LONG).show();
        							 if(ActivityStart.DebugMode)
    	    	    					 Log.v("ERROR", "Kein Success?!");
    							 }else {
    								 if(jsonResult.getString("success").equals("false")) {
    									 if(jsonResult.getJSONObject("user").has("errors")) {
    										 JSONArray jsonErrorArray = jsonResult.getJSONObject("user").getJSONArray("errors");
        									 String Error = "Problem: ";
        									 int len;
        					                  	
        			                	        	
        			                	        for (len = 0; len < jsonErrorArray.length(); len++){
        			                	        	JSONObject jsonErrorData = jsonErrorArray.getJSONObject(len);
        			                	        	int ID = jsonErrorData.getInt("nr");
        			                	        	
        			                	        	// Username rule numbers map to local texts. An
        			                	        	// unknown nr shows only the server's messsage,
        			                	        	// without the number that the PIN and password lists
        			                	        	// append.
        			                	        	switch (ID){
        			                	   	 		case 0:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsPopUpChangeUsernameError);
        			                	   	 			break;
        			                	   	 		case 1:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsUsernameToShortError);
        			                	   	 			break;
        			                	   	 		case 5:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsUsernameToHyphen1Error);
        			                	   	 			break;
        			                	   	 		case 6:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsUsernameToDot1Error);
        			                	   	 			break;
        			                	   	 		case 7:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsUsernameToHyphen2Error);
        			                	   	 			break;
        			                	   	 		case 8:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsUsernameToDot2Error);
        			                	   	 			break;
        			                	   	 		case 9:
        			                	   	 			Error += "\n-" + getString(R.string.SettingsUsernameRegisterError);
        			                	   	 			break;
        			                	   	 		default:
        			                	   	 			Error += "\n-" + jsonErrorData.getString("messsage");
        			                	   	         }
        			                	        	
        			                	        }
        			                	        // The error alert leaves the username popup open so
        			                	        // another name can be tried.
        			                	        new AlertDialog.Builder(this)
        							        	.setMessage(Error)
        							        	.setCancelable(false)
        							        	.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {         	
        										    public void onClick(DialogInterface dialog, int id) {
        										    	
        										    }
        										})
        										.show();
        			                	        return;
    									 }else {
    										 Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) +":6", Toast.LENGTH_LONG).show();
            	    	    	     		 if(ActivityStart.DebugMode)
            	    	    	        		Log.v("ERROR", "Fehler aber keine Fehlernummer?!");
            	    	    	        	 return;
    									 }
        								 
        								 
        							 }
        							 
        							 
        							 
        							 
        							 // After confirmation the new name becomes the login name, and
        							 // PrefUsernameByUser blocks further changes. Both values are
        							 // committed so the next onResume reads them back.
        							 PrefUsername = NewUsername;
        							 PrefUsernameByUser = true;
        							 ServerSearch = 0;
        							 
        							 //write new values to Shared Preferences
        				    		 SharedPreferences.Editor editor = appPrefs.edit();
        				    		 editor.putString("AppPrefsUser", PrefUsername);
        				    		 editor.putBoolean("AppPrefsUsernameByUser", true);
        				    		 editor.commit();
        							 
        							 new AlertDialog.Builder(this)
     						        	.setMessage(getString(R.string.SettingsUsernameSuccess))
     						        	.setCancelable(false)
     						        	.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {         	
     									    public void onClick(DialogInterface dialog, int id) {
     									    	// OK closes the username popup and clears its flag.
     									    	// Because PrefUsernameByUser is now true, the button
     									    	// only shows the toast from then on.
     									    	myDialog.cancel();
     						        			showUsernameWin = false;
     									    }
     									})
     									.show();
    							 }
    						 }
    					 }
    				}
    		 	}
    		 } catch (Exception e) {
    		  	// JSON errors, such as a missing user object or a non-numeric nr, end here with
    		  	// only a debug log.
    		  	if(ActivityStart.DebugMode)
    		  	Log.v("ERROR", "Exception JSON..." + e.getMessage());
    		 }
    	 }
    	 
     }
}
