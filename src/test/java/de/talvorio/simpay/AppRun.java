/*
 * Launches ActivityStart under Robolectric against the test server and prints what a user would
 * see: the visible texts of the start screen, then each dialog still showing. An AlertDialog
 * prints only its message and each visible button as "[label]"; any other dialog prints its whole
 * window. Nothing is asserted, so the run passes whatever the screen shows.
 */
package de.talvorio.simpay;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: the README's start command (mvn test -Dtest=AppRun). Robolectric, the app's host
 * here, launches ActivityStart against the stubs/ server and this prints what the first screen
 * shows.
 */
@RunWith(SimPayTestRunner.class)
public class AppRun {
	@Test
	public void start() {
		ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
		TestSupport.idleUntil(() -> true);
		System.out.println("== ActivityStart ==");
		print(activity.getWindow().getDecorView());
		// The shown-dialogs list also keeps dialogs that were dismissed since, so the isShowing
		// check skips those.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			System.out.println("== Dialog ==");
			if (dialog instanceof AlertDialog) {
				AlertDialog alert = (AlertDialog) dialog;
				print(alert.findViewById(android.R.id.message));
				// Buttons an AlertDialog was built without come back null or hidden and are not
				// printed.
				for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
					if (alert.getButton(b) != null && alert.getButton(b).getVisibility() == View.VISIBLE) System.out.println("[" + alert.getButton(b).getText() + "]");
				}
			} else print(dialog.getWindow().getDecorView());
		}
	}

	/**
	 * Depth-first walk. A view that is GONE or INVISIBLE hides its whole subtree, and empty texts
	 * print nothing. Buttons are TextViews, so their labels print too.
	 */
	private static void print(View view) {
		if (view == null || view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
		}
	}
}
