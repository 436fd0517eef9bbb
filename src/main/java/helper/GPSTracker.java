package helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

/**
 * The device position from the last known fix of the GPS or, failing that, the network provider.
 * canGetLocation is true when a fix was found; otherwise latitude and longitude stay 0.0.
 */
public class GPSTracker {
	private final Context mContext;
	public boolean canGetLocation = false;
	Location location;
	double latitude;
	double longitude;

	public GPSTracker(Context context) {
		this.mContext = context;
		getLocation();
	}

	public Location getLocation() {
		try {
			LocationManager locationManager = (LocationManager) mContext
					.getSystemService(Context.LOCATION_SERVICE);
			Location fix = null;
			for (String provider : new String[] { LocationManager.GPS_PROVIDER,
					LocationManager.NETWORK_PROVIDER }) {
				if (fix == null && locationManager.isProviderEnabled(provider)) {
					fix = locationManager.getLastKnownLocation(provider);
				}
			}
			if (fix != null) {
				location = fix;
				latitude = fix.getLatitude();
				longitude = fix.getLongitude();
				canGetLocation = true;
			}
		} catch (Exception e) {
			Log.w("GPSTracker", e.toString());
		}
		return location;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
