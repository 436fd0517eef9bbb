/*
 * Shows a map fragment that centres on the device location, downloads nearby portals for that
 * position and adds their markers lazily as the camera moves. onCreateView wires everything up: it
 * acquires the map through initilizeMap, starts JSONParse, and registers listeners for camera
 * changes, marker info windows, the search field and the refresh button. JSONParse fills the
 * parallel pending lists positions/pptitle and their full copies alltitle/allpositions; the camera
 * listener drains the pending lists, while the search uses the full copies. Tapping a marker's
 * info window offers navigation, an external map link, sharing and, when tos is 1, adding the
 * portal to a watchlist through startaddwatch and insertevent. onDestroyView and onResume reset
 * and re-acquire the map reference so a recreated view gets a fresh map.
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
import android.widget.ImageButton;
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

public class Map_8 extends Fragment {
    /**
     * Endpoint queried by JSONParse through JsonParser.getJSONFromUrl2 together with the current
     * lat/lng.
     */
    private static String url = "http://portal-api.example/_apis/_ingress/_api/_3lev8/3_getmarker8_json.php";
    Context thiscontext;
    ProgressDialog preload=null;
    ViewGroup root;
    /**
     * Cancelled in onDestroy when set; nothing shown in this class assigns it.
     */
    public  AsyncTask<String, Integer, String> getmarkertask = null;
    int farmer,planer;
    static int mNotifCount=0,omNotifCount=0;
    /**
     * Parsed from the "tos" preference; only the value 1 unlocks the fourth "watch" entry in the
     * marker action menu.
     */
    private int tos;
    /**
     * Position sent to the portal endpoint; filled from GPS or the fixed fallback in onCreateView.
     */
    double lat=0,lng=0;
    Button edit;
    TextView headline,loading;
    String ingame;
    Typeface type;
    JSONArray user = null;
    ProgressBar pbHeaderProgress;
    public SharedPreferences globalsp;
    public SharedPreferences.Editor globaleditor;

    Farmen adapter;
    LatLng coordinate;
    int rechteint;
    String myfavs;
    SaveList tinydb;
    /**
     * Pending portals not yet drawn, parallel by index with pptitle; the camera listener removes
     * entries once their markers are added.
     */
    private List<LatLng> positions;
    private List<String> pptitle;
    /**
     * Full copies of the loaded portals, kept unchanged so the search can still find portals that
     * the camera listener has already removed from the pending lists.
     */
    private List<LatLng> allpositions;
    private List<String> alltitle;
    private GoogleMap googleMap;
    String rechte,lat1,lng1;
    private String error;
    /**
     * Running watchlist task, kept so onDestroy can cancel it.
     */
    private AsyncTask<String, Integer, Boolean> addwatch;
    ProgressBar psuche;
    ProgressDialog dialog;
    AutoCompleteTextView portalsuche;
    ImageButton map8refresh;
    private TabActivity mClass;
    private static final String TAG_NAME = "name";
    private static final String TAG_EMAIL = "email";
    private static final String TAG_USER = "user";
    private static final String TAG_ID = "id";

    /**
     * The context argument is not used; the fragment gets no arguments here, so onCreateView sees
     * null data and adds no destination marker unless the caller sets a "uri" argument.
     */
    public static Fragment newInstance(Context context) {
        Map_8 f = new Map_8();
        return f;
    }


    /**
     * Reports true only when an active network exists and is both connected and available; a null
     * active network gives false.
     */
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager)getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
            return true;
        }
        return false;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Application context, used for loading the font asset so the lookup does not depend on
        // the activity.
        thiscontext = getActivity().getApplicationContext();
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_pmap8, null);
        // Retaining the instance keeps fields such as the loaded portal lists across configuration
        // changes while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        globaleditor = globalsp.edit();


        // Stored as a string preference; a value that is not an integer makes parseInt throw here.
        tos = Integer.parseInt(globalsp.getString("tos", "0"));
        Bundle data = getArguments();
        portalsuche = (AutoCompleteTextView) root.findViewById(R.id.portalsuche);
        portalsuche.setAdapter(new Portalsuche(this.getActivity(), R.layout.list_autotextort));
        psuche = (ProgressBar) root.findViewById(R.id.pb_loading_indicator);
        psuche.setVisibility(View.GONE);
        // The search box stays hidden until JSONParse has filled alltitle, then onPostExecute
        // makes it visible.
        portalsuche.setVisibility(View.GONE);
        map8refresh = (ImageButton) root.findViewById(R.id.map8refresh);

        // For each edit onTextChanged hides the spinner and afterTextChanged then shows it, so the
        // spinner ends up visible after typing until a suggestion is picked.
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
        // Moves the camera to a picked suggestion, using the stored position for loaded portals
        // and the coordinates embedded in the suggestion text for all others.
        portalsuche.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?>  parent, View view, int position, long id) {
                portalsuche.clearFocus();
                String str = (String) parent.getItemAtPosition(position);
                // Suggestions have the form "name @pos lat,lng"; for "Alpha @pos 53.5,9.9"
                // separated[0] is "Alpha" and separated[1] is " 53.5,9.9".
                String[] separated = str.split(" @pos");
                portalsuche.setText(separated[0]);
                int ix = alltitle.indexOf(separated[0]);
                try
                {
                    // A title in the loaded list means the portal is near the position sent to the
                    // server, so its stored coordinates are used and its info window is opened at
                    // once.
                    if (alltitle.contains(separated[0])) {
                        LatLng positionxx = allpositions.get(ix);
                        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(positionxx, 14);
                        googleMap.animateCamera(yourLocation);

                        Marker markerx = googleMap.addMarker(new MarkerOptions()
                                .position(positionxx)
                                .title(separated[0])
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markerminib)));
                        markerx.showInfoWindow();
                        psuche.setVisibility(View.GONE);
                    }
                    else {
                        // Continuing the example, " 53.5,9.9" splits into " 53.5" and "9.9", which
                        // are trimmed and parsed into the marker position.
                        String[] separated2 = separated[1].split(",");
                        double lat1 = Double.parseDouble(separated2[0].trim());
                        double lng1 = Double.parseDouble(separated2[1].trim());

                        LatLng positionx = new LatLng(lat1, lng1);
                        CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(positionx, 14);
                        googleMap.animateCamera(yourLocation);

                        googleMap.addMarker(new MarkerOptions().position(positionx).title(separated[0]).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markerminib)));
                        psuche.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "Das Portal "+str+" ist zu weit von deinem Standort entfernt.", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Parse errors, a suggestion without " @pos" and a missing map all end here
                    // and are only logged.
                    Log.e("refresh", e.toString());
                }
            }
        });

        lat1="";
        lng1="";
        // Uses the GPS fix when a location can be obtained, otherwise a fixed fallback coordinate,
        // so coordinate is never null below.
        GPSTracker mGPS = new GPSTracker(getActivity());
        if(mGPS.canGetLocation ){
            mGPS.getLocation();
            lat=mGPS.getLatitude();
            lng=mGPS.getLongitude();
            coordinate = new LatLng(lat,lng);
        }else{
            lat=53.562331;lng=9.949266;
            coordinate = new LatLng(lat,lng);
        }


        tinydb = new SaveList(getActivity());
        // Provisional pending list from the saved "portalealle" entry; JSONParse replaces it with
        // the server data when it finishes.
        positions = tinydb.getListLatLng("portalealle");
        type = Typeface.createFromAsset(thiscontext.getAssets(),"fonts/Coda.ttf");
        pbHeaderProgress =(ProgressBar) root.findViewById(R.id.pbHeaderProgress);
        Log.w("XXXXXX", "addMarkers time: " +positions);

        // The same "rechte" preference is kept both as int and as string; a non-numeric value
        // makes this parseInt throw.
        rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
        farmer = globalsp.getInt("farmer", -1);
        planer = globalsp.getInt("planer", -1);
        ingame = globalsp.getString("ingame", "anonymus");
        rechte = globalsp.getString("rechte", "-1");
        error = "keiner";


        // If the map cannot be created, the calls on googleMap throw, the exception is printed,
        // and the null check below returns the bare view without listeners.
        try {
            initilizeMap();
            CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 14);
            googleMap.animateCamera(yourLocation);
            googleMap.getUiSettings().setMyLocationButtonEnabled(true);
            googleMap.getUiSettings().setCompassEnabled(true);
            googleMap.setIndoorEnabled(true);
            googleMap.setMyLocationEnabled(true);
            new JSONParse().execute();

            } catch (Exception e) {
            e.printStackTrace();
        }
        if (googleMap == null) {
            return root;
        }

        // While pptitle is null (no portal data yet) nothing happens; afterwards each camera move
        // draws only the pending portals inside the visible bounds.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition arg0) {
                    // Portal titles not loaded yet
                    if (pptitle == null) {
                        return;
                    }

                    // Add markers only for portals now inside the visible region and drop them from the pending lists
                    long start = SystemClock.uptimeMillis();
                    int count = 0;
                    Projection projection = googleMap.getProjection();
                    LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;
                    // Iterating from the end lets positions.remove(i) and pptitle.remove(i) run in
                    // place without shifting the indexes still to be visited, keeping both lists
                    // aligned.
                    for (int i = positions.size()-1;i>=0;i--) {
                        LatLng position = positions.get(i);
                        String pptitlex = pptitle.get(i);
                        if (bounds.contains(position)) {
                            googleMap.addMarker(new MarkerOptions().position(position).title(pptitlex)
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_markerminib))
                            );
                            // Removing a drawn portal ensures each marker is added only once per
                            // load; a refresh clears the map and rebuilds the lists so all portals
                            // become pending again.
                            positions.remove(i);
                            pptitle.remove(i);
                            ++count;
                        }
                    }
                    long end = SystemClock.uptimeMillis();
                    Log.w("XXXXXX", "addMarkers time: " + (end - start) + ", added: " + count );
            }
        });


        // Optional destination passed as a "uri" argument of the form "lat,lng", e.g. "53.5,9.9"
        // gives the azure marker at 53.5, 9.9 with zoom 15.
        if (data != null) {
            String uri = data.getString("uri");
            String[] separated = uri.split(",");
            Double ziel = Double.valueOf(separated[0]);
            Double ziel2 = Double.valueOf(separated[1]);
            LatLng zielpoint = new LatLng(ziel, ziel2);
            googleMap.addMarker(new MarkerOptions().title("Zielportal").position(new LatLng(ziel, ziel2)).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(zielpoint));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(15));
        }

        // Builds an action menu for the tapped marker; the item index selects the case below, and
        // case 3 exists only in the four-entry menu shown when tos is 1.
        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(final Marker marker) {

                CharSequence[] linksx = {"Navigation zum Portal", "Intel Link", "Portal Teilen"};
                if (tos == 1) linksx = new CharSequence[]{"Navigation zum Portal (Maps/HVV)", "auf der Intel anzeigen", "Portal Teilen","Portal Beobachten"};

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle("Action wählen");
                builder.setItems(linksx, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The 'which' argument contains the index position
                        // of the selected item
                        switch (which) {
                            // Opens a second dialog whose two buttons choose between the geo
                            // intent and the address-to-clipboard path.
                            case 0:
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setMessage("Zum Portal mit dem Auto (Maps) oder mit dem HVV fahren.")
                                        .setTitle("Navigation zum Portal")
                                        .setCancelable(true)
                                        .setPositiveButton("mit Maps", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                Toast.makeText(getActivity(), marker.getTitle(), 1000).show();
                                                double dlat = marker.getPosition().latitude;
                                                double dlon = marker.getPosition().longitude;
                                                // A geo URI with a query "lat,lng" and the title in
                                                // parentheses lets any map app that handles geo
                                                // links show the marker position.
                                                Intent i = new Intent(android.content.Intent.ACTION_VIEW,
                                                        Uri.parse("geo:0,0?q=" + dlat + "," + dlon + "&z=16 (" + marker.getTitle() + ")"));
                                                startActivity(i);
                                            }
                                        });
                                builder.setNegativeButton("HVV", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        double dlat = marker.getPosition().latitude;
                                        double dlon = marker.getPosition().longitude;

                                        String post = null;
                                        final Geocoder code = new Geocoder(getActivity());
                                        try {
                                            // Reverse geocodes the marker and keeps the first
                                            // address line; with no result or an exception post
                                            // stays null and the clipboard receives that null
                                            // text.
                                            List<Address> addresses = code.getFromLocation(dlat, dlon, 1);
                                            if (addresses.size() > 0) {
                                                Address returnedAddress = new Address(Locale.getDefault());
                                                returnedAddress = addresses.get(0);

                                                post = returnedAddress.getAddressLine(0);
                                            }
                                        } catch (Exception e) {
                                            Log.d("Error", e.toString());
                                        }

                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Copied", post);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(getActivity(), "Adresse wurde in die Zwischenablage kopiert", 5000).show();

                                        // The external app is launched only when installed;
                                        // otherwise the address is still copied and nothing else
                                        // happens.
                                        Intent LaunchIntent = getActivity().getPackageManager().getLaunchIntentForPackage("de.eos.uptrade.android.fahrinfo.hamburg");
                                        if (LaunchIntent != null) {
                                            startActivity(LaunchIntent);
                                        }
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                break;
                            // Opens the web map link for the marker, using its coordinates both as
                            // map centre and as selected point at zoom 17.
                            case 1:
                                Toast.makeText(getActivity(), "clicked 2", Toast.LENGTH_SHORT).show();
                                double dlat = marker.getPosition().latitude;
                                double dlon = marker.getPosition().longitude;

                                Intent i = new Intent(android.content.Intent.ACTION_VIEW);
                                i.setData(Uri.parse("https://ingress.com/intel?ll="+dlat+","+dlon+"&z=17&pll="+dlat+","+dlon));
                                startActivity(i);
                                break;
                            // Shares three lines as plain text: title, reverse-geocoded address
                            // (shown as "null" when lookup fails) and a web map link built from
                            // the marker position.
                            case 2:
                                Toast.makeText(getActivity(), "clicked 3", Toast.LENGTH_SHORT).show();
                                final double dlat2 = marker.getPosition().latitude;
                                final double dlon2 = marker.getPosition().longitude;

                                String post = null;
                                final Geocoder code = new Geocoder(getActivity());
                                try {
                                    List<Address> addresses = code.getFromLocation(dlat2, dlon2, 1);
                                    if (addresses.size() > 0) {
                                        Address returnedAddress = new Address(Locale.getDefault());
                                        returnedAddress = addresses.get(0);

                                        post = returnedAddress.getAddressLine(0);
                                    }
                                } catch (Exception e) {
                                    Log.d("Error", e.toString());
                                }

                                String ptitel = "Portal: "+ marker.getTitle()+"\n";
                                String paddresse = "Adresse: "+ post +"\n";
                                String purl = "Intel: https://www.ingress.com/intel?ll="+marker.getPosition().latitude+","+marker.getPosition().longitude+"&z=17";
                                post = ptitel+paddresse+purl;
                                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, post);
                                startActivity(Intent.createChooser(intent, "Teilen über..."));
                                break;
                            // Sends "lat,lng" and the marker title to the watchlist task; the task
                            // handle is kept in addwatch for cancellation in onDestroy.
                            case 3:
                                try {
                                    addwatch = new startaddwatch(marker.getPosition().latitude+","+marker.getPosition().longitude,marker.getTitle()).execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Refresh re-acquires the map if needed and reloads portals; JSONParse clears the map
        // first, so markers are redrawn by the camera listener from the new lists.
        map8refresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    initilizeMap();
                    new JSONParse().execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        return root;
    }
    /**
     * Looks up the map only while googleMap is null, so repeated calls are cheap; the MapFragment
     * is searched in the activity's fragment manager, not this fragment's child manager.
     */
    private void initilizeMap() {

        if (googleMap == null) {
            googleMap = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map8)).getMap();
            if (googleMap == null) {
                Toast.makeText(getActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the portal name, its "lat,lng" string and the "gid" preference (default "anonymus") as
     * form fields to the watchlist endpoint; the response body is not read.
     */
    Boolean insertevent(String locid,String nameid) {

        // Allows network calls on whatever thread runs this; it is invoked from
        // startaddwatch.doInBackground.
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

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpclient.execute(httppost);


        } catch (IOException e) {

        }
        // An IOException is swallowed above, so this returns true on every path and startaddwatch
        // always takes its success branch.
        return true;
    }

    /**
     * Loads the portal list for lat/lng: the map is cleared and a dialog shown on the UI thread,
     * the request runs in the background, and onPostExecute rebuilds the portal lists.
     */
    private class JSONParse extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog pDialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing removes markers from a previous load, including search and destination
            // markers, before new data arrives.
            googleMap.clear();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Portale werden geladen ...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }
        @Override
        protected JSONObject doInBackground(String... args) {
            JsonParser jParser = new JsonParser();
            // Coordinates are sent as decimal strings, e.g. 53.5 becomes "53.5".
            JSONObject json = jParser.getJSONFromUrl2(url, Double.toString(lat),Double.toString(lng));
            return json;
        }
        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // The "mng" array holds objects with "title" and "latlon"; each new pair of lists
                // replaces the previous load instead of appending.
                user = json.getJSONArray("mng");
                pptitle = new ArrayList<>();
                positions = new ArrayList<>();

                long start = SystemClock.uptimeMillis();


                for (int i = 0; i < user.length(); i++) {
                    JSONObject e = user.getJSONObject(i);
                    String point = e.getString("title");
                    String latx = e.getString("latlon");
                    // "latlon" must be "lat,lng", e.g. "53.55,9.99" becomes LatLng(53.55, 9.99);
                    // no markers are drawn here, the camera listener adds them on its next run.
                    String[] lats = latx.split(",");
                    double lat1 = Double.parseDouble(lats[0]);
                    double lng1 = Double.parseDouble(lats[1]);

                    LatLng position = new LatLng(lat1, lng1);
                    positions.add(position);
                    pptitle.add(point);

                }
                // Copies are taken after the loop so search keeps the full set even as the camera
                // listener empties the pending lists.
                alltitle = new ArrayList<>(pptitle);
                allpositions = new ArrayList<>(positions);

                long end = SystemClock.uptimeMillis();
                Log.w("XXX", "generate time: " + (end - start));


            } catch (JSONException e) {
                e.printStackTrace();
            }
                // The search box is shown and the dialog dismissed even when the JSON could not be
                // read completely.
                portalsuche.setVisibility(View.VISIBLE);
            pDialog.dismiss();
        }
    }
    /**
     * Re-acquires the map after onDestroyView set googleMap to null.
     */
    @Override
    public void onResume() {
        super.onResume();
        initilizeMap();

    }

    /**
     * Removes the othertask and admintask items from the options menu while this fragment takes
     * part in it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.removeItem(R.id.othertask);
        menu.removeItem(R.id.admintask);
    }

    /**
     * The map reference is dropped so initilizeMap fetches a new one, and the MapFragment is
     * removed because it lives in the activity's fragment manager and would otherwise stay after
     * this view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        googleMap = null;
        {
            MapFragment mapFragment = (MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map8);
            if (mapFragment != null) {
                getActivity().getFragmentManager().beginTransaction().remove(mapFragment).commit();
            }
        }
    }

    /**
     * Cancels running tasks with interruption allowed; a cancelled task gets onCancelled instead
     * of onPostExecute.
     */
    @Override
    public void onDestroy() {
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
    /**
     * Reloads the default preferences into globalsp.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Adds one portal to the watchlist: shows the shared dialog, calls insertevent off the UI
     * thread and on success dismisses the dialog and pops the back stack.
     */
    public class startaddwatch extends AsyncTask<String, Integer, Boolean> {
        String locid,nameid;
        HttpResponse response;



        public startaddwatch(String locationid,String ppname) {
                locid = locationid;
                nameid = ppname;
        }

        @Override
        protected void onPreExecute() {
            // Uses the fragment's dialog field, so a second task started before the first finishes
            // replaces the reference the first one dismisses.
            dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Portal wird zu deiner Watchlist hinzugefügt ");
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // A task cancelled before starting skips the request and reports false.
            if (isCancelled()) return false;
            else {
                return insertevent(locid,nameid);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i("startaddwatch", "onDestroy Ecode");


        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            FragmentManager fm = getFragmentManager();

            // On true the dialog is dismissed and the top back stack entry of this fragment's
            // manager is popped; on false only the dialog is dismissed.
            if (result) {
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
