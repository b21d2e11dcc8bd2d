/*
 * Runs a three-step payment flow in modal dialogs: choose a linked project, enter an amount with
 * an optional comment, then enter a PIN. After that it builds a signed payment string, shows it as
 * a QR code with a logo overlay and, when a network is available, sends it to a backend. The
 * spinner listener loads the chosen project's values into the Pref* fields, and the amount dialog,
 * the PIN dialog and startit all read them. The show*Win flags stop a dialog from opening twice,
 * and commingBack carries back navigation between dialogs. Backend replies arrive through
 * onResponseListener into calledSendQRData, which can move to another entry of the server list and
 * resend.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityGeneratePayment extends Activity{

	private SharedPreferences appPrefs;
	private String PrefUsername;
	private String PrefPass;
	/**
	 * Id of the last chosen project, saved under AppPrefsProjectID and used to preselect the
	 * spinner row; 0 until a project has been saved.
	 */
	private int PrefProjectID = 0;
	/**
	 * Project ids joined by "#=#TZ#=#"; each id is also the name of a SharedPreferences file that
	 * holds that project's values.
	 */
	private String PrefAllProjects = "";
	private String PrefProjectName = "";
	private String PrefProjectAId = "";
	private String PrefProjectAKey = "";
	private String PrefProjectCurrency = "EUR";
	/**
	 * 0 means no limit, because the amount check only applies when this is above 0.
	 */
	private Float PrefProjectMaxTransAmount = 0f;
	private ImageButton iBnAbort,iBnNext;
	private ImageView qrCode;
	private ImageView iVProjectLogo;
	private ImageView iVAddComment;
	private ImageView pLogo;
	private ImageView btnBack;
	private TextView tVKey,tVAmount,tVProject,tVInfo,tVHead,tVCurrency,tVProjectName;
	private EditText EditTextAmount;
	private EditText eTComment;
	private EditText EditTextPin;
	private SharedPreferences ProjectPrefs;
	private File cacheDir;
	private String PrefProjectuCompany = "";
	private String PrefProjectLogofile = "";

	private float Amount = 0f;
	/**
	 * Amount in hundredths, truncated by the int cast; for example 12.50 becomes 1250, and
	 * anything that truncates to 0 is refused.
	 */
	private int AmountTrans = 0;
	private String UserPin = "";
	/**
	 * Sent as "-" when empty, so the comment field of the payment string is never blank.
	 */
	private String Comment = "-";
	private Boolean showAmountWin = false;
	private Boolean showPinWin = false;
	private Boolean showProjectWin = false;
	private Boolean showQRCode = false;
	/**
	 * Set when a dialog is reopened by a back press; the next back event in the reopened dialog
	 * only clears it, and askAmount refills its fields while it is set.
	 */
	private Boolean commingBack = false;
	/**
	 * Once true, onResume no longer reopens the project dialog.
	 */
	private Boolean confirmedProject = false;
	/**
	 * The output is locale-dependent and may use a comma, which is why callers replace or strip
	 * "," as well as ".".
	 */
	private DecimalFormat df = new DecimalFormat("0.00");
	public ImageManager imageManager;
	// Project Selection Dialog
	private ArrayList<Integer> PrefAllProjectsIDs = new ArrayList<Integer>();
	/**
	 * These four lists run in parallel: the spinner row at position p shows names[p], companies[p]
	 * and logos[p], and maps to ids[p].
	 */
	ArrayList<String> projectListNames = new ArrayList<String>();
	ArrayList<String> projectListCompanies = new ArrayList<String>();
	ArrayList<String> projectListLogos = new ArrayList<String>();
	ArrayList<Integer> projectListIds = new ArrayList<Integer>();
	/**
	 * Spinner index of PrefProjectID among the linked projects only, not among all stored
	 * projects.
	 */
	private Integer setEntry = 0;

	// AmountEditText ------->
	private Boolean inChangeAmount = false;
	
	// Servers
	private String[] ServerDomains;
	private String[] ServerUrlUser;
	// Server Flow
	private int ServerID = 0;
	/**
	 * ServerMaxID is the last valid index; ServerSearch counts the retries made across the list
	 * and ends the search once it passes its limit.
	 */
	private int ServerMaxID = 0;
	private int ServerSearch = 0;
	
	/**
	 * Loads the saved project id, the project list and the login values, wires the back button and
	 * reads the server arrays; the dialogs only start in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_generate_payment);
		appPrefs = getSharedPreferences("Sim-Pay", MODE_PRIVATE);
		// get Preferences
		PrefProjectID = appPrefs.getInt("AppPrefsProjectID", 0);
        PrefAllProjects = appPrefs.getString("AppPrefsAllProjects", "");
        PrefUsername = appPrefs.getString("AppPrefsUser", "");
        PrefPass = appPrefs.getString("AppPrefsPass", "");
		btnBack = (ImageView) findViewById(R.id.iVBackButton);
		btnBack.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
			}
		});
		tVAmount = (TextView) findViewById(R.id.tVAmount);
		tVProject = (TextView) findViewById(R.id.tVProject);
		df.setMinimumFractionDigits( 2 );
		df.setMinimumIntegerDigits( 1 );
		iVProjectLogo = (ImageView) findViewById(R.id.iVProjectLogo);
		iVProjectLogo.setTag("http://"+PrefProjectLogofile);
	    imageManager = new ImageManager(getApplicationContext(), 500000000);
	    imageManager.displayImage("http://"+PrefProjectLogofile, iVProjectLogo, R.drawable.ic_launcher);
		// Servers
		ServerDomains = getResources().getStringArray(R.array.ServerDomains);
		ServerUrlUser = getResources().getStringArray(R.array.ServerUrlUser);
		ServerMaxID = ServerDomains.length-1;
		ServerSearch = 0;
		
	}
	
	 /**
	  * Opens the project dialog only while no QR code is shown, no project dialog is open and no
	  * project has been confirmed, so resuming after payment leaves the code on screen.
	  */
	 @Override
	    public void onResume(){
		 super.onResume();
			if (!showQRCode && !showProjectWin && !confirmedProject) {
				askProject();
			}
	 }
	 
	 /**
	  * Builds the spinner from the linked projects only. Next opens the amount dialog and marks
	  * the project as confirmed, while Abort and back close the activity.
	  */
	 public void askProject() {

		 // ====== PROJECT ====== 
		 if (!showProjectWin) {
		 // The dialog cannot be cancelled, so every exit path has to reset showProjectWin itself.
		 final Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.popup_project);
		myDialog.setCancelable(false);
		myDialog.show();
		showProjectWin = true;
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {

		    // This listener does not filter by action, so the down and up events of one press both
		    // arrive. While commingBack is set, the event only clears the flag instead of closing
		    // the activity.
		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            boolean handled = false;
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		            	if (commingBack) {
		            		commingBack = false;
		            	} else {
		            		showProjectWin = false;
		                	finish();
		            	}
		                handled = true;
		            }
		            return handled;
		    }
		});
		tVProjectName = (TextView) myDialog.findViewById(R.id.tVProjectName);
		tVProjectName.setText(PrefProjectName);
		pLogo = (ImageView) myDialog.findViewById(R.id.iVProjectIcon);
		iBnAbort = (ImageButton) myDialog.findViewById(R.id.iBnAbort);
		iBnAbort.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showProjectWin = false;
		    	finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		    }
		    });
		iBnNext = (ImageButton) myDialog.findViewById(R.id.iBnNext);
		iBnNext.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// askAmount is called before cancel, so the amount dialog already exists when this
		    	// one closes.
		    	askAmount();
		    	myDialog.cancel();
		    	showProjectWin = false;
		    	confirmedProject = true;
		    }
		    });
		
		projectListLogos.clear();
		projectListNames.clear();
		projectListIds.clear();
		projectListCompanies.clear();
		
		// only show linked (aKey != "")
		if(!PrefAllProjects.equals("")) {
			// Each id is read as a SharedPreferences name. Projects whose "aKey" is empty count as
			// unlinked and are left out.
			String[] PrefAllProjectsIDsTemp = PrefAllProjects.split("#=#TZ#=#");
			PrefAllProjectsIDs.clear();
			if (PrefAllProjectsIDsTemp.length > 0) {
				for (int i = 0; i < PrefAllProjectsIDsTemp.length; i++) {
					// get ProjectData
					ProjectPrefs = getSharedPreferences(PrefAllProjectsIDsTemp[i], MODE_PRIVATE);
					// PrefProjectAKey is used here as a scratch value, so after the loop it holds
					// the last listed project's key until the spinner selection reloads it.
					PrefProjectAKey = ProjectPrefs.getString("aKey", "");
					// only linked
					if (!PrefProjectAKey.equals("")) {
					projectListNames.add(ProjectPrefs.getString("pName", ""));
					projectListLogos.add(ProjectPrefs.getString("pLogofile", ""));
					projectListCompanies.add(ProjectPrefs.getString("uCompany", ""));
					projectListIds.add(Integer.valueOf(PrefAllProjectsIDsTemp[i]));
					
					// Example: ids 3, 7, 9 with 7 unlinked and a saved id of 9 give list ids [3,
					// 9] and setEntry 1.
					if (PrefProjectID == Integer.valueOf(PrefAllProjectsIDsTemp[i])) {
					// position in the list of linked projects
					setEntry = projectListIds.size() - 1;
					}
					}
				}				
			} else {
 	    		Toast.makeText(getApplicationContext(), getString(R.string.ProjectNoLocalProjects), Toast.LENGTH_LONG).show();
				finish();
			}
			
		} else {
    		Toast.makeText(getApplicationContext(), getString(R.string.ProjectNoLocalProjects), Toast.LENGTH_LONG).show();
			finish();
		}


		Spinner mySpinner = (Spinner) myDialog.findViewById(R.id.spinProjects);
		MyCustomAdapter adapter = new MyCustomAdapter(this,R.layout.popup_project_spinner_row, projectListNames, projectListLogos, projectListCompanies);
		mySpinner.setAdapter(adapter);
		mySpinner.setOnItemSelectedListener(new MyOnItemSelectedListener());
		// Selecting a row runs MyOnItemSelectedListener, which fills the Pref* fields that the
		// later dialogs read.
		mySpinner.setSelection(setEntry);
		}
	 }

		// ====== PAYMENT ====== 
	 public void askAmount() {

		 // Takes the amount and an optional comment. A value above 0 and within the project limit
		 // opens the PIN dialog; back returns to the project dialog.
		 if (!showAmountWin) {

		final Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.popup_amount);
		myDialog.setCancelable(false);
		myDialog.show();

		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            boolean handled = false;
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
		            	// Back here closes this dialog and reopens the project dialog with
		            	// commingBack set, so that dialog absorbs the next back event instead of
		            	// closing the activity.
		            	if (commingBack) {
		            		commingBack = false;
		            	} else {
				            commingBack = true;
		                	dialog.cancel();
		                	showAmountWin = false;
		                	askProject();
		            	}
		                handled = true;
		            }
		            return handled;
		    }
		});
		tVCurrency = (TextView) myDialog.findViewById(R.id.tVCurrency);
		tVCurrency.setText(PrefProjectCurrency);
		tVProject = (TextView) myDialog.findViewById(R.id.tVProject);
		tVProject.setText(PrefProjectName);
		
		 
		showAmountWin = true;
		EditTextAmount = (EditText) myDialog.findViewById(R.id.editTamount);
		EditTextAmount.setOnFocusChangeListener(new OnFocusChangeListener() {
		public void onFocusChange(View v, boolean hasFocus) {
		if(hasFocus) {
		myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		}
		});
		// Turns a comma into a point as the user types. inChangeAmount stops the setText below
		// from being processed again when it fires this listener once more.
		EditTextAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }   
			@Override
			public void afterTextChanged(Editable arg0) { }
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// change "," to "."
				String contents = EditTextAmount.getText().toString();
				
				// The test is > 0, so a comma in the first position is not replaced.
				if (contents.indexOf(',')>0) {
					if (!inChangeAmount) {
						inChangeAmount = true;
						contents = contents.replace(",", ".");
						// Collapses a doubled point, for example "3.," becomes "3.." and then
						// "3.".
						String newContents = contents.replace("..", ".");
						EditTextAmount.setText(newContents);
						EditTextAmount.setSelection(newContents.length());
					} else {
						inChangeAmount = false;
					}
				} else {
					if (inChangeAmount) { inChangeAmount = false; }
				}
			}
		});
		// With (5,2), input stops after 5 digits before the point and 2 after it.
		EditTextAmount.setFilters(new InputFilter[] { 
				new DecimalDigitsInputFilter(5,2) });
		EditTextAmount.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	                boolean handled = false;
	                if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                        switch (keyCode) {
	                                case KeyEvent.KEYCODE_ENTER:
	                                		// iBnNext is read when the key is pressed, so Enter
	                                		// triggers the Next button of whichever dialog set the
	                                		// field last.
	                                		iBnNext.performClick();
	                                        handled = true;
	                                        break;
	                        }
	                }
	                return handled;
	        }
			});
		
		iVAddComment = (ImageView) myDialog.findViewById(R.id.iVAddComment);
			iVAddComment.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					iVAddComment.setVisibility(View.GONE);
					eTComment.setVisibility(View.VISIBLE);
				}
			});
		
		eTComment = (EditText) myDialog.findViewById(R.id.eTComment);
		
		// When coming back from the PIN dialog, the previous amount is refilled with a point as
		// separator, so it can be parsed again.
		if (commingBack) {
			EditTextAmount.setText(df.format(Amount).replace(",","."));
			eTComment.setText(Comment);
		}
		
		iBnAbort = (ImageButton) myDialog.findViewById(R.id.iBnAbort);
		iBnAbort.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                myDialog.cancel();
            	showAmountWin = false;
            	finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		    }
		    });
		iBnNext = (ImageButton) myDialog.findViewById(R.id.iBnNext);
		iBnNext.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Empty input and values that do not parse are both treated as 0 and rejected with
		    	// the same message.
		    	if (EditTextAmount.getText().toString().length() > 0) {
				// "." or "," alone is no number and counts as 0, which is refused below.
				try { Amount = Float.parseFloat(EditTextAmount.getText().toString()); } catch (NumberFormatException e) { Amount = 0; }
				// check if the amount exceeds the project limit
				if (PrefProjectMaxTransAmount>0 && Amount > PrefProjectMaxTransAmount) {
	    		// Example: a limit of 200 and an entry of 250 show this message and keep the
	    		// dialog open.
	    		Toast.makeText(getApplicationContext(), getString(R.string.PaymentAmountErrorExceedeLimit)+" "+df.format(PrefProjectMaxTransAmount)+" "+PrefProjectCurrency, Toast.LENGTH_LONG).show();
				} else {
					// The cast truncates, so 0.009 would give 0 and be rejected as zero.
					AmountTrans = (int) (Amount*100);
		    	if (AmountTrans > 0) {
                	askPin();
                	// Comment is read after askPin has shown the PIN dialog; startit, which uses
                	// it, only runs later from the PIN button.
                	Comment = eTComment.getText().toString();
                	if (Comment.length() ==0) {
                		Comment = "";
                	}
                    myDialog.cancel();
                	showAmountWin = false;
		    	} else {
		    		Toast.makeText(getApplicationContext(), getString(R.string.PaymentAmountErrorIsZero), Toast.LENGTH_LONG).show();
		    	}
				}
		    	} else {
		    		Toast.makeText(getApplicationContext(), getString(R.string.PaymentAmountErrorIsZero), Toast.LENGTH_LONG).show();
		    	}
		    }
		    });
		
		ImageView sProjectLogo = (ImageView) myDialog.findViewById(R.id.iVPLogo);
		// fetch cached logo
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File sdDir = Environment.getExternalStorageDirectory();
            cacheDir = new File(sdDir,"data/Sim-Pay-Logo-Cache");
        }
        else
            cacheDir = getApplicationContext().getCacheDir();
        String thisImageUrl = "http://"+PrefProjectLogofile;
        String filename=String.valueOf(thisImageUrl.hashCode());
        Bitmap myBitmap = BitmapFactory.decodeFile(cacheDir + "/" + filename);
        if (myBitmap != null) {
        	sProjectLogo.setImageBitmap(myBitmap);
        } else {
        	sProjectLogo.setVisibility(View.GONE);
        }
		}
	 }

		// ====== PIN ====== 
	public void askPin() {
		 // Asks for the PIN. Back returns to the amount dialog with its values refilled, Abort
		 // closes the activity, and a PIN of 4 or more characters starts startit.
		 if (!showPinWin) {

		final Dialog myDialog = new Dialog(this);
		myDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		myDialog.setContentView(R.layout.popup_pin);
		myDialog.setCancelable(false);
		myDialog.show();
		
		myDialog.setOnKeyListener(new Dialog.OnKeyListener() {

		    @Override
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            boolean handled = false;
		            if (keyCode == KeyEvent.KEYCODE_BACK) {
	                	// No commingBack check here: a back press always reopens the amount
	                	// dialog, setting commingBack first so askAmount refills the fields.
	                	dialog.cancel();
		            	showPinWin = false;
		            	commingBack = true;
	                	askAmount();
		                handled = true;
		            }
		            return handled;
		    }
		});

		showPinWin = true;
		EditTextPin = (EditText) myDialog.findViewById(R.id.editTpin);
		// The shared button fields now point at this dialog, so the Enter handler below clicks
		// this dialog's save button.
		iBnNext = (ImageButton) myDialog.findViewById(R.id.iBnSave);
		iBnAbort = (ImageButton) myDialog.findViewById(R.id.iBnAbort);
		tVHead = (TextView) myDialog.findViewById(R.id.tVHead);
		tVInfo = (TextView) myDialog.findViewById(R.id.tVInfo);
		tVHead.setText(getString(R.string.PaymentStep3Head)+"\n"+getString(R.string.PaymentPinHead1)+" "+df.format(Amount)+" "+PrefProjectCurrency+" "+getString(R.string.PaymentPinHead2)+" "+PrefProjectName);
		tVInfo.setText(getString(R.string.PaymentPinInfo));
		iBnAbort.setVisibility(View.VISIBLE);
		iBnNext.setImageResource(R.drawable.button_n_payment_complete);
		iBnAbort.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
                myDialog.cancel();
            	showPinWin = false;
            	finish();
				overridePendingTransition(R.anim.pull_in_left, R.anim.push_out_right);
		    }
		    });
		EditTextPin.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	                boolean handled = false;
	                if (event.getAction() == KeyEvent.ACTION_DOWN) {
	                        switch (keyCode) {
	                                case KeyEvent.KEYCODE_ENTER:
	                                		iBnNext.performClick();
	                                        handled = true;
	                                        break;
	                        }
	                }
	                return handled;
	        }
			});
		EditTextPin.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
			if(hasFocus) {
			myDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			}
			}
			});
		iBnNext.setOnClickListener(new OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// Fewer than 4 characters are refused and the dialog stays open.
		    	if (EditTextPin.getText().length() < 4) {
		    		Toast.makeText(getApplicationContext(), getString(R.string.ErrorPinToShort), Toast.LENGTH_LONG).show();
		    	} else {
		    	UserPin = EditTextPin.getText().toString();
                myDialog.cancel();
            	showPinWin = false;
            	startit();
		    	}
		    }
		    });
		
		// Logo
		ImageView sProjectLogo = (ImageView) myDialog.findViewById(R.id.iVPLogo2);
		// fetch cached logo
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Uses the same cache path and file-name rule as askAmount, but shows the view again
            // when a bitmap is found.
            File sdDir = Environment.getExternalStorageDirectory();
            cacheDir = new File(sdDir,"data/Sim-Pay-Logo-Cache");
        }
        else
            cacheDir = getApplicationContext().getCacheDir();
        String thisImageUrl = "http://"+PrefProjectLogofile;
        String filename=String.valueOf(thisImageUrl.hashCode());
        Bitmap myBitmap = BitmapFactory.decodeFile(cacheDir + "/" + filename);
        if (myBitmap != null) {
        	sProjectLogo.setImageBitmap(myBitmap);
        	sProjectLogo.setVisibility(View.VISIBLE);
        } else {
        	sProjectLogo.setVisibility(View.GONE);
        }
        
	 }
	}

	/**
	 * Builds the payment string, shows it as a QR code and sends it if a network is available. The
	 * color of tVProject then reports progress: green sent, orange offline, red error, blue reply
	 * received, black reply without errors.
	 */
	public void startit() {
		// askAmount pointed tVProject at the dialog's label, so the activity's label is looked up
		// again and the status colors land on the main screen.
		tVProject = (TextView) findViewById(R.id.tVProject);
		// set labels
		tVAmount.setText(getString(R.string.PaymentAmount)+": "+df.format(Amount)+" "+PrefProjectCurrency);
        tVProject.setText(PrefProjectName);
        
    	// The PIN-based MCrypt result over the decoded project key is hashed together with the
    	// payment data. If it fails, the method returns after the labels are set and no QR code is
    	// drawn.
    	byte[] encrypted = new byte[0];
    	MCrypt mcrypt = new MCrypt(UserPin);
    	try {
    		encrypted = mcrypt.encrypt(Base64.decode(PrefProjectAKey, Base64.DEFAULT));
    	} catch (Exception e) { 
    		// without the encrypted key no payment code can be built
    		if (ActivityStart.DebugMode) { Log.v("ERROR", "Exception: "+e.getMessage());}
    		return;
    	}
    	
		ImageView imageView = (ImageView) findViewById(R.id.qrCode);

		// build qr string
		String timeformat = "yyMMddHHmmss";
		// Time is formatted in UTC as yyMMddHHmmss, so a payment made at 14:05:09 UTC gets twelve
		// digits ending in 140509.
		SimpleDateFormat sdf = new SimpleDateFormat(timeformat);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		String utcTime = sdf.format(new Date()); // current time
		if (Comment.length() == 0) { Comment = "-"; }
		// Both separators are stripped, so 12.5 formatted as "12.50" or "12,50" becomes "1250"
		// either way.
		String qrAmount = df.format(Amount);
		qrAmount = qrAmount.replace(",", "");
		qrAmount = qrAmount.replace(".", "");
		// Field order is aId#amount#time#comment#, and the hash half is appended after the last
		// "#".
		String qrData = PrefProjectAId+"#"+qrAmount+"#"+utcTime+"#"+Comment+"#";
		byte[] qrDataToHash = concat(qrData.getBytes(),encrypted);
		// SHA-256 gives 32 bytes, which is 64 hex characters; substring(32) keeps the last 32
		// characters, the second half of the digest.
		String qrHash= bin2hex(getHash(qrDataToHash));
		String qrHalfHash = qrHash.substring(32);
		qrData+=qrHalfHash;

		if (ActivityStart.DebugMode) { Log.v("TAG",qrData); }

				// Edge length in pixels of the square QR bitmap; the logo overlay position below
				// depends on it.
				int qrCodeDimention = 600;

	        QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(qrData,null,"TEXT_TYPE", BarcodeFormat.QR_CODE.toString(), qrCodeDimention);

	        try {
	            Bitmap bitmap = qrCodeEncoder.encodeAsBitmap();
	            // The logo is scaled to 222 by 35 and drawn at (190, 270), so it covers x 190 to
	            // 412 and y 270 to 305, about the middle of the 600-pixel code.
	            Bitmap scaled = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.qr_sim_pay_logo_insert_450),  222, 35, true);
	            Bitmap bmOverlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
	            Canvas canvas = new Canvas(bmOverlay);
	            canvas.drawBitmap(bitmap, new Matrix(), null);
	            canvas.drawBitmap(scaled, 190f, 270f, null);
	            imageView.setImageBitmap(bmOverlay);
	            showQRCode = true;
	            
	            // check connection
				final ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				// The QR code stays on screen either way; only the send step and the status color
				// depend on the connection.
				if (ActivityStart.isNetworkAvailable(connMgr)) {
					tVProject.setTextColor(0xff00881b); // green
					SendQRData(qrData);
				} else {
					tVProject.setTextColor(0xfff29438); // orange
				}
	            	            
	        } catch (WriterException e) {
	            e.printStackTrace();
	        }
			
	}


	// helper Functions
	static String bin2hex(byte[] data) { 
	     // BigInteger(1, data) reads the bytes as a non-negative number, and the width of twice
	     // the byte count keeps leading zero bytes; 32 bytes always give 64 uppercase hex digits.
	     return String.format("%0" + (data.length*2) + "X", new BigInteger(1, data));
	}

	/**
	 * Returns the SHA-256 digest of the given bytes; reset clears any state before digest runs
	 * over the whole array.
	 */
	public byte[] getHash(byte[] password) {
		MessageDigest digest = null;
		try {
		digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e1) {
		e1.printStackTrace();
		}
		digest.reset();
		return digest.digest(password);
		}

	/**
	 * Joins the arrays in argument order; for example 3 bytes then 2 bytes give a 5-byte array
	 * with the second array starting at index 3.
	 */
	private byte[] concat(byte[]... arrays)
	{
	    // Determine the length of the result array
	    int totalLength = 0;
	    for (int i = 0; i < arrays.length; i++)
	    {
	        totalLength += arrays[i].length;
	    }
	
	    // create the result array
	    byte[] result = new byte[totalLength];
	   
	    // copy the source arrays into the result array
	    int currentIndex = 0;
	    for (int i = 0; i < arrays.length; i++)
	    {
	        System.arraycopy(arrays[i], 0, result, currentIndex, arrays[i].length);
	        currentIndex += arrays[i].length;
	    }
	
	    return result;
	}

	  
	  /**
	   * Holds the latest request, so the listener reads its result and calledSendQRData can resend
	   * the same ParamCode.
	   */
	  SimPayDownloadTask task;

	  /**
	   * Posts the payment string with the stored login to the server at ServerID; the reply comes
	   * back through onResponseListener.
	   */
	  private void SendQRData(String contents) {
	    task = new SimPayDownloadTask(this, getString(R.string.DialogWait), onResponseListener);
	    task.function = "openTransaction";
	    task.ParamUsername = PrefUsername;
	    task.ParamPass = PrefPass;
	    task.ParamCode = contents;
	    task.showWaitDialog = false;
	    	
	    try {
	      task.execute("https://"+ServerDomains[ServerID]+"/"+ServerUrlUser[ServerID]);
	    } catch (Exception e) {
	    	if (ActivityStart.DebugMode) { Log.v("ERROR", "Exception: "+e.getMessage());}
	    }
	  }
	
	  /**
	   * Checks the reply and either shows the outcome or moves to another server and resends the
	   * same code.
	   */
	  private void calledSendQRData(String result) {
			Boolean isJsonResult = true;
		  
			// check if JSON result
	    	try {
	    		// Any reply that does not parse as a JSON object counts as a server failure.
	    		new JSONObject(result);
	    	} catch (Exception e1) {
	    		isJsonResult = false;
	    	}
	  	
	    	if (!isJsonResult) {
	    		// Example with three servers (ServerMaxID 2) and bad replies: ids 1 and 2 are
	    		// tried, then id 0 with ServerSearch 3, then id 1 with ServerSearch 4, which
	    		// exceeds 3 and ends the search.
	    		if (ServerMaxID > ServerID) {
	    			ServerID = ServerID+1;
	    			ServerSearch = ServerSearch+1;
	    			if (ServerSearch > (ServerMaxID+1)) {
	    				// cancel if all servers are down
	    				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
	    				finish();
	    			} else {
	    			// retry Backend
	    			SendQRData(task.ParamCode);
	    			}
	    		} else {
	    			// The wrap back to index 0 allows one more retry (limit ServerMaxID+2) than
	    			// moving forward does (ServerMaxID+1).
	    			if (ServerMaxID <= ServerID) {
	    				ServerID = 0;
	        			ServerSearch = ServerSearch+1;
	        			if (ServerSearch > (ServerMaxID+2)) {
	        				// cancel if all servers are down
	        				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
	        				finish();
	        			} else {
	        			// retry Backend
	        			SendQRData(task.ParamCode);
	        			}
	    				
	    			}
	    		}
	    	} else {
	    		try {
	    	    JSONObject jsonReply = new JSONObject(result);
	    	    // check JSON structure
	    	    if (!jsonReply.has("status")) {
			        // A reply without "status" is shown as error 1 and, when ReportWrongJson is
			        // set, the raw reply is also sent on; after that the activity closes.
			        Toast.makeText(getApplicationContext(), 
			                       getString(R.string.ErrorServerError)+":1 (report)",Toast.LENGTH_LONG).show(); 
	    	    	if (ActivityStart.DebugMode) { Log.v("ERROR", "Kein status?! "+result);}
	    	    	if (ActivityStart.ReportWrongJson) {
	    	      		// Send ERROR to WS
	    	    		SendJsonError reportJsonError = new SendJsonError();
	    	    		// Stack frame 1 names the class of whatever called calledSendQRData.
	    	    		reportJsonError.data = "Reason: Missing status\n\nClass: "+new Exception().getStackTrace()[1].getClassName()+"\n\nReceived JSON Data:\n"+result;
	    	    		reportJsonError.execute("https://"+getString(R.string.JsonErrorDebugInfoTo));
	    	    	}
	    	    	finish();
	    	    } else {
	    	    // A reply without "serverActive" is handled the same way, as error 6, and returns
	    	    // at once.
	    	    if (!jsonReply.has("serverActive")) {
			        Toast.makeText(getApplicationContext(), 
			                       getString(R.string.ErrorServerError)+":6 (report)",Toast.LENGTH_LONG).show(); 
	    	    	if (ActivityStart.DebugMode) { Log.v("ERROR", "Kein serverActive?! "+result);}
	    	    	if (ActivityStart.ReportWrongJson) {
	    	      		// Send ERROR to WS
	    	    		SendJsonError reportJsonError = new SendJsonError();
	    	    		reportJsonError.data = "Reason: Missing serverActive\n\nClass: "+new Exception().getStackTrace()[1].getClassName()+"\n\nReceived JSON Data:\n"+result;
	    	    		reportJsonError.execute("https://"+getString(R.string.JsonErrorDebugInfoTo));
	    	    	}
	    	    	finish();
	    	    	return;
	    	    }
		   	    // go on only if status is ok
	    	    if (!jsonReply.getString("status").equals("ok")) {
                    // A status other than "ok" leaves the activity open with a red label and error
                    // 2.
                    tVProject.setTextColor(0xffc00000); // red
   			        Toast.makeText(getApplicationContext(), 
			                       getString(R.string.ErrorServerError)+":2",Toast.LENGTH_LONG).show(); 
    		    	if (ActivityStart.DebugMode) { Log.v("ERROR", "Kein status?! "+result);}
  	    		} else {	    	    
  	    			// status is ok
	    	    	// Server not active?
                    if (jsonReply.getString("serverActive").equals("false")) {
            			// A server that reports itself inactive is treated like a bad reply: move
            			// to the next index or wrap to 0, then resend unless the search limit is
            			// passed. Both paths here use the limit ServerMaxID+1.
            			if (ServerMaxID > ServerID) {
            				ServerID = ServerID+1;
                			ServerSearch = ServerSearch+1;
                			if (ServerSearch > (ServerMaxID+1)) {
                				// cancel if all servers are down
                				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
                				finish();
                        		return;
                			}
            			} else {
            				if (ServerMaxID <= ServerID) {
            					ServerID = 0;
                    			ServerSearch = ServerSearch+1;
                    			if (ServerSearch > (ServerMaxID+1)) {
                    				// cancel if all servers are down
                    				Toast.makeText(getApplicationContext(), getString(R.string.ErrorServerError)+":5", Toast.LENGTH_LONG).show();
                    				finish();
                            		return;
                    			}
            				}
            			}
            			// retry Backend
                    	SendQRData(task.ParamCode);
                    } else {
                        // server active, check for result
    	    	    //---check if "result" exists in the JSON data--- 
    	    	    if (jsonReply.has("result")) { 
	    					// Blue marks that a result arrived. The "transaction" object is read
	    					// without checking for it, so a missing one goes to the catch below.
	    					tVProject.setTextColor(0xff002cf4); // blue
					    	    JSONObject jResult      = jsonReply.getJSONObject("result");
					    	    JSONObject jTransfer    = jResult.getJSONObject("transaction");
					    	    
					    	    // check for errors
								if (jTransfer.has("errors")) {
									// The error numbers map to message strings, and any other
									// number uses the reply's own "messsage" text plus the number.
									// The built text only goes to the debug log; the screen shows
									// the red color.
									tVProject.setTextColor(0xffc00000); // red
							    	    JSONArray jTxtError = jTransfer.getJSONArray("errors");
							    	    String Error="";
						   				for (int i=0;i < jTxtError.length();i++){ 
											  JSONObject json_data = jTxtError.getJSONObject(i);
											  int ErrorNr = json_data.getInt("nr");
								    	    switch(ErrorNr) {
								    	    case 0:
												  Error = Error+"\n-"+getString(R.string.ReceiverCollectErrorInvalid);
								    	    	break;
								    	    case 1:
											  Error = Error+"\n-"+getString(R.string.ReceiverCollectErrorAlreadyDone);
								    	    	break;
								    	    case 15:
											  Error = Error+"\n-"+getString(R.string.ReceiverCollectErrorNotEnough);
								    	    	break;
								    	    case 16:
											  Error = Error+"\n-"+getString(R.string.ReceiverCollectErrorNoReceiver);
								    	    	break;
								    	    case 17:
											  Error = Error+"\n-"+getString(R.string.ReceiverCollectErrorNoAccount);
								    	    	break;
								    	    default:
												  Error = Error+"\n-"+json_data.getString("messsage")+": "+String.valueOf(ErrorNr);
								    	    
								    	    }
						   				}
								    	if (ActivityStart.DebugMode) { Log.v("ERROR", "CODE Ergebnis: "+Error); }
							    	} else {
										tVProject.setTextColor(0xff000000); // black
							    	}
    	    	    	}
						}
  	    		}
	    	    }
	    		} catch (Exception e) {
    	    		if (ActivityStart.DebugMode) { Log.v("ERROR", "Exception JSON..."+e.getMessage());}
	    		}
	    	}
	  }
	  
	  
		/**
		 * Only replies to "openTransaction" are passed on; a failed request shows its message in
		 * an alert and leaves the server index unchanged.
		 */
		protected SimPayDownloadTask.OnResponseListener onResponseListener = new SimPayDownloadTask.OnResponseListener() {
		@Override
	    public void onSuccess() {
	      if(task.function.equals("openTransaction")) { calledSendQRData(task.result); } 
	    }
	    
	    @Override
	    public void onFailure(String message) {
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityGeneratePayment.this);
			builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			
			builder.setMessage("Failure. Message: "+message);
			builder.show();
	    }
	  };
	  
	  
	  // filter input DecimalDigitsInputFilter(MAX-Number, MAX-Comma)
	  public class DecimalDigitsInputFilter implements InputFilter {

	      /**
	       * Compiled once per filter and matched against the text before each edit.
	       */
	      Pattern mPattern;

	      public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
	          // Example for (5,2): "[0-9]{0,4}+((\.[0-9]{0,1})?)||(\.)?". The empty alternative
	          // lets an empty field match.
	          mPattern=Pattern.compile("[0-9]{0," + (digitsBeforeZero-1) + "}+((\\.[0-9]{0," + (digitsAfterZero-1) + "})?)||(\\.)?");
	      }

	      /**
	       * Only the current text is checked, not the incoming characters. If it already fails,
	       * for example "12345", the insert is replaced by nothing, so one more character is
	       * allowed after "1234" and none after that. Deletions still work, because their source
	       * is already empty.
	       */
	      @Override
	      public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

	          Matcher matcher=mPattern.matcher(dest);
	          if(!matcher.matches())
	              return "";
	          return null;
	      }

	  }
	  

	/**
	 * The image and company lists passed in are not stored; rows read the activity's projectList*
	 * fields by position instead.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {
		 
		public MyCustomAdapter(Context context, int textViewResourceId,
				ArrayList<String> objects, ArrayList<String> image, ArrayList<String> company) {
			super(context, textViewResourceId, objects);
		}
		
		@Override
		public View getDropDownView(int position, View convertView,ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		/**
		 * A new row is inflated on every call, both for the closed spinner and for the drop-down,
		 * so convertView is not reused.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {
		
			View row = getLayoutInflater().inflate(R.layout.popup_project_spinner_row, parent, false);
		
			TextView label = (TextView) row.findViewById(R.id.tVpName);
			label.setText(projectListNames.get(position));
		
			TextView comp = (TextView) row.findViewById(R.id.tVpCompany);
			comp.setText(projectListCompanies.get(position));
		
			ImageView icon = (ImageView) row.findViewById(R.id.icon);
		
	        // fetch cached logo
	        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	        {
	            // Uses the same cache folder and hash-code file name as the dialogs, and falls
	            // back to an empty drawable when no cached file decodes.
	            File sdDir = Environment.getExternalStorageDirectory();
	            cacheDir = new File(sdDir,"data/Sim-Pay-Logo-Cache");
	        }
	        else
	            cacheDir = getApplicationContext().getCacheDir();
	        String thisImageUrl = "http://"+projectListLogos.get(position);
	        String filename=String.valueOf(thisImageUrl.hashCode());
	        Bitmap myBitmap = BitmapFactory.decodeFile(cacheDir + "/" + filename);
	        if (myBitmap != null) {
	        	icon.setImageBitmap(myBitmap);
	        } else {
	        	icon.setImageResource(R.drawable.empty);
	        }
		
		
			return row;
		}
	}

	/**
	 * Saves the chosen project and loads its values into the fields that the amount dialog, the
	 * PIN dialog and startit read.
	 */
	public class MyOnItemSelectedListener implements OnItemSelectedListener {
		
		   public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// ======================= Save Project to Prefs START =============================
		    	      SharedPreferences.Editor editor = appPrefs.edit();
		    	      // commit writes synchronously, so the choice is stored before the fields are
		    	      // reloaded.
		    	      editor.putInt("AppPrefsProjectID", projectListIds.get(pos));

		    	      editor.commit();
				       // Reload Values
				       PrefProjectID = projectListIds.get(pos);
				       // Values are reloaded only for an id above 0; otherwise the previous
				       // project's fields stay.
				       if (PrefProjectID > 0) {
				    	   		ProjectPrefs = getSharedPreferences(String.valueOf(PrefProjectID), MODE_PRIVATE);
				    	   		PrefProjectName = ProjectPrefs.getString("pName", "");
				    	   		PrefProjectuCompany = ProjectPrefs.getString("uCompany", "");
				    	   		PrefProjectAId = ProjectPrefs.getString("aId", "");
				    	   		PrefProjectAKey = ProjectPrefs.getString("aKey", "");
				    	   		PrefProjectCurrency = ProjectPrefs.getString("pCurrencyShort", "EUR");
				    	   		PrefProjectMaxTransAmount = ProjectPrefs.getFloat("pMaxTransAmount", 0);
				    		     PrefProjectLogofile = ProjectPrefs.getString("pLogofile", "");
				       }
				     // ======================= Save Project to Prefs END =============================
				
				       iVProjectLogo.setTag("http://"+PrefProjectLogofile);
				       // tVProject may point at the activity's label or at a dialog's label,
				       // depending on which method set it last.
				       tVProject.setText(PrefProjectName);
					    // A new ImageManager replaces the old one each time, then loads the chosen
					    // logo into the main screen's logo view with the launcher icon as
					    // fallback.
					    imageManager = new ImageManager(getApplicationContext(), 500000000);
					    imageManager.displayImage("http://"+PrefProjectLogofile, iVProjectLogo, R.drawable.ic_launcher);
		   }
		
		   @Override
		   public void onNothingSelected(AdapterView<?> arg0) {
		   }

		  }

}
