/*
 * Reacts to broadcasts for the background service. Screen on and off intents update the screen
 * flag in Session. Boot intents schedule MyService one second later, and MyCoverService too when
 * "prefCover" is set, plus a five-minute repeating alarm back to this receiver. Every delivered
 * intent then acts as a watchdog: if the last run time MyService stores in Session is over 70
 * seconds old, the service is scheduled again. It shares MyService's static session and _context,
 * creating them when a broadcast starts the process before the service has run.
 */
package com.cyleLin.appFREE;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

@SuppressLint("Wakelock")
public class MyBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Set once per process by the "prefCover" check below; while it stays non-null, that check no
	 * longer schedules the cover service.
	 */
	static Intent intentCoverService = null;
	/**
	 * Seconds between the repeating alarms that redeliver to this receiver; 5 * 60 * 1000 gives
	 * 300000 ms.
	 */
	int interval = 5 * 60;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The fields are static, so a process started by this broadcast has no session yet;
		// building it here lets the Session calls below work before MyService first runs.
		if (MyService.session == null) {
			MyService._context=context;
			MyService.session= new Session(context, false);
		}

		// Its own repeating alarm carries no action but names this receiver, so it reaches the checks too.
		if (action != null || intent.getComponent() != null) {
			// These two only arrive through the runtime registration in MyService.onCreate; the
			// flag they set gates the Medio and Aggressivo modes there.
			if (Intent.ACTION_SCREEN_OFF.equals(action)) Session.setFlagScreen(false);
			if (Intent.ACTION_SCREEN_ON.equals(action)) Session.setFlagScreen(true);
			// The standard boot action and the quick-boot action start the same scheduling.
			if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction())) {
				Log.i("cyleLin", "BROADCAST BOOT");
				// Crea il servizio di sblocco in modo differito rispetto al
				// boot.
				Intent startServiceIntent = new Intent(context, MyService.class);
				startServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Request code 0 and an intent for MyService match the PendingIntent MyService
				// builds for itself (flags are not part of intent matching), so this alarm
				// replaces any pending restart instead of adding a second one.
				PendingIntent pendingIntentService = PendingIntent.getService(context, 0, startServiceIntent, 0);
				AlarmManager alarmManagerService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				alarmManagerService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 1000), pendingIntentService);	
				
                
				// Crea il servizio di copertura in modo differito rispetto al boot.
				if (prefs.getBoolean("prefCover", false) == true) 
				{
					Log.e("cyleLin", "##start cover service");
		            // This local hides the static field, so the field stays null and the check
		            // below schedules the cover service once more with the same PendingIntent,
		            // which replaces this alarm.
		            Intent intentCoverService = new Intent(context, MyCoverService.class);
		            intentCoverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                PendingIntent pendingCoverIntentService = PendingIntent.getService(context.getApplicationContext(), 0, intentCoverService, 0);
	                AlarmManager alarmManagerCoverService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	                alarmManagerCoverService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 1000), pendingCoverIntentService);
				}                  
				
				Intent myIntent = new Intent(context, MyBroadcastReceiver.class);
				myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, myIntent, 0);
				AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// Cancelling first drops any earlier repeat for this PendingIntent, so repeated
				// boots leave a single five-minute alarm whose first delivery is immediate.
				alarmManager.cancel(pendingIntent);
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), (interval * 1000), pendingIntent);
				// Only in the "Root" mode: runs su to write the wake-lock name into the kernel
				// file; an IOException from exec, for example when no su binary exists, is only
				// printed.
				if (prefs.getString("prefNotifiche", "Normale").equals("Root")) {
					Runtime runtime = Runtime.getRuntime();
					String[] cmd = {"su","-c","echo "+"com.cyleLin"+" > /sys/power/wake_lock"};
					try 
					{runtime.exec(cmd);} 
					catch (IOException e) 
					{ e.printStackTrace();}
				}
			}

			if (prefs.getBoolean("prefCover", false) == true && intentCoverService==null) 
			{
				intentCoverService = new Intent(context, MyCoverService.class);
				intentCoverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingCoverIntentService = PendingIntent.getService(context.getApplicationContext(), 0, intentCoverService, 0);
                AlarmManager alarmManagerCoverService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManagerCoverService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 1000), pendingCoverIntentService);
			}
			
			// controllo se il servizio è rimasto indietro.
			if (Session.lastService()!= null) {
				// Example: a last run 95000 ms ago gives 95 seconds, over the limit; since
				// MyService reschedules itself every 30 seconds, more than 70 means over two runs
				// were missed.
				Long secondi = ((System.currentTimeMillis() - Session.lastService()) / 1000);
				if (secondi > 70) {
					Log.i("cyleLin", "Il servizio non gira da " + secondi + " secondi. Rischedulazione in corso...");
					Intent startServiceIntent = new Intent(context, MyService.class);
					startServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					PendingIntent pendingIntentService = PendingIntent.getService(context, 0, startServiceIntent, 0);
					AlarmManager alarmManagerService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					alarmManagerService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1 * 1000), pendingIntentService);
				}
			}

		}
	}

}
