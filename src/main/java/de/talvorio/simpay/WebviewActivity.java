/*
 * Shows one of several server pages in a WebView, chosen by the "wV" extra, with the username and
 * session value from the intent URL-encoded into the query. onCreate checks the extras, sets the
 * top bar title, and installs a client that closes the progress dialog when a page finishes and
 * shows a closing dialog when a load fails. It then shows the progress dialog and loads the URL
 * for the chosen page. The activity closes when a finished URL contains the exit marker, when back
 * is pressed with no web history, or when the back button is tapped.
 */
package de.talvorio.simpay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.URLEncoder;

public class WebviewActivity extends Activity {

	private WebView ProjectWebView;
	private String PrefUsername = "";
	private String PrefPass;
	private Integer pid = 0;
	private String wV = "";

	private ProgressDialog myProgressDialog;

	private TextView tvTopBar;
	private ImageView btnBack;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_webview);

		Bundle b = getIntent().getExtras();
		PrefUsername = b.getString("uID");
		PrefPass = b.getString("sid");
		pid = b.getInt("pID");
		wV = b.getString("wV");

		// finish() does not return from onCreate; the returns keep the setup and page load from running.
		if (PrefUsername.equals("")) {
			finish();
			return;
		}

		// The join page needs a project; Bundle.getInt returns 0 when "pID" is missing.
		if (wV.equals("joinProject") && pid == 0) {
			finish();
			return;
		}

		tvTopBar = (TextView) findViewById(R.id.tVTopBar);

		// A wV value matching none of these leaves the layout's title, and none of the loads below
		// run.
		if (wV.equals("Sales"))
			tvTopBar.setText(getString(R.string.TransactionsTopBar));
		if (wV.equals("Messages"))
			tvTopBar.setText(getString(R.string.MessagesTopBar));
		if (wV.equals("Settings"))
			tvTopBar.setText(getString(R.string.OptionsTopBar));
		if (wV.equals("ownProjectStart"))
			tvTopBar.setText(getString(R.string.OwnProjectInfoTopBar));
		if (wV.equals("joinProject"))
			tvTopBar.setText(getString(R.string.JoinProjectInfoTopBar));

		ProjectWebView = (WebView) findViewById(R.id.wVProjects);
		ProjectWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				if (ActivityStart.DebugMode)
					Log.v("ERROR", "WEB VIEW ERROR: " + description
							+ " ErrorCode: " + errorCode);

				// The failed page is replaced by a blank one before the dialog, whose only button
				// closes the activity.
				ProjectWebView.loadUrl("about:blank");

				new AlertDialog.Builder(WebviewActivity.this)
						.setMessage(R.string.noInternetAll)
						.setCancelable(false)
						.setPositiveButton(getString(R.string.DialogAbortBtn),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										finish();
									}
								}).show();

			}

			public void onPageFinished(WebView view, String url) {
				// The dialog is created before the first loadUrl, so it exists by the time any
				// page finishes.
				if (myProgressDialog.isShowing()) {
					myProgressDialog.dismiss();
				}

				// A page whose URL carries this success marker ends the web flow by closing the
				// activity.
				if (url.contains("wvexit.php?success=true")) {
					finish();
				}
			}
		});

		WebSettings webSettings = ProjectWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		btnBack = (ImageView) findViewById(R.id.iVBackButton);
		btnBack.setOnClickListener(new ImageView.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.pull_in_left,
						R.anim.push_out_right);
			}
		});

		String UTF8User = "";
		String UTF8sid = "";

		try {
			// Encoding keeps characters such as & or spaces in the values from breaking the query;
			// on failure both stay empty.
			UTF8User = URLEncoder.encode(PrefUsername, "UTF-8");
			UTF8sid = URLEncoder.encode(PrefPass, "UTF-8");
		} catch (Exception e) {
			if (ActivityStart.DebugMode)
				Log.v("ERROR", "Encoding Exception: " + e.getMessage());
		}

		myProgressDialog = ProgressDialog.show(WebviewActivity.this,
				getString(R.string.DialogWait),
				getString(R.string.DialogWaitReason), true);

		if (wV.equals("joinProject"))
			ProjectWebView
					.loadUrl("https://"
							+ getString(R.string.ServerUrlWebViewProjectRegistration)
							+ "?m=join&wv=1&uName=" + UTF8User + "&pId=" + pid
							+ "&sid=" + UTF8sid);

		if (wV.equals("ownProjectStart"))
			ProjectWebView
					.loadUrl("https://"
							+ getString(R.string.ServerUrlWebViewProjectOwnStartPage)
							+ "?m=show&wv=1&uName=" + UTF8User + "&pId=" + pid
							+ "&sid=" + UTF8sid);

		if (wV.equals("Messages"))
			ProjectWebView
					.loadUrl("https://"
							+ getString(R.string.ServerUrlWebViewMessages)
							+ "?m=list&wv=1&uName=" + UTF8User + "&sid="
							+ UTF8sid);

		if (wV.equals("Sales"))
			ProjectWebView
					.loadUrl("https://"
							+ getString(R.string.ServerUrlWebViewSales)
							+ "?wv=1&m=list&uName=" + UTF8User + "&sid="
							+ UTF8sid);

		if (wV.equals("Settings"))
			ProjectWebView
					.loadUrl("https://"
							+ getString(R.string.ServerUrlWebViewSettings)
							+ "?m=edit&uName=" + UTF8User + "&sid=" + UTF8sid);

		ProjectWebView.setBackgroundColor(Color.TRANSPARENT);
		ProjectWebView.setBackgroundColor(Color.parseColor("#fff4e9"));

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first steps through the WebView history and closes only when none is left;
		// returning true consumes the key.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (ProjectWebView.canGoBack()) {
					ProjectWebView.goBack();
				} else {
					finish();
				}
				return true;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	public void onResume() {
		super.onResume();

	}
}
