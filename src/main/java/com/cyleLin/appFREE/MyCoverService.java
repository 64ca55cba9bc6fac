/*
 * Turns proximity readings into screen locking and waking while the "prefCover" preference is on.
 * onStartCommand registers this service for the default proximity sensor, or stops when the
 * preference is off or no sensor exists. A near reading of 0 starts a countdown that locks the
 * screen through DevicePolicyManager when it runs out. A reading at the sensor's maximum range
 * cancels that countdown and turns the screen on with a three-second wake lock. Every reading
 * rechecks the preference, and onDestroy unregisters the listener.
 */
package com.cyleLin.appFREE;

import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MyCoverService extends Service implements SensorEventListener {

    /**
     * Static, so other code can reach the sensor manager and listener; both are replaced on each
     * start that finds a sensor.
     */
    public static SensorManager mSensorManager;
    public static SensorEventListener mSensorListener;
    private Sensor mProximitySensor;
    private DevicePolicyManager mPolicyManager;
    private WakeLock screenLock;
    private Boolean close = false;
    /**
     * Pending lock countdown; at most one exists, because each proximity reading cancels it before
     * doing anything else.
     */
    private CountDownTimer waitTimer;
    private static MyCoverService instanza = null;
    private Handler mHandler;    

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
    
	@Override
    public void onCreate() {
		super.onCreate();	
		Log.i("tutump","##Service cover oncreate");
	}
	  

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	Context context = this.getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Stops when the preference was switched off between the alarm being set and the service
		// starting.
		if (prefs.getBoolean("prefCover", false) == false) 
		{
			stopSelf();
		} 
		else 
		{
			Log.i("tutump","##cover service started");
			mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
			mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	        
	        // Devices without a proximity sensor return null here, and the service stops instead
	        // of registering.
	        if (mProximitySensor ==null) 
	        	stopSelf();
	        else
	        {
				mSensorListener = this;
				mSensorManager.registerListener(
						mSensorListener,
						mProximitySensor,
						SensorManager.SENSOR_DELAY_NORMAL);
				mPolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	        }
		}
        // START_STICKY asks the system to recreate the service after its process is killed, which
        // runs these checks again.
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
       
       	Context context = this.getApplicationContext();
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Checked on every reading, so turning the preference off stops the service at the next
		// sensor event.
		if (prefs.getBoolean("prefCover", false) == false) 
		{
			stopSelf();
		} 
		else 
		{
	    	Sensor sensor = event.sensor;
	        if (sensor.getType() == Sensor.TYPE_PROXIMITY) 
	        {
	        	// Example: the cover closes, then opens two seconds later; the far reading cancels
	        	// the three-second timer here, so lockNow never runs, and a new near reading
	        	// restarts the full delay.
	        	if (waitTimer!=null) {waitTimer.cancel();waitTimer=null;}
	        	
	            // Many proximity sensors report only 0 or their maximum range, so these two
	            // branches cover near and far; readings in between match neither.
	            if (event.values[0] ==0)
	            {
	            	close=true;
	            	if (screenLock !=null) screenLock.release();
	            	
	            	// Delay before locking in milliseconds: 3000 in portrait, raised to 60000 in
	            	// landscape.
	            	Integer delay=3000;

	            	//controllo orientamento: in orizzontale il blocco dello schermo viene ritardato.
	   				if (this.getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
	   				 	delay=60000;

	   				// The interval equals the total time, so onTick has nothing to do and onFinish
	   				// runs once after the delay.
	   				waitTimer = new CountDownTimer(delay, delay) {
	   					@Override
	   					public void onTick(long millisUntilFinished) 
	   					{}
	   					@Override
	   					public void onFinish() 
	   					{
	   							DevicePolicyManager dManager = (DevicePolicyManager) getSystemService(Service.DEVICE_POLICY_SERVICE);
	   							ComponentName adminComponent = new ComponentName(getApplicationContext(), MyAdminReceiver.class);
	   							// lockNow needs this app's admin to be active and throws a
	   							// SecurityException otherwise, so an inactive admin simply leaves
	   							// the screen on.
	   							if (dManager.isAdminActive(adminComponent))
	   								dManager.lockNow();
	   					}
	   				}.start();   

            
	            } 
	            else if (event.values[0] == event.sensor.getMaximumRange()) 
	            {
	            	close=false;
	   				 boolean proVersion = false;

	   				 if (this.getApplicationContext().getPackageName().equals("com.tutump.app")) 
	   				 	proVersion = false;
	   				 if (this.getApplicationContext().getPackageName().equals("com.tutump.pro")) 
	   				 	proVersion = true;
	   				 if (this.getApplicationContext().getPackageName().equals("com.tutump.appPRO")) 
	   				 	proVersion = true;

	   				 SimpleDateFormat formatter = new SimpleDateFormat("HH:mm", Locale.getDefault());
	   				 Date curDate = new Date(System.currentTimeMillis());
	   				 String str = formatter.format(curDate);
	   				 if (str.compareTo("08:00") < 0 && !proVersion) 
	   				 {}
	   				 if (str.compareTo("18:00") > 0 && !proVersion)
	   				 {}

	   			// FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and
	   			// ON_AFTER_RELEASE keeps it on briefly after release.
	   			PowerManager powermanager = (PowerManager) getSystemService(POWER_SERVICE);
	               WakeLock wake = powermanager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");
					  
	               // The timed acquire releases itself after 3000 ms, so no release call is
	               // needed.
	               wake.acquire(3000);
	            }
	        }
		}		
    }
    
    /**
     * Called by the system once the service stops, so a stopped service gets no more readings.
     */
    @Override
    public void onDestroy() {
        // Guarded because mSensorManager stays null if no start reached the sensor lookup.
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
        super.onDestroy();
    }
  
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {        
        //Do nothing.     
    }

}
