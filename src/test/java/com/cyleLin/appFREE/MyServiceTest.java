/*
 * Runs MyService and checks the results through Session's static getters, Host's broadcast and
 * alarm lookups, and the latest wake lock from ShadowPowerManager. Host.localHour puts local time
 * inside the service's active window at hour 12 or outside it at hour 20. Preferences and Session
 * statics carry over between runs in one test, so seeding preferences before run() sets the mode,
 * lap and screen flag.
 */
package com.cyleLin.appFREE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.PowerManager.WakeLock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The heartbeat run in its modes and time window, the prefModi wake lock, and Session's rules.
 * Never uses Root, which runs su.
 */
@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {

	@Before
	public void setUp() {
		Host.reset();
	}

	private void run() {
		// Each call builds a new service instance, but shared state persists, so two calls act as
		// two consecutive runs.
		Robolectric.buildService(MyService.class).create().startCommand(0, 1);
	}

	@Test
	public void normalRunInsideTheWindowSendsHeartbeats() {
		Host.localHour(12);
		long since = System.currentTimeMillis();
		run();

		// The next run is expected 30000 ms after this one, and lastService must be stamped.
		Host.assertScheduled(MyService.class, since, 30000);
		assertTrue(Session.lastService() >= since);
		assertTrue(Host.broadcasts().contains("com.google.android.intent.action.MCS_HEARTBEAT"));
		assertTrue(Host.broadcasts().contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
	}

	@Test
	public void freeEditionOnlyReschedulesOutsideTheWindow() {
		// At hour 20 the run only reschedules: fakelap moves to 1 and no heartbeat or wake lock
		// occurs.
		Host.localHour(20);
		long since = System.currentTimeMillis();
		run();

		Host.assertScheduled(MyService.class, since, 30000);
		assertTrue(Session.lastService() >= since);
		assertEquals(1, Session.fakelap());
		assertTrue(Host.broadcasts().isEmpty());
		assertNull(ShadowPowerManager.getLatestWakeLock());
	}

	@Test
	public void aggressiveModeWakesTheCpuOnEvenLapsWithTheScreenOff() {
		Host.localHour(12);
		// With the screen off and fakelap seeded at 2, the first run sends nothing, and only the
		// second sends a heartbeat and sets the proximity alert.
		Host.prefs().edit().putString("prefNotifiche", "Aggressivo").putBoolean("flagScreen", false)
				.putInt("fakelap", 2).commit();
		run();
		assertTrue(Host.broadcasts().isEmpty());
		assertNull(Host.proximityAlert());

		run();
		assertTrue(Host.broadcasts().contains("com.google.android.intent.action.MCS_HEARTBEAT"));
		assertNotNull(Host.proximityAlert());
	}

	@Test
	public void prefModiHoldsTheWakeLockLonger() {
		Host.localHour(12);
		run();
		WakeLock shortLock = ShadowPowerManager.getLatestWakeLock();
		Host.prefs().edit().putBoolean("prefModi", true).commit();
		run();
		WakeLock longLock = ShadowPowerManager.getLatestWakeLock();

		// After 2000 ms of looper time, the default lock is released while the prefModi lock is
		// still held.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(shortLock.isHeld());
		assertTrue(longLock.isHeld());
	}

	@Test
	public void celsiusToFahrenheitRoundsToTwoDecimals() {
		// 36.6 × 9 / 5 + 32 rounds to 97.88; a delta of 0 demands that exact double.
		assertEquals(97.88, MyService.celsiusToFahrenheit(36.6), 0);
	}

	@Test
	public void sessionCyclesTheLapAndDefaultsTheScreenToOn() {
		// With no flagScreen preference stored, flagScreen() must report on.
		new Session(Host.app(), false);
		assertTrue(Session.flagScreen());
		Host.prefs().edit().putInt("fakelap", 3).commit();
		// setFakelap moves 3 to 4 and wraps 9 back to 0.
		Session.setFakelap();
		assertEquals(4, Session.fakelap());
		Host.prefs().edit().putInt("fakelap", 9).commit();
		Session.setFakelap();
		assertEquals(0, Session.fakelap());
	}
}
