/*
 * Drives MyCoverService with a fake proximity sensor and checks when the screen locks or wakes.
 * Readings go through the SensorManager the service keeps in its static field, and delayed work
 * runs by advancing the paused main looper's clock, so no real time passes. Locking is read from
 * KeyguardManager, and admin rights come from the shadow DevicePolicyManager. Order matters: the
 * sensor must be added before the service starts, and reading() works only after start, since that
 * field is set during the start.
 */
package com.cyleLin.appFREE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

/** The cover service's near/far/landscape rules, and the device admin. */
@RunWith(RobolectricTestRunner.class)
public class MyCoverServiceTest {

	/**
	 * Created fresh in each setUp and shared by start and reading so the events match the
	 * registered sensor.
	 */
	private Sensor sensor;
	private MyCoverService service;

	@Before
	public void setUp() {
		Host.reset();
		// Every test starts with the cover feature on; one turns it off partway.
		Host.prefs().edit().putBoolean("prefCover", true).commit();
		sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		// In these tests a reading of 0 is covered and 5, the full range, is uncovered.
		shadowOf(sensor).setMaximumRange(5);
	}

	private void start(boolean withSensor) {
		if (withSensor)
			shadowOf((SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
		service = Robolectric.buildService(MyCoverService.class).create().startCommand(0, 1).get();
	}

	private void reading(float value) {
		// Uses the service's static SensorManager, which is null before start.
		shadowOf(MyCoverService.mSensorManager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { value }).build());
	}

	private void waitMs(long ms) {
		// idleFor advances the looper clock by ms and runs every posted task due in that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private boolean locked() {
		return ((KeyguardManager) Host.app().getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private void makeAdmin() {
		DevicePolicyManager policy = (DevicePolicyManager) Host.app().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Makes the admin receiver active, so the service's lock path can succeed.
		shadowOf(policy).setActiveAdmin(new ComponentName(Host.app(), MyAdminReceiver.class));
	}

	@Test
	public void coveredLocksAfterThreeSecondsOnlyAsAdmin() {
		start(true);
		reading(0);
		// Without admin rights, a covered sensor must not lock even after 3500 ms.
		waitMs(3500);
		assertFalse(locked());

		makeAdmin();
		// A new covered reading starts a fresh 3 s countdown: unlocked at 2900 ms, locked by 3100
		// ms.
		reading(0);
		waitMs(2900);
		assertFalse(locked());
		waitMs(200);
		assertTrue(locked());
	}

	@Test
	public void newReadingCancelsTheLockAndUncoveredWakesTheScreen() {
		makeAdmin();
		start(true);
		reading(0);
		waitMs(2000);
		// An uncovered reading inside the 3 s window cancels the pending lock and acquires a wake
		// lock tagged "TAG".
		reading(5);
		waitMs(2000);

		assertFalse(locked());
		PowerManager.WakeLock wake = ShadowPowerManager.getLatestWakeLock();
		assertEquals("TAG", shadowOf(wake).getTag());
		assertTrue(wake.isHeld());
	}

	@Test
	public void landscapeWaitsOneMinute() {
		// The "+land" qualifier puts the configuration in landscape, which stretches the delay to
		// a minute: unlocked at 59000 ms, locked by 60500 ms.
		RuntimeEnvironment.setQualifiers("+land");
		makeAdmin();
		start(true);
		reading(0);
		waitMs(59000);
		assertFalse(locked());
		waitMs(1500);
		assertTrue(locked());
	}

	@Test
	public void stopsWithoutSensorOrWithCoverOff() {
		// With no proximity sensor registered, the service stops itself on start.
		start(false);
		assertTrue(shadowOf(service).isStoppedBySelf());

		start(true);
		Host.prefs().edit().putBoolean("prefCover", false).commit();
		// With prefCover off, the next reading makes the service stop itself.
		reading(5);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// onDestroy is called by hand here; the listener must be gone after it.
		service.onDestroy();
		assertFalse(shadowOf(MyCoverService.mSensorManager).hasListener(service));

		// prefCover is still off, so a new start stops at once.
		start(true);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void manifestMakesTheAdminReceiverADeviceAdmin() throws Exception {
		Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(Host.app().getPackageName());
		// GET_META_DATA is needed so DeviceAdminInfo can read the receiver's policy metadata; its
		// constructor throws if that metadata cannot be parsed.
		List<ResolveInfo> found = Host.app().getPackageManager().queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA);
		assertEquals(MyAdminReceiver.class.getName(), found.get(0).activityInfo.name);

		DeviceAdminInfo admin = new DeviceAdminInfo(Host.app(), found.get(0));
		assertTrue(admin.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
	}
}
