/*
 * Drives the collector's screen end to end against the test server from setUp. startAs logs a user
 * in through the shared prefs and waits for ActivityStart's project sync. collectIntent taps
 * Collect and captures the intent it fires, and build turns that intent into a fresh
 * ActivityReceivePayment. scan fills bonus and comment, answers the scanner request with a code or
 * a cancel, and returns the result text. balance then reads the payer's balance straight from the
 * server's getProject call. The asserted balances imply that every test starts from anna at 100.00
 * and bernd at 20.00.
 */
package de.talvorio.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Collecting a payment from the start screen's Collect button. */
@RunWith(SimPayTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CollectTest {
	/**
	 * Server passhashes of the seed users, written to the prefs as AppPrefsPass.
	 */
	static final String ANNA = "9e732bbf5c3dd2d03100e204ef650205b85614beeb62b458455ff9e69deb93cf";
	static final String BERND = "30acea515b8d38009d16dc6986f53b0df6e987a093897627f8ff28147c7b6f53";
	/**
	 * Anna's account keys in projects 1 and 2 (ProjectsTest finds the second stored for project
	 * 2). paymentCode signs codes with them.
	 */
	static final String ANNA_KEY_1 = "oBbBEV6MYhQAR6reXwQYJg==", ANNA_KEY_2 = "Ae4RVGUT8whH45yCMtKt3w==";

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** The job: anna's payment screen shows a code, bernd scans it from Start → Collect and gets the money. */
	@Test
	public void collectsCodeShownByPaymentScreen() throws Exception {
		ActivityStart start = startAs("anna", ANNA, 2);
		start.findViewById(R.id.bMenuPay).performClick();
		ActivityGeneratePayment pay = Robolectric.buildActivity(ActivityGeneratePayment.class,
				shadowOf(start).getNextStartedActivity()).setup().get();
		Dialog project = ShadowDialog.getLatestDialog();
		project.findViewById(R.id.iBnNext).performClick();
		Dialog amount = ShadowDialog.getLatestDialog();
		((EditText) amount.findViewById(R.id.editTamount)).setText("12.50");
		amount.findViewById(R.id.iVAddComment).performClick();
		((EditText) amount.findViewById(R.id.eTComment)).setText("Kaffee");
		amount.findViewById(R.id.iBnNext).performClick();
		Dialog pin = ShadowDialog.getLatestDialog();
		((EditText) pin.findViewById(R.id.editTpin)).setText("1234");
		pin.findViewById(R.id.iBnSave).performClick();
		// The QR code is read only after the payment screen's task has finished, so the image is
		// the final one.
		TestSupport.idleUntil(() -> pay.task != null && pay.task.getStatus() == AsyncTask.Status.FINISHED);
		ImageView qr = pay.findViewById(R.id.qrCode);
		// Decodes the shown bitmap back into its text, as bernd's scanner would.
		String code = TestSupport.scanQr(((BitmapDrawable) qr.getDrawable()).getBitmap());

		ActivityReceivePayment collect = collectAs("bernd", BERND, 2);
		// Empty bonus and the collector's comment "Tisch 4" travel with the scanned code.
		assertEquals("Received: 12.50 EUR", scan(collect, "", "Tisch 4", code));
		assertEquals(View.VISIBLE, collect.findViewById(R.id.tVComment).getVisibility());
		assertEquals("Comment: Kaffee", text(collect, R.id.tVComment));
		ImageView result = collect.findViewById(R.id.iVResult);
		assertEquals(View.VISIBLE, result.getVisibility());
		assertEquals(R.drawable.payment_transaction_success, shadowOf(result.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, collect.findViewById(R.id.iBtnStart).getVisibility());
		// 100.00 - 12.50 = 87.50 for the payer, and 20.00 + 12.50 = 32.50 for the collector.
		assertEquals("87.50", balance("anna", ANNA, 1));
		assertEquals("32.50", balance("bernd", BERND, 1));
		// the collector's comment and the bonus (empty field: 0) reached the server with the code
		String sales = TestSupport.get("https://localhost:8443/simpay/web/sales.php?m=list&uName=bernd&sid=" + BERND);
		assertTrue(sales, sales.contains("+12.50 EUR</td><td>Kaffee</td><td>Tisch 4</td><td>0</td>"));
	}

	@Test
	public void cancelledScanThenCodeWithoutComment() throws Exception {
		ActivityReceivePayment collect = collectAs("bernd", BERND, 2);
		// A cancelled scan leaves the bonus and comment inputs hidden and Start visible for
		// another try. Nothing is booked.
		assertEquals("Scan aborted.", scan(collect, "", "", null));
		for (int id : new int[] {R.id.tVcollectInfo, R.id.tVBonusHead, R.id.eTBonusPoints, R.id.tVCommentHead, R.id.eTComment}) {
			assertEquals(View.GONE, collect.findViewById(id).getVisibility());
		}
		assertEquals(View.VISIBLE, collect.findViewById(R.id.iBtnStart).getVisibility());
		assertEquals("100.00", balance("anna", ANNA, 1));

		// the payer gave no comment ("-"): no comment line
		assertEquals("Received: 5.00 EUR", scan(collect, "3", "", TestSupport.paymentCode(101, 500, "", ANNA_KEY_1, "1234")));
		assertEquals(View.GONE, collect.findViewById(R.id.tVComment).getVisibility());
		assertEquals("25.00", balance("bernd", BERND, 1));
	}

	/** Each refusal shows CollectFail and one line per error number. */
	@Test
	public void refusalsShowOneLinePerError() throws Exception {
		// A screen that has shown a result hides Start (see above), so each scan below builds a
		// new screen from the same intent.
		Intent intent = collectIntent("bernd", BERND, 2);
		String fail = "The payment failed:\n-";
		assertEquals(fail + "The QR code is not valid.", scan(build(intent), "", "", "101#500#240101000000#-#" + "0".repeat(32)));
		String code = TestSupport.paymentCode(101, 1000, "", ANNA_KEY_1, "1234");
		assertEquals("Received: 10.00 EUR", scan(build(intent), "", "", code));
		// The same code scanned a second time is refused.
		assertEquals(fail + "This payment has already been collected.", scan(build(intent), "", "", code));
		ActivityReceivePayment refused = build(intent);
		assertEquals(fail + "The payer has no account in this project.",
				scan(refused, "", "", TestSupport.paymentCode(103, 100, "", ANNA_KEY_2, "1234")));
		assertEquals(View.VISIBLE, refused.findViewById(R.id.iVResult).getVisibility());
		assertEquals(View.GONE, refused.findViewById(R.id.iBtnStart).getVisibility());

		// anna collects her own code, above her balance: two errors, two lines
		prefs().edit().putString("AppPrefsUser", "anna").putString("AppPrefsPass", ANNA).commit();
		// 15000 is 150.00, above anna's 90.00 left after the 10.00 collected above. Both errors
		// come back, one line each.
		assertEquals(fail + "The payer's balance is too low.\n-The receiver is not a member of this project.",
				scan(build(intent), "", "", TestSupport.paymentCode(101, 15000, "", ANNA_KEY_1, "1234")));
		// The refused payment left the balance unchanged.
		assertEquals("90.00", balance("anna", ANNA, 1));
	}

	/** An error number the app does not know shows the server's text and the number. */
	@Test
	public void otherErrorNumberShowsServerText() throws Exception {
		// A server that answers every request with this fixed reply. Error 99 is one the app has
		// no text for.
		HttpsServer other = TestSupport.crafted("{\"status\":\"ok\",\"serverActive\":\"true\",\"result\":{\"transaction\":{\"errors\":[{\"nr\":99,\"messsage\":\"project closed today\"}]}}}");
		try {
			ActivityReceivePayment collect = build(collectIntent("bernd", BERND, 2));
			// Points the screen at the crafted host only, so the scanned text "any" never reaches
			// the real server.
			TestSupport.servers(collect, new String[] {TestSupport.host(other)}, new String[] {"errors"});
			assertEquals("The payment failed:\n-project closed today: 99", scan(collect, "", "", "any"));
		} finally {
			other.stop(0);
		}
	}

	/** A reply that is not JSON sends the code to the next server; when none answers in JSON: ":5". */
	@Test
	public void notJsonMovesToNextServerThenGivesUp() throws Exception {
		HttpsServer other = TestSupport.crafted("<html><body>Wartung</body></html>");
		try {
			Intent intent = collectIntent("bernd", BERND, 2);
			ActivityReceivePayment collect = build(intent);
			// The first server answers HTML, so the same code goes on to the real server, which
			// books it: 20.00 + 7.00 = 27.00.
			TestSupport.servers(collect, new String[] {TestSupport.host(other), "localhost:8443"}, new String[] {"maintenance.html", "simpay/api.php"});
			String code = TestSupport.paymentCode(101, 700, "", ANNA_KEY_1, "1234");
			assertEquals("Received: 7.00 EUR", scan(collect, "", "", code));
			assertEquals("27.00", balance("bernd", BERND, 1));

			ActivityReceivePayment lost = build(intent);
			// The first host has nothing listening and the second answers HTML, so no server gives
			// JSON.
			TestSupport.servers(lost, new String[] {"localhost:1", TestSupport.host(other)}, new String[] {"simpay/api.php", "maintenance.html"});
			scan(lost, "", "", TestSupport.paymentCode(101, 700, "", ANNA_KEY_1, "1234"));
			// In that case the screen closes with a toast instead of showing a result.
			assertTrue(lost.isFinishing());
			assertEquals("Server error:5", ShadowToast.getTextOfLatestToast());
			// 100.00 - 7.00 from the first code only. The second code was never booked.
			assertEquals("93.00", balance("anna", ANNA, 1));
		} finally {
			other.stop(0);
		}
	}

	// ---- helpers ----

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("Sim-Pay", Context.MODE_PRIVATE);
	}

	/** A logged-in user (as after login, terms accepted) opens the start screen, which syncs his projects. */
	static ActivityStart startAs(String user, String passhash, int projects) {
		// clear() drops whatever an earlier test stored. AgbAcceptedVer 1 marks the terms as
		// accepted so the start screen stays open.
		prefs().edit().clear().putString("AppPrefsUser", user).putString("AppPrefsPass", passhash)
				.putBoolean("AppPrefsUsernameByUser", true).putInt("AppPrefsAgbAcceptedVer", 1).commit();
		ActivityStart start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		// The sync stores project ids joined by DivChars, e.g. "1#=#TZ#=#2#=#TZ#=#". split drops
		// the trailing empty piece, so that gives 2.
		TestSupport.idleUntil(() -> prefs().getString("AppPrefsAllProjects", "").split(ActivityStart.DivChars).length == projects);
		return start;
	}

	static Intent collectIntent(String user, String passhash, int projects) {
		ActivityStart start = startAs(user, passhash, projects);
		start.findViewById(R.id.bMenuCollect).performClick();
		// Robolectric only records the started intent, so the test builds the next screen from it.
		Intent intent = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityReceivePayment.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	static ActivityReceivePayment collectAs(String user, String passhash, int projects) {
		return build(collectIntent(user, passhash, projects));
	}

	static ActivityReceivePayment build(Intent intent) {
		return Robolectric.buildActivity(ActivityReceivePayment.class, intent).setup().get();
	}

	/** Fills bonus and comment, taps Start and hands back the scanner's result (null: cancelled). */
	static String scan(ActivityReceivePayment collect, String bonus, String comment, String code) {
		((EditText) collect.findViewById(R.id.eTBonusPoints)).setText(bonus);
		((EditText) collect.findViewById(R.id.eTComment)).setText(comment);
		// Start fires the scanner request, which Robolectric records instead of launching an app.
		collect.findViewById(R.id.iBtnStart).performClick();
		Intent scanIntent = shadowOf(collect).getNextStartedActivity();
		assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
		assertEquals("QR_CODE_MODE", scanIntent.getStringExtra("com.google.zxing.client.android.SCAN.SCAN_MODE"));
		// The result goes back to the screen as the scanner would send it. A null code stands for
		// the user pressing Back.
		if (code == null) {
			shadowOf(collect).receiveResult(scanIntent, Activity.RESULT_CANCELED, null);
		} else {
			shadowOf(collect).receiveResult(scanIntent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		}
		// Three ways a scan ends: cancelled (nothing to wait for), the screen closing after a
		// server error, or the result panel showing.
		TestSupport.idleUntil(() -> code == null || collect.isFinishing()
				|| collect.findViewById(R.id.tVResult).getVisibility() == View.VISIBLE);
		// Read even when the screen is closing, in which case it is whatever the panel held.
		return text(collect, R.id.tVResultMessage);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The payer's balance as the server tells the user (getProject). */
	static String balance(String user, String passhash, int pId) throws Exception {
		// getProject takes user, passhash and the project id. The balance is
		// result.account.aValue, a string such as "87.50".
		JSONObject params = new JSONObject().put("user", user).put("passhash", passhash).put("project", new JSONObject().put("pId", pId));
		String reply = TestSupport.post("https://localhost:8443/simpay/api.php", "application/json",
				new JSONObject().put("fun", "getProject").put("params", params).toString());
		return new JSONObject(reply).getJSONObject("result").getJSONObject("account").getString("aValue");
	}

}
