/*
 * Shows a Google map centred on the device's location, loads portal points from a JSON endpoint
 * and adds markers lazily as the camera moves. onCreateView reads the user settings, moves the
 * camera to zoom 14 and starts JSONParse. That task fills the shared positions and pptitle lists,
 * which the camera-change listener then consumes. Each time the camera settles, points inside the
 * visible bounds become markers and are removed from both lists, so each point is drawn once. The
 * two lists must stay the same length and in the same order, because the listener pairs them by
 * index.
 */
package pages;

import adapter.Farmen;
import adapter.JsonParser;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import helper.GPSTracker;
import helper.SaveList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import px.achter.doodle.R;

public class CopyOfMap extends Fragment {

	String rechte;
	int rechteint;
	int farmer;
	int planer;
	String ingame;
	SaveList tinydb;

	private GoogleMap googleMap;
	TextView headline;
	Button edit;
	ProgressDialog preload = null;

	public AsyncTask<String, Integer, String> getmarkertask = null;
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	ProgressBar pbHeaderProgress;

	TextView loading;
	Typeface type;
	String myfavs;
	Farmen adapter;
	Context thiscontext;

	double lat = 0;
	double lng = 0;
	LatLng coordinate;

	/**
	 * Endpoint read by JSONParse; the response is expected to hold a "mng" array of objects with
	 * title, lat and lon.
	 */
	private static String url = "https://api.backend.example/_apis/_ingress/_api/_3lev8/3_getmarker_json.php";

	private static final String TAG_USER = "user";
	private static final String TAG_ID = "id";
	private static final String TAG_NAME = "name";
	private static final String TAG_EMAIL = "email";

	String lat1;
	String lng1;

	private String error;

	JSONArray user = null;

	private TabActivity mClass;
	ViewGroup root;

	// Markers for map
	private List<LatLng> positions;
	/**
	 * Titles paired by index with positions. The field stays null until JSONParse finishes, and
	 * the camera listener does nothing until then.
	 */
	private List<String> pptitle;

	public CopyOfMap() {
	}

	public static Fragment newInstance(Context context) {
		CopyOfMap f = new CopyOfMap();

		return f;
	}

	static int mNotifCount = 0;
	static int omNotifCount = 0;

	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available. getActivity() must be non-null, so call this only while the fragment is attached.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			return true;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The application context is used for loading the font asset below.
		thiscontext = getActivity().getApplicationContext();
		root = (ViewGroup) inflater.inflate(R.layout.fragment_pmap, null);
		// Retaining the instance keeps the marker lists and fields across configuration changes
		// instead of rebuilding them.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();

		lat1 = "";
		lng1 = "";

		// gps
		GPSTracker mGPS = new GPSTracker(getActivity());

		// When the tracker can give a fix, its latitude and longitude become the first camera
		// target; otherwise the fixed default position below is used.
		if (mGPS.canGetLocation) {
			mGPS.getLocation();
			lat = mGPS.getLatitude();
			lng = mGPS.getLongitude();

			coordinate = new LatLng(lat, lng);
		} else {
			// No location available, fall back to a default position
			coordinate = new LatLng(53.562331, 9.949266);
		}


		// get Markers from disk
		tinydb = new SaveList(getActivity());
		// Positions saved under "portalealle" seed the list. The listener ignores them while
		// pptitle is null, and JSONParse replaces this list with the server data.
		positions = tinydb.getListLatLng("portalealle");

		//================ load font

		type = Typeface.createFromAsset(thiscontext.getAssets(),
				"fonts/Coda.ttf");
		// ===================== Prgressbar
		pbHeaderProgress = (ProgressBar) root.findViewById(R.id.pbHeaderProgress);




		Log.w("XXXXXX", "addMarkers time: " + positions);
		
		// The stored "rechte" value must be an integer string; the default "-1" parses to -1.
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
		farmer = globalsp.getInt("farmer", -1);
		planer = globalsp.getInt("planer", -1);
		ingame = globalsp.getString("ingame", "anonymus");
		rechte = globalsp.getString("rechte", "-1");
		error = "keiner";

		// If initilizeMap leaves googleMap null, animateCamera throws, the catch below logs it,
		// and JSONParse is never started.
		try {
			// Loading map

			initilizeMap();

			// Moves the camera to the GPS or default coordinate at zoom level 14.
			CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(
					coordinate, 14);
			googleMap.animateCamera(yourLocation);					

			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.setIndoorEnabled(true);
			googleMap.setMyLocationEnabled(true);

			new JSONParse().execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a map there is nothing to attach the listener to, so the bare layout is
		// returned.
		if (googleMap == null) {
			return root;
		}
		
		// Only add markers that are inside the visible region
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			@Override
			public void onCameraChange(CameraPosition cameraPosition){
				// Portal titles not loaded yet
				if (pptitle == null) {
					return;
				}
				long time1 = SystemClock.uptimeMillis();
				int count = 0;
				Projection projection = googleMap.getProjection();
				LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
				// Iterates from the end so removing index i doesn't shift entries still to be
				// visited. For example, with three points where index 1 is visible, removing it
				// moves index 2 down to 1, which was already checked.
				for (int i = positions.size() - 1; i >= 0; i--) {
					LatLng position = positions.get(i);
					String pptitlex = pptitle.get(i);
					if (bounds.contains(position)) {
						googleMap.addMarker(new MarkerOptions().position(position).title(pptitlex).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markermini)));
						// Removing the point and its title together keeps the lists aligned and
						// stops the same point from being added again on the next camera change.
						positions.remove(i);
						pptitle.remove(i);
						count++;
					}
				}
				long time2 = SystemClock.uptimeMillis();
				// Elapsed milliseconds spent adding markers during this camera change.
				long time3 = time2 - time1;
				Log.w("XXXXXX", "addMarkers time: " + time3 + ", added: " + count);
			}
		});

	
		return root;

	}




	/**
	 * function to load map. If map is not created it will create it for you
	 * */
	private void initilizeMap() {
		// The map is looked up only once; later calls, such as the one from onResume, keep the
		// existing instance. The MapFragment is found through the activity's fragment manager, so
		// it must be in the activity's layout.
		if (googleMap == null) {
			googleMap = ((MapFragment) getActivity().getFragmentManager()
					.findFragmentById(R.id.map)).getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getActivity(),
						"Sorry! unable to create maps", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();


		initilizeMap();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Hides these two activity menu items while this page is shown.
		menu.removeItem(R.id.othertask);
		menu.removeItem(R.id.admintask);

	}

	/** Called when the fragment is destroyed */
	@Override
	public void onDestroy() {

		// Cancel marker task
		if (getmarkertask != null) {
			// Passing true interrupts the task's thread if it is still running.
			getmarkertask.cancel(true);
			Log.i("getmarkertask", "onDestroy");
		}

	super.onDestroy();
	}





	/*
	 * Reloads the default shared preferences.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		 globalsp =
		 PreferenceManager.getDefaultSharedPreferences(getActivity());

	}

	/**
	 * Async Task to load the portal markers
	 * */
	private class JSONParse extends AsyncTask<String, String, JSONObject> {
		/**
		 * Shown before the request starts and dismissed after parsing, so the user sees progress
		 * while the download runs.
		 */
		private ProgressDialog pDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Portale werden geladen ...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(true);
			pDialog.show();
		}

		@Override
		protected JSONObject doInBackground(String... args) {
			JsonParser jParser = new JsonParser();
			// Runs on the background thread, so the network request stays off the UI thread.
			JSONObject json = jParser.getJSONFromUrl(url);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {

				// Each entry must have "title", "lat" and "lon"; lat and lon come as strings and
				// are parsed to double.
				user = json.getJSONArray("mng");

				// The new lists replace the positions loaded from disk, so only server points
				// remain. Once pptitle is non-null, the next camera change starts adding markers.
				pptitle = new ArrayList<String>();
				positions = new ArrayList<LatLng>();
				long time1 = SystemClock.uptimeMillis();
				for (int i = 0; i < user.length(); i++) {
					JSONObject e = user.getJSONObject(i);
					String point = e.getString("title");
					double lat1 = Double.parseDouble(e.getString("lat"));
					double lng1 = Double.parseDouble(e.getString("lon"));
					LatLng position = new LatLng(lat1, lng1);
					positions.add(position);
					pptitle.add(point);
				}
				long time2 = SystemClock.uptimeMillis();
				long time3 = time2 - time1;
				// Elapsed milliseconds spent building the lists.
				Log.w("XXX","generate time: " + time3);
				

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			// Placed outside the try, so the dialog is also dismissed after a JSONException.
			pDialog.dismiss();
		}
	}

}
