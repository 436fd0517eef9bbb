/*
 * Reuses the parent's player search and adds the turf number given at construction as an extra
 * turf form field, so every request carries it along with the search text and credentials.
 */
package helper;

import android.content.Context;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Player name suggestions limited to the players of one turf (their hometown).
 */
public class UserAutoCompleteAdapter2 extends UserAutoCompleteAdapter {
	private final int turf;

	public UserAutoCompleteAdapter2(Context context, int textViewResourceId, int turf) {
		super(context, textViewResourceId);
		this.turf = turf;
	}

	@Override
	protected List<NameValuePair> params(String suche) {
		List<NameValuePair> nameValuePairs = super.params(suche);
		nameValuePairs.add(new BasicNameValuePair("turf", String.valueOf(turf)));
		return nameValuePairs;
	}
}
