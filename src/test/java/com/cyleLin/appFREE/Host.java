package com.cyleLin.appFREE;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Test helper: resets the app's statics, sets the local time and finds the alarms it scheduled. */
final class Host {

	/** Static fields outlive a test in Robolectric's sandbox; each test starts from none. */
	static void reset() {
		MyService.session = null;
		Session.prefs = null;
		MyBroadcastReceiver.intentCoverService = null;
		MyCoverService.mSensorManager = null;
		MyCoverService.mSensorListener = null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	/** Moves the default time zone so that the local time now is about hour:00. */
	static void localHour(int hour) {
		// Minutes since UTC midnight, from 0 to 1439.
		long utcMinutes = (System.currentTimeMillis() / 60000) % 1440;
		// The wanted local minute minus the UTC minute, folded into -720..719. Java's % can return
		// a negative value, so 1440 is added before the second %. Example: hour 20 at 02:00 UTC
		// gives 1200 - 120 = 1080, which folds to -360, so the zone is GMT-06:00.
		long offset = ((hour * 60 - utcMinutes) % 1440 + 1440 + 720) % 1440 - 720;
		// The local time matches hour:00 only for the rest of the current minute, which is why the
		// method says "about".
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	/** The actions of the broadcasts the app has sent. */
	static List<String> broadcasts() {
		List<String> actions = new ArrayList<>();
		for (Intent sent : shadowOf(app()).getBroadcastIntents())
			actions.add(sent.getAction());
		return actions;
	}

	/** The proximity alert's PendingIntent that MyService.wakeupCPU sets, or null. */
	static PendingIntent proximityAlert() {
		// The request code and action must match the ones wakeupCPU used. FLAG_NO_CREATE returns
		// null instead of creating the PendingIntent.
		return PendingIntent.getBroadcast(app(), -1, new Intent("com.cyleLin.app.wakeCPU"), PendingIntent.FLAG_NO_CREATE);
	}

	/** The alarm that starts this class, or null. */
	static ScheduledAlarm alarmFor(Class<?> target) {
		AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// Returns the first alarm whose saved intent names the target class, so a second alarm for
		// the same class is never seen.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			if (target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				return alarm;
		}
		return null;
	}

	/** Asserts an alarm for target, due delayMs after a moment between since and now. */
	static ScheduledAlarm assertScheduled(Class<?> target, long since, long delayMs) {
		ScheduledAlarm alarm = alarmFor(target);
		assertNotNull(target.getSimpleName() + " not scheduled", alarm);
		// The alarm was set at some moment between since and now. Example: since 1000, delayMs
		// 1000 and now 1500 accept a trigger from 2000 to 2500.
		assertTrue(alarm.getTriggerAtMs() >= since + delayMs
				&& alarm.getTriggerAtMs() <= System.currentTimeMillis() + delayMs);
		return alarm;
	}
}
