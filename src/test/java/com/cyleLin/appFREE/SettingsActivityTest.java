/*
 * Opens SettingsActivity through Robolectric's full lifecycle and checks its title, up navigation
 * and preferences. It also checks the alarms scheduled on open, the notification list's summary
 * and entries, and the device-admin request behind the cover checkbox. Activity results are
 * injected with the shadow's receiveResult, so no admin dialog ever appears. Host.reset and fresh
 * preferences keep alarms and statics from leaking between tests.
 */
package com.cyleLin.appFREE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The settings screen. Never picks Root, which runs su. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	private SettingsActivity open() {
		// Each call builds a new activity, while alarms gather in the one shadow AlarmManager.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void opensWithPreferencesAndSchedulesTheServices() {
		long since = System.currentTimeMillis();
		SettingsActivity activity = open();

		assertEquals(activity.getString(R.string.activity_impostazioni), activity.getTitle().toString());
		assertTrue((activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		for (String key : new String[] { "prefNotifiche", "prefCover", "prefModi" })
			assertNotNull(key, activity.findPreference(key));
		// Opening schedules MyService within 10000 ms and the receiver every 60000 ms; with
		// prefCover off, there is no cover alarm.
		Host.assertScheduled(MyService.class, since, 10000);
		assertEquals(60000, Host.assertScheduled(MyBroadcastReceiver.class, since, 0).getIntervalMs());
		assertNull(Host.alarmFor(MyCoverService.class));

		Host.prefs().edit().putBoolean("prefCover", true).commit();
		since = System.currentTimeMillis();
		// A second open, now with prefCover on, must add the cover alarm within 1000 ms.
		open();
		Host.assertScheduled(MyCoverService.class, since, 1000);
	}

	@Test
	public void notificationModeShowsItsSummaryAndNoRootEntry() {
		SettingsActivity activity = open();
		ListPreference list = (ListPreference) activity.findPreference("prefNotifiche");
		assertEquals(activity.getString(R.string.notificheB), list.getSummary());

		// Choosing "Medio" must switch the summary to notificheM and keep the no-root entries.
		list.setValue("Medio");

		assertEquals(activity.getString(R.string.notificheM), list.getSummary());
		assertArrayEquals(activity.getResources().getTextArray(R.array.fixNotificheArrayNoRoot), list.getEntries());
	}

	@Test
	public void homeFinishes() {
		SettingsActivity activity = open();
		// A menu item with android.R.id.home stands for the action bar's up button.
		activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void checkingCoverAsksForDeviceAdmin() {
		SettingsActivity activity = open();
		CheckBoxPreference cover = (CheckBoxPreference) activity.findPreference("prefCover");

		// Checking the box must start ACTION_ADD_DEVICE_ADMIN for a result, naming
		// MyAdminReceiver.
		cover.setChecked(true);
		IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(new ComponentName(activity, MyAdminReceiver.class),
				request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		long since = System.currentTimeMillis();
		// RESULT_OK keeps the box checked and schedules the cover service within 1000 ms.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertTrue(cover.isChecked());
		Host.assertScheduled(MyCoverService.class, since, 1000);

		// RESULT_CANCELED unchecks the box and must not start a new admin request.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertFalse(cover.isChecked());
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}
}
