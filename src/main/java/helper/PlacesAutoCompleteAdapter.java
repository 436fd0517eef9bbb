package helper;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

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
public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	private static final String PLACES_API = "https://maps.googleapis.com/maps/api/place/autocomplete/json";
	private ArrayList<String> resultList = new ArrayList<String>();

	public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}

	@Override
	public int getCount() {
		return resultList.size();
	}

	@Override
	public String getItem(int index) {
		return resultList.get(index);
	}

	private ArrayList<String> autocomplete(String input) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			String url = PLACES_API + "?input=" + URLEncoder.encode(input, "UTF-8")
					+ "&language=de&key=YOUR_API_KEY";
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			JSONObject jsonObj = new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
			JSONArray predsJsonArray = jsonObj.optJSONArray("predictions");
			for (int i = 0; predsJsonArray != null && i < predsJsonArray.length(); i++) {
				list.add(predsJsonArray.getJSONObject(i).getString("description"));
			}
		} catch (Exception e) {
			Log.e("PlacesAutoComplete", "Error loading suggestions", e);
		}
		return list;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults filterResults = new FilterResults();
				if (constraint != null) {
					ArrayList<String> list = autocomplete(constraint.toString());
					filterResults.values = list;
					filterResults.count = list.size();
				}
				return filterResults;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				if (results != null && results.count > 0) {
					resultList = (ArrayList<String>) results.values;
					notifyDataSetChanged();
				} else {
					resultList = new ArrayList<String>();
					notifyDataSetInvalidated();
				}
			}
		};
	}
}
