/*
 * Suggestion source that queries the Places autocomplete JSON service with the typed text and
 * returns each prediction's description. The request runs on the calling thread, which for
 * AutoCompleteAdapter is the filter's worker thread. Any network or parse error is logged and
 * returns the items collected so far.
 */
package helper;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Address suggestions from the Places autocomplete service: the descriptions of its predictions.
 */
public class PlacesAutoCompleteAdapter extends AutoCompleteAdapter {
	private static final String PLACES_API = "https://maps.googleapis.com/maps/api/place/autocomplete/json";

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	protected ArrayList<String> autocomplete(String input) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			// The input is URL-encoded, so "Berlin Mitte" is sent as "Berlin+Mitte"; results are
			// requested in German.
			String url = PLACES_API + "?input=" + URLEncoder.encode(input, "UTF-8")
					+ "&language=de&key=YOUR_API_KEY";
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			JSONObject jsonObj = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			// optJSONArray gives null when predictions is absent, and the loop then adds nothing.
			JSONArray predsJsonArray = jsonObj.optJSONArray("predictions");
			for (int i = 0; predsJsonArray != null && i < predsJsonArray.length(); i++) {
				// getString throws on a prediction without a description, which ends the loop but
				// keeps the earlier items.
				list.add(predsJsonArray.getJSONObject(i).getString("description"));
			}
		} catch (Exception e) {
			Log.e("PlacesAutoComplete", "Error loading suggestions", e);
		}
		// Never null, as AutoCompleteAdapter reads its size.
		return list;
	}
}
