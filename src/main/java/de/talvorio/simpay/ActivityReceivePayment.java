/*
 * Lets the user scan a QR code through an external ZXing scanner and submit it, with a comment and
 * bonus points, to a payment server, then shows the outcome. The start button saves the inputs and
 * launches the scan. onActivityResult hides the input widgets and passes the scanned text to
 * SendQRData, which posts it through a SimPayDownloadTask to the currently selected server. The
 * task's listener feeds the reply to calledSendQRData. That method moves on to the next server for
 * unusable replies, reports malformed JSON, or renders errors or the received amount. ServerID,
 * ServerSearch and task are shared across these retries.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityReceivePayment extends Activity {

private int PrefServerID = 0;
private int PrefProjectID = 0;
/**
 * Index into both ServerDomains and ServerUrlUser, so ServerUrlUser needs at least as many entries
 * as ServerDomains.
 */
private int ServerID = 0;
/**
 * Last valid server index, taken from ServerDomains only; with three domains it is 2.
 */
private int ServerMaxID = 0;
/**
 * Counts server switches to cap retries; it is set to zero only in onCreate, so it accumulates
 * over every scan in this activity instance.
 */
private int ServerSearch = 0;

private String PrefPass;
private String PrefUsername;
private String[] ServerDomains;
private String[] ServerUrlUser;
/**
 * Captured when the start button is pressed, before the scanner opens, so edits made afterwards
 * are not sent.
 */
private String Comment = "";
private String BonusPoints = "";

private SharedPreferences appPrefs;

private TextView tVResult, tVResultMessage, tVcollectInfo, tVBonusHead, tVCommentHead;
private EditText eTComment, eTBonusPoints;
private TextView  tVComment;
private ImageButton bStart;
private ImageView btnBack, iVResult;

/**
 * Most recent request; the listener reads its function and result, and retries resend its
 * ParamCode, so each new attempt replaces it.
 */
SimPayDownloadTask task;

@Override
protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	
	// Window features must be requested before setContentView, or Android throws.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	setContentView(R.layout.activity_receive_payment);
	
	tVResult = (TextView) findViewById(R.id.tVResult);
	tVResultMessage = (TextView) findViewById(R.id.tVResultMessage);
	tVcollectInfo = (TextView) findViewById(R.id.tVcollectInfo);
	iVResult = (ImageView) findViewById(R.id.iVResult);
	tVComment = (TextView) findViewById(R.id.tVComment);
	// Result views stay hidden until a scan result arrives.
	tVResult.setVisibility(View.GONE);
	tVResultMessage.setVisibility(View.GONE);
	tVComment.setVisibility(View.GONE);
	
	tVBonusHead = (TextView) findViewById(R.id.tVBonusHead);
	tVCommentHead = (TextView) findViewById(R.id.tVCommentHead);
	
	eTBonusPoints = (EditText) findViewById(R.id.eTBonusPoints);
	eTComment = (EditText) findViewById(R.id.eTComment);
	
	// Back Button
	btnBack = (ImageView) findViewById(R.id.iVBackButton);
	btnBack.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			finish();
			overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		}
	});
	
	// Start Button
	bStart = (ImageButton) findViewById(R.id.iBtnStart);
	bStart.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			// eTBonusPoints.length() is the text length, so an empty field is sent as the string
			// "0".
			Comment = eTComment.getText().toString();
			
			if (eTBonusPoints.length() == 0)
				BonusPoints = "0";
			else
				BonusPoints = eTBonusPoints.getText().toString();
			
			// Request code 0 is the value onActivityResult checks for.
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			intent.putExtra("com.google.zxing.client.android.SCAN.SCAN_MODE", "QR_CODE_MODE");
			startActivityForResult(intent, 0);
		}
	});
	
	// Read preferences (username, password, etc.)
	appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
	PrefUsername = appPrefs.getString("AppPrefsUser", "");
	PrefPass = appPrefs.getString("AppPrefsPass", "");
	ServerDomains = getResources().getStringArray(R.array.ServerDomains);
	ServerUrlUser = getResources().getStringArray(R.array.ServerUrlUser);
	
	ServerMaxID = ServerDomains.length - 1;
	ServerSearch = 0;
	
	// Check for internet
	ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	// Only warns; the user can still start a scan without a connection.
	if (!ActivityStart.isNetworkAvailable(connectivityManager)) {	
		Toast.makeText(getApplicationContext(), getString(R.string.CollectnoInternet), Toast.LENGTH_LONG).show();
	}
}

@Override
public void onActivityResult(int requestCode, int resultCode, Intent intent) { 
	// The input widgets are hidden for every returned result, including a cancelled scan, and
	// nothing in this class shows them again.
	tVcollectInfo.setVisibility(View.GONE);
	tVBonusHead.setVisibility(View.GONE);
	eTBonusPoints.setVisibility(View.GONE);
	tVCommentHead.setVisibility(View.GONE);
	eTComment.setVisibility(View.GONE);
	tVResultMessage.setVisibility(View.VISIBLE);

	if (requestCode == 0) {
		if (resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT"); 
			String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
    			
			SendQRData(contents);
			// The format is used only for logging.
			if (ActivityStart.DebugMode)
				Log.v("ZXing", "contents: " + contents + " format: " + format);
		} else if (resultCode == RESULT_CANCELED) {
			tVResultMessage.setText(getString(R.string.CollectAborted));
			if (ActivityStart.DebugMode)
				Log.i("ZXing", "Cancelled");
		}
	}
}

@SuppressWarnings("deprecation")
private void SendQRData(String contents) {
	// A new task is built per attempt because an AsyncTask-style task can execute only once.
	task = new SimPayDownloadTask(this,
			 getString(R.string.DialogWait),
			 onResponseListener);
	task.function = "receiveQRCode";
	task.ParamUsername = PrefUsername;
	task.ParamPass = PrefPass;
	task.ParamCode = contents;
	task.ParamComment = Comment;
	task.ParamBonusPoints = BonusPoints;
	task.showWaitDialog = true;
	
	try {
		task.execute("https://" + ServerDomains[ServerID] + "/" + ServerUrlUser[ServerID]);
	} catch (Exception e) {
		if (ActivityStart.DebugMode)
	    Log.v("ERROR", "Exception: " + e.getMessage());
	}
}

/**
 * Interprets the server reply; it runs once per completed request, and it may call SendQRData
 * again, so control loops through here until a usable reply or the retry cap.
 */
private void calledSendQRData(String result) {
	// Check JsonReturn
	Boolean isJsonResult;
	// The parsed object is discarded; this only tests whether the reply is JSON.
	try {
		new JSONObject(result);
		isJsonResult = true;
	} catch (final Exception e) {
		isJsonResult = false;
	}		
		
	// Wrong result, try next server
	if (isJsonResult == false) {
		// Trace with three servers, starting at ServerID 0 and ServerSearch 0. Non-JSON replies
		// move to ID1/S1, then ID2/S2, then wrap to ID0/S3 (S3 is not above 4), then ID1/S4. Since
		// 4 exceeds 3, the code gives up after five requests in all.
		if (ServerMaxID > ServerID) {
			ServerID++;
			ServerSearch++;
			if (ServerSearch > ServerMaxID+1) {
				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
				finish();
			} else {
				SendQRData(task.ParamCode);
			}
		} else if (ServerMaxID <= ServerID) {
			// Wraps back to the first server; this branch allows one more switch (ServerMaxID+2)
			// than the other.
			ServerID = 0;
			ServerSearch++;
			if (ServerSearch > ServerMaxID+2) {
				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
				finish();
			} else {
				SendQRData(task.ParamCode);
			}
		}
	} else {
		// Any JSON reply reveals the result header, even one that then closes the activity.
		tVResult.setVisibility(View.VISIBLE);
		try {	
			JSONObject jsonReply = new JSONObject(result);
			if (!jsonReply.has("status")) {
				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":1 (report)", Toast.LENGTH_LONG).show();
				if (ActivityStart.DebugMode)
					Log.v("ERROR", "Kein status?! " + result);
				if (ActivityStart.ReportWrongJson) {
					SendJsonError reportJsonError = new SendJsonError();
					// Stack frame 1 is the caller of calledSendQRData, so the report names the
					// listener's class rather than this method.
					reportJsonError.data = "Reason: Missing status\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
					reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
				}						
				finish();
			} else {
				if (!jsonReply.has("serverActive")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":6 (report)", Toast.LENGTH_LONG).show();
					if (ActivityStart.DebugMode)
						Log.v("ERROR", "Kein serverActive?! " + result);
					if (ActivityStart.ReportWrongJson) {
						SendJsonError reportJsonError = new SendJsonError();											
						reportJsonError.data = "Reason: Missing serverActive\n\nClass: " + new Exception().getStackTrace()[1].getClassName() + "\n\nReceived JSON Data:\n" + result;
						reportJsonError.execute("https://" + getString(R.string.JsonErrorDebugInfoTo));
					}	
					
					finish();
					return;
				}
		    			
				// A status other than "ok" only shows a toast; the activity stays open and no
				// retry happens.
				if (!jsonReply.getString("status").equals("ok")) {
					Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":2", Toast.LENGTH_LONG).show();
					if (ActivityStart.DebugMode)
						Log.v("ERROR", "Kein status?! " + result);
				} else if (jsonReply.getString("serverActive").equals("false")) {
					// Definitive kein oder fehlerhafter Result vom Server, suche andere URL
					if (ServerMaxID > ServerID) {
						ServerID++;
						ServerSearch++;
						if (ServerSearch > ServerMaxID+1) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
					} else if (ServerMaxID <= ServerID) {
						ServerID = 0;
						ServerSearch++;
						if (ServerSearch > ServerMaxID+1) {
							Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError) + ":5", Toast.LENGTH_LONG).show();
							finish();
							return;
						}
					}
					SendQRData(task.ParamCode);
				} else {
					// Without a "result" key nothing further is shown. The start button stays
					// visible, so another scan is possible.
					if (jsonReply.has("result")) {
						// Once a result arrives, the start button is hidden, so no further scan
						// can be made from this screen.
						bStart.setVisibility(View.GONE);
						
						// Missing "result" or "transaction" objects throw JSONException, which the
						// catch at the end only logs.
						JSONObject jsonTransaction = jsonReply.getJSONObject("result").getJSONObject("transaction");
							
						if (jsonTransaction.has("errors")) {
							JSONArray jsonErrorArray = jsonTransaction.getJSONArray("errors");				
							iVResult.setVisibility(View.VISIBLE);
							
							String Error = "";
					  		// Each error adds a line; errors [{nr:1},{nr:15}] yield "\n-" plus the
					  		// already-done text, then "\n-" plus the not-enough text.
					  		for(int i = 0; i < jsonErrorArray.length(); i++) {
					  			JSONObject jsonErrorData = jsonErrorArray.getJSONObject(i);	  			
					  			switch (jsonErrorData.getInt("nr")) {
					  				case 0:
					  					Error += "\n-" + getString(R.string.ReceiverCollectErrorInvalid);
					  					break;
					  				case 1:
					  					Error += "\n-" + getString(R.string.ReceiverCollectErrorAlreadyDone);
					  					break;
					  				case 15:
					  					Error += "\n-" + getString(R.string.ReceiverCollectErrorNotEnough);
					  					break;
					  				case 16:
					  					Error += "\n-" + getString(R.string.ReceiverCollectErrorNoReceiver);
					  					break;
					  				case 17:
					  					Error += "\n-" + getString(R.string.ReceiverCollectErrorNoAccount);
					  					break;
					  				// Unmapped codes show the server's own text and number, read
					  				// from the "messsage" key.
					  				default:
					  					Error += "\n-" + jsonErrorData.getString("messsage") + ": " + String.valueOf(jsonErrorData.getInt("nr"));
					  			}
					  		}
			
				    		// Result to User
					    	tVResultMessage.setTypeface(null, Typeface.BOLD);
					    	tVResultMessage.setText(getString(R.string.CollectFail) + Error);
				    	    if (ActivityStart.DebugMode)
				    	    	Log.v("ERROR", "CODE Ergebnis: "+Error);
					    } else {
					    	JSONObject jsonProjectObject = jsonTransaction.getJSONObject("project");
					    	String receivedAmount = jsonTransaction.getString("tValue");
					    	
				    		// Result to User
					    	tVResultMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
					    	// Shows the collect-success text, the tValue amount and the project's
					    	// short currency, e.g. "<success> 5 EUR".
					    	tVResultMessage.setText(getString(R.string.CollectSuccess) + " " + receivedAmount + " " + jsonProjectObject.getString("pCurrencyShort"));
					    	// A comment of "-" means none was given, so the comment line stays
					    	// hidden.
					    	if (!jsonTransaction.getString("tComment").equals("-")) {
					    		tVComment.setVisibility(View.VISIBLE);
					    		tVComment.setText(getString(R.string.Comment) + jsonTransaction.getString("tComment"));
					    	}
					    	iVResult.setImageResource(R.drawable.payment_transaction_success);	
					    	iVResult.setVisibility(View.VISIBLE);					    	
					    }
				    }
				}
			}
		} catch (Exception e) {
			// Parse failures only log in debug mode; the screen keeps whatever state it reached.
			if (ActivityStart.DebugMode)
				Log.v("ERROR", "Exception JSON..." + e.getMessage());
		}
	}
}

/**
 * Routes task completion back into this activity; onSuccess acts only for the receiveQRCode
 * function.
 */
protected SimPayDownloadTask.OnResponseListener onResponseListener = new SimPayDownloadTask.OnResponseListener() {
	@Override
	public void onSuccess() {
		if (task.function.equals("receiveQRCode")) {
			calledSendQRData(task.result);
		}
	}
	@Override
	public void onFailure(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityReceivePayment.this);

		builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		builder.setMessage("Failure. Message: " + message);

		builder.show();
	}
};
}
