/*
 * Shows a map centred on the device location, or on a fixed fallback point when no location is
 * available, and draws portal markers loaded from a remote JSON endpoint. onCreateView reads
 * preferences, sets up the autocomplete search box, starts JSONParse, and puts camera, info-window
 * and search listeners on the shared googleMap. JSONParse fills the paired lists positions and
 * pptitle, which the camera listener drains as points come into view, and keeps full copies in
 * allpositions and alltitle for search. Tapping a marker's info window offers navigation, a web
 * map link, sharing and, when tos is 1, a watch request sent through startaddwatch and
 * insertevent.
 */
package pages;

import adapter.Farmen;
import adapter.JsonParser;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import helper.GPSTracker;
import helper.Portalsuche;
import helper.SaveList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import px.achter.doodle.R;

/**
 * setRetainInstance(true) in onCreateView keeps this instance across activity recreation, so
 * fields such as the marker lists and preference values survive while the view is inflated again.
 */
public class Map extends Fragment {

	ProgressDialog dialog;
	/**
	 * Parsed from the string preference "tos" with default "0"; only the value 1 adds the fourth
	 * info-window action, which sends a watch request.
	 */
	private int tos;
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;

	private GoogleMap googleMap;

	static int omNotifCount = 0;
	static int mNotifCount = 0;
	Context thiscontext;
	ProgressDialog preload = null;
	public AsyncTask<String, Integer, String> getmarkertask = null;
	String ingame, rechte, myfavs, lat1, lng1;
	int rechteint;
	int farmer, planer;
	SaveList tinydb;
	Farmen adapter;
	TextView headline;
	ViewGroup root;
	private TabActivity mClass;
	TextView loading;
	Button edit;
	ProgressBar pbHeaderProgress;
	Typeface type;
	ProgressBar psuche;
	AutoCompleteTextView portalsuche;
	/**
	 * Coordinates not yet drawn; entry i pairs with pptitle.get(i), and the camera listener
	 * removes both at the same index, so the two lists must always stay the same length.
	 */
	private List<LatLng> positions;
	/**
	 * Stays null until JSONParse finishes, and the camera listener treats null as "titles not
	 * loaded yet".
	 */
	private List<String> pptitle;
	/**
	 * Full copies of the loaded coordinates and titles; these are never drained, so the search box
	 * can look up any portal by its title index.
	 */
	private List<LatLng> allpositions;
	private List<String> alltitle;

	// Marker endpoint
	private static String url = "http://portal-api.example/_apis/_ingress/_api/_3lev8/3_getmarker_json.php";

	// JSON Node names
	private static final String TAG_USER = "user";
	private static final String TAG_NAME = "name";
	private static final String TAG_EMAIL = "email";
	private static final String TAG_ID = "id";
	/**
	 * Holds the "mng" array from the most recent JSONParse result.
	 */
	JSONArray user = null;

	/**
	 * The context is ignored and no arguments are set, so getArguments returns null and
	 * onCreateView skips the target-marker branch.
	 */
	public static Fragment newInstance(Context context) {
		Map fragment = new Map();
		return fragment;
	}

	/**
	 * Camera centre used for the first zoom, taken from GPS or from the fallback point.
	 */
	LatLng coordinate;
	private String error;
	/**
	 * Kept so onDestroy can cancel a watch request that is still running.
	 */
	private AsyncTask<String, Integer, Boolean> addwatch;
	/**
	 * Sent to the marker endpoint by JSONParse, so they must be set in onCreateView before that
	 * task starts.
	 */
	double lat = 0.0;
	double lng = 0.0;

	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available; a null NetworkInfo counts as offline.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Application context, used below only to load the font asset.
		thiscontext = this.getActivity().getApplicationContext();

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_pmap, null);
		this.setRetainInstance(true);
		setHasOptionsMenu(true);

		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();
		// parseInt throws NumberFormatException if the stored string is not a number.
		tos = Integer.parseInt(globalsp.getString("tos", "0"));

		// Null when the fragment comes from newInstance; otherwise expected to carry a "uri"
		// string.
		Bundle data = getArguments();

		portalsuche = (AutoCompleteTextView) root.findViewById(R.id.portalsuche);
		portalsuche.setAdapter(new Portalsuche(getActivity(), R.layout.list_autotextort));
		psuche = (ProgressBar) root.findViewById(R.id.pb_loading_indicator);
		psuche.setVisibility(View.GONE);
		portalsuche.setVisibility(View.GONE);
		// onTextChanged hides the spinner and afterTextChanged shows it again, so after every edit
		// the spinner is visible until a suggestion is picked.
		portalsuche.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				psuche.setVisibility(View.GONE);

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				psuche.setVisibility(View.VISIBLE);

			}
		});
		portalsuche.setHintTextColor(Color.parseColor("#ffffff"));
		// Suggestions look like "title @pos lat,lng". For example "Brunnen @pos 53.5, 9.9" splits
		// into "Brunnen" and " 53.5, 9.9", and the second part splits again on the comma into two
		// values that are trimmed before parsing.
		portalsuche.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {

				portalsuche.clearFocus();

				String str = (String) adapter.getItemAtPosition(position);
				String[] separated = str.split(" @pos");

				portalsuche.setText(separated[0]);

				// indexOf returns -1 for unknown titles, so the contains check must pass before
				// allpositions.get(ix) is used.
				int ix = alltitle.indexOf(separated[0]);
				try {
					if (alltitle.contains(separated[0])) {

						LatLng positionxx = allpositions.get(ix);
						// ZOOM
						CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(positionxx, 14);
						googleMap.animateCamera(yourLocation);

						// ZEICHNE MARKER
						Marker markerx = googleMap
								.addMarker(new MarkerOptions().position(positionxx).title(separated[0])
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markermini)));
						markerx.showInfoWindow();
						psuche.setVisibility(View.GONE);
					} else {
						// GET LatLng
						String[] separated2 = separated[1].split(",");
						double lat1 = Double.parseDouble(separated2[0].trim());
						double lng1 = Double.parseDouble(separated2[1].trim());
						LatLng positionx = new LatLng(lat1, lng1);

						// ZOOM
						CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(positionx, 14);
						googleMap.animateCamera(yourLocation);

						// ZEICHNE MARKER
						googleMap.addMarker(new MarkerOptions().position(positionx).title(separated[0])
								.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markermini)));
						psuche.setVisibility(View.GONE);
						Toast.makeText(getActivity(),
								"Das Portal " + str + " ist zu weit von deinem Standort entfernt.", Toast.LENGTH_SHORT)
								.show();
					}

				} catch (Exception e) {
					Log.e("refresh", e.toString());
				}
			}
		});

		lat1 = "";
		lng1 = "";

		// GPS - tracker
		GPSTracker mGPS = new GPSTracker(getActivity());
		// When no location can be read, the fixed coordinate below is used for both the endpoint
		// query and the first camera centre.
		if (mGPS.canGetLocation) {
			mGPS.getLocation();

			lat = mGPS.getLatitude();
			lng = mGPS.getLongitude();

			coordinate = new LatLng(lat, lng);
		} else {
			lat = 53.562331;
			lng = 9.949266;
			coordinate = new LatLng(53.562331, 9.949266);
		}

		// Mapmarker laden
		tinydb = new SaveList(getActivity());
		// Starts with the list saved under "portalealle"; JSONParse replaces it once the endpoint
		// answers.
		positions = tinydb.getListLatLng("portalealle");
		type = Typeface.createFromAsset(thiscontext.getAssets(), "fonts/Coda.ttf");

		pbHeaderProgress = (ProgressBar) root.findViewById(R.id.pbHeaderProgress);

		Log.w("XXXXXX", "addMarkers time: " + positions);

		// The same "rechte" preference is read both as an int and as a string; parseInt throws if
		// it is not numeric.
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
		farmer = globalsp.getInt("farmer", -1);
		planer = globalsp.getInt("planer", -1);
		ingame = globalsp.getString("ingame", "anonymus");
		rechte = globalsp.getString("rechte", "-1");
		error = "keiner";

		// If initilizeMap leaves googleMap null, animateCamera throws, the catch swallows it, and
		// JSONParse is never started.
		try {
			// Loading map
			initilizeMap();

			// ZOOM
			CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 14);
			googleMap.animateCamera(yourLocation);

			// OPTIONVE EINSTELLUNGEN
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
			googleMap.getUiSettings().setCompassEnabled(true);
			googleMap.setIndoorEnabled(true);
			googleMap.setMyLocationEnabled(true);

			// LOAD MARKER
			new JSONParse().execute();

		} catch (Exception e) {
			e.printStackTrace();
		}
		// Without a map none of the listeners can be attached, so the bare view is returned.
		if (googleMap == null) {
			return root;
		}

		// Marker nur im sichtbaren Bereich zeichnen
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				// Portal-Titel noch nicht geladen
				if (pptitle == null) {
					return;
				}

				long start = SystemClock.uptimeMillis();

				Projection projection = googleMap.getProjection();
				int count = 0;

				LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

				// Walks backwards so remove(i) only shifts entries already visited. With three
				// entries, removing index 2 leaves indices 0 and 1 valid for the next steps.
				// Removing each drawn point means it gets a marker only once, however often the
				// camera moves.
				for (int i = positions.size() - 1; i >= 0; i--) {
					LatLng position = positions.get(i);
					String pptitlex = pptitle.get(i);
					if (bounds.contains(position)) {
						googleMap.addMarker(
								new MarkerOptions().position(position).title(pptitlex).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markermini)));
						positions.remove(i);
						pptitle.remove(i);
						count++;
					}
				}

				long end = SystemClock.uptimeMillis();

				Log.w("XXXXXX", "addMarkers time: " + (end - start) + ", added: " + count);

			}
		});

		// "uri" holds "lat,lng", for example "53.5,9.9", which gives two doubles; the camera is
		// moved there and then zoomed to 15.
		if (data != null) {
			// Zielkoordinaten aus den Argumenten

			String uri = data.getString("uri");
			String[] separated = uri.split(",");
			Double ziel = Double.valueOf(separated[0]);
			Double ziel2 = Double.valueOf(separated[1]);

			LatLng zielpoint = new LatLng(ziel, ziel2);
			googleMap.addMarker(new MarkerOptions().title("Zielportal").position(new LatLng(ziel, ziel2))
					.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
			googleMap.moveCamera(CameraUpdateFactory.newLatLng(zielpoint));
			googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));

		}

		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(final Marker marker) {

				// The default menu has three entries; only with tos == 1 is there a fourth entry,
				// so case 3 below can only be chosen then.
				CharSequence[] linksx = { "Navigation zum Portal", "Intel Link", "Portal Teilen" };
				if (tos == 1) {
					linksx = new CharSequence[] { "Navigation zum Portal (Maps/HVV)", "auf der Intel anzeigen",
							"Portal Teilen", "Portal Beobachten" };

				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

				builder.setTitle("Action wählen");

				builder.setItems(linksx, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The 'which' argument contains the index position
						// of the selected item

						switch (which) {
						// Offers two routes: the positive button opens a geo: intent, and the
						// negative button copies the street address and launches a transit app.
						case 0:
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setMessage("Zum Portal mit dem Auto (Maps) oder mit dem HVV fahren.")
									.setTitle("Navigation zum Portal").setCancelable(true).setPositiveButton("mit Maps",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {

													Toast.makeText(getActivity(), marker.getTitle(), 1000).show();
													double dlat = marker.getPosition().latitude;
													double dlon = marker.getPosition().longitude;
													// Builds a query URI such as
													// "geo:0,0?q=53.5,9.9&z=16 (Title)", so any
													// installed map app can show the point at zoom 16
													// with the marker title as its label.
													Intent i = new Intent(android.content.Intent.ACTION_VIEW,
															Uri.parse("geo:0,0?q=" + dlat + "," + dlon + "&z=16"
																	+ " (" + marker.getTitle() + ")"));

													startActivity(i);

												}
											});
							builder.setNegativeButton("HVV", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {

									double dlat = marker.getPosition().latitude;
									double dlon = marker.getPosition().longitude;
									// Stays null when the geocoder finds no address or throws, and
									// the clipboard text is built from whatever post holds.
									String post = null;
									Address address = null;
									Geocoder code = new Geocoder(getActivity());
									try {
										// Asks for at most one result, and only its first address
										// line is used.
										List<Address> addresses = code.getFromLocation(dlat, dlon, 1);
										if (addresses.size() > 0) {
											address = new Address(Locale.getDefault());
											post = addresses.get(0).getAddressLine(0);
										}
									} catch (Exception e) {
										Log.d("Error", e.toString());

									}

									ClipboardManager clipboard = (ClipboardManager) getActivity()
											.getSystemService(Context.CLIPBOARD_SERVICE);
									ClipData clip = ClipData.newPlainText("Copied", post);
									clipboard.setPrimaryClip(clip);

									Toast.makeText(getActivity(), "Adresse wurde in die Zwischenablage kopiert",
											5000).show();
									// getLaunchIntentForPackage returns null when that package is
									// not installed, so the activity is started only if it was
									// found.
									Intent LaunchIntent = getActivity().getPackageManager()
											.getLaunchIntentForPackage("de.eos.uptrade.android.fahrinfo.hamburg");
									if (LaunchIntent != null) {
										startActivity(LaunchIntent);
									}

								}
							});
							AlertDialog alert = builder.create();
							alert.show();

							break;
						// Opens the web intel map centred on the marker at zoom 17, with that
						// point also passed as pll.
						case 1:
							Toast.makeText(getActivity(), "clicked 2", Toast.LENGTH_SHORT).show();

							double dlat = marker.getPosition().latitude;
							double dlon = marker.getPosition().longitude;
							Intent i = new Intent(android.content.Intent.ACTION_VIEW);
							i.setData(Uri
									.parse("https://ingress.com/intel?ll=" + dlat + "," + dlon + "&z=17&pll=" + dlat
											+ "," + dlon));
							startActivity(i);

							break;
						case 2: // TEILEN

							Toast.makeText(getActivity(), "clicked 3", Toast.LENGTH_SHORT).show();

							String title = marker.getTitle();

							double dlat2 = marker.getPosition().latitude;
							double dlon2 = marker.getPosition().longitude;
							// If geocoding fails, string concatenation below turns the null into
							// the text "null" on the address line.
							String post2 = null;
							Address address = null;
							Geocoder code = new Geocoder(getActivity());
							try {
								List<Address> addresses = code.getFromLocation(dlat2, dlon2, 1);
								if (addresses.size() > 0) {
									address = new Address(Locale.getDefault());
									post2 = addresses.get(0).getAddressLine(0);
								}
							} catch (Exception e) {
								Log.d("Error", e.toString());

							}

							String ptitel = "Portal: " + title + "\n";
							String paddresse = "Adresse: " + post2 + "\n";

							String purl = "Intel: https://www.ingress.com/intel?ll="
									+ marker.getPosition().latitude + "," + marker.getPosition().longitude + "&z=17";

							// The shared text has three lines: "Portal: title", "Adresse: address"
							// and "Intel: link at zoom 17".
							post2 = ptitel + paddresse + purl;

							final Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);

							intent2.setType("text/plain");
							intent2.putExtra(android.content.Intent.EXTRA_TEXT, post2);

							startActivity(
									Intent.createChooser(intent2, "Teilen über..."));

							break;
						case 3: // ADD TO WATCH

							// Sends the position as a "lat,lng" string together with the marker
							// title; both go to insertevent through the task's constructor.
							String locid = marker.getPosition().latitude + "," + marker.getPosition().longitude;

							String nameid = marker.getTitle();

							try {
								// execute() passes no parameters because the task reads the values
								// stored by its constructor.
								addwatch = new startaddwatch(locid, nameid).execute();
							} catch (Exception e) {
								e.printStackTrace();
							}

							break;
						}

					}
				});
				builder.create().show();
			}
		});

		return root;
	}

	/**
	 * function to load map if not already loaded
	 * */
	private void initilizeMap() {
		// The map is fetched only when no reference is held; the MapFragment is looked up by
		// R.id.map in the activity's framework fragment manager, and getMap may still return null.
		if (googleMap == null) {
			googleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map)).getMap();

			// check if map is created successfully or not
			if (googleMap == null) {
				Toast.makeText(getActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Posts the form fields portalname, portalgps and gid; gid comes from preferences with the
	 * default "anonymus". The response is not read, and any method call that returns gives true.
	 */
	Boolean insertevent(String locid, String nameid) {

		// Loosens the thread policy so StrictMode does not reject the network call on whichever
		// thread runs it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String validuser = globalsp.getString("gid", "anonymus");

		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost("https://portal-api.example/_apis/_ingress/_api/_3lev8/3_addwatch.php");

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("portalname", nameid));
			nameValuePairs.add(new BasicNameValuePair("portalgps", locid));
			nameValuePairs.add(new BasicNameValuePair("gid", validuser));

			// Absenden des Requests
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			httpclient.execute(httppost);

		} catch (IOException e) {
			// Fehler werden ignoriert
		}

		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetches the map again if onDestroyView cleared the reference.
		initilizeMap();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// remove menus
		menu.removeItem(R.id.othertask);
		menu.removeItem(R.id.admintask);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the map reference and removes the MapFragment, so the next view setup goes
		// through initilizeMap's lookup from scratch.
		googleMap = null;

		MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map);
		if (mapFragment != null) {
			getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commit();
		}
	}

	@Override
	public void onDestroy() {

		// Cancels running tasks so their callbacks do not touch a destroyed fragment; cancel(true)
		// also interrupts the worker thread.
		if (getmarkertask != null) {
			getmarkertask.cancel(true);
			Log.i("getmarkertask", "onDestroy");
		}

		if (addwatch != null) {
			addwatch.cancel(true);
			Log.i("addwatch", "onDestroy");
		}

		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Reloads the default preferences; the editor in globaleditor is not rebuilt here.
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	/**
	 * Downloads the portal list off the UI thread, then fills the marker lists on the UI thread
	 * while a progress dialog is shown.
	 */
	private class JSONParse extends AsyncTask<String, String, JSONObject> {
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

			// Getting JSON from URL
			JSONObject json = jParser.getJSONFromUrl2(url, Double.toString(lat), Double.toString(lng));
			return json;

		}

		@Override
		protected void onPostExecute(JSONObject json) {

			try {
				// Getting JSON Array

				user = json.getJSONArray("mng");
				// New lists replace the ones loaded from SaveList; pptitle becoming non-null is
				// what lets the camera listener start drawing.
				pptitle = new ArrayList<String>();
				positions = new ArrayList<LatLng>();
				double lat;
				double lng;
				
				long start = SystemClock.uptimeMillis();
				
				for (int i = 0; i < user.length(); i++) {
					JSONObject e = user.getJSONObject(i);
					String point = e.getString("title");
					lat = Double.parseDouble(e.getString("lat"));
					lng = Double.parseDouble(e.getString("lon"));
					LatLng position = new LatLng(lat, lng);
					positions.add(position);
					pptitle.add(point);
					
				}
				// The copies are taken before any camera move drains positions and pptitle, so
				// search can still see every portal.
				alltitle = new ArrayList<String>(pptitle);
				allpositions = new ArrayList<LatLng>(positions);
				
				long end = SystemClock.uptimeMillis();
				
				
				Log.w("XXX", "generate time: "+ (end - start));

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even after a JSONException, so the search box appears and the dialog closes in
			// both cases.
			portalsuche.setVisibility(View.VISIBLE);
			pDialog.dismiss();
		}
	}

	/**
	 * Sends one watch request for the given "lat,lng" string and portal name, showing a progress
	 * dialog while it runs.
	 */
	public class startaddwatch extends AsyncTask<String, Integer, Boolean> {
		String locid, nameid;
		HttpResponse response;

		public startaddwatch(String locationid, String ppname) {
			locid = locationid;
			nameid = ppname;
		}

		@Override
		protected void onPreExecute() {

			// Uses the outer class's dialog field, so a second task started before this one
			// finishes replaces the reference.
			dialog = new ProgressDialog(getActivity());
			dialog.setMessage("Portal wird zu deiner Watchlist hinzugefügt ");
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Checks for cancellation once, before the request; once insertevent starts it runs to
			// the end.
			return (isCancelled()) ? false : (insertevent(locid, nameid));

		}

		@Override
		protected void onCancelled() {
			Log.i("startaddwatch", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			FragmentManager fm = getFragmentManager();
			// On success the dialog is closed and the fragment back stack is popped, which leaves
			// this screen; otherwise only the dialog is closed.
			if (result == true) {
				dialog.dismiss();
				fm.popBackStack();
				Log.i("Key", "done");

			} else {
				dialog.dismiss();
				Log.i("Key", "failed");

			}

		}
	}

}
