package helper;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * Positions kept in the default SharedPreferences as a TinyDB list of "lat,lng" Strings.
 */
public class SaveList {
	private final TinyDB tinydb;

	public SaveList(Context appContext) {
		tinydb = new TinyDB(appContext);
	}

	public List<LatLng> getListLatLng(String key) {
		List<LatLng> positions = new ArrayList<LatLng>();
		for (String latlng : tinydb.getList(key)) {
			String[] separated = latlng.split(",");
			try {
				positions.add(new LatLng(Double.parseDouble(separated[0].trim()),
						Double.parseDouble(separated[1].trim())));
			} catch (Exception e) {
				// skips an entry that is not "lat,lng"
			}
		}
		return positions;
	}
}
