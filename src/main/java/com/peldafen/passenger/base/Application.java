/*
 * Keeps a static reference to the running application, set in onCreate, so static helpers and
 * other classes can reach resources and the object store without a context of their own. Each
 * preference helper turns its int resource id into the key text with getString before touching the
 * default SharedPreferences, so the helpers work only after onCreate has run.
 */
package com.peldafen.passenger.base;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.snappydb.DB;

/**
 * Opens the object store and keeps the app's settings in the default SharedPreferences, each
 * under the string resource named by its key.
 */
public class Application extends android.app.Application {
    public static DB snappyDB;
    private static Application sharedInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedInstance = this;
        snappyDB = new DB(this);
    }

    public static Application getSharedInstance() {
        return sharedInstance;
    }

    /**
     * apply writes to disk in the background, but a getPrefString made right after already sees
     * the new value.
     */
    public static void setPrefString(int key, String value) {
        prefs().edit()
                .putString(sharedInstance.getString(key), value).apply();
    }

    public static String getPrefString(int key, String defaultValue) {
        return prefs()
                .getString(sharedInstance.getString(key), defaultValue);
    }

    public static void setPrefBoolean(int key, boolean value) {
        prefs().edit()
                .putBoolean(sharedInstance.getString(key), value).apply();
    }

    public static void removePref(int key) {
        prefs().edit()
                .remove(sharedInstance.getString(key)).apply();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(sharedInstance);
    }
}
