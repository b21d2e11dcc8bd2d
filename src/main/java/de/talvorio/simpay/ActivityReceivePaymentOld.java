/*
 * Lets the user scan a QR code with an external scanner app and sends its contents, with the
 * stored username and session value, to a server through SimPayDownloadTask, then shows either the
 * received amount or the server's error messages. The button click starts the scan,
 * onActivityResult hands the scanned text to SendQRData, and the shared listener passes the task's
 * reply to calledSendQRData. That method either moves ServerID to another server and sends again,
 * or shows the result. ServerID, ServerSearch and the task field are shared across these calls, so
 * each resend reads the code back from the last task.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityReceivePaymentOld extends Activity {

	private TextView tVResult, tVResultMessage, tVcollectInfo;
	private Button bStart;
	private ImageView iVResult;
	private ImageButton btnBack;
	/**
	 * Holds the most recent request; SendQRData replaces it before each execute, and both the
	 * listener and calledSendQRData read its result and ParamCode.
	 */
	SimPayDownloadTask task;
	
	// PreferencesActivity
	private SharedPreferences appPrefs;
    private String PrefUsername, PrefPass;
    private int PrefServerID = 0, PrefProjectID = 0;

    // Serverliste / Verbindungen
    private String[] ServerDomains, ServerUrlUser;
    /**
     * ServerID indexes both server arrays, ServerMaxID is the last valid index, and ServerSearch
     * counts server switches so the rotation in calledSendQRData ends.
     */
    private int ServerID = 0, ServerMaxID = 0, ServerSearch = 0;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_receive_payment);
		
		tVResult = (TextView) findViewById(R.id.tVResult);
		tVResultMessage = (TextView) findViewById(R.id.tVResultMessage);
		tVcollectInfo = (TextView) findViewById(R.id.tVcollectInfo);
		iVResult = (ImageView) findViewById(R.id.iVResult);
		
		// Both result views stay hidden until the scanner returns to onActivityResult.
		tVResult.setVisibility(View.INVISIBLE);
		tVResultMessage.setVisibility(View.INVISIBLE);
		
		bStart = (Button) findViewById(R.id.iBtnStart);
		bStart.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
						
                    	Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                    	intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
                    	// Request code 0 is the value onActivityResult checks to recognise the
                    	// scanner's answer.
                    	startActivityForResult(intent, 0);

			}
		});
		 
		
		// Preferences einlesen
		appPrefs = getSharedPreferences("Sim-Pay", Context.MODE_PRIVATE);
		PrefUsername = appPrefs.getString("AppPrefsUser", ""); // Userdaten laden
		PrefPass = appPrefs.getString("AppPrefsPass", ""); // SessionID
		 
		// ServerDomains / Websiten zum Aufruf
		ServerDomains = getResources().getStringArray(R.array.ServerDomains); // Domains laden
		ServerUrlUser = getResources().getStringArray(R.array.ServerUrlUser); // Array für User Info laden
		
		// Gives the last valid index, e.g. three domains give 2; ServerUrlUser is indexed with the
		// same ServerID, so it needs an entry for every domain.
		ServerMaxID = ServerDomains.length-1;
		ServerSearch = 0; // Suche nochmal auf 0 setzen
		
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		boolean isconnected = ActivityStart.isNetworkAvailable(cm);
		
		// This only warns; the scan button still stays usable without a connection.
		if (isconnected == false) Toast.makeText(getApplicationContext(),getString(R.string.CollectnoInternet), Toast.LENGTH_LONG).show();
		
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	// The info text is swapped for the result message before any branch runs, so a result code
    	// other than OK or CANCELED shows the message view with its text unchanged.
    	tVcollectInfo.setVisibility(View.GONE);
    	tVResultMessage.setVisibility(View.VISIBLE);
    	
    	if (requestCode == 0) {
    		if (resultCode == RESULT_OK) {
    			String contents = intent.getStringExtra("SCAN_RESULT");
    			String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
    			
    			// call function to receive money
    			SendQRData(contents);
    			
    			if (ActivityStart.DebugMode) Log.v("ZXing", "contents: "+contents+" format: "+format);
    		}
    		else if (resultCode == RESULT_CANCELED) {
    			tVResultMessage.setText(getString(R.string.CollectAborted));
    			if (ActivityStart.DebugMode) Log.i("ZXing", "Cancelled");
    		}
    	}
    }
    
	
	private void SendQRData(String contents) { // sending the qr_code
		
        // Each send builds a fresh task, because a task can only be executed once; the URL is
        // built from ServerDomains[ServerID] and ServerUrlUser[ServerID].
        task = new SimPayDownloadTask(this, getString(R.string.DialogWait), onResponseListener);
        task.function = "receiveQRCode";
        task.ParamUsername = PrefUsername;
        task.ParamPass = PrefPass;
        task.ParamCode = contents;
        task.showWaitDialog = true;
          
        try {
        	task.execute("https://"+ServerDomains[ServerID]+"/"+ServerUrlUser[ServerID]); 
        } 
        catch (Exception e) {
        	// A failure to start the request is only logged in debug mode, and the user sees no
        	// message.
        	if (ActivityStart.DebugMode) Log.v("ERROR","Exception: "+e.getMessage());
        }
		
	}
	
	private void calledSendQRData(String result) {
      Boolean isJsonResult = true;
      // The reply is parsed once only to test it; anything that is not a JSON object makes the
      // code try the next server.
      try { new JSONObject(result); } catch (Exception e) { isJsonResult = false; }
      
      if (!isJsonResult) { // no JSON String, so check other server
      	
      	// Worked example with three domains (ServerMaxID 2): failures move the request from server
      	// 0 to 1 (ServerSearch 1), then to 2 (2), then wrap to 0 (3). The next failure gives
      	// ServerSearch 4, which is above 3, so the activity finishes after four requests.
      	if (ServerMaxID > ServerID) {
      		ServerID++;
      		ServerSearch++;
      		if (ServerSearch > ServerMaxID+1) {								// Error --> END
      			Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
      			finish();
      		}
      		else SendQRData(task.ParamCode); 	// Input correct, but more than one server, so the right data on another server
                       
      	}
      	else if (ServerMaxID <= ServerID) {
      		// At the last index the rotation wraps to server 0, and here the limit is
      		// ServerMaxID+2 rather than +1.
      		ServerID = 0;
      		ServerSearch++;
      		if (ServerSearch > ServerMaxID+2) {								// Error --> END
      			Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
      			finish();
      		}
      		else SendQRData(task.ParamCode);   // Input correct, but more than one server, so the right data on another server
       
      	}                        	
      }
      else { // JSON "RICHTIG"
      	
      
			try {
				JSONObject jsonReply = new JSONObject(result);

				if (jsonReply.has("status")) { 

	       			// finish() does not return; the return keeps the status check below from running.
	       			if (!jsonReply.has("serverActive")) {				// Check if server has serverActive Information
	       												
	       				Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":6 (report)", Toast.LENGTH_LONG).show();
	       				if (ActivityStart.DebugMode) Log.v("ERROR", "Kein serverActive?! "+result);
	       				if (ActivityStart.ReportWrongJson) { 
		       				SendJsonError reportJsonError = new SendJsonError();
		       				reportJsonError.data = "Reason: Missing serverActive\n\nClass: "+new Exception().getStackTrace()[1].getClassName()+"\n\nReceived JSON Data:\n"+result;
		       				reportJsonError.execute("https://"+getString(R.string.JsonErrorDebugInfoTo));
	       				}
	       				finish();
	       				return;
	       							       				
	       			}
				
					// A status other than "ok" only shows error 2, and the activity stays open for
					// another scan.
					if (!jsonReply.getString("status").equals("ok")) {				// Check if there is an error 
												
						Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":2", Toast.LENGTH_LONG).show();
						if (ActivityStart.DebugMode) Log.v("ERROR", "Kein status?! "+result);	
					}
					else if (jsonReply.getString("serverActive").equals("false")) 
					{				
						// The inactive-server rotation uses the limit ServerMaxID+1 in both
						// branches. With two servers (ServerMaxID 1) the requests go 0, 1, 0, and
						// the third inactive reply sets ServerSearch to 3, which is above 2, so
						// the activity finishes.
						if (ServerMaxID > ServerID) {
	               			ServerID = ServerID+1;
	               			ServerSearch = ServerSearch+1;
	               			if (ServerSearch > ServerMaxID+1) {								// Error --> END
	               				Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
	               				finish();
	               				return; // to end function only
	               			}													// Input is correct, so try to find the project on next server in array
	              		}
	               		else if (ServerMaxID <= ServerID) { 			// Input correct, so check other server
	               			ServerID = 0;
	               			ServerSearch = ServerSearch+1;
	               			if (ServerSearch > ServerMaxID+1) {								// Error --> END
	               				Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
	               				finish();
	               				return; // to end function only
	               			}
	               		}
						// This line is reached only when neither limit check has returned, so it
						// resends the same code to the newly chosen ServerID.
						SendQRData(task.ParamCode); // Input is correct, but more than one server, so the right data on another server
	               	}
					else { // server is active and data is ok, so get result
						// If "result" is missing, nothing is shown and the start button stays
						// visible.
						if (jsonReply.has("result")) {
							
							// hide start button
							bStart.setVisibility(View.GONE);
							
							// getJSONObject throws if "result" or "transaction" is missing, and
							// the catch below then only logs in debug mode.
							JSONObject jsonTransaction = jsonReply.getJSONObject("result").getJSONObject("transaction");
						
							if (jsonTransaction.has("errors")) {

								JSONArray jsonErrorArray = jsonTransaction.getJSONArray("errors");

								iVResult.setVisibility(View.VISIBLE); // set x
								String Error = "";

								for(int i = 0; i < jsonErrorArray.length(); i++) { // if more then one error
		                      	 	JSONObject jsonErrorData = jsonErrorArray.getJSONObject(i);
		                      	 	// Each error's text is added on its own line, so several
		                      	 	// errors are listed under the CollectFail prefix.
		                      	 	Error = Error+"\n"+jsonErrorData.getString("messsage");
		                      	}
								
								tVResultMessage.setTypeface(null,Typeface.BOLD);
		               			tVResultMessage.setText(getString(R.string.CollectFail)+Error);

	               				if (ActivityStart.DebugMode) Log.v("ERROR", "CODE Ergebnis: "+Error);
	               			}	
							else {
								
								// getString requires the "tValue" key; a transaction with neither
								// errors nor tValue ends in the catch below.
								String receivedAmount = jsonTransaction.getString("tValue");
								
								tVResultMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30); // set textsize to 30
		               			tVResultMessage.setText(getString(R.string.CollectSuccess)+receivedAmount);
		               			iVResult.setImageResource(R.drawable.payment_transaction_success);
		        				iVResult.setVisibility(View.VISIBLE);
							}
							
						}
	               	}
					
				}
				else { // no proper json string!!
					Toast.makeText(getApplicationContext(),getString(R.string.ErrorServerError)+":1 (report)", Toast.LENGTH_LONG).show();
					if (ActivityStart.DebugMode) Log.v("ERROR", "Kein status?! "+result);
					if (ActivityStart.ReportWrongJson) { 
	       				SendJsonError reportJsonError = new SendJsonError();
	       				// Frame 1 of a newly created stack trace is the caller of
	       				// calledSendQRData, so the report names that caller's class.
	       				reportJsonError.data = "Reason: Missing status\n\nClass: "+new Exception().getStackTrace()[1].getClassName()+"\n\nReceived JSON Data:\n"+result;
	       				reportJsonError.execute("https://"+getString(R.string.JsonErrorDebugInfoTo));
       				}
       				finish();

				}
			
			} catch (Exception e) { 
				if (ActivityStart.DebugMode) Log.v("ERROR","Exception JSON..."+e.getMessage());
			}
			
      }
      
	}
	
	// Listener
	protected SimPayDownloadTask.OnResponseListener onResponseListener = new SimPayDownloadTask.OnResponseListener() {
		public void onSuccess() {
			// Only the "receiveQRCode" function is handled, and the task read here is the one the
			// last SendQRData call created.
			if (task.function.equals("receiveQRCode")) calledSendQRData(task.result);
		}
		
		public void onFailure(String message) {
			
			// A failed request leaves the activity open; the dialog's Okay button only closes the
			// dialog, so the user can scan again.
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReceivePaymentOld.this);
				
			// set positive button
            builder.setPositiveButton("Okay",
               new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                         dialog.cancel();
         
                    }
                });
                    
			// Show message
			   builder.setMessage("Failure. Message: "+message);
			   // display dialog
			   builder.show();
		}
	};
	
}
