package de.talvorio.simpay;

import static org.junit.Assert.*;
import static android.content.DialogInterface.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.*;

import com.sun.net.httpserver.HttpsServer;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The start screen and the account (terms, register, log in, sync, messages, log off). */
@RunWith(SimPayTestRunner.class)
public class StartScreenTest {
	/**
	 * Expected stored passhash values: ANNA is what a login as anna must leave in AppPrefsPass,
	 * and GEN is preset for the generated account in logOffDeletesOrEnds.
	 */
	static final String ANNA = "9e732bbf5c3dd2d03100e204ef650205b85614beeb62b458455ff9e69deb93cf";
	static final String GEN = "0a2a30723e6d9fc5b5cbfd0ebfe91cd560e07eb08748294405e03fc757a58215";
	static final String REAL = "localhost:8443", CLOSED = "localhost:1", ALL = "AppPrefsAllProjects";
	/**
	 * Tasks handed to the worker and not yet finished; settle() waits for this to reach zero.
	 */
	static final AtomicInteger running = new AtomicInteger();
	/**
	 * One thread runs the tasks in submission order. Daemon threads, so a task still queued does
	 * not keep the JVM alive.
	 */
	static final ExecutorService worker = Executors.newSingleThreadExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; });

	/**
	 * Runs before every test, so server changes from a previous test (new users, joined projects,
	 * handed-out messages) are gone.
	 */
	@Before
	public void server() {
		TestSupport.server();
		// the app's AsyncTasks one after the other on a real thread, as AsyncTask runs them, but counted
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			// The count goes up before the task is queued, so settle() cannot see zero between
			// submission and the start of the run.
			running.incrementAndGet();
			worker.execute(() -> { try { r.run(); } finally { running.decrementAndGet(); } });
		});
	}

	// ---- the jobs ----

	@Test
	public void termsShowOnFirstStartCloseStoresCancelCloses() {
		// Preferences start empty, so the terms dialog opens. It is found by its Cancel button.
		ActivityStart first = start();
		Dialog terms = shown(R.id.iBnCancel);
		assertTrue(text(terms, R.id.tVMessage).startsWith("SimPay Terms of Use"));
		terms.findViewById(R.id.iBnClose).performClick();
		assertFalse(terms.isShowing() || first.isFinishing());
		// Closing the dialog accepts the terms and stores version 1, so the next start shows no
		// terms dialog.
		assertEquals(1, app().getInt("AppPrefsAgbAcceptedVer", 0));
		start();
		assertNull(shown(R.id.iBnCancel));

		// Clearing the preferences makes the terms appear again, here in German.
		app().edit().clear().commit();
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.GERMAN);
			ActivityStart second = start();
			Dialog agb = shown(R.id.iBnCancel);
			assertTrue(text(agb, R.id.tVMessage).startsWith("Allgemeine Geschäftsbedingungen"));
			agb.findViewById(R.id.iBnCancel).performClick();
			// Cancel closes the app instead of the dialog, and no version is stored.
			assertTrue(second.isFinishing());
			assertEquals(0, app().getInt("AppPrefsAgbAcceptedVer", 0));
		} finally {
			// Restored so later tests keep the JVM's own locale.
			Locale.setDefault(locale);
		}
	}

	/**
	 * With no stored user, the start screen offers Register (positive) or Log in (negative).
	 */
	@Test
	public void registerAsksForPinAndGreetsTheNewName() {
		ActivityStart start = start();
		AlertDialog offer = alert();
		assertEquals(str(R.string.noUserData), shadowOf(offer).getMessage());
		assertEquals(str(R.string.DialogLogInBtn), offer.getButton(BUTTON_NEGATIVE).getText());
		click(offer, BUTTON_POSITIVE);
		// A 3-digit PIN is refused with a toast and the PIN dialog stays open, so the next
		// enterPin finds it again.
		enterPin("123");
		assertEquals(str(R.string.ErrorPinToShort), ShadowToast.getTextOfLatestToast());
		enterPin("4321");
		String name = user();
		// A generated name has six digits after "user", and the stored passhash is 64 characters
		// long.
		assertTrue(name.matches("user\\d{6}") && app().getString("AppPrefsPass", "").length() == 64);
		assertFalse(app().getBoolean("AppPrefsUsernameByUser", true));
		assertEquals("Welcome " + name + " ", text(start, R.id.tVHead));
		// online, no project yet: only Messages is active
		assertImages(start, "button_n_pay_inactive", "button_n_collect_inactive", "button_n_messages", "button_n_transactions_inactive");
	}

	/**
	 * Uses a controller rather than start() so that pause and resume can be driven later.
	 */
	@Test
	public void logInFromTheStartScreenStoresTheAccount() {
		ActivityController<ActivityStart> start = Robolectric.buildActivity(ActivityStart.class).setup();
		shown(R.id.iBnCancel).findViewById(R.id.iBnClose).performClick();
		// Log in is the negative button of the offer dialog, and it must start ActivityLogin.
		click(alert(), BUTTON_NEGATIVE);
		Intent next = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(ActivityLogin.class.getName(), next.getComponent().getClassName());
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, next).setup().get();
		logIn(login, "anna", "anna2024");
		assertTrue(login.isFinishing());
		// Server ID 0 is the first entry of the app's server list. byUser true shows the name was
		// chosen by the user, not generated.
		assertEquals("anna " + ANNA + " 0 true", user() + " " + app().getString("AppPrefsPass", "")
				+ " " + app().getInt("AppPrefsServerID", -1) + " " + app().getBoolean("AppPrefsUsernameByUser", false));
		// Resuming makes the heading show the stored name.
		start.pause().resume();
		assertEquals("Welcome anna ", text(start.get(), R.id.tVHead));
		// Lets the requests started by resume finish within this test.
		settle();
	}

	@Test
	public void syncOnResumeStoresTheProjects() {
		// The stored credentials must be ones the seed server accepts, or the sync on resume is
		// refused.
		loggedIn("anna", ANNA, true);
		ActivityStart start = start();
		settle();
		// Project ids are stored in order, each followed by "#=#TZ#=#".
		assertEquals("1#=#TZ#=#2#=#TZ#=#", app().getString(ALL, ""));
		SharedPreferences p1 = prefs("1");
		assertEquals("Cafe Talvorio|Talvorio GmbH|EUR|localhost:8080/logos/p1.png|101|oBbBEV6MYhQAR6reXwQYJg==", p1.getString("pName", "")
				+ "|" + p1.getString("uCompany", "") + "|" + p1.getString("pCurrencyShort", "") + "|" + p1.getString("pLogofile", "")
				+ "|" + p1.getString("aId", "") + "|" + p1.getString("aKey", ""));
		assertEquals(50f, p1.getFloat("pMaxTransAmount", 0), 0);
		assertEquals("Marktfest Neustadt 103", prefs("2").getString("pName", "") + " " + prefs("2").getString("aId", ""));
		// Project 3 is not stored, since anna has no account there before joining.
		assertTrue(prefs("3").getAll().isEmpty());
		assertImages(start, "button_n_pay", "button_n_collect", "button_n_messages", "button_n_transactions");
	}

	/**
	 * Shows one message per popup: the next one is fetched only after the current popup is closed.
	 */
	@Test
	public void messagesShowOneAtATimeAndSystemMessagesStoreTheAccount() throws Exception {
		ShadowBitmapFactory.setAllowInvalidImageData(false); // no file, no bitmap
		// synced a moment ago: projects 1 and 2 stored, project 1's logo in the cache
		loggedIn("anna", ANNA, true);
		withProjects();
		app().edit().putLong("AppPrefsAllProjectUpdate", System.currentTimeMillis()).commit();
		prefs("1").edit().putString("pLogofile", "localhost:8080/logos/p1.png").commit();
		// Puts project 1's logo in the cache, so the popup can show it without the network.
		new ImageManager(ctx(), 1 << 20).displayImage("http://localhost:8080/logos/p1.png",
				new ImageView(ctx()), R.drawable.empty);
		settle();
		// anna joins project 3 on its web page: the server queues a system message carrying the account
		TestSupport.get("https://localhost:8443/simpay/web/projects.php?m=join&wv=1&uName=anna&pId=3&sid=" + ANNA);
		// The expected date "05.03. / 13:00" is the message's creation time shown in Berlin time.
		// The zone is restored in finally.
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
			start();
			settle();
			// The first popup is not the join message: the server hands out a user's oldest
			// unhanded message first.
			Dialog popup = shown(R.id.tVSubject);
			assertEquals("05.03. / 13:00", text(popup, R.id.tVDate));
			assertEquals("New cakes", text(popup, R.id.tVSubject));
			assertEquals("Try the new cakes at Cafe Talvorio.", text(popup, R.id.tVMessage).trim());
			assertNotNull(((BitmapDrawable) ((ImageView) popup.findViewById(R.id.iVPLogo)).getDrawable()).getBitmap());
			// Nothing from the join's system message is stored yet, because it has not been
			// fetched.
			assertTrue(prefs("3").getAll().isEmpty());
			popup.findViewById(R.id.iBnClose).performClick();
			settle();
			// Closing the popup fetches the next message, the system message. It is stored without
			// a popup.
			assertNull(shown(R.id.tVSubject));
			assertEquals("1#=#TZ#=#2#=#TZ#=#3#=#TZ#=#", app().getString(ALL, ""));
			SharedPreferences p3 = prefs("3");
			assertEquals("anna Zoo Club PKT", p3.getString("Username", "") + " " + p3.getString("pName", "") + " " + p3.getString("pCurrencyShort", ""));
			// The server makes aKey as the Base64 of 16 random bytes, which is 24 characters.
			assertTrue(p3.getString("aId", "").matches("\\d+") && p3.getString("aKey", "").length() == 24);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/**
	 * Offline, so the only effects come from the dialogs, not from requests.
	 */
	@Test
	public void logOffDeletesOrEnds() {
		loggedIn("anna", ANNA, true);
		withProjects();
		offline();
		ActivityStart start = start();
		start.onBackPressed();
		assertEquals(str(R.string.StartLogoff), shadowOf(alert()).getMessage());
		// Back then the negative button ends the screen but keeps the account.
		click(alert(), BUTTON_NEGATIVE);
		assertTrue(start.isFinishing());
		assertEquals("anna", user());

		start = start();
		// Tapping the heading offers log off. The positive button wipes the app preferences and
		// every synced project's preferences.
		start.findViewById(R.id.tVHead).performClick();
		click(alert(), BUTTON_POSITIVE);
		assertTrue(start.isFinishing());
		assertTrue(app().getAll().isEmpty() && prefs("1").getAll().isEmpty() && prefs("2").getAll().isEmpty());

		// an account the app generated: asked once more (Cancel, then Delete)
		loggedIn("user583027", GEN, false);
		withProjects();
		start = start();
		// First pass: Cancel (neutral) on the warning keeps the screen and the account. Second
		// pass: Delete (positive) wipes them.
		for (int button : new int[] {BUTTON_NEUTRAL, BUTTON_POSITIVE}) {
			start.findViewById(R.id.tVHead).performClick();
			click(alert(), BUTTON_POSITIVE);
			AlertDialog warn = alert();
			assertEquals(str(R.string.StartLogoffDeleteWarning), shadowOf(warn).getMessage());
			assertFalse(start.isFinishing());
			assertEquals("user583027", user());
			click(warn, button);
		}
		assertTrue(start.isFinishing());
		assertTrue(app().getAll().isEmpty() && prefs("2").getAll().isEmpty());
	}

	/**
	 * Menu button states and refusal dialogs: offline with no project, then offline with projects.
	 */
	@Test
	public void menuWithoutProjectOrNetwork() {
		loggedIn("anna", ANNA, true);
		offline();
		ActivityStart start = start();
		// All four buttons are inactive when there is neither a project nor a network.
		assertImages(start, "button_n_pay_inactive", "button_n_collect_inactive", "button_n_messages_inactive", "button_n_transactions_inactive");
		assertDialog(start, R.id.bMenuPay, R.string.PaymentNoProject);
		assertDialog(start, R.id.bMenuCollect, R.string.CollectNoProject);

		withProjects();
		start = start();
		// With stored projects, Pay is active offline, but Collect, Messages and Sales still need
		// the network.
		assertImages(start, "button_n_pay", "button_n_collect_inactive", "button_n_messages_inactive", "button_n_transactions_inactive");
		assertDialog(start, R.id.bMenuCollect, R.string.CollectnoInternet);
		assertDialog(start, R.id.bMenuMessages, R.string.noInternetAll);
		assertDialog(start, R.id.bMenuSales, R.string.noInternetAll);
	}

	// ---- the branches they rest on ----

	@Test
	public void loginChecksAndRefusals() {
		// One login screen is reused for every check. A refusal leaves it open.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		// too short, name too long: a toast, nothing sent
		Object[][] checks = {{"ann", "anna2024", R.string.LoginErrorUsername}, {"anna", "anna", R.string.LoginErrorPassword},
				{"anna567890123456789012345678901", "anna2024", R.string.LoginErrorUsername},
				// refused by the server: errno 1, errno 2 (a long password is the server's to judge)
				{"nobody", "secret1", R.string.LoginErrorResult1}, {"anna", "wrong99", R.string.LoginErrorResult2},
				{"anna", "a-long-password-of-31-characters", R.string.LoginErrorResult2}};
		// The first three entries fail the app's own checks and give a toast. The rest reach the
		// server and give an alert dialog with no new toast.
		for (int i = 0; i < checks.length; i++) {
			int toasts = ShadowToast.shownToastCount();
			logIn(login, (String) checks[i][0], (String) checks[i][1]);
			String shown = i < 3 ? ShadowToast.getTextOfLatestToast() : shadowOf(alert()).getMessage().toString();
			assertEquals(str((Integer) checks[i][2]), shown);
			assertEquals(i < 3 ? toasts + 1 : toasts, ShadowToast.shownToastCount());
		}
		// No entry logged in, so the screen stays open and no user is stored.
		assertFalse(login.isFinishing());
		assertEquals("", user());
	}

	@Test
	public void loginMovesToTheNextServerAndGivesUp() throws Exception {
		// Crafted servers that answer every call with a fixed JSON reply, to test how the login
		// reads it.
		HttpsServer inactive = TestSupport.crafted("{\"status\":\"ok\",\"serverActive\":\"false\"}");
		HttpsServer noStatus = TestSupport.crafted("{\"serverActive\":\"true\"}"), noActive = TestSupport.crafted("{\"status\":\"ok\"}");
		try {
			// no answer, or serverActive "false": the next server
			for (String first : new String[] {CLOSED, TestSupport.host(inactive)}) {
				app().edit().clear().commit();
				assertTrue(logInAt(first, REAL).isFinishing());
				assertEquals(ANNA + " 1", app().getString("AppPrefsPass", "") + " " + app().getInt("AppPrefsServerID", 0));
			}
			app().edit().clear().commit();
			// When every server fails, a toast with error code 5 appears and the screen closes.
			assertTrue(logInAt(CLOSED, CLOSED).isFinishing());
			assertEquals(str(R.string.ErrorServerError) + ":5", ShadowToast.getTextOfLatestToast());
			// a reply without status or serverActive closes the screen
			assertTrue(logInAt(TestSupport.host(noStatus), REAL).isFinishing());
			assertTrue(logInAt(TestSupport.host(noActive), REAL).isFinishing());
			// The replies without status or serverActive stored no user.
			assertEquals("", user());
		} finally {
			// Stopped so their ports and threads do not outlive the test.
			inactive.stop(0); noStatus.stop(0); noActive.stop(0);
		}
	}

	/**
	 * Each PIN entry sends one registration to the current server. A failure moves to the next
	 * server and asks for the PIN again.
	 */
	@Test
	public void registerMovesToTheNextServerAndGivesUp() throws Exception {
		// The first PIN goes to CLOSED, the second to REAL.
		ActivityStart start = register(CLOSED, REAL);
		enterPin("4321");
		// no answer: the PIN is asked again and sent to the next server
		assertEquals("", user());
		enterPin("4321");
		assertEquals(1, app().getInt("AppPrefsServerID", 0));
		assertTrue(user().startsWith("user"));

		app().edit().clear().commit();
		start = register(CLOSED);
		// With CLOSED alone, the screen stays open before each of the three tries, then gives up
		// with code 5.
		for (int i = 0; i < 3; i++) {
			assertFalse(start.isFinishing());
			enterPin("4321");
		}
		assertEquals(str(R.string.ErrorServerError) + ":5", ShadowToast.getTextOfLatestToast());
		assertTrue(start.isFinishing());

		// Status "ok" but no serverActive makes the registration fail with code 6.
		HttpsServer noActive = TestSupport.crafted("{\"status\":\"ok\",\"result\":{}}");
		try {
			start = register(TestSupport.host(noActive));
			enterPin("4321");
			assertEquals(str(R.string.ErrorServerError) + ":6", ShadowToast.getTextOfLatestToast());
			assertTrue(start.isFinishing());
			assertEquals("", user());
		} finally {
			noActive.stop(0);
		}
	}

	/**
	 * Each crafted server announces AppVersion 2, with a minimum of 1 or 2.
	 */
	@Test
	public void newerAppVersionsOfferOrForceAnUpdate() throws Exception {
		loggedIn("anna", ANNA, true);
		for (int min = 1; min <= 2; min++) {
			HttpsServer server = TestSupport.crafted("{\"status\":\"ok\",\"serverActive\":\"true\",\"AppVersion\":2,\"minAppVersion\":" + min + ",\"result\":{}}");
			try {
				ActivityStart start = startAt(TestSupport.host(server));
				settle();
				AlertDialog dialog = alert();
				assertEquals(str(min == 1 ? R.string.noAppVer : R.string.noMinAppVer), shadowOf(dialog).getMessage());
				click(dialog, BUTTON_NEGATIVE);
				// With a minimum of 1 the update is only offered, so declining keeps the screen
				// open. With a minimum of 2 it is forced, so declining closes it.
				assertEquals(min == 2, start.isFinishing());
			} finally {
				server.stop(0);
			}
		}
	}

	// ---- helpers ----

	/** Idles until every request the app started has been answered and handled. */
	static void settle() {
		// Both conditions are needed: a handled reply may post main-thread work or start a new
		// task, and idleUntil keeps pumping until neither remains.
		TestSupport.idleUntil(() -> running.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
	}

	static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Each project's data is stored in a preferences file named by its id.
	 */
	static SharedPreferences prefs(String name) {
		return ctx().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The app's own preferences file, holding the account, the terms version and the project list.
	 */
	static SharedPreferences app() {
		return prefs("Sim-Pay");
	}

	static String user() {
		return app().getString("AppPrefsUser", "");
	}

	/**
	 * The newest alert dialog created, which may already be dismissed.
	 */
	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Runs the full lifecycle, so the sync on resume and the dialogs have already started.
	 */
	static ActivityStart start() {
		return Robolectric.buildActivity(ActivityStart.class).setup().get();
	}

	static String str(int id) {
		return ctx().getString(id);
	}

	/**
	 * Also marks the terms as accepted, so no terms dialog opens on start.
	 */
	static void loggedIn(String user, String hash, boolean byUser) {
		app().edit().putString("AppPrefsUser", user).putString("AppPrefsPass", hash)
				.putBoolean("AppPrefsUsernameByUser", byUser).putInt("AppPrefsAgbAcceptedVer", 1).commit();
	}

	/** Projects 1 and 2 as a sync stores them. */
	static void withProjects() {
		// Only the names are written, which is enough for the menu to count the projects as
		// present.
		app().edit().putString(ALL, "1#=#TZ#=#2#=#TZ#=#").commit();
		prefs("1").edit().putString("pName", "Cafe Talvorio").commit();
		prefs("2").edit().putString("pName", "Marktfest Neustadt").commit();
	}

	static void offline() {
		// With no active network, the app treats itself as offline.
		shadowOf((ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static String text(Object in, int id) {
		// Looks the view up in a dialog or in an activity. A missing id throws
		// NullPointerException.
		TextView view = in instanceof Dialog ? ((Dialog) in).findViewById(id) : ((Activity) in).findViewById(id);
		return view.getText().toString();
	}

	static void click(AlertDialog dialog, int button) {
		// Settles after the click, because buttons may start requests.
		dialog.getButton(button).performClick();
		settle();
	}

	/** The last dialog still showing that holds the view id (terms: iBnCancel, message: tVSubject, PIN: editTpin). */
	static Dialog shown(int id) {
		Dialog found = null;
		// Keeps the last match, so a newer dialog wins. Returns null when none is showing.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(id) != null) found = d;
		return found;
	}

	static void enterPin(String pin) {
		// Requires an open PIN dialog. Without one, the lookup below throws NullPointerException.
		Dialog dialog = shown(R.id.editTpin);
		((EditText) dialog.findViewById(R.id.editTpin)).setText(pin);
		dialog.findViewById(R.id.iBnSave).performClick();
		settle();
	}

	static void logIn(ActivityLogin login, String name, String password) {
		((EditText) login.findViewById(R.id.eTUsername)).setText(name);
		((EditText) login.findViewById(R.id.eTPassword)).setText(password);
		// Settles so that the reply, the toast or the dialog is handled before the caller asserts.
		login.findViewById(R.id.bLogin).performClick();
		settle();
	}

	static ActivityLogin logInAt(String... hosts) throws Exception {
		// A fresh login screen whose server list is replaced before the click.
		ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class).setup().get();
		servers(login, hosts);
		logIn(login, "anna", "anna2024");
		return login;
	}

	static void assertImages(ActivityStart start, String... images) {
		// The order matches the names passed in: pay, collect, messages, sales.
		int[] ids = {R.id.bMenuPay, R.id.bMenuCollect, R.id.bMenuMessages, R.id.bMenuSales};
		for (int i = 0; i < ids.length; i++) {
			ImageButton b = start.findViewById(ids[i]);
			// Compares the name of the resource the button's drawable was made from, such as
			// button_n_pay_inactive.
			assertEquals(images[i], start.getResources().getResourceEntryName(shadowOf(b.getDrawable()).getCreatedFromResId()));
		}
	}

	/**
	 * The tapped button must show a dialog with this message, and closing it must start no
	 * activity.
	 */
	static void assertDialog(ActivityStart start, int button, int message) {
		start.findViewById(button).performClick();
		AlertDialog dialog = alert();
		assertEquals(str(message), shadowOf(dialog).getMessage());
		click(dialog, BUTTON_POSITIVE);
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	/** The start screen with its requests going to these servers (set after onCreate, where the arrays are read). */
	static ActivityStart startAt(String... hosts) throws Exception {
		// Only onCreate runs here. The servers are set before the rest of the lifecycle, whose
		// requests use them.
		ActivityController<ActivityStart> c = Robolectric.buildActivity(ActivityStart.class).create();
		servers(c.get(), hosts);
		return c.start().postCreate(null).resume().visible().get();
	}

	/** A first start with the terms accepted, Register clicked. */
	static ActivityStart register(String... hosts) throws Exception {
		// Accepts the terms, so the first dialog is the Register or Log in offer.
		app().edit().putInt("AppPrefsAgbAcceptedVer", 1).commit();
		ActivityStart start = startAt(hosts);
		// The positive button is Register, which opens the PIN dialog.
		click(alert(), BUTTON_POSITIVE);
		return start;
	}

	static void servers(Activity activity, String... hosts) throws Exception {
		String[] urls = new String[hosts.length];
		// Every server gets the same API path, so the list differs only by host.
		Arrays.fill(urls, "simpay/api.php");
		TestSupport.servers(activity, hosts, urls);
	}
}
