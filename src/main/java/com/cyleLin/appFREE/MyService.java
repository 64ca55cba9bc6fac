/*
 * Runs every 30 seconds by setting an alarm for its own next start on each run. Each run calls
 * Session.setFakelap and stores the start time in Session. Unless the hour check marks the run as
 * outside 08:00 to 18:00, which never happens for the PRO package, it sends the MCS and GTALK
 * heartbeat broadcasts and takes short wake locks according to the "prefNotifiche" mode. onCreate
 * registers MyBroadcastReceiver for screen on and off, and that receiver's five-minute alarm
 * restarts this service when the stored time is over 70 seconds old. The static session and
 * _context are shared with the receiver, and whichever runs first creates them.
 */
package com.cyleLin.appFREE;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@SuppressLint("Wakelock")
public class MyService extends Service {

	public static int  notificationBatteryID = 100, operatorProfile = 110, notificationProfile = 109;
	static double longitude, latitude;
	static Context _context;
	static int state, iCellLocation;
	static int curBrightnessValue = 0;
	static LocationListener my_listener;
	static Session session = null;
	static int[] batteryIcon;
	static Boolean firstSwitch = true;
	static Timestamp oldtimestamp =null;
	/**
	 * Seconds until the next self-scheduled start; 30 * 1000 gives 30000 ms.
	 */
	int interval = 30*1;
	private Boolean proVersion = false;
	private BroadcastReceiver mReceiver;

	@SuppressLint({ "Wakelock", "NewApi" })
	@Override
	public void onCreate() 
	{
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mReceiver = new MyBroadcastReceiver();
		// Screen on and off broadcasts reach only receivers registered at runtime, so this
		// registration keeps the screen flag current.
		registerReceiver(mReceiver, filter);
		
		
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate, which always runs first, so the receiver is
		// registered at this point.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@SuppressLint({ "NewApi", "Wakelock" })
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Context context = this.getApplicationContext();
		Log.i("cyleLin", "# SERVICE START #");

        // Packages other than these two keep the default false.
        if (this.getApplicationContext().getPackageName().equals("com.cyleLin.appFREE")) 
        	proVersion = false;
        if (this.getApplicationContext().getPackageName().equals("com.cyleLin.appPRO")) 
        	proVersion = true;
	 
    	if (this.proVersion) Log.i("cyleLin", "PROVERSION");
	    else Log.i("cyleLin", "FREEVERSION");
    	
		Boolean outsideFreeHours = false;
		// Zero-padded 24-hour strings compare in time order: 07:59 is below 08:00 and 18:01 is
		// above 18:00, so both are outside, while 08:00 and 18:00 themselves are inside.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm",Locale.getDefault());
		Date curDate = new Date(System.currentTimeMillis());
		String str = formatter.format(curDate);
		if (str.compareTo("08:00") < 0) {outsideFreeHours = true; }
		if (str.compareTo("18:00") > 0) {outsideFreeHours = true;}
		if (proVersion)	{
			outsideFreeHours = false;
		}

		// Rischedula il servizio.
		Intent startServiceIntent = new Intent(context, MyService.class);
		startServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with the same MyService intent yields the same PendingIntent each time,
		// so each new alarm replaces the pending one and only one restart stays queued.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, startServiceIntent, 0);

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		
		// From API 19, set() may be deferred and batched, so setExact keeps the 30-second spacing;
		// on older versions set() is exact.
		if (Build.VERSION.SDK_INT >= 19)
			alarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (interval * 1000), pendingIntent);
		else
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (interval * 1000), pendingIntent);	

		if (session == null) {
			_context = context;
			session = new Session(context, false);

		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Both run before the hour check, so the receiver's 70-second watchdog sees a recent run
		// even outside the hours.
		Session.setFakelap();
		Session.setLastService(System.currentTimeMillis());

		if (!outsideFreeHours) {

			// Normale is the default for an unset preference and sends the heartbeats on every
			// run, whether the screen is on or off.
			if (prefs.getString("prefNotifiche", "Normale").equals("Normale")) {
				Log.i("cyleLin", "MCS HEARTBEAT");
				context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
				context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
			}

			// Medio and Aggressivo act only with the screen off and on runs where
			// Session.fakelap() is even; they differ only in hold time, 2 seconds versus 7, for
			// both the wake lock and the proximity alert expiry.
			if (prefs.getString("prefNotifiche", "Normale").equals("Medio")	&& (Session.flagScreen() == false) && Session.fakelap() % 2 == 0) 
			{
				context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
				context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
				PowerManager pmWakeCPU = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				WakeLock wake = pmWakeCPU.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
				wake.acquire(2000);
				wakeupCPU(context, 2);

			}

			if (prefs.getString("prefNotifiche", "Normale").equals("Aggressivo") && (Session.flagScreen() == false) && Session.fakelap() % 2 == 0) {
				context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
				context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
				PowerManager pmWakeCPU = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				WakeLock wake = pmWakeCPU.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
				wake.acquire(7000);
				wakeupCPU(context, 7);
			}
				
			// Taken on every run inside the hours: with prefModi set it lasts 3000 ms on API 19
			// and above or 2000 ms below, otherwise 1000 ms; timed acquires release themselves.
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "cyleLin! wake");
			if (prefs.getBoolean("prefModi", false)) {
				if (Build.VERSION.SDK_INT >= 19)
				wakeLock.acquire(3000);
				else
					wakeLock.acquire(2000);
			} else 
				wakeLock.acquire(1000);

		}

		return START_STICKY;
	}

	/**
	 * Multiplies by the float 1.8f and rounds to two decimals: 36.6 gives about 97.879998, which
	 * times 100 rounds to 9788, so 97.88.
	 */
	public static double celsiusToFahrenheit(double celsius) {
		double fahrenheit = ((1.8f *  celsius) + 32);
		return Math.round(fahrenheit * 100.0) / 100.0;
	}
	
	/**
	 * Registers a location proximity alert that expires after timer seconds.
	 */
	protected void wakeupCPU(Context ctx,long timer)
	{
		   double latitudine=1;
		   double longitudine=1; 
		   float radius = 1;
		   
		  Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // Request code -1 with this action gives one PendingIntent that every call reuses for the
        // alert.
        Intent intentAlert = new Intent("com.cyleLin.app.wakeCPU");
        PendingIntent proximityIntent = PendingIntent.getBroadcast(ctx.getApplicationContext(), -1, intentAlert, 0);

        // The expiry is in milliseconds, so timer 2 keeps the alert for 2000 ms and timer 7 for
        // 7000 ms.
        locationManager.addProximityAlert(latitudine, longitudine, radius, timer * 1000, proximityIntent);
	}

	public class ProximityIntentReceiver extends BroadcastReceiver 
	{
		@Override
	    public void onReceive(Context context, Intent intent) 
		{
		}
	}
	
	/**
	 * The service is started only and never bound, so null is returned.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
