/*
 * Stores string lists under preference keys by turning them into JSON array text and back. getList
 * never throws: an absent key or unreadable text gives an empty list.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Lists of Strings kept in the default SharedPreferences, each stored as a JSON array.
 */
public class TinyDB {
	private final SharedPreferences preferences;

	public TinyDB(Context appContext) {
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
	}

	public ArrayList<String> getList(String key) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// The "[]" default makes an absent key parse as an empty array.
			JSONArray stored = new JSONArray(preferences.getString(key, "[]"));
			for (int i = 0; i < stored.length(); i++) {
				list.add(stored.getString(i));
			}
		} catch (Exception e) {
			// If one item fails to read, the error is logged and the items read before it are
			// kept.
			Log.w("TinyDB", key + ": " + e);
		}
		return list;
	}

	public void putList(String key, ArrayList<String> list) {
		preferences.edit().putString(key, new JSONArray(list).toString()).commit();
	}
}
