package de.talvorio.simpay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.*;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** The Projects screen (own projects, all projects, joining) from the start screen's Projects button. */
@RunWith(SimPayTestRunner.class)
@Config(shadows = {ProjectsTest.RealTabHost.class, ProjectsTest.RealTabSpec.class, ProjectsTest.RealActivityGroup.class,
		ProjectsTest.RealTabActivity.class, ProjectsTest.TabChildren.class})
public class ProjectsTest {
	// Robolectric's TabHost/TabActivity shadows keep tabs without indicator views (ActivityProjectAll's
	// colours can't run): these empty shadows leave the platform's code in place.
	@Implements(android.widget.TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
	@Implements(android.widget.TabHost.TabSpec.class) public static class RealTabSpec {}
	@Implements(android.app.ActivityGroup.class) public static class RealActivityGroup extends ShadowActivity {}
	@Implements(android.app.TabActivity.class) public static class RealTabActivity extends RealActivityGroup {}

	/** Robolectric's ActivityThread can't launch a TabActivity's children: Robolectric builds them, as its children. */
	@Implements(LocalActivityManager.class)
	public static class TabChildren {
		@RealObject LocalActivityManager manager;
		final Map<String, ActivityController<? extends Activity>> children = new HashMap<>();
		String current;

		@Implementation protected Window startActivity(String id, Intent intent) throws Exception {
			if (current != null && !current.equals(id)) children.get(current).pause();
			ActivityController<? extends Activity> child = children.get(id);
			if (child == null) {
				child = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", ReflectionHelpers.getField(manager, "mParent"));
				children.put(id, child.start().postCreate(null).resume());
			} else if (!id.equals(current)) child.resume();
			current = id;
			return child.get().getWindow();
		}

		@Implementation protected Activity getActivity(String id) { return children.containsKey(id) ? children.get(id).get() : null; }
	}

	static final String ANNA = "9e732bbf5c3dd2d03100e204ef650205b85614beeb62b458455ff9e69deb93cf";
	static final String BERND = "30acea515b8d38009d16dc6986f53b0df6e987a093897627f8ff28147c7b6f53";
	final Context app = RuntimeEnvironment.getApplication();
	ActivityController<ActivityStart> start;

	@Before
	public void setUp() { TestSupport.server(); }

	/** No request of a test may answer into the next one (the app's tasks run one after another). */
	@After
	public void tearDown() { for (int i = 0; i < 3; i++) TestSupport.idleUntil(queuedTasksDone()::get); }

	// ---- jobs ----

	@Test
	public void ownProjectsAreListedStoredAndOpened() {
		loggedIn("anna", ANNA);
		ActivityProjectAll screen = openProjects();
		ListView list = list(screen, "Own", R.id.lViewOwnProjects, 2);
		assertEquals("Cafe Talvorio|Talvorio GmbH|Balance: 100.00 EUR", row(list, 0));
		assertEquals("Marktfest Neustadt|Verein Neustadt e.V.|Balance: 5.00 TLR", row(list, 1));
		ImageView logo = list.getChildAt(0).findViewById(R.id.ProjectIcon);
		TestSupport.idleUntil(() -> logoFile(logo).equals(cacheFile("localhost:8080/logos/p1.png").getPath()));
		// getProject for each row stored the project and the project list
		TestSupport.idleUntil(() -> prefs("Sim-Pay").getString("AppPrefsAllProjects", "").equals("1#=#TZ#=#2#=#TZ#=#"));
		assertEquals("Ae4RVGUT8whH45yCMtKt3w==", prefs("2").getString("aKey", ""));
		assertEquals(20f, prefs("2").getFloat("pMaxTransAmount", 0f), 0f);

		shadowOf(list).performItemClick(1);
		assertEquals(2, prefs("Sim-Pay").getInt("AppPrefsProjectID", 0));
		Bundle page = startedWebview().getExtras();
		assertEquals("ownProjectStart", page.getString("wV"));
		assertEquals(2, page.getInt("pID"));
		assertEquals("anna", page.getString("uID"));
		assertEquals(ANNA, page.getString("sid"));
	}

	@Test
	public void offlineTheStoredProjectsAreListedAndSelected() {
		loggedIn("anna", ANNA);
		// as a sync stored them; project 3 has no account key and is left out
		prefs("Sim-Pay").edit().putString("AppPrefsAllProjects", "3#=#TZ#=#1#=#TZ#=#2#=#TZ#=#").commit();
		prefs("3").edit().putString("pName", "Zoo Club").commit();
		stored("1", "Cafe Talvorio", "Talvorio GmbH", "EUR", "oBbBEV6MYhQAR6reXwQYJg==", "100.00");
		stored("2", "Marktfest Neustadt", "Verein Neustadt e.V.", "TLR", "Ae4RVGUT8whH45yCMtKt3w==", "5.00");
		offline();
		ActivityProjectAll screen = openProjects();
		ListView list = list(screen, "Own", R.id.lViewOwnProjects, 2);
		assertEquals("Cafe Talvorio|Talvorio GmbH|Kontostand: 100.00 EUR", row(list, 0));
		assertEquals("Marktfest Neustadt|Verein Neustadt e.V.|Kontostand: 5.00 TLR", row(list, 1));
		shadowOf(list).performItemClick(1);
		assertEquals(2, prefs("Sim-Pay").getInt("AppPrefsProjectID", 0));
		assertEquals(app.getString(R.string.ProjectSelected), ShadowToast.getTextOfLatestToast());
		assertTrue(screen.getLocalActivityManager().getActivity("Own").isFinishing());

		// the All tab can't list anything offline: its dialog closes it
		tab(screen, 1).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.ProjectTabAllNoInternet), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idleUntil(() -> screen.getLocalActivityManager().getActivity("All").isFinishing());
	}

	@Test
	public void bothListsLoadTheirNextPageWhenScrolledToTheEnd() throws Exception {
		for (int i = 1; i <= 29; i++) registerProject("anna", ANNA, String.format("Projekt %02d", i));
		loggedIn("anna", ANNA);
		ActivityProjectAll screen = openProjects();
		// own projects: pages of 30, 31 in all
		ListView own = list(screen, "Own", R.id.lViewOwnProjects, 30);
		swipeToEnd(own);
		TestSupport.idleUntil(() -> own.getAdapter().getCount() == 31);
		assertEquals("Projekt 29", name(own, 30));

		// all projects: pages of 20 with members, 32 in all
		tab(screen, 1).performClick();
		ListView all = list(screen, "All", R.id.lViewAllProjects, 20);
		assertEquals("Cafe Talvorio|Talvorio GmbH|2 members", row(all, 0));
		assertEquals("Projekt 18", name(all, 19));
		swipeToEnd(all);
		TestSupport.idleUntil(() -> all.getAdapter().getCount() == 32);
		assertEquals("Projekt 19", name(all, 20));
		assertEquals("Zoo Club", name(all, 31));
		// that page came back short: the end of the list asks for nothing more
		int dialogs = ShadowDialog.getShownDialogs().size();
		swipeToEnd(all);
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void joiningGivesAnAccountThatTheStartScreenStores() throws Exception {
		loggedIn("bernd", BERND);
		ActivityProjectAll screen = openProjects();
		tab(screen, 1).performClick();
		ListView list = list(screen, "All", R.id.lViewAllProjects, 3);
		assertEquals("Marktfest Neustadt|Verein Neustadt e.V.|2 members", row(list, 1));
		shadowOf(list).performItemClick(1);
		assertTrue(screen.getLocalActivityManager().getActivity("All").isFinishing());
		Intent join = startedWebview();
		assertEquals("joinProject", join.getStringExtra("wV"));
		assertEquals(2, join.getIntExtra("pID", 0));

		// the join page, requested as the WebView would
		WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, join).setup().get();
		assertTrue(TestSupport.end(shadowOf((WebView) web.findViewById(R.id.wVProjects)).getLastLoadedUrl(), null, null).contains("wvexit.php?success=true"));

		assertEquals("", prefs("2").getString("aKey", ""));
		start.pause().resume(); // back on the start screen, its message sync stores the new account
		TestSupport.idleUntil(() -> !prefs("2").getString("aKey", "").isEmpty());
		assertEquals("Marktfest Neustadt", prefs("2").getString("pName", ""));
		assertFalse(prefs("2").getString("aId", "").isEmpty());
	}

	// ---- what they rest on ----

	@Test
	public void tabsChangeColoursBackClosesAndNoAccountCloses() {
		loggedIn("anna", ANNA);
		ActivityProjectAll screen = openProjects();
		assertTabColours(screen, 0, 1);
		tab(screen, 1).performClick();
		assertTabColours(screen, 1, 0);
		tab(screen, 0).performClick();
		assertTabColours(screen, 0, 1);
		screen.findViewById(R.id.iVBackButton).performClick();
		assertTrue(screen.isFinishing());

		prefs("Sim-Pay").edit().remove("AppPrefsUser").remove("AppPrefsPass").commit();
		assertTrue(openProjects().isFinishing());
	}

	@Test
	public void ownTabWithoutProjectsShowsTheHint() throws Exception {
		JSONObject user = new JSONObject(TestSupport.post("https://localhost:8443/simpay/api.php", "application/json",
				new JSONObject().put("fun", "createNew").put("params", new JSONObject().put("language", "en").put("PIN", "2468")).toString()))
				.getJSONObject("result").getJSONObject("user");
		loggedIn(user.getString("uName"), user.getString("uPassword"));
		Activity own = openProjects().getLocalActivityManager().getActivity("Own");
		TextView hint = own.findViewById(R.id.tVHint);
		TestSupport.idleUntil(() -> hint.getText().toString().equals(app.getString(R.string.ProjectTabOwnHint)));
		assertEquals(View.VISIBLE, hint.getVisibility());

		offline(); // and nothing stored on the device
		openProjects();
		assertEquals(app.getString(R.string.ProjectNoLocalProjects), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoIsLoadedOnceIntoTheCacheAndNeverShownInAnotherRow() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		String[] rows = {"A#=#TZ#=# C#=#TZ#=# 1#=#TZ#=# localhost:8080/logos/p1.png", "B#=#TZ#=# C#=#TZ#=# 2#=#TZ#=# localhost:8080/logos/p2.png"};
		File p1 = cacheFile("localhost:8080/logos/p1.png"), p2 = cacheFile("localhost:8080/logos/p2.png");
		ListView parent = new ListView(activity);
		ListArrayAdapterProjectsAll adapter = new ListArrayAdapterProjectsAll(activity, rows);
		View row = adapter.getView(0, null, parent);
		AtomicBoolean p1Loaded = queuedTasksDone();
		assertSame(row, adapter.getView(1, row, parent)); // recycled for row 2 before row 1's logo arrived
		ImageView logo = row.findViewById(R.id.ProjectIcon);
		TestSupport.idleUntil(p1Loaded::get);
		assertTrue(p1.exists());
		assertNotEquals(p1.getPath(), logoFile(logo));
		TestSupport.idleUntil(queuedTasksDone()::get);
		assertEquals(p2.getPath(), logoFile(logo));

		// a new list (a new ImageManager) shows the default until it has the logo, from the cache: not loaded again
		p1.setLastModified(1000000);
		new ListArrayAdapterProjectsAll(activity, rows).getView(0, row, parent);
		assertEquals("", logoFile(logo));
		TestSupport.idleUntil(queuedTasksDone()::get);
		assertEquals(p1.getPath(), logoFile(logo));
		assertEquals(1000000, p1.lastModified());
		// a project without a logo, bound to that row: the default, not p1
		new ListArrayAdapterProjectsAll(activity, new String[] {"D#=#TZ#=# C#=#TZ#=# 3#=#TZ#=#"}).getView(0, row, parent);
		assertEquals("", logoFile(logo));
	}

	// ---- helpers ----

	SharedPreferences prefs(String name) { return app.getSharedPreferences(name, 0); }

	/** What ActivityLogin leaves; the start screen synced its projects a moment ago (so only the Projects screen stores them). */
	void loggedIn(String user, String passhash) {
		prefs("Sim-Pay").edit().putString("AppPrefsUser", user).putString("AppPrefsPass", passhash).putInt("AppPrefsAgbAcceptedVer", 1)
				.putLong("AppPrefsAllProjectUpdate", System.currentTimeMillis()).commit();
	}

	void stored(String pId, String name, String company, String currency, String aKey, String aValue) {
		prefs(pId).edit().putString("pName", name).putString("uCompany", company).putString("pCurrencyShort", currency)
				.putString("aKey", aKey).putString("aValue", aValue).commit();
	}

	void offline() { shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null); }

	/** The start screen's Projects button and the screen it opens. */
	ActivityProjectAll openProjects() {
		start = Robolectric.buildActivity(ActivityStart.class).setup();
		start.get().findViewById(R.id.bMenuProjects).performClick();
		Intent projects = shadowOf(start.get()).getNextStartedActivity();
		assertEquals(ActivityProjectAll.class.getName(), projects.getComponent().getClassName());
		return Robolectric.buildActivity(ActivityProjectAll.class, projects).setup().get();
	}

	static View tab(ActivityProjectAll screen, int i) { return screen.getTabHost().getTabWidget().getChildAt(i); }

	static void assertTabColours(ActivityProjectAll screen, int selected, int other) {
		TabWidget tabs = screen.getTabHost().getTabWidget();
		assertEquals(Color.parseColor("#e9a05f"), ((ColorDrawable) tabs.getChildAt(selected).getBackground()).getColor());
		assertEquals(Color.WHITE, ((TextView) tabs.getChildAt(selected).findViewById(android.R.id.title)).getCurrentTextColor());
		assertEquals(Color.parseColor("#ffe9d4"), ((ColorDrawable) tabs.getChildAt(other).getBackground()).getColor());
		assertEquals(Color.BLACK, ((TextView) tabs.getChildAt(other).findViewById(android.R.id.title)).getCurrentTextColor());
	}

	/** The tab's list, once it shows rows rows. */
	static ListView list(ActivityProjectAll screen, String tab, int id, int rows) {
		ListView list = screen.getLocalActivityManager().getActivity(tab).findViewById(id);
		TestSupport.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == rows && list.getChildCount() > 0);
		return list;
	}

	/** The three texts a row shows on the screen. */
	static String row(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		return text(row, R.id.tVTopBar) + "|" + text(row, R.id.textView2) + "|" + text(row, R.id.textView3);
	}

	static String name(ListView list, int position) { return list.getAdapter().getItem(position).toString().split("#=#TZ#=#")[0]; }

	static String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

	/** A finger drags the list up until its last row shows. */
	static void swipeToEnd(ListView list) {
		long t = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() - 5;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i < 200 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, x, y - i * 100, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20000, MotionEvent.ACTION_UP, x, y - 20000, 0));
	}

	Intent startedWebview() {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The logo cache that ImageManager and the other screens use, and a logo's file in it. */
	File cacheFile(String logofile) {
		File dir = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)
				? new File(Environment.getExternalStorageDirectory(), ActivityStart.LogoCachDir) : app.getCacheDir();
		return new File(dir, String.valueOf(("http://" + logofile).hashCode()));
	}

	/** The file the shown logo was decoded from; "" for the default image. */
	static String logoFile(ImageView view) {
		Drawable d = view.getDrawable();
		String path = d instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath() : null;
		return path == null ? "" : path;
	}

	/** Set once every AsyncTask queued so far (they run one after another) has run and posted its result. */
	static AtomicBoolean queuedTasksDone() {
		AtomicBoolean done = new AtomicBoolean();
		AsyncTask.execute(() -> done.set(true));
		return done;
	}

	/** A project registered through the web form, as the user would in the settings' WebView. */
	static void registerProject(String user, String passhash, String name) throws Exception {
		TestSupport.post("https://localhost:8443/simpay/web/projects.php?m=new&wv=1&uName=" + user + "&sid=" + passhash, "application/x-www-form-urlencoded",
				"pName=" + name.replace(' ', '+') + "&uCompany=Verein&pCurrencyShort=EUR");
	}
}
