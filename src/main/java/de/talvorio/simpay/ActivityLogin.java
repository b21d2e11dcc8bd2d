/*
 * Checks the typed username and password, then runs a SimPayDownloadTask to post them to the
 * current server, built from the ServerDomains and ServerUrlUser resource arrays. The task reports
 * back through onResponseListener, which passes a "login" reply to calledLoginUser. For a reply
 * that is not JSON, or that reports the server inactive, calledLoginUser moves ServerID to the
 * next server and calls LoginUser again, counting attempts in ServerSearch. For a complete
 * successful reply it stores the user, pass hash, server and flags in the "Sim-Pay" preferences
 * and finishes. Both arrays are indexed by the same ServerID, so their entries must line up.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import org.json.JSONObject;

public class ActivityLogin extends Activity
{
	private ImageButton btnBack;
	private Button btnLogin;
	private EditText eTUsername;
	private EditText eTPassword;
	private String PrefUsername;
	private Boolean PrefUsernameByUser = false;
	private String PrefPass;
	private int PrefServerID = 0;
	private int PrefProjectID = 0;
	/**
	 * Index into both server arrays; it starts at 0 and is saved with the login once one succeeds.
	 */
	private int ServerID = 0;
	/**
	 * Highest valid server index, length minus one, so a list of three domains gives 2.
	 */
	private int ServerMaxID = 0;
	/**
	 * Counts server switches since onCreate or the last successful login; once it passes a
	 * threshold, the activity gives up.
	 */
	private int ServerSearch = 0;
	private String[] ServerDomains;
	private String[] ServerUrlUser;
	private SharedPreferences appPrefs;
	/**
	 * Replaced by each LoginUser call; the listener reads function and result from whichever task
	 * is current.
	 */
	private SimPayDownloadTask task = null;	//Erstelle einen Download Task
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		//Fenster ohne Titelleiste
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//Setze Orientierung auf Portrait
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
        //Lade UI
        setContentView(R.layout.activity_login);
        
        //Lade Shared App Preferences
        appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
        
        //Lade Serverliste aus Ressource
        ServerDomains = this.getResources().getStringArray(R.array.ServerDomains);
        ServerUrlUser = this.getResources().getStringArray(R.array.ServerUrlUser);
        ServerMaxID = ServerDomains.length - 1;
        ServerSearch = 0;
      
        //Finde die View Objekte
        eTUsername = (EditText) findViewById(R.id.eTUsername);
        eTPassword = (EditText) findViewById(R.id.eTPassword);
		btnLogin = (Button) findViewById(R.id.bLogin);
		
        //Falls es auf den Login button gedrückt wird
		btnLogin.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				//Username zu kurz
				if(eTUsername.getText().length() < 4)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.LoginErrorUsername), Toast.LENGTH_LONG).show();
				}
				else if(eTUsername.getText().length() > 30)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.LoginErrorUsername), Toast.LENGTH_LONG).show();
				}
				//Passwort ist zu kurz
				else if(eTPassword.getText().length() < 5)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.LoginErrorPassword), Toast.LENGTH_LONG).show();
				}
				else
				{
					//Überprüfe Verbindung
					if(ActivityStart.isNetworkAvailable((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)) == false)
					{
						//Keine internet !!!
						Toast.makeText(getApplicationContext(), getString(R.string.noInternet), Toast.LENGTH_LONG).show();
						// Without a network, the activity closes instead of waiting for another
						// tap.
						finish();
					}
					else
					{
						//Schalte Keyboard um
						InputMethodManager imm = (InputMethodManager) ActivityLogin.this.getSystemService(INPUT_METHOD_SERVICE);
						// Toggles the soft keyboard, usually hiding it so the wait dialog is
						// visible.
						imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						
						//Führe Login aus
						LoginUser();
					}
				}
			}
		});
	}
	
	/**
	 * Callback for every task started by LoginUser; tasks with another function value are ignored
	 * on success.
	 */
	protected SimPayDownloadTask.OnResponseListener onResponseListener = new SimPayDownloadTask.OnResponseListener() 
	{
		@Override
		public void onSuccess() 
		{
			if(task.function.equals("login"))
				calledLoginUser(task.result);
		}

		@Override
		public void onFailure(String message)
		{
			// A transport failure only shows its message in a dialog; it neither switches server
			// nor closes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityLogin.this);
			builder.setPositiveButton("Okay", 
	            new DialogInterface.OnClickListener()
	            {
	    	       public void onClick(DialogInterface dialog, int which) 
	    	       {
	    	            dialog.cancel();
	    	       }
	        });
			
			builder.setMessage("Failure. Message: " + message);
			builder.show();
		}
	};
	
	//Versuche, ob ein Login benutzt werden kann
	private void LoginUser()
	{
		task = new SimPayDownloadTask(ActivityLogin.this, getString(R.string.LoginWaitDialogReason), onResponseListener);	//Wir erstellen unsere AsyncTask und geben den Ladungsgrund mit
		task.function = "login";	//Stelle Funktion auf "login"
		task.showWaitDialog = true;	//Zeige den WaitDialog an
		task.ParamUsername = eTUsername.getText().toString();
		task.ParamPass = eTPassword.getText().toString();
		try
    	{
    		task.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
    	}
		catch(Exception e)
		{
			// Any exception from starting the task is swallowed; it is logged only in debug mode.
			if(ActivityStart.DebugMode == true)
    			Log.v("ERROR", "Exception: " + e.getMessage());
		}
	}
	
	//Verarbeitet das JSON Ergebnis
	private void calledLoginUser(String result)
	{
		//Nun wurden also Daten vom Server geschickt, sind die auch OK?
		try 
    	{
           // Parsed only as a check: a parse failure blanks result, so the test below catches
           // empty and malformed replies alike.
           new JSONObject(result);
        }
		catch(Exception e)
    	{
           result = "";
        }
		
		//Kein gültiges JSON: versuche den nächsten Server
		if(result.equals(""))
		{
			// Trace with three domains (ServerMaxID 2): failures move ServerID 0→1→2 (search 1,
			// 2), then wrap to 0 (search 3, which is not above 4, so retry), then go to 1 with
			// search 4, which is above 3, so the activity stops. In total there are four requests,
			// and server 0 is tried twice.
			if(ServerMaxID > ServerID)
			{
				ServerID ++;
				ServerSearch ++;
				if(ServerSearch > ServerMaxID + 1)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					LoginUser();
				}
			}
			else if(ServerMaxID <= ServerID)
			{
				ServerID = 0;
				ServerSearch ++;
				// The wrap-around branch allows one more attempt than the forward branch (MaxID+2
				// instead of MaxID+1).
				if(ServerSearch > ServerMaxID + 2)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					LoginUser();
				}
			}
		}
		else
		{
			/* Es wird überprüft, ob die Anmeldung erfolgreich war...
	         * 
	         * Wenn soweit alles gut ging, werden Username und Passwort-Hash gespeichert
	         * */
	        try
	        {
	        	JSONObject jsonReply = new JSONObject(result);
	        	
	        	//Kein Status vorhanden
	        	if(jsonReply.has("status") == false)
	        	{
		        	if(ActivityStart.DebugMode == true)
		        		Log.v("ERROR", "Kein status?! " + result);
		        	
		        	//Sende Fehler an Support
		        	if(ActivityStart.ReportWrongJson == true)
		        	{
		        		SendJsonError reportJsonError = new SendJsonError();
		        		// The report carries the reason, the class name from the calling stack
		        		// frame and the raw reply, and it is sent to the support address from
		        		// resources.
		        		reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
		        		reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
		        	}
		        	finish();
	        	}
	        	else
	        	{
		        	if(jsonReply.has("serverActive") == false)
		        	{
			        	if(ActivityStart.DebugMode == true)
			        		Log.v("ERROR", "Kein serverActive?! " + result);
			        	
			        	//Sende Fehler an Support
			        	if(ActivityStart.ReportWrongJson == true)
			        	{
			        		SendJsonError reportJsonError = new SendJsonError();
			        		reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
			        		reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
			        	}
			        	finish();
			        	return;
		        	}
		        	
		        	// A status other than "ok" is only logged; no toast appears and the activity
		        	// stays open.
		        	if(jsonReply.getString("status").equals("ok") == false)
		        	{
			        	if(ActivityStart.DebugMode == true)
			        		Log.v("ERROR", "Kein status?! " + result);
		        		
		        		//Sagt nichts, demnach Fehler.. aber was sollen wir machen außer ignorieren...
		        	}
		        	else
		        	{
		        		// An inactive server is handled like bad JSON, but both branches here give
		        		// up after more than MaxID+1 switches.
		        		if(jsonReply.getString("serverActive").equals("false"))
		        		{
		        			//Suche neuen Server
		        			if(ServerMaxID > ServerID)
		        			{
		        				ServerID ++;
		        				ServerSearch ++;
		        				if(ServerSearch > ServerMaxID + 1)
		        				{
		        					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
		        					finish();
		        					return;
		        				}
		        			}
		        			else if(ServerMaxID <= ServerID)
		        			{
		        				ServerID = 0;
		        				ServerSearch ++;
		        				if(ServerSearch > ServerMaxID + 1)
		        				{
		        					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
		        					finish();
		        					return;
		        				}
		        			}
		        			// Reached only when no give-up return fired, so it retries with the
		        			// updated ServerID.
		        			LoginUser();
		        		}
				        else if(jsonReply.has("result") == true)
				        {
			            	JSONObject jsonResult = jsonReply.getJSONObject("result");
			            	if(jsonResult.has("success") == false)
			            	{
			            		// Suffix ":6" marks a result without a success field; ":3" and
			            		// ":4" mark a missing user and a missing passhash.
			            		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":6", Toast.LENGTH_LONG).show();
					        	if(ActivityStart.DebugMode == true)
					        		Log.v("ERROR", "Kein Success?!");
			            	}
					        else if(jsonResult.getString("success").equals("false") == true)
					        {
					        	if(jsonResult.has("errno") == true)
					        	{
					        		String errormsg = "";
					        		// Only errno "1" and "2" map to messages; any other value
					        		// keeps errormsg empty.
					        		if(jsonResult.getString("errno").equals("1")) 
						    			errormsg = getString(R.string.LoginErrorResult1);
					        		
					        		if(jsonResult.getString("errno").equals("2")) 
						    			errormsg = getString(R.string.LoginErrorResult2);
					        		
									// The dialog cannot be cancelled and its OK button does
									// nothing further; the return keeps the activity open so the
									// user can edit and retry.
									new AlertDialog.Builder(this).setMessage(errormsg)
											.setCancelable(false).setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int id) {}}).show();
									return;
					        	}
					        	else
					        	{
				            		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":6", Toast.LENGTH_LONG).show();
						        	if(ActivityStart.DebugMode == true)
						        		Log.v("ERROR", "Fehler aber keine Fehlernummer?!");
						        	return;
					        	}
					        }
				            
				            // A result with success "false" returns above, with or without errno.
				            if(jsonResult.has("user") == false)
				            {
				            	Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":3", Toast.LENGTH_LONG).show();
					        	if(ActivityStart.DebugMode == true)
					        		Log.v("ERROR", "Kein Username?!");
				            }
				            else
				            {
				            	if(jsonResult.has("passhash") == false)
				            	{
				            		Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":4", Toast.LENGTH_LONG).show();
						        	if(ActivityStart.DebugMode == true)
						        		Log.v("ERROR", "Kein Passwort hash?!");
				            	}
				            	else
				            	{
					            	// The stored credential is the server's user name and pass
					            	// hash, not the typed password.
					            	PrefUsername = jsonResult.getString("user");
						            PrefPass = jsonResult.getString("passhash");
						            
						            // Resetting the counter means a later retry sequence starts
						            // fresh.
						            ServerSearch = 0;
						            
						            SharedPreferences.Editor editor = appPrefs.edit();
						            editor.putString("AppPrefsUser", PrefUsername);
						            editor.putString("AppPrefsPass", PrefPass);
						            editor.putInt("AppPrefsServerID", ServerID);
						            // PrefProjectID is not assigned in this class, so the 0 it
						            // starts with is what gets stored.
						            editor.putInt("AppPrefsProjectID", PrefProjectID);
						            // getInt throws if uNameGenerated is missing or not numeric;
						            // the outer catch then skips commit and finish, so nothing is
						            // saved.
						            if(jsonResult.getInt("uNameGenerated") == 1)
						            	editor.putBoolean("AppPrefsUsernameByUser", false);
						            else
						            	editor.putBoolean("AppPrefsUsernameByUser", true);
						            editor.commit();
						           
						            // Closes only after the preferences are committed, so the
						            // screen that opened it can read the new login.
						            this.finish();
				            	}
				            }
			            }
		        	}
	        	}
	           
	            //Fehler beim JSon => außer Ignorieren sehe ich keine Möglichkeit
	        } 
	        catch (Exception e) 
	        {
	        	// Any JSON access error on the reply lands here; it is logged in debug mode and
	        	// the activity stays open.
	        	if(ActivityStart.DebugMode == true)
	        		Log.v("ERROR", "Exception JSON..." + e.getMessage());
	        }
		}
	}
	
}
