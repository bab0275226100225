/*
 * Checks MainActivity's start-up, settings dialog, close button, back key and options menu under
 * Robolectric. prefs and launch are shared with DatabaseJobsTest, and launch leaves its
 * ActivityController in a static field so other tests can drive the lifecycle. Because the
 * settings live in MainActivity's static fields, resetStatics sets them back before every test
 * here, so values loaded by one test cannot pass for values loaded by the next.
 */
package com.example.sendsms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * A home component that the package manager can resolve while no such activity exists in the
	 * app.
	 */
	static final ComponentName HOME = new ComponentName("com.example.home", "com.example.home.Home");
	/**
	 * Holds the controller from the latest launch; DatabaseJobsTest uses it to pause, stop and
	 * destroy the activity.
	 */
	static ActivityController<MainActivity> controller;

	@Before
	public void resetStatics() {
		MainActivity.closeMode = 0;
		MainActivity.Refresh = 1;
		// Nulls make the start-up test prove the values were loaded rather than left over.
		MainActivity.SERVER_NAME = MainActivity.LOGIN_NAME = MainActivity.LOGIN_PASSWORD = MainActivity.DataBaseName = null;
	}

	static SharedPreferences prefs() {
		// The preference file the app reads at start-up, as the start-up test shows by loading
		// values written here.
		return RuntimeEnvironment.getApplication().getSharedPreferences("sendsms", Context.MODE_PRIVATE);
	}

	/** Starts MainActivity as the launcher does, from the manifest's MAIN/LAUNCHER filter. */
	static MainActivity launch() {
		Context context = RuntimeEnvironment.getApplication();
		// Built from the package's launcher entry, so the test goes through the same intent filter
		// that a real launch uses.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		controller = Robolectric.buildActivity(MainActivity.class, intent);
		// setup drives the activity through create, start and resume, so click handlers are in
		// place before the caller uses it.
		return controller.setup().get();
	}

	@Test
	public void startShowsButtonsAndLoadsSettings() {
		// The "port" preference becomes the Refresh interval (5 here), while "ip" holds the server
		// address; unset user and database fall back to "sa" and "sampledb_CY".
		prefs().edit().putString("ip", "10.0.0.9:1433").putString("port", "5").putString("password", "pw").commit();
		MainActivity activity = launch();
		for (int id : new int[] { R.id.btnConf, R.id.btntest, R.id.btnsend, R.id.btnstop, R.id.btnclose }) {
			assertTrue(activity.findViewById(id).isShown());
		}
		assertEquals("Hello world!", ((TextView) activity.findViewById(R.id.info)).getText().toString());
		assertEquals("10.0.0.9:1433", MainActivity.SERVER_NAME);
		assertEquals("sa", MainActivity.LOGIN_NAME);
		assertEquals("pw", MainActivity.LOGIN_PASSWORD);
		assertEquals("sampledb_CY", MainActivity.DataBaseName);
		assertEquals(Integer.valueOf(5), MainActivity.Refresh);
	}

	@Test
	public void settingsDialogSavesOnConfirmOnly() {
		MainActivity activity = launch();
		activity.findViewById(R.id.btnConf).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("系统设置:", shadowOf(dialog).getTitle().toString());
		EditText ip = dialog.findViewById(R.id.system_ip), port = dialog.findViewById(R.id.system_port);
		EditText user = dialog.findViewById(R.id.idNum), password = dialog.findViewById(R.id.idzc);
		EditText database = dialog.findViewById(R.id.userflag);
		assertEquals("127.0.0.1", ip.getText().toString());
		assertEquals("1", port.getText().toString());
		assertEquals("sa", user.getText().toString());
		assertEquals("", password.getText().toString());
		assertEquals("sampledb_CY", database.getText().toString());

		ip.setText("192.0.2.1");
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Cancel's handling runs on the main looper; with nothing saved afterwards, editing a
		// field alone does not save it.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(prefs().contains("ip"));

		activity.findViewById(R.id.btnConf).performClick();
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.system_ip)).setText("127.0.0.1:1433");
		((EditText) dialog.findViewById(R.id.system_port)).setText("abc");
		((EditText) dialog.findViewById(R.id.idNum)).setText("sms");
		((EditText) dialog.findViewById(R.id.idzc)).setText("secret");
		((EditText) dialog.findViewById(R.id.userflag)).setText("smsdb");
		// Set beforehand so the assertion shows that confirming resets it: the text "abc" is saved
		// as typed, yet Refresh ends as 1.
		MainActivity.Refresh = 7;
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("abc", prefs().getString("port", null));
		assertEquals("secret", prefs().getString("password", null));
		assertEquals("127.0.0.1:1433", MainActivity.SERVER_NAME);
		assertEquals("sms", MainActivity.LOGIN_NAME);
		assertEquals("secret", MainActivity.LOGIN_PASSWORD);
		assertEquals("smsdb", MainActivity.DataBaseName);
		assertEquals(Integer.valueOf(1), MainActivity.Refresh);
	}

	@Test
	public void closeFinishes() {
		MainActivity activity = launch();
		activity.findViewById(R.id.btnclose).performClick();
		// Close sets closeMode to 1 before finishing, which the back key later reads.
		assertEquals(Integer.valueOf(1), MainActivity.closeMode);
		assertTrue(activity.isFinishing());
	}

	static void back(MainActivity activity) {
		// Both down and up are sent, so the test passes whichever of the two events the activity
		// handles.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	/** The home screen that a phone resolves; its activity is not installed here. */
	static void registerHome() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = HOME.getPackageName();
		info.activityInfo.name = HOME.getClassName();
		// Only the resolve table learns of the home intent; no activity is installed for it, which
		// the toast test relies on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), info);
	}

	@Test
	public void backOpensHomeUntilClosed() {
		registerHome();
		MainActivity activity = launch();
		back(activity);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HOME, started.getComponent());
		// While closeMode is 0, back starts the home screen with the LAUNCHER category and leaves
		// the activity running.
		assertTrue(started.hasCategory(Intent.CATEGORY_LAUNCHER));
		assertFalse(activity.isFinishing());

		MainActivity.closeMode = 1;
		back(activity);
		// With closeMode 1 the same key finishes the activity instead.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backShowsToastWhenHomeCannotStart() {
		registerHome();
		// Makes starting an activity that is not installed fail, so the home intent cannot start
		// and the activity shows a toast, here with the text "null".
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		MainActivity activity = launch();
		back(activity);
		assertEquals("null", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void optionsMenuHasSettings() {
		MainActivity activity = launch();
		// A PopupMenu supplies a real Menu for onCreateOptionsMenu to fill, which then should hold
		// the settings item.
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.info)).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
	}
}
