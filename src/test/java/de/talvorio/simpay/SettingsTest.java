/*
 * Robolectric tests that drive the app's settings popups, start screen, project lists and WebView
 * screens against the local HTTPS stub server at localhost:8443. Each test first writes the
 * "Sim-Pay" preferences as a login would. It then builds the start screen and follows the intents
 * each tap starts to reach the screen under test. Popups are filled and saved, and the main looper
 * is idled until the expected toast or alert shows. The outcome is checked in the stored
 * preferences, in the URL the WebView was told to load, or by asking the stub server directly
 * through TestSupport for a page or an API call.
 */
package de.talvorio.simpay;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.*;

import java.io.*;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings (user name, password, PIN, terms) and the web pages, against the stubs/ server. */
@RunWith(SimPayTestRunner.class)
public class SettingsTest {
	/**
	 * Pass hashes go into AppPrefsPass as a login would store them, and the expected page URLs
	 * carry them as sid.
	 */
	static final String GEN = "user583027", GEN_HASH = "0a2a30723e6d9fc5b5cbfd0ebfe91cd560e07eb08748294405e03fc757a58215";
	static final String ANNA_HASH = "9e732bbf5c3dd2d03100e204ef650205b85614beeb62b458455ff9e69deb93cf";
	/**
	 * Prefix of every expected page URL; the API call in paymentWithPin goes to the same host and
	 * port.
	 */
	static final String WEB = "https://localhost:8443/simpay/web/";

	@Before
	public void setUp() {
		// Runs before every test, so each test can rely on the stub server that WEB and the API
		// call point to.
		TestSupport.server();
	}

	@Test
	public void changeUserName() throws Exception {
		// byUser false marks a name the user has not chosen yet, which is what lets the username
		// popup open; userNameRules shows that with true the tap is refused.
		ActivitySettings settings = openSettings(GEN, GEN_HASH, false);
		Dialog popup = popup(settings, R.id.BtnSettingUsername);
		save(popup, R.id.eTUsername, "Klara Wü", "4711");
		// The success alert's negative button also closes the change popup, as the next line
		// checks.
		press(waitFor(R.string.SettingsUsernameSuccess), BUTTON_NEGATIVE);
		assertFalse(popup.isShowing());
		assertEquals("Klara Wü", prefs().getString("AppPrefsUser", ""));
		assertTrue(prefs().getBoolean("AppPrefsUsernameByUser", false));
		// AppPrefsUsernameByUser is now true, so a second tap is refused with a toast and no popup
		// with eTUsername shows.
		settings.findViewById(R.id.BtnSettingUsername).performClick();
		assertToast(R.string.SettingsPopUpChangeUsernameError);
		assertEquals(0, showing(R.id.eTUsername));
		// the account page: the new name encoded, and the server shows it as chosen by the user
		WebviewActivity page = page(click(settings, R.id.BtnSettingAccount), R.string.OptionsTopBar,
				WEB + "settings.php?m=edit&uName=Klara+W%C3%BC&sid=" + GEN_HASH);
		// The shadow WebView renders nothing, so the loaded URL is fetched from the server to see
		// what the page would show.
		String html = TestSupport.get(url(page));
		assertTrue(html.contains("<td>Klara Wü</td>") && html.contains("<td>you</td>"));
	}

	@Test
	public void userNameRules() {
		// anna already has a user-chosen name (byUser true), so the popup is refused before any
		// request is made.
		ActivitySettings anna = openSettings("anna", ANNA_HASH, true);
		anna.findViewById(R.id.BtnSettingUsername).performClick();
		assertToast(R.string.SettingsPopUpChangeUsernameError);
		assertEquals(0, showing(R.id.eTUsername));

		Dialog popup = popup(openSettings(GEN, GEN_HASH, false), R.id.BtnSettingUsername);
		// The checks below run locally in this order: same name as now, a name of 3 characters,
		// then a 3-digit PIN; each gives its toast at once, so no waiting is needed.
		save(popup, R.id.eTUsername, GEN, "4711");
		assertToast(R.string.SettingsNoUsernameChangeError);
		save(popup, R.id.eTUsername, "abc", "4711");
		assertToast(R.string.SettingsUsernameToShortError);
		save(popup, R.id.eTUsername, "klara", "471");
		assertToast(R.string.ErrorPinToShort);
		// A wrong PIN can only be detected by the server, so this toast is waited for instead of
		// asserted at once.
		save(popup, R.id.eTUsername, "klara", "1234");
		waitForToast(R.string.SettingsPINError);
		// the server's rule numbers 5 to 9, each shown by its text
		save(popup, R.id.eTUsername, "-k--l..a.", "4711");
		// One alert carries every broken rule; it is found by the first text and must also hold
		// the other three.
		AlertDialog problems = waitFor(R.string.SettingsUsernameToHyphen1Error);
		for (int text : new int[] {R.string.SettingsUsernameToDot1Error, R.string.SettingsUsernameToHyphen2Error, R.string.SettingsUsernameToDot2Error}) {
			assertTrue(message(problems).contains(str(text)));
		}
		press(problems, BUTTON_NEGATIVE);
		save(popup, R.id.eTUsername, "Anna", "4711");
		// The server refuses "Anna" with the register error, and the stored name stays GEN.
		waitFor(R.string.SettingsUsernameRegisterError);
		assertEquals(GEN, prefs().getString("AppPrefsUser", ""));
	}

	@Test
	public void changePassword() throws Exception {
		ActivitySettings settings = openSettings("anna", ANNA_HASH, true);
		Dialog popup = popup(settings, R.id.BtnSettingPassword);
		// 1234 is anna's current PIN here; passwordRules also gets past the PIN check with it.
		save(popup, R.id.eTPassword, "kaffee77", "1234");
		press(waitFor(R.string.SettingsPasswordSuccess), BUTTON_NEGATIVE);
		assertFalse(popup.isShowing());
		String hash = prefs().getString("AppPrefsPass", "");
		// The app stores the new hash taken from the server's reply in place of ANNA_HASH.
		assertNotEquals(ANNA_HASH, hash);
		// the next request sends the new hash, and the server takes it
		WebviewActivity page = page(click(settings, R.id.BtnSettingAccount), R.string.OptionsTopBar,
				WEB + "settings.php?m=edit&uName=anna&sid=" + hash);
		assertTrue(TestSupport.get(url(page)).contains("<td>anna</td>"));
		// logging in: the old password is refused, the new one gives that hash
		ActivityLogin login = run(ActivityLogin.class, null);
		((EditText) login.findViewById(R.id.eTUsername)).setText("anna");
		((EditText) login.findViewById(R.id.eTPassword)).setText("anna2024");
		login.findViewById(R.id.bLogin).performClick();
		// The old password is refused with LoginErrorResult2.
		waitFor(R.string.LoginErrorResult2);
		// Clearing prefs means the check below can only pass if the second login writes the hash
		// again.
		prefs().edit().clear().commit();
		((EditText) login.findViewById(R.id.eTPassword)).setText("kaffee77");
		login.findViewById(R.id.bLogin).performClick();
		// A successful login finishes the login screen, so its finishing marks the end of the
		// request.
		TestSupport.idleUntil(login::isFinishing);
		assertEquals(hash, prefs().getString("AppPrefsPass", ""));
	}

	@Test
	public void passwordRules() {
		Dialog popup = popup(openSettings("anna", ANNA_HASH, true), R.id.BtnSettingPassword);
		// "ab12" has 4 characters and is refused locally as too short.
		save(popup, R.id.eTPassword, "ab12", "1234");
		assertToast(R.string.SettingsPasswordToShortError);
		save(popup, R.id.eTPassword, "kaffee77", "123");
		assertToast(R.string.ErrorPinToShort);
		save(popup, R.id.eTPassword, "kaffee77", "4321");
		waitForToast(R.string.SettingsPINError);
		// the server's rule numbers 42 to 44 (41, too short, the app refuses itself)
		save(popup, R.id.eTPassword, "12345", "1234");
		// "12345" has no letter.
		press(waitFor(R.string.SettingsPasswordLetterError), BUTTON_NEGATIVE);
		save(popup, R.id.eTPassword, "Anna-Lena", "1234");
		// "Anna-Lena" has no digit and contains the user name, so both texts appear in one alert.
		assertTrue(message(waitFor(R.string.SettingsPasswordDigitError)).contains(str(R.string.SettingsPasswordUsernameError)));
		// No refused change may touch the stored hash.
		assertEquals(ANNA_HASH, prefs().getString("AppPrefsPass", ""));
	}

	@Test
	public void changePin() throws Exception {
		Dialog popup = popup(openSettings(GEN, GEN_HASH, false), R.id.BtnSettingPIN);
		// The new PIN goes into eTOldPIN, and save puts the current PIN 4711 into editTpin.
		save(popup, R.id.eTOldPIN, "2580", "4711");
		press(waitFor(R.string.SettingsPINSuccess), BUTTON_NEGATIVE);
		assertFalse(popup.isShowing());
		// A payment code built with the new PIN opens without errors; one built with the old PIN
		// gets error nr 0.
		assertFalse(paymentWithPin("2580").has("errors"));
		assertEquals(0, paymentWithPin("4711").getJSONArray("errors").getJSONObject(0).getInt("nr"));
	}

	@Test
	public void pinRules() throws Exception {
		Dialog popup = popup(openSettings(GEN, GEN_HASH, false), R.id.BtnSettingPIN);
		save(popup, R.id.eTOldPIN, "258", "4711");
		assertToast(R.string.SettingsPINToShortError);
		save(popup, R.id.eTOldPIN, "2580", "471");
		assertToast(R.string.ErrorPinToShort);
		save(popup, R.id.eTOldPIN, "2580", "1111");
		waitForToast(R.string.SettingsPINError);
		// After the refused attempts the PIN is still 4711.
		assertFalse(paymentWithPin("4711").has("errors"));
	}

	/** A change refused with success "false" and no errors list: ":6", no success dialog, nothing stored. */
	@Test
	public void refusalWithoutErrorList() throws Exception {
		// A second server built from this fixed reply; it is stopped in finally even when an
		// assertion fails.
		HttpsServer other = TestSupport.crafted("{\"status\":\"ok\",\"serverActive\":\"true\",\"result\":{\"success\":\"false\",\"passhash\":\"f00\",\"user\":{}}}");
		try {
			// Each row: the button that opens the popup, the field to fill, and the success text
			// that must not appear.
			int[][] changes = {{R.id.BtnSettingUsername, R.id.eTUsername, R.string.SettingsUsernameSuccess},
					{R.id.BtnSettingPIN, R.id.eTOldPIN, R.string.SettingsPINSuccess}, {R.id.BtnSettingPassword, R.id.eTPassword, R.string.SettingsPasswordSuccess}};
			String[] texts = {"klara", "2580", "kaffee77"};
			for (int i = 0; i < 3; i++) {
				int[] change = changes[i];
				// Resets toasts so a toast from the previous round cannot satisfy this round's
				// wait.
				ShadowToast.reset();
				ActivitySettings settings = openSettings(GEN, GEN_HASH, false);
				// Points this settings screen at the crafted server in place of the stub server.
				TestSupport.servers(settings, new String[] {TestSupport.host(other)}, new String[] {"refused"});
				Dialog popup = popup(settings, change[0]);
				save(popup, change[1], texts[i], "4711");
				// The refusal surfaces only as the server-error toast with ":6" appended.
				TestSupport.idleUntil(() -> ShadowToast.showedToast(str(R.string.ErrorServerError) + ":6"));
				for (Dialog d : ShadowDialog.getShownDialogs())
					assertFalse(d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && message((AlertDialog) d).contains(str(change[2])));
				// The popup stays open, so the user can retry.
				assertTrue(popup.isShowing());
			}
			assertEquals(GEN, prefs().getString("AppPrefsUser", ""));
			assertEquals(GEN_HASH, prefs().getString("AppPrefsPass", ""));
			// The default true makes this pass only if false is actually stored.
			assertFalse(prefs().getBoolean("AppPrefsUsernameByUser", true));
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void termsPopup() {
		ActivitySettings settings = openSettings("anna", ANNA_HASH, true);
		Dialog terms = popup(settings, R.id.BtnSettingsTos);
		// A second tap while the terms popup shows must not stack another one, as the count of 1
		// checks.
		settings.findViewById(R.id.BtnSettingsTos).performClick();
		idle();
		assertEquals(1, showing(R.id.iVScrollEnd));
		// terms longer than the screen: the marker scrolls to their end
		ScrollView scroll = terms.findViewById(R.id.scrollView1);
		((TextView) terms.findViewById(R.id.tVMessage)).setText(new String(new char[80]).replace("\0", "Terms.\n"));
		// Lets layout and posted work run, so the scroll view has measured heights before the
		// marker is tapped.
		idle();
		terms.findViewById(R.id.iVScrollEnd).performClick();
		// The marker scrolls to the very end: the content height minus the visible height, e.g.
		// 2000 - 800 = 1200.
		assertEquals(scroll.getChildAt(0).getHeight() - scroll.getHeight(), scroll.getScrollY());
		assertTrue(scroll.getScrollY() > 0);
		terms.findViewById(R.id.iBnClose).performClick();
		assertEquals(0, showing(R.id.iVScrollEnd));
		// After closing, a tap builds a new dialog instead of showing the old one again.
		assertNotSame(terms, popup(settings, R.id.BtnSettingsTos));
		assertEquals(1, showing(R.id.iVScrollEnd));
	}

	@Test
	public void startScreenPages() throws Exception {
		ActivityStart start = start(GEN, GEN_HASH, false);
		// The two pages put wv=1 and m in different orders, and the exact strings are compared.
		WebviewActivity messages = page(click(start, R.id.bMenuMessages), R.string.MessagesTopBar,
				WEB + "messages.php?m=list&wv=1&uName=" + GEN + "&sid=" + GEN_HASH);
		assertTrue(TestSupport.get(url(messages)).contains("Welcome"));
		WebviewActivity sales = page(click(start, R.id.bMenuSales), R.string.TransactionsTopBar,
				WEB + "sales.php?wv=1&m=list&uName=" + GEN + "&sid=" + GEN_HASH);
		assertTrue(TestSupport.get(url(sales)).contains("<h1>Sales</h1>"));
	}

	@Test
	public void projectAndJoinPages() throws Exception {
		logIn("anna", ANNA_HASH, true);
		TabActivityProjectOwnProjects own = run(TabActivityProjectOwnProjects.class, null);
		// Row 0 of the own list opens project 1; row 2 of the full list opens the join page for
		// project 3.
		WebviewActivity project = page(item(own, R.id.lViewOwnProjects, 0), R.string.OwnProjectInfoTopBar,
				WEB + "project.php?m=show&wv=1&uName=anna&pId=1&sid=" + ANNA_HASH);
		assertTrue(TestSupport.get(url(project)).contains("100.00 EUR"));
		TabActivityProjectAllProjects all = run(TabActivityProjectAllProjects.class, null);
		WebviewActivity join = page(item(all, R.id.lViewAllProjects, 2), R.string.JoinProjectInfoTopBar,
				WEB + "projects.php?m=join&wv=1&uName=anna&pId=3&sid=" + ANNA_HASH);
		// the server opens the account and ends on wvexit.php?success=true, which closes the screen
		String end = TestSupport.end(url(join), null, null);
		assertEquals("https://localhost:8443/simpay/web/wvexit.php?success=true", end);
		// Feeds that end URL to the screen's client as a real WebView would, which must finish the
		// screen.
		shadowOf(webView(join)).getWebViewClient().onPageFinished(webView(join), end);
		assertTrue(join.isFinishing());
	}

	@Test
	public void pageLoadErrorAndBack() {
		ActivityStart start = start(GEN, GEN_HASH, false);
		WebviewActivity messages = run(WebviewActivity.class, click(start, R.id.bMenuMessages));
		WebView view = webView(messages);
		// Two history entries: the first back press goes back inside the WebView and keeps the
		// screen.
		shadowOf(view).pushEntryToHistory(url(messages));
		shadowOf(view).pushEntryToHistory(WEB + "messages.php?m=show");
		back(messages);
		assertEquals(1, shadowOf(view).getGoBackInvocations());
		assertFalse(messages.isFinishing());
		// With nothing left to go back to, the second back press finishes the screen.
		back(messages);
		assertTrue(messages.isFinishing());
		// a load error: a blank page and the no-network dialog, whose button closes the screen
		for (Activity a : new Activity[] {run(WebviewActivity.class, click(start, R.id.bMenuSales)),
				run(ActivitySettingsNewProject.class, null)}) {
			WebView v = webView(a);
			shadowOf(v).getWebViewClient().onReceivedError(v, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", url(a));
			// The failed page is replaced by a blank page.
			assertEquals("about:blank", url(a));
			press(waitFor(R.string.noInternetAll), BUTTON_POSITIVE);
			assertTrue(a.isFinishing());
		}
	}

	@Test
	public void registerProject() throws Exception {
		ActivitySettings settings = openSettings("anna", ANNA_HASH, true);
		ActivitySettingsNewProject reg = run(ActivitySettingsNewProject.class, click(settings, R.id.BtnRegisterProject));
		String form = WEB + "projects.php?m=new&wv=1&uName=anna&sid=" + ANNA_HASH;
		// The registration form is loaded with the user's name and hash in the URL.
		assertEquals(form, url(reg));
		assertTrue(TestSupport.get(form).contains("name=\"logo\""));
		WebView view = webView(reg);
		// Returning true means the screen loads the link itself in the same view, as the next
		// check shows.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, WEB + "project.php?m=show&pId=1"));
		assertEquals(WEB + "project.php?m=show&pId=1", url(reg));
		// the page's file chooser: the picked file, then none on cancel
		Uri[][] chosen = new Uri[1][];
		Uri logo = Uri.parse("content://media/external/images/7");
		// The one-slot array lets the callback lambda record what the chooser returns.
		assertTrue(shadowOf(view).getWebChromeClient().onShowFileChooser(view, v -> chosen[0] = v, null));
		Intent chooser = shadowOf(reg).getNextStartedActivityForResult().intent;
		// The chooser wraps a GET_CONTENT intent, which the screen starts for a result.
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(logo));
		assertArrayEquals(new Uri[] {logo}, chosen[0]);
		shadowOf(view).getWebChromeClient().onShowFileChooser(view, v -> chosen[0] = v, null);
		shadowOf(reg).receiveResult(shadowOf(reg).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		// A cancelled pick hands the page null, not an empty array.
		assertNull(chosen[0]);
		// the form sent with the picked logo: the server ends on wvexit, which closes the screen
		String end = TestSupport.end(form, "multipart/form-data; boundary=XyZ", multipart(Files.readAllBytes(Paths.get("stubs/logos/p1.png")),
				"pName", "Kiosk Nord", "uCompany", "Kiosk GbR", "pCurrencyShort", "KSK"));
		// The server's end URL closes the registration screen.
		shadowOf(view).getWebViewClient().onPageFinished(view, end);
		assertTrue(reg.isFinishing());
		TabActivityProjectAllProjects all = run(TabActivityProjectAllProjects.class, null);
		// Waits until at least four rows are loaded, so the new project is in the list.
		item(all, R.id.lViewAllProjects, 3);
		// Row 1 must be the new project, shown with its name and the logo stored for it.
		String row = (String) ((ListView) all.findViewById(R.id.lViewAllProjects)).getAdapter().getItem(1);
		assertTrue(row, row.startsWith("Kiosk Nord") && row.endsWith("/logos/p4.png"));
	}

	// ---- helpers ----

	static <T extends Activity> T run(Class<T> screen, Intent in) {
		// setup() takes the screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(screen, in).setup().get();
	}

	static void idle() {
		// Runs every task posted to the main looper, such as dialog listeners.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static SharedPreferences prefs() {
		// The preferences file and keys the app itself reads.
		return RuntimeEnvironment.getApplication().getSharedPreferences("Sim-Pay", Context.MODE_PRIVATE);
	}

	static String str(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Prefs as after login. */
	static void logIn(String user, String hash, boolean byUser) {
		// commit(), not apply(), so the values are written before the next screen is built and
		// reads them.
		prefs().edit().putString("AppPrefsUser", user).putString("AppPrefsPass", hash)
				.putBoolean("AppPrefsUsernameByUser", byUser).putInt("AppPrefsAgbAcceptedVer", 1).commit();
	}

	static ActivityStart start(String user, String hash, boolean byUser) {
		logIn(user, hash, byUser);
		return run(ActivityStart.class, null);
	}

	static ActivitySettings openSettings(String user, String hash, boolean byUser) {
		// The settings screen is reached from the start screen's settings icon, with the intent
		// that tap starts.
		return run(ActivitySettings.class, click(start(user, hash, byUser), R.id.iVSettings));
	}

	/** Taps a view; the intent of the screen it started. */
	static Intent click(Activity a, int id) {
		a.findViewById(id).performClick();
		// Null when the tap started no screen.
		return shadowOf(a).getNextStartedActivity();
	}

	/** Taps a row of a list, once the server's rows are in. */
	static Intent item(Activity a, int list, int position) {
		ListView lv = a.findViewById(list);
		// Waits until the list holds a row at position, i.e. count > position.
		TestSupport.idleUntil(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > position);
		// No view and id 0 are passed, so the screen's listener must work from the position alone.
		lv.performItemClick(null, position, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	static WebviewActivity page(Intent in, int title, String url) {
		WebviewActivity page = run(WebviewActivity.class, in);
		assertEquals(str(title), ((TextView) page.findViewById(R.id.tVTopBar)).getText().toString());
		assertEquals(url, url(page));
		return page;
	}

	static WebView webView(Activity a) {
		// Every WebView screen here, the new-project screen included, uses this view id.
		return a.findViewById(R.id.wVProjects);
	}

	static String url(Activity a) {
		// The URL last given to the view to load; redirects are not followed here.
		return shadowOf(webView(a)).getLastLoadedUrl();
	}

	static void back(Activity a) {
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static Dialog popup(Activity a, int button) {
		a.findViewById(button).performClick();
		// The newest dialog, which is the popup only if the tap opened one.
		return ShadowDialog.getLatestDialog();
	}

	/** Fills a settings popup (a field and the PIN) and taps save. */
	static void save(Dialog popup, int field, String text, String pin) {
		((EditText) popup.findViewById(field)).setText(text);
		((EditText) popup.findViewById(R.id.editTpin)).setText(pin);
		// Only starts the save; results that need the server must be waited for.
		popup.findViewById(R.id.iBnSave).performClick();
	}

	/** How many showing dialogs hold this view. */
	static int showing(int viewId) {
		int n = 0;
		// Only showing dialogs count; 0 means the popup never opened or was closed.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(viewId) != null) n++;
		return n;
	}

	static void assertToast(int text) {
		// The text itself is the failure message.
		assertTrue(str(text), ShadowToast.showedToast(str(text)));
	}

	static void waitForToast(int text) {
		TestSupport.idleUntil(() -> ShadowToast.showedToast(str(text)));
	}

	/** The showing alert (not a wait dialog) whose message holds this text, once the request came back. */
	static AlertDialog waitFor(int text) {
		// Array holder, since the lambda cannot assign a local variable.
		AlertDialog[] found = new AlertDialog[1];
		TestSupport.idleUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() && message((AlertDialog) d).contains(str(text))) found[0] = (AlertDialog) d;
			return found[0] != null;
		});
		return found[0];
	}

	static String message(AlertDialog d) {
		return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}

	/** A dialog button as the user taps it (its listener runs from the main looper). */
	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Runs the listener the click posted, so the dialog's effects are visible on return.
		idle();
	}

	/** openTransaction of a payment code of user583027's account 104, made with this PIN. */
	static JSONObject paymentWithPin(String pin) throws Exception {
		// Account 104 as the comment says; the other arguments are passed to the payment-code
		// helper as they stand.
		String code = TestSupport.paymentCode(104, 100, "", "iIb/14fe2u3M4VYHPmKsLw==", pin);
		String call = new JSONObject().put("fun", "openTransaction")
				.put("params", new JSONObject().put("user", GEN).put("passhash", GEN_HASH).put("code", code)).toString();
		String reply = TestSupport.post("https://localhost:8443/simpay/api.php", "application/json", call);
		// The transaction object holds an errors array only when opening fails.
		return new JSONObject(reply).getJSONObject("result").getJSONObject("transaction");
	}

	/** The registration form as the WebView sends it, the picked logo in it. */
	static byte[] multipart(byte[] logo, String... fields) throws Exception {
		StringBuilder head = new StringBuilder();
		// Fields come in name/value pairs; an odd count throws at fields[i + 1]. ("pName", "Kiosk
		// Nord") becomes a part starting --XyZ whose body is Kiosk Nord.
		for (int i = 0; i < fields.length; i += 2) head.append("--XyZ\r\nContent-Disposition: form-data; name=\"" + fields[i] + "\"\r\n\r\n" + fields[i + 1] + "\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The boundary XyZ must match the one in the content type passed to TestSupport.end in
		// registerProject.
		out.write((head + "--XyZ\r\nContent-Disposition: form-data; name=\"logo\"; filename=\"logo.png\"\r\n\r\n").getBytes(UTF_8));
		out.write(logo);
		// The closing boundary ends with "--", so no further parts follow.
		out.write("\r\n--XyZ--\r\n".getBytes(UTF_8));
		return out.toByteArray();
	}
}
