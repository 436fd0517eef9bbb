/*
 * Suggestion source that posts the typed text to a portal search endpoint, together with the
 * stored gid and userkey preferences and a fixed key code, and builds items from the reply. The
 * reply "A;B|1,2;3,4" gives "A @pos1,2" and "B @pos3,4".
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Portal name suggestions from 3_search_portal.php ("names|latlngs", both ";"-lists). Each item
 * reads "<name> @pos<lat>,<lng>".
 */
public class Portalsuche extends AutoCompleteAdapter {
	/**
	 * The app's default preferences, read for gid and userkey on every query.
	 */
	private final SharedPreferences globalsp;

	public Portalsuche(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		globalsp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	@Override
	protected ArrayList<String> autocomplete(String suche) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		// Missing preferences are sent as "false" for gid and "failed" for dbkey.
		nameValuePairs.add(new BasicNameValuePair("gid", globalsp.getString("gid", "false")));
		nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
		nameValuePairs.add(new BasicNameValuePair("dbkey", globalsp.getString("userkey", "failed")));
		nameValuePairs.add(new BasicNameValuePair("suche", suche));
		String result = UserAutoCompleteAdapter.readPost(
				"http://api.example/_apis/_ingress/_api/_3lev8/3_search_portal.php", nameValuePairs);
		ArrayList<String> list = new ArrayList<String>();
		String[] separated = result.split("[|]");
		// A reply that does not split into exactly two parts at "|" gives no suggestions.
		if (separated.length == 2) {
			String[] names = separated[0].split("[;]");
			String[] latlngs = separated[1].split("[;]");
			// Lists of unequal length are cut to the shorter one, so "A;B|1,2" gives only "A
			// @pos1,2".
			for (int i = 0; i < names.length && i < latlngs.length; i++) {
				list.add(names[i] + " @pos" + latlngs[i]);
			}
		}
		return list;
	}
}
