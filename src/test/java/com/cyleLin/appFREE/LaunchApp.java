/*
 * Starts the app's launcher activity inside Robolectric and prints what it shows, with no
 * assertions. A MAIN/LAUNCHER intent is resolved against the package manager and the first match
 * is built through the full activity lifecycle. Its PreferenceScreen entries are then printed,
 * followed by each alarm in the shadow AlarmManager with its target class, local trigger time and
 * repeat interval.
 */
package com.cyleLin.appFREE;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/**
 * The start, not a test: does a launcher's part in the Robolectric host. It finds the activity of
 * the manifest's MAIN/LAUNCHER filter, creates and resumes it, and prints its screen and the
 * alarms it scheduled. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

	/**
	 * With no assertions, the run fails only when a step throws, such as get(0) on an empty match
	 * list or a launcher activity that is not a PreferenceActivity.
	 */
	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage limits the query to this app's own activities.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		// Naming the class makes getIntent() in the activity an explicit launch intent.
		main.setClassName(app, launcher.activityInfo.name);
		// setup runs create, start, postCreate, resume and visible, so the activity's scheduling
		// work has already run when the alarms are read.
		Activity activity = Robolectric
				.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main)
				.setup().get();

		// Locale.ROOT keeps the digits plain; times are shown in the default time zone.
		SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
		System.out.println("screen: " + activity.getTitle() + " (open at " + clock.format(new Date()) + ")");
		PreferenceScreen screen = ((PreferenceActivity) activity).getPreferenceScreen();
		for (int i = 0; i < screen.getPreferenceCount(); i++) {
			Preference preference = screen.getPreference(i);
			System.out.println("  " + preference.getKey() + ": " + preference.getTitle() + " - "
					+ preference.getSummary());
		}
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// An interval of 0 marks a one-shot alarm; 60000 ms prints as "every 60 s".
			System.out.println("alarm: " + shadowOf(alarm.operation).getSavedIntent().getComponent()
					.getShortClassName() + " at " + clock.format(new Date(alarm.getTriggerAtMs()))
					+ (alarm.getIntervalMs() > 0 ? ", every " + alarm.getIntervalMs() / 1000 + " s" : ""));
		}
	}
}
