/*
 * Holds one process-wide handle on the "Oddgram_Prefs" preferences file and forwards reads and
 * edits to it. edit() serves multi-key writes, and the getters return the given default when a key
 * is missing.
 */
package org.telegram.hojjat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

public class OddgramPrefs {

    private static volatile OddgramPrefs instance;

    public static OddgramPrefs getInstance(Context context) {
        // Double-checked locking: the volatile field lets this unsynchronized read see a fully
        // built instance, and the lock runs only while none exists. The first caller's context is
        // the one used.
        OddgramPrefs localInstance = instance;
        if (localInstance == null) {
            synchronized (OddgramPrefs.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new OddgramPrefs(context);
                }
            }
        }
        return localInstance;
    }

    private SharedPreferences prefs;
    public OddgramPrefs(Context context){
        prefs = context.getSharedPreferences("Oddgram_Prefs", Context.MODE_PRIVATE);
    }

    public void putBoolean(String key, boolean val){
        prefs.edit().putBoolean(key, val).apply();
    }

    public boolean getBoolean(String key, boolean def){
        return prefs.getBoolean(key, def);
    }

    public long getLong(String key, long def){
        return prefs.getLong(key, def);
    }

    public String getString(String key, String def){
        return prefs.getString(key, def);
    }

    public Set<String> getStringSet(String key, Set<String> def){
        return prefs.getStringSet(key,def);
    }

    public SharedPreferences.Editor edit(){
        return prefs.edit();
    }

    public int getInt(String key, int def){
        return prefs.getInt(key, def);
    }

    public void clearInstance() {
        // The next getInstance builds a fresh object, while holders of the old one keep using it.
        instance = null;
    }
}
