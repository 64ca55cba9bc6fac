/*
 * Drives the receiver with real broadcasts sent through the Robolectric application and checks the
 * results through Host. Each broadcast is followed by draining the main looper, so onReceive has
 * run before any assertion. Host.reset clears the static state first, and preferences seed the
 * values the code reads: notification mode, fakelap, lastService and prefCover.
 */
package com.cyleLin.appFREE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** The receiver as the manifest and MyService register it. */
@RunWith(RobolectricTestRunner.class)
public class MyBroadcastReceiverTest {

	@Before
	public void setUp() {
		// Without this, a cached session or cover intent from an earlier test would change the
		// outcome.
		Host.reset();
	}

	private void broadcast(Intent intent) {
		Host.app().sendBroadcast(intent);
		// sendBroadcast only queues delivery; idling the main looper runs onReceive now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void mediumModeActsOnlyWhileTheScreenIsOff() {
		Host.localHour(12);
		Host.prefs().edit().putString("prefNotifiche", "Medio").putInt("fakelap", 1).commit();
		ServiceController<MyService> service = Robolectric.buildService(MyService.class).create();

		// The screen-off broadcast is delivered before the run, so the service runs with the
		// screen off.
		broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		service.startCommand(0, 1);
		assertTrue(Host.broadcasts().contains("com.google.android.intent.action.MCS_HEARTBEAT"));
		assertNotNull(Host.proximityAlert());

		broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// Clearing the sent broadcasts leaves only those of the second run for the check below.
		shadowOf(Host.app()).clearBroadcastIntents();
		// Restoring fakelap to 1 makes the second run match the first in everything but the screen
		// state.
		Host.prefs().edit().putInt("fakelap", 1).commit();
		service.startCommand(0, 2);
		assertFalse(Host.broadcasts().contains("com.google.android.intent.action.MCS_HEARTBEAT"));
	}

	@Test
	public void bootSchedulesServicesAndItsOwnAlarm() {
		Host.prefs().edit().putBoolean("prefCover", true).commit();
		long since = System.currentTimeMillis();

		// With prefCover on, boot should schedule both services within 1000 ms and the receiver's
		// own repeating alarm at once, every 300000 ms.
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));

		Host.assertScheduled(MyService.class, since, 1000);
		Host.assertScheduled(MyCoverService.class, since, 1000);
		assertEquals(300000, Host.assertScheduled(MyBroadcastReceiver.class, since, 0).getIntervalMs());
	}

	@Test
	public void ownAlarmReschedulesAStalledServiceAndCoverOncePerProcess() {
		Intent tick = new Intent(Host.app(), MyBroadcastReceiver.class);
		// A last run 30000 ms ago is not stalled, so no MyService alarm may appear; 71000 ms ago
		// below is stalled.
		Host.prefs().edit().putLong("lastService", System.currentTimeMillis() - 30000).commit();
		broadcast(tick);
		assertNull(Host.alarmFor(MyService.class));

		Host.prefs().edit().putLong("lastService", System.currentTimeMillis() - 71000)
				.putBoolean("prefCover", true).commit();
		long since = System.currentTimeMillis();
		broadcast(tick);
		Host.assertScheduled(MyService.class, since, 1000);
		AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
		// The cover alarm is cancelled so the third tick shows whether it is scheduled again; the
		// test expects it is not, although prefCover stays on.
		alarms.cancel(Host.assertScheduled(MyCoverService.class, since, 1000).operation);

		broadcast(tick);
		assertNull(Host.alarmFor(MyCoverService.class));
	}
}
