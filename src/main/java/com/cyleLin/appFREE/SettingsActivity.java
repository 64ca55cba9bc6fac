/*
 * Sets up a preference screen that, when created, schedules background work through AlarmManager:
 * a delayed start of MyService, a repeating broadcast to MyBroadcastReceiver, and, if the cover
 * box is stored as checked, a start of MyCoverService. While the screen is resumed, a listener
 * sends every preference change to loadSetting. loadSetting updates the notification summary and,
 * on rooted devices, runs su to write to the kernel wake lock files; ticking the cover box asks
 * for device admin. The admin answer arrives in onActivityResult, which sets the checkbox to match
 * and starts the cover service.
 */
package com.cyleLin.appFREE;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.io.File;
import java.io.IOException;

public class SettingsActivity extends PreferenceActivity {

	/**
	 * Delay before the first MyService start in startAlert, so 10 becomes 10 * 1000 = 10000 ms
	 * after the current time.
	 */
	int initialInterval = 10; //Setup the time in seconds to start the first alarm
	/**
	 * Period of the repeating broadcast alarm, so 60 gives a broadcast every 60000 ms.
	 */
	int interval = 60; //Setup the time in seconds

	
	/**
	 * Assigned at the end of onCreate and used by onResume and onPause, so it must be set before
	 * the first resume.
	 */
	SharedPreferences pref;
	DevicePolicyManager dManager;
	
	// gestione root
	private static boolean isRooted() {
		return findBinary("su");
	}

	/**
	 * Checks each listed directory for a file with the given name and stops at the first match. It
	 * tests only that the file exists, so `"su"` counts as root whenever any of these paths holds
	 * such a file.
	 */
	public static boolean findBinary(String binaryName) {
		boolean found = false;
		if (!found) {
			String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
					"/data/local/xbin/", "/data/local/bin/",
					"/system/sd/xbin/", "/system/bin/failsafe/",
					"/data/local/" };
			for (String where : places) {
				if (new File(where + binaryName).exists()) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		// startAlert runs before the preferences are loaded from XML. It reads the default
		// preferences itself and does not read its view argument, so neither the pref field nor
		// the focused view needs to be ready.
		super.onCreate(savedInstanceState);
		
		// set ActionBar
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// The action bar calls are made only on Honeycomb and later, where `getActionBar` is
			// available to this activity.
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.green)));
		}
		setTitle(R.string.activity_impostazioni);
		
		//open background services
		startAlert(getCurrentFocus());
			
		addPreferencesFromResource(R.xml.settings);

		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered here and removed in onPause, so changes are handled only
        // while the screen is visible.
        pref.registerOnSharedPreferenceChangeListener(listener);
        // These loads pass change = false. As a result, a checked cover box does not ask for admin
        // again on every resume, and su is not run; only the notification summary and entries are
        // refreshed.
        loadSetting(pref, "prefFrequency", false);
        loadSetting(pref, "prefNotifiche", false);
        loadSetting(pref, "prefCover", false);
    }
    
    @Override
    protected void onPause() {
    	pref.unregisterOnSharedPreferenceChangeListener(listener);
        super.onPause();
    }
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		switch (item.getItemId()) {

		// The up arrow in the action bar closes this screen.
		case android.R.id.home:
			finish();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}

		return retValue;
	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Every result is handled the same way, because 0 is the only request code started here.
		// If the admin dialog is cancelled, the box is unchecked. The listener ignores the
		// resulting false value, because the admin request needs the stored value to be true.
		CheckBoxPreference prefCover = (CheckBoxPreference) findPreference("prefCover");

		if (resultCode == RESULT_OK) {
			
			prefCover.setChecked(true);
			
			// start service per Cover
			Log.e("cyleLin", "##start cover service");
			Intent intentCoverService = new Intent(this, MyCoverService.class);
			intentCoverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The cover service is started once, one second (1 * 1000 ms) after now, by the same
			// construction that startAlert uses.
			PendingIntent pendingCoverIntentService = PendingIntent.getService(
					getApplicationContext(), 0, intentCoverService, 0);
			AlarmManager alarmManagerCoverService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			//set ( int  type, long  triggerAtTime, PendingIntent   operation)
			alarmManagerCoverService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (1 * 1000), pendingCoverIntentService);
			
		} else {
			prefCover.setChecked(false);
		}
	}
   
    /**
     * Passes change = true, so a real edit can request admin or run the su commands.
     */
    OnSharedPreferenceChangeListener listener = new OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			loadSetting(prefs, key, true);
		}
    };
    
    /**
     * Reacts to "prefNotifiche", and to "prefCover" being checked, which asks for device admin;
     * "prefFrequency" falls through with no effect. The prefs argument is ignored and the default
     * preferences are read again.
     */
    public void loadSetting(SharedPreferences prefs, String key, Boolean change) {
		 SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		 
		// The answer reaches onActivityResult.
		if (key.equals("prefCover") && change && myPreference.getBoolean("prefCover", false)) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, new ComponentName(this, MyAdminReceiver.class));
			intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getString(R.string.device_admin_description));
			startActivityForResult(intent, 0);
		}

        //controllo le preferenze notifiche
		if (key.equals("prefNotifiche")) {
			// The default "nB" matches none of the three labels, so an unset value leaves the
			// summary unchanged.
			String prefNotifiche = myPreference.getString("prefNotifiche", "nB");
			
			Log.e("cyleLin", prefNotifiche);
			
			if (prefNotifiche.equals("Normale")) {
                String testo = getString(R.string.notificheB);
                getPreferenceScreen().findPreference("prefNotifiche").setSummary(testo);
			}
			if (prefNotifiche.equals("Medio")) {
	    		String testo = getString(R.string.notificheM);
	    		getPreferenceScreen().findPreference("prefNotifiche").setSummary(testo);
			}
			if (prefNotifiche.equals("Aggressivo")) {
	    		String testo = getString(R.string.notificheA);
	    		getPreferenceScreen().findPreference("prefNotifiche").setSummary(testo);
			}
			
			// non ho permessi root
			if (!isRooted()) {
				// When no su binary is found, the visible entries are replaced with the no-root
				// array on every load; the stored values are left as they are.
				ListPreference listPreference = (ListPreference) getPreferenceScreen().findPreference("prefNotifiche");
				listPreference.setEntries(R.array.fixNotificheArrayNoRoot);
			} else {
				// al cambiamento di un preferenza
				if (change) {
					// This branch runs only on an actual change. "Root" writes the name to
					// wake_lock; any other value writes it to wake_unlock. The process is not
					// waited on, and an IOException is only printed.
					if (prefNotifiche.equals("Root")) {
						String testo = getString(R.string.notificheA);
						getPreferenceScreen().findPreference("prefNotifiche").setSummary(testo);

						// definisco variabile AppName
						String AppName = "com.cyleLin";
						Runtime runtime = Runtime.getRuntime();
						// The arguments are passed as an array so that su receives the whole echo
						// command as one -c argument. The shell then performs the `>` redirection
						// into the sysfs file.
						String[] args = { "su", "-c", "echo " + AppName + " > /sys/power/wake_lock" };
						try {
							runtime.exec(args);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// definisco variabile AppName
						String AppName = "com.cyleLin";
						Runtime runtime = Runtime.getRuntime();
						String[] args = { "su", "-c", "echo " + AppName + " > /sys/power/wake_unlock" };
						try {
							runtime.exec(args);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}
    
	public void startAlert(View view) {
		Intent intentService = new Intent(this, MyService.class);
		intentService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with no flags; this alarm fires once, initialInterval seconds from now.
		PendingIntent pendingIntentService = PendingIntent.getService(
				getApplicationContext(), 0, intentService, 0);
		AlarmManager alarmManagerService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		//set ( int  type, long  triggerAtTime, PendingIntent   operation)
		alarmManagerService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (initialInterval * 1000), pendingIntentService);

		Intent intent = new Intent(getApplicationContext(),
				MyBroadcastReceiver.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(
				getApplicationContext(), 0, intent, 0);
		Context context = getApplicationContext();
		AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		
		// Clears any alarm already set for this broadcast intent before rescheduling it. The first
		// broadcast fires immediately, then every interval seconds.
		alarmManager.cancel(pendingIntent);
		
		//set ( int  type, long  triggerAtTime, long  interval, PendingIntent   operation)
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval * 1000, pendingIntent);

		//avvio preventivo il servizio in background per il Cover
		 if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("prefCover", false)) { 
              	// start service per Cover
                Log.e("cyleLin", "##start cover service"); 
           		// Runs only when prefCover is stored as true, so a previous admin grant restarts
           		// the cover service one second after the screen is created.
           		Intent intentCoverService = new Intent(this, MyCoverService.class);
            	intentCoverService.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	PendingIntent pendingCoverIntentService = PendingIntent.getService(getApplicationContext(), 0, intentCoverService, 0);
            	AlarmManager alarmManagerCoverService = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            	//set ( int  type, long  triggerAtTime, PendingIntent   operation)
            	alarmManagerCoverService.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+ (1 * 1000), pendingCoverIntentService);	
		 }
	}
	
    
}
