/*
 * Static getters and setters persist a screen flag, a last-service time and a counter that cycles
 * from 0 to 9 in the default shared preferences. Every one of them goes through the static prefs
 * field, which only the two-argument constructor assigns, so that constructor must run first.
 */
package com.cyleLin.appFREE;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

@SuppressLint("SimpleDateFormat")
public class Session {
    static Integer DATA_TIMER = 2;
    static Integer DATA_ON = 1;
    static Integer DATA_OFF = 0;
    public static SharedPreferences prefs;
    private Context context;

    public Session(Context _context) {
        this.context = _context;
    }

    /**
     * Replaces the static prefs shared by all instances with the context's default preferences.
     */
    public Session(Context _context, Boolean firstrun) {
        this(_context);
        Log.i("notificationFix", "prefs");
        prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    public static void setFlagScreen(Boolean _flagScreen) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean("flagScreen", _flagScreen);
        prefsEditor.commit();
    }

    public static void setLastService(Long _lastService) {
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong("lastService", _lastService);
        prefsEditor.commit();
    }

    /**
     * Reads the stored value and advances it, wrapping to zero: 3 becomes 4, 9 becomes 0; commit
     * writes synchronously.
     */
    public static void setFakelap() {
        int fakeLap = fakelap();
        if (fakeLap + 1 < 10) {
            fakeLap++;
        } else {
            fakeLap = 0;
        }
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putInt("fakelap", fakeLap);
        prefsEditor.commit();
    }

    public static Long lastService() {
        return prefs.getLong("lastService", 0L);
    }

    public static int fakelap() {
        return prefs.getInt("fakelap", 0);
    }

    /**
     * Defaults to true when the key was never written.
     */
    public static Boolean flagScreen() {
        return prefs.getBoolean("flagScreen", true);
    }

    /**
     * Returns 0 when "timestampCall" is absent.
     */
    public static Long timestampCall() {
        return prefs.getLong("timestampCall", 0L);
    }
}
