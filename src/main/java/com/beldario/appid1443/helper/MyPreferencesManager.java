/*
 * Wraps the app's default SharedPreferences with typed load and save methods. Each load returns
 * false, 0, "" or null when the key is missing. Each save puts the value through one shared editor
 * and commits at once.
 */
package com.beldario.appid1443.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Set;

public class MyPreferencesManager {

    Context context;
    /**
     * One editor is created in the constructor and reused by every save; commit() writes
     * synchronously on the calling thread.
     */
    SharedPreferences.Editor editor;
    SharedPreferences settings;

    public MyPreferencesManager(Context context) {
        this.context = context;

        settings = PreferenceManager.getDefaultSharedPreferences(this.context);

        editor = settings.edit();

    }

    public boolean loadBooleanPreferences(final String field) {

        return settings.getBoolean(field, false);

    }

    public float loadFloatPreferences(String field) {
        return settings.getFloat(field, 0);
    }

    public int loadIntPreferences(final String field) {

        return settings.getInt(field, 0);

    }

    public long loadLongPreferences(final String field) {

        return settings.getLong(field, 0);

    }

    public String loadStringPreferences(final String field) {

        // A missing key yields "", never null, so callers such as IntentChooser's "call" action
        // get an empty string.
        return settings.getString(field, "");

    }

    public Set<String> loadStringSet(String field) {
    	
	    // Unlike the other loads, a missing key yields null here, so callers must check before
	    // iterating.
	    return settings.getStringSet(field, null);

    }

	public void saveBooleanPreferences(final String field, final boolean data) {

		editor.putBoolean(field, data);

        editor.commit();

    }
    
    public void saveFloatPreferences(String field, float data) {

        editor.putFloat(field, data);

        editor.commit();

    }

    public void saveIntPreferences(final String field, final int data) {

        editor.putInt(field, data);

        editor.commit();

    }

    public void saveLongPreferences(final String field, final long data) {

        editor.putLong(field, data);

        editor.commit();

    }

    public void saveStringPreferences(final String field, final String data) {

        editor.putString(field, data);

        editor.commit();

    }

    public void saveStringSet(String field, Set<String> data) {
    	
    	editor.putStringSet(field, data);
    	
    	editor.commit();
    }
}
