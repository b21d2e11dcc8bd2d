package de.talvorio.simpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import simpayserver.SimPayServer;

/** Paying from the start screen's Pay button (project, amount, PIN, QR code). */
@RunWith(SimPayTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PaymentTest {
	private static final String ANNA = "9e732bbf5c3dd2d03100e204ef650205b85614beeb62b458455ff9e69deb93cf";
	private static final String BERND = "30acea515b8d38009d16dc6986f53b0df6e987a093897627f8ff28147c7b6f53";
	private static final String KEY_101 = "oBbBEV6MYhQAR6reXwQYJg=="; // anna's account in project 1 (seed)
	private static final int GREEN = 0xff00881b, ORANGE = 0xfff29438, RED = 0xffc00000, BLACK = 0xff000000;

	private ActivityStart start;

	@Before
	public void setUp() {
		TestSupport.server();
	}

	/** The job: Pay → project → amount (comma, comment) → PIN → a QR code that the server accepts. */
	@Test
	public void payFromStartScreenShowsCodeTheServerAccepts() throws Exception {
		login("anna", ANNA, 2);
		ActivityGeneratePayment pay = pay();
		next(dialog());                                  // the preselected project: Cafe Talvorio
		type(field(R.id.editTamount), "12,5");
		dialog().findViewById(R.id.iVAddComment).performClick();
		type(field(R.id.eTComment), "Kaffee");
		next(dialog());
		assertTrue(text(dialog(), R.id.tVHead).contains("12.50 EUR"));
		type(field(R.id.editTpin), "1234");
		next(dialog());

		String code = TestSupport.scanQr(((BitmapDrawable) ((ImageView) pay.findViewById(R.id.qrCode)).getDrawable()).getBitmap());
		assertTrue(code, code.matches("101#1250#\\d{12}#Kaffee#[0-9A-F]{32}"));
		String text = code.substring(0, code.length() - 32);
		assertEquals(SimPayServer.checkValue(text, KEY_101, "1234"), code.substring(text.length()));
		SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss", Locale.ROOT);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		long drawn = utc.parse(code.split("#")[2]).getTime();
		assertTrue(Math.abs(System.currentTimeMillis() - drawn) < 120000);
		assertEquals("Amount: 12.50 EUR", text(pay, R.id.tVAmount));
		assertEquals("Cafe Talvorio", text(pay, R.id.tVProject));
		assertEquals(BLACK, replyColour(pay));           // openTransaction: accepted, no errors
	}

	/** Only linked projects are offered; the choice is stored, loads currency and logo, and is preselected later. */
	@Test
	public void projectDialogOffersLinkedProjectsAndStoresTheChoice() {
		// project 3 stored without an account key (not linked): it stays in the list after the sync
		prefs().edit().putString("AppPrefsAllProjects", "3#=#TZ#=#").commit();
		app().getSharedPreferences("3", Context.MODE_PRIVATE).edit().putString("pName", "Zoo Club").commit();
		login("anna", ANNA, 3);
		ActivityGeneratePayment pay = pay();
		Spinner spinner = (Spinner) dialog().findViewById(R.id.spinProjects);
		assertEquals(2, spinner.getAdapter().getCount());
		assertEquals("Marktfest Neustadt", spinner.getAdapter().getItem(1));

		spinner.setSelection(1);                         // the user picks Marktfest Neustadt
		ImageView logo = (ImageView) pay.findViewById(R.id.iVProjectLogo);
		Bitmap p2 = BitmapFactory.decodeFile("stubs/logos/p2.png");  // the logo the server hands out
		TestSupport.idleUntil(() -> shows(logo, p2));    // loaded by ImageManager
		assertEquals(2, prefs().getInt("AppPrefsProjectID", 0));
		next(dialog());
		assertEquals("TLR", text(dialog(), R.id.tVCurrency));
		assertEquals("Marktfest Neustadt", text(dialog(), R.id.tVProject));
		assertTrue(shows((ImageView) dialog().findViewById(R.id.iVPLogo), p2));

		back(dialog());                                  // Back: the project dialog again, the choice kept
		assertEquals(1, ((Spinner) dialog().findViewById(R.id.spinProjects)).getSelectedItemPosition());
		assertFalse(pay.isFinishing());
		back(dialog());                                  // Back in the project dialog leaves the screen
		assertTrue(pay.isFinishing());

		pay();                                           // next time: the stored project, its logo cached
		spinner = (Spinner) dialog().findViewById(R.id.spinProjects);
		assertEquals(1, spinner.getSelectedItemPosition());
		View row = spinner.getAdapter().getView(1, null, spinner);
		assertEquals("Marktfest Neustadt", text(row, R.id.tVpName));
		assertEquals("Verein Neustadt e.V.", text(row, R.id.tVpCompany));
		assertTrue(shows((ImageView) row.findViewById(R.id.icon), p2));
		assertEquals("Talvorio GmbH", text(spinner.getAdapter().getView(0, null, spinner), R.id.tVpCompany));
	}

	/** Comma to dot, 5 digits / 2 decimals, zero, empty and a lone separator refused, the project's limit (0 = none). */
	@Test
	public void amountDialogFiltersInputAndChecksLimit() {
		login("bernd", BERND, 2);                        // Cafe Talvorio (limit 50.00), Zoo Club (limit 0)
		pay();
		next(dialog());
		Dialog amount = dialog();
		EditText et = field(R.id.editTamount);
		type(et, "1234567");
		assertEquals("12345", et.getText().toString());
		et.setText("");
		type(et, "12.345");
		assertEquals("12.34", et.getText().toString());
		et.setText("");
		type(et, "3,");
		assertEquals("3.", et.getText().toString());
		type(et, ",");                                   // a comma after the dot collapses into it
		assertEquals("3.", et.getText().toString());

		String[][] refused = {{"0", "Please enter an amount greater than 0."}, {"", "Please enter an amount greater than 0."},
				{".", "Please enter an amount greater than 0."}, {",", "Please enter an amount greater than 0."},
				{"50.01", "The amount exceeds the project limit of 50.00 EUR"}};
		for (String[] c : refused) {
			et.setText(c[0]);
			next(amount);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			assertSame(amount, dialog());
			assertTrue(amount.isShowing());
		}
		back(amount);
		((Spinner) dialog().findViewById(R.id.spinProjects)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		next(dialog());
		assertEquals("PKT", text(dialog(), R.id.tVCurrency));
		type(field(R.id.editTamount), "99999");          // Zoo Club has no limit
		next(dialog());
		assertTrue(text(dialog(), R.id.tVHead).contains("99999.00 PKT"));
	}

	/** A PIN under 4 characters is refused; Back from the PIN dialog refills amount and comment. */
	@Test
	public void pinDialogRefusesShortPinAndBackRefillsAmount() {
		login("anna", ANNA, 2);
		ActivityGeneratePayment pay = pay();
		next(dialog());
		type(field(R.id.editTamount), "7,5");
		dialog().findViewById(R.id.iVAddComment).performClick();
		type(field(R.id.eTComment), "Eis");
		next(dialog());
		Dialog pin = dialog();
		type(field(R.id.editTpin), "123");
		next(pin);
		assertEquals("The PIN must have at least 4 digits.", ShadowToast.getTextOfLatestToast());
		assertTrue(pin.isShowing());

		back(pin);                                       // one press: back one step, not two
		assertFalse(pin.isShowing());
		assertEquals("7.50", field(R.id.editTamount).getText().toString());
		assertEquals("Eis", field(R.id.eTComment).getText().toString());
		assertFalse(pay.isFinishing());
		next(dialog());
		assertTrue(text(dialog(), R.id.tVHead).contains("7.50 EUR"));
	}

	/** A code made with a wrong PIN is refused by the server (red); offline nothing is sent (orange). */
	@Test
	public void wrongPinCodeIsRefusedAndOfflineCodeStaysOrange() throws Exception {
		login("anna", ANNA, 2);
		ActivityGeneratePayment pay = payThrough("5", "9999");
		String code = TestSupport.scanQr(((BitmapDrawable) ((ImageView) pay.findViewById(R.id.qrCode)).getDrawable()).getBitmap());
		assertTrue(code, code.matches("101#500#\\d{12}#-#[0-9A-F]{32}"));  // no comment: "-"
		String text = code.substring(0, code.length() - 32);
		assertEquals(SimPayServer.checkValue(text, KEY_101, "9999"), code.substring(text.length()));
		assertNotEquals(SimPayServer.checkValue(text, KEY_101, "1234"), code.substring(text.length()));
		assertEquals(RED, replyColour(pay));

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		pay = payThrough("5", "1234");
		TestSupport.idleUntil(() -> true);
		assertEquals(ORANGE, ((TextView) pay.findViewById(R.id.tVProject)).getCurrentTextColor());
		assertEquals("Amount: 5.00 EUR", text(pay, R.id.tVAmount));
	}

	// ---- helpers ----

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return app().getSharedPreferences("Sim-Pay", Context.MODE_PRIVATE);
	}

	/** A logged-in user (as ActivityLogin leaves the prefs); ActivityStart's resume syncs the projects. */
	private void login(String user, String passhash, int projects) {
		prefs().edit().putString("AppPrefsUser", user).putString("AppPrefsPass", passhash)
				.putBoolean("AppPrefsUsernameByUser", true).putInt("AppPrefsAgbAcceptedVer", 1).commit();
		start = Robolectric.buildActivity(ActivityStart.class).setup().get();
		TestSupport.idleUntil(() -> prefs().getString("AppPrefsAllProjects", "").split("#=#TZ#=#").length == projects);
	}

	/** Clicks Pay on the start screen and starts the payment screen it asks for. */
	private ActivityGeneratePayment pay() {
		start.findViewById(R.id.bMenuPay).performClick();
		Intent next = shadowOf(start).getNextStartedActivity();
		assertEquals(ActivityGeneratePayment.class.getName(), next.getComponent().getClassName());
		ActivityGeneratePayment pay = Robolectric.buildActivity(ActivityGeneratePayment.class, next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return pay;
	}

	/** The preselected project, amount without comment, PIN: up to the QR code. */
	private ActivityGeneratePayment payThrough(String amount, String pin) {
		ActivityGeneratePayment pay = pay();
		next(dialog());
		type(field(R.id.editTamount), amount);
		next(dialog());
		type(field(R.id.editTpin), pin);
		next(dialog());
		return pay;
	}

	/** The project text's colour once openTransaction has answered (green while it is on its way). */
	private static int replyColour(ActivityGeneratePayment pay) {
		TextView project = (TextView) pay.findViewById(R.id.tVProject);
		TestSupport.idleUntil(() -> project.getCurrentTextColor() != GREEN);
		return project.getCurrentTextColor();
	}

	/** The check value of server-api.md, computed here on its own: SHA-256(text ++ AES(PIN)(aKey)), last 32 hex. */
	private static boolean shows(ImageView v, Bitmap b) {
		return v.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) v.getDrawable()).getBitmap().sameAs(b);
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static EditText field(int id) {
		return (EditText) dialog().findViewById(id);
	}

	private static String text(Object in, int id) {
		View v = in instanceof Dialog ? ((Dialog) in).findViewById(id)
				: in instanceof android.app.Activity ? ((android.app.Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	/** The dialog's Next button (iBnSave in the PIN dialog). */
	private static void next(Dialog d) {
		View next = d.findViewById(R.id.iBnNext);
		(next != null ? next : d.findViewById(R.id.iBnSave)).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A Back press: the key goes down in d and comes up in whichever dialog is on top by then. */
	private static void back(Dialog d) {
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types s key by key at the end, as the keyboard does (each key passes the filter and the watcher). */
	private static void type(EditText et, String s) {
		for (char c : s.toCharArray()) et.getText().append(c);
	}
}
