/*
 * Fragment that loads a list of alarm entries from one of three HTTP POST endpoints and shows them
 * in a ListView whose rows expand when tapped. onCreateView reads credentials and a turf code from
 * the default SharedPreferences, turns that code into a short label, builds a filter spinner and
 * starts the first load. The spinner or the refresh icon then starts one of the nested AsyncTasks,
 * chosen by the shared filter field. Each task's doInBackground calls the matching get method,
 * which posts the stored keys plus turf and filter and returns the body or "none". onPostExecute
 * splits the body into parallel arrays held in fields, which the row click listeners read later;
 * onDestroy cancels the running tasks.
 */
package pages;

import adapter.Requests;
import adapter.TheWeather;
import adapter.TheWeather2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import helper.FloatingActionButton;
import helper.GPSTracker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import px.achter.doodle.R;

/**
 * The nested task classes write the db arrays, the adapters and the list listener from the UI
 * thread in onPostExecute. Whichever load finishes last therefore decides what the list shows and
 * what the row buttons act on.
 */
public class Weather extends Fragment {

    /**
     * Default preferences of the hosting activity; each fetch method reads gid, keycode and
     * userkey from it on every request, so changed credentials apply to the next load.
     */
    public SharedPreferences globalsp;
    public SharedPreferences.Editor globaleditor;
    TextView counter;

    static Button notifCount;
    static int mNotifCount = 0;
    static int omNotifCount = 0;
    /**
     * Read with getInt and a default of -1; SharedPreferences.getInt throws ClassCastException if
     * these keys were stored as another type.
     */
    int farmer, planer;
    /**
     * Holds the string "null" when the fragment has no arguments bundle; with a bundle it takes
     * the "transdata" entry, which Bundle.getString returns as real null if the key is absent.
     */
    String transdata;

    String ingame;
    int islevel, isfaction, isposition, isresos;

    /**
     * Mirrors the spinner position (0, 1 or 2). The refresh icon uses it to pick which task to
     * start, and every request sends it as the "filter" form field.
     */
    int filter;

    boolean asmod;

    /**
     * Parallel arrays from the last parsed response: index i of each array describes list row i,
     * and the row button listeners index them with the clicked position when the click happens.
     */
    String[] dbid;
    String[] dbtitle;
    String[] dblatlon;
    String[] dbstamp;
    String[] dbdis;
    /**
     * Filled only by farmenalarm from the fifth response field, while dbdis is filled by the other
     * two tasks; each task passes one of the two to its adapter.
     */
    String[] dblats;
    String[] fart;
    String[] nfarmid;

    /**
     * Adapter for the two lists that use dbdis (filter 0 and 1); adapterfarms serves the filter 2
     * list, whose rows get dblats instead.
     */
    TheWeather adapter;

    Requests adapter2;

    TheWeather2 adapterfarms;


    TextView headline;
    Context thiscontext;

    ProgressDialog preload = null;

    Typeface type;

    /**
     * Kept so onDestroy can cancel them. Each new start overwrites the field, so only the most
     * recent task of each kind is reachable for cancelling.
     */
    public AsyncTask<String, Integer, String> getplayertask = null;
    public AsyncTask<String, Integer, String> getordertask = null;
    public AsyncTask<String, Integer, String> getfarmtask = null;
    public AsyncTask<String, Integer, String> getplayerrequesttask = null;

    ListView listView1;

    Button edit;


    Animation animFadein;

    TextView loading;

    ProgressBar pbHeaderProgress;
    LinearLayout linlaHeaderProgress;
    HttpClient httpclient2;
    HttpPost httppost3;
    List<NameValuePair> nameValuePairs2;
    HttpResponse response2;
    StringBuffer buffer2;
    String rechte;
    int rechteint;
    /**
     * Starts as the raw stored code and is replaced by a short label in onCreateView. It goes to
     * the server as "turf" and decides whether the spinner offers a third option.
     */
    String gastturf;

    String radioButtonSelected;

    ImageView imageview1;

    Spinner spinner;

    /**
     * Set by the fetch methods to "1", "2" or "3" depending on the exception caught; onCreateView
     * resets it to "keiner".
     */
    private String error;

    private TabActivity mClass;

    private LruCache<String, Bitmap> mMemoryCache;

    PopupWindow popupWindow;

    RelativeLayout searchbox;

    /**
     * Returns a new instance without an arguments bundle, so onCreateView leaves transdata as the
     * string "null".
     */
    public static Fragment newInstance(Context context) {
        Weather f = new Weather();

        return f;
    }

    //Wenn app ist online
    public boolean isOnline() {

        // Uses the application context so the check does not hold on to the activity;
        // getActivity() must be non-null, i.e. the fragment must be attached.
        Context context2 = getActivity().getApplicationContext();
        ConnectivityManager conMgr = (ConnectivityManager) context2.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

        // Returns true only when an active network exists and reports both connected and
        // available; with no active network (for example in flight mode) netInfo is null and the
        // result is false.
        if (netInfo != null && netInfo.isConnected()
                && netInfo.isAvailable()) {

            return true;
        }
        return false;
    }

    FloatingActionButton mFab;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Application context, used for the font asset and for toasts shown from task callbacks.
        thiscontext = getActivity().getApplicationContext();

        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_userrequest, null);

        // Keeps this fragment instance, with its fields and task handles, across configuration
        // changes instead of recreating it.
        setRetainInstance(true);

        // Required for onCreateOptionsMenu to be called, which is where the two menu items are
        // removed.
        setHasOptionsMenu(true);

        counter = (TextView) container.findViewById(R.id.counter);


        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        globaleditor = globalsp.edit();
        Bundle bundle = this.getArguments();
        // Default that is kept when the fragment was created without arguments.
        transdata="null";
        if (bundle != null) {
            transdata = bundle.getString("transdata");
        }

        // Typeface.createFromAsset throws a RuntimeException if the font file is missing from
        // assets, which would abort view creation.
        type = Typeface.createFromAsset(thiscontext.getAssets(), "fonts/Coda.ttf");


        pbHeaderProgress = (ProgressBar) root.findViewById(R.id.pbHeaderProgress);
        linlaHeaderProgress = (LinearLayout) root.findViewById(R.id.linlaHeaderProgress);
        searchbox = (RelativeLayout) root.findViewById(R.id.thesearchbox);

        loading = (TextView) root.findViewById(R.id.loading);

        imageview1 = (ImageView) root.findViewById(R.id.refresh);

        // value is only parsed, not stored
        Integer.parseInt(globalsp.getString("hometown", "-1"));
        // Integer.parseInt on the preceding line throws NumberFormatException for a non-numeric
        // hometown value, so a bad stored value aborts onCreateView before this point.
        gastturf = globalsp.getString("gastturf", "-1");

        // Shows the raw stored code, before the mapping below; with the default this reads
        // "Turf=-1".
        Toast.makeText(getActivity(), "Turf=" + gastturf, Toast.LENGTH_LONG).show();

        filter = 0;

        // Maps six stored codes to labels, for example "28" becomes "S" and "25" becomes
        // "NR02-GOLF-08". Any other value, including the default "-1", is sent to the server
        // unchanged.
        if (gastturf.equalsIgnoreCase("1")) {
            gastturf = "HH";

        } else if (gastturf.equals("28")) {
            gastturf = "S";
        } else if (gastturf.equals("3")) {
            gastturf = "HB";
        } else if (gastturf.equals("5")) {
            gastturf = "FFM";
        } else if (gastturf.equals("9")) {
            gastturf = "Nord";
        } else if (gastturf.equals("25")) {
            gastturf = "NR02-GOLF-08";
        }

        asmod = false;


        // Must hold an integer string; a value such as "abc" throws NumberFormatException here.
        rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
        farmer = globalsp.getInt("farmer", -1);
        planer = globalsp.getInt("planer", -1);

        ingame = globalsp.getString("ingame", "anonymus");


        headline = (TextView) root.findViewById(R.id.headline);

        listView1 = (ListView) root.findViewById(R.id.listView1);

        spinner = (Spinner) root.findViewById(R.id.filter3);

        rechte = globalsp.getString("rechte", "-1");


        error = "keiner";

        // Spinner positions map to filter values: 0 "neu", 1 "nach Entfernung", and 2 "Farmalarm".
        // The third entry exists only when the label is "HH" (raw code "1"), so otherwise position
        // 2 can never be chosen.
        ArrayList<String> categories2 = new ArrayList<String>();
        categories2.add("neu");
        categories2.add("nach Entfernung");
        if(gastturf.equalsIgnoreCase("HH")) {
            categories2.add("Farmalarm");
        }
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories2);
        // Drop down layout style - list view with radio button
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // attaching data adapter to spinner
        spinner.setAdapter(dataAdapter2);

        // Each selection stores the position in filter before starting the matching task, so
        // refreshes and the "filter" form field follow the current choice.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {

                ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
                ((TextView) parent.getChildAt(0)).setTypeface(type);

                // Position 0: default list, fetched through blaue and getblaue.
                if(pos==0)
                {
                    filter=pos;
                    try {
                        getplayertask = new blaue().execute();
                    } catch (Exception e) {
                        Log.e("refreshff", e.toString());
                    }

                }

                // Position 1: distance list, which needs the device position first.
                if(pos==1)
                {
                    filter=pos;
                    try {

                        double latitude = 0;
                        double longitude = 0;

                        // When canGetLocation is false both coordinates stay 0, so the request is
                        // sent with lat1 and lng1 equal to "0.0".
                        GPSTracker mGPS = new GPSTracker(getActivity());
                        if(mGPS.canGetLocation ){
                            mGPS.getLocation();
                            latitude = mGPS.getLatitude();
                            longitude = mGPS.getLongitude();

                        }

                        getordertask = new blaueorder(latitude, longitude).execute();
                    } catch (Exception e) {
                        Log.e("refresh", e.toString());
                    }

                }


                // Position 2: farm alarm list through farmenalarm, which uses the second adapter
                // type.
                if(pos==2)
                {

                    filter=pos;
                    try {
                        getfarmtask = new farmenalarm().execute();
                    } catch (Exception e) {
                        Log.e("refresh", e.toString());
                    }

                }


            }

            // Falls back to the default list without changing filter, so a later refresh still
            // uses the last stored filter.
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

                try {
                    getplayertask = new blaue().execute();
                } catch (Exception e) {
                    Log.e("refreshff", e.toString());
                }

            }
        });



        headline.setTypeface(type);

        headline.setText("Blauer 8er Portale");



        // First load for filter 0, started as soon as the view is built.
        try {
            getplayertask = new blaue().execute();
        } catch (Exception e) {
            Log.e("refresh", e.toString());
        }


        // Creates a new task each time because an AsyncTask instance can be executed only once.
        // The branch depends on filter, so for example after choosing "nach Entfernung" a refresh
        // reads the location again.
        imageview1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (filter == 0) {
                    try {
                        getplayertask = new blaue().execute();
                    } catch (Exception e) {
                        try {
                            Log.e("refresh", e.toString());
                        } catch (Exception f) {
                            Log.e("refresh", f.toString());
                        }
                    }
                }
                // Same location steps as the spinner's position 1 branch; without a location the
                // server gets "0.0" for both coordinates.
                if (filter == 1) {
                    try {

                        double latitude = 0;
                        double longitude = 0;

                        GPSTracker mGPS = new GPSTracker(getActivity());
                        if(mGPS.canGetLocation ){
                            mGPS.getLocation();
                            latitude = mGPS.getLatitude();
                            longitude = mGPS.getLongitude();

                        }

                        getordertask = new blaueorder(latitude, longitude).execute();
                    } catch (Exception e) {
                        try {
                            Log.e("refresh", e.toString());
                        } catch (Exception f) {
                            Log.e("refresh", f.toString());
                        }
                    }
                }
                if (filter == 2) {
                    try {
                        getfarmtask = new farmenalarm().execute();
                    } catch (Exception e) {
                        try {
                            Log.e("refresh", e.toString());
                        } catch (Exception f) {
                            Log.e("refresh", f.toString());
                        }
                    }
                }
            }
        });

        return root;
    }

    /**
     * Blocking request for the filter 0 list, called from blaue.doInBackground on the worker
     * thread. It returns the response body, or "none" for a "none" body (any case) or any
     * exception, and records the failure kind in error.
     */
    public String getblaue() {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        String ausgabe;
        try {

            // The connection manager wait is 10000 ms; the connect and socket read timeouts are
            // 50000 ms each, so a stalled server can hold the worker thread for up to 50 seconds
            // per read.
            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            // Endpoint for the "neu" list; the other two fetch methods differ mainly in endpoint
            // and parameters.
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getalarm.php");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

            // The preference "keycode" is sent as the field "userkey" and the preference "userkey"
            // as "dbkey". A missing preference sends the literal "failed".
            String gid = globalsp.getString("gid", "failed");
            String userkey = globalsp.getString("keycode", "failed");
            NameValuePair nvShout2 = new BasicNameValuePair("gid", gid);
            nameValuePairs.add(nvShout2);
            NameValuePair nvShout3 = new BasicNameValuePair("userkey", userkey);
            nameValuePairs.add(nvShout3);
            String dbkey = globalsp.getString("userkey", "failed");
            NameValuePair nvShout4 = new BasicNameValuePair("dbkey", dbkey);
            nameValuePairs.add(nvShout4);
            NameValuePair nvShout5 = new BasicNameValuePair("turf", gastturf);
            nameValuePairs.add(nvShout5);
            // Sends the current spinner position, e.g. "0".
            NameValuePair nvShout6 = new BasicNameValuePair("filter", String.valueOf(filter));
            nameValuePairs.add(nvShout6);


            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2kjkjlk:", " " + statusLine);
            // Only status 200 reaches the body handling; any other code goes to the else branch.
            if (statusLine.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // BasicResponseHandler returns the body as a String and throws
                // HttpResponseException for status 300 and above. That is a
                // ClientProtocolException, so it ends in the first catch with error "1".
                String response2 = httpclient.execute(httppost, responseHandler);

                // A body of "NONE" or "None" is replaced by the literal "none", so onPostExecute
                // takes its failure branch for it just as for network errors.
                if (response2.equalsIgnoreCase("none")) {
                    ausgabe = "none";
                } else {
                    ausgabe = response2;
                }
            } else {

                // A non-200 status, e.g. 500, is turned into an IOException that the catch below
                // handles: error becomes "2" and the result is "none".
                Log.w("HTTP1:", statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught first;
            // putting it after the IOException catch would not compile.
            Log.w("HTTP2kjhjkhhk:", e);
            ausgabe = "none";
            error = "1";
        } catch (IOException e) {
            Log.w("HTTP3:", e);
            ausgabe = "none";
            error = "2";
        } catch (Exception e) {
            // Anything else, such as a RuntimeException from the client, sets error "3" and still
            // returns "none", so this method never throws to its caller.
            Log.w("HTTP4:", e);
            error = "3";
            ausgabe = "none";

        }

        return ausgabe;

    }


    /**
     * Same request pattern as getblaue, with the device coordinates added. lat1 and lng1 arrive as
     * Double.toString output from the blaueorder constructor; a body that is not "none" is
     * expected to carry a fifth distance field.
     */
    public String getblaueorder(String lat1, String lng1) {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        String ausgabe;
        try {

            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            // Endpoint for the distance-ordered list; it receives seven form fields, which matches
            // the list capacity.
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getalarm_dis.php");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);

            String gid = globalsp.getString("gid", "failed");
            String userkey = globalsp.getString("keycode", "failed");
            NameValuePair nvShout2 = new BasicNameValuePair("gid", gid);
            nameValuePairs.add(nvShout2);
            NameValuePair nvShout3 = new BasicNameValuePair("userkey", userkey);
            nameValuePairs.add(nvShout3);
            String dbkey = globalsp.getString("userkey", "failed");
            NameValuePair nvShout4 = new BasicNameValuePair("dbkey", dbkey);
            nameValuePairs.add(nvShout4);
            // Coordinates are sent as decimal strings, e.g. "0.0" when no location was available.
            NameValuePair nvShouty = new BasicNameValuePair("lat1", lat1);
            nameValuePairs.add(nvShouty);
            NameValuePair nvShouty2 = new BasicNameValuePair("lng1", lng1);
            nameValuePairs.add(nvShouty2);
            NameValuePair nvShout5 = new BasicNameValuePair("turf", gastturf);
            nameValuePairs.add(nvShout5);
            NameValuePair nvShout6 = new BasicNameValuePair("filter", String.valueOf(filter));
            nameValuePairs.add(nvShout6);


            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2khkjhjzddd:", " " + statusLine);
            if (statusLine.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response2 = httpclient.execute(httppost, responseHandler);

                // Same normalization as getblaue: any casing of "none" becomes the literal "none"
                // that onPostExecute checks for.
                if (response2.equalsIgnoreCase("none")) {
                    ausgabe = "none";
                } else {
                    ausgabe = response2;
                }
            } else {

                // Non-200 statuses are handled like in getblaue: an IOException ending with error
                // "2" and result "none".
                Log.w("HTTP1:", statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            Log.w("HTTP2789888:", e);
            ausgabe = "none";
            error = "1";
        } catch (IOException e) {
            Log.w("HTTP3:", e);
            ausgabe = "none";
            error = "2";
        } catch (Exception e) {
            Log.w("HTTP4:", e);
            error = "3";
            ausgabe = "none";

        }

        return ausgabe;

    }


    /**
     * Request for the filter 2 list, with the same fields and error handling as getblaue but a
     * different endpoint. farmenalarm.onPostExecute expects five fields in the response.
     */
    public String getfarmenalarm() {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        StrictMode.setThreadPolicy(policy);
        String ausgabe;
        try {

            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);

            // Endpoint for the farm alarm list; it is reached only when the spinner offers the
            // third option.
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getfarmenalarm.php");
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

            String gid = globalsp.getString("gid", "failed");
            String userkey = globalsp.getString("keycode", "failed");
            NameValuePair nvShout2 = new BasicNameValuePair("gid", gid);
            nameValuePairs.add(nvShout2);
            NameValuePair nvShout3 = new BasicNameValuePair("userkey", userkey);
            nameValuePairs.add(nvShout3);
            String dbkey = globalsp.getString("userkey", "failed");
            NameValuePair nvShout4 = new BasicNameValuePair("dbkey", dbkey);
            nameValuePairs.add(nvShout4);
            NameValuePair nvShout5 = new BasicNameValuePair("turf", gastturf);
            nameValuePairs.add(nvShout5);
            NameValuePair nvShout6 = new BasicNameValuePair("filter", String.valueOf(filter));
            nameValuePairs.add(nvShout6);


            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2ghtgg:", " " + statusLine);
            // Status and body handling are the same as in getblaue, so a "none" body or any
            // failure reaches the task as "none".
            if (statusLine.getStatusCode() == 200) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();

                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response2 = httpclient.execute(httppost, responseHandler);

                if (response2.equalsIgnoreCase("none")) {
                    ausgabe = "none";
                } else {
                    ausgabe = response2;
                }
            } else {

                Log.w("HTTP1:", statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            Log.w("HTTP2xxx:", e);
            ausgabe = "none";
            error = "1";
        } catch (IOException e) {
            Log.w("HTTP3:", e);
            ausgabe = "none";
            error = "2";
        } catch (Exception e) {
            Log.w("HTTP4:", e);
            error = "3";
            ausgabe = "none";

        }

        return ausgabe;

    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Menu.removeItem does nothing when the id is not in the menu, so this is harmless if those
     * items were never added.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {

        menu.removeItem(R.id.othertask);
        menu.removeItem(R.id.admintask);
    }

    /**
     * cancel(true) interrupts a running doInBackground. A cancelled task gets onCancelled instead
     * of onPostExecute, so its result never touches the destroyed views.
     */
    @Override
    public void onDestroy() {
        if (getplayertask != null) {
            getplayertask.cancel(true);
            Log.i("getplayertask", "onDestroy");
        }
        if (updatetask != null) {
            updatetask.cancel(true);
            Log.i("updatetask", "onDestroy");
        }
        if (admintask != null) {
            admintask.cancel(true);
            Log.i("admintask", "onDestroy");
        }
        if (getplayerrequesttask != null) {
            getplayerrequesttask.cancel(true);
            Log.i("getplayerrequesttask", "onDestroy");
        }
        if (requesttask != null) {
            requesttask.cancel(true);
            Log.i("requesttask", "onDestroy");
        }
        if (getfarmtask != null) {
            getfarmtask.cancel(true);
            Log.i("getfarmtask", "onDestroy");
        }
        if (getordertask != null) {
            getordertask.cancel(true);
            Log.i("getordertask", "onDestroy");
        }
        super.onDestroy();
    }

    private AsyncTask<String, Integer, Boolean> requesttask;
    private AsyncTask<String, Integer, Boolean> updatetask;
    private AsyncTask<String, Integer, String> admintask;
    private AsyncTask<String, Integer, String> othertask;

    /**
     * Re-fetches the default preferences into globalsp; the changed key is ignored.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    /**
     * Task for the filter 0 list: it shows the header progress, fetches on the worker thread, then
     * parses the result into the db arrays and wires the row buttons.
     */
    public class blaue extends AsyncTask<String, Integer, String> {

        String farmurl;
        HttpResponse response;
        @Override
        protected void onPreExecute() {
            // The progress header stays visible until a response with a non-empty first field is
            // parsed; empty or failed loads leave it shown, with the text in loading updated.
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            loading.setText("Portale werden geladen");
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            String data2 = null;

            try

            {
                // Cancellation is checked only before the request starts; a cancel during the
                // request relies on the thread interrupt from cancel(true).
                if (!isCancelled()) {
                    data2 = getblaue();
                }
            } catch (Exception e) {
                System.out.println("Exception : " + e);
            }
            return data2;
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // This list shows the search box, which farmenalarm hides.
            searchbox.setVisibility(View.VISIBLE);

            try {
                // The fetch methods return this same literal on failure, so any failure or a
                // "none" body leads to the error toast.
                if (result != "none") {
                    // The body has fields separated by "|" and items within a field separated by
                    // ";". Fewer than four fields throws ArrayIndexOutOfBoundsException, which the
                    // catch below turns into the update message.
                    String[] separated = result.split("[|]");
                    System.out.println("Exception : " + result);
                    String id = separated[0];
                    // When the first field is empty, e.g. body "|x|y|z" whose split gives ""
                    // first, the list is cleared instead of filled.
                    if (!id.isEmpty()) {
                        String pid = separated[0];

                        String ptitle = separated[1];
                        String platlon = separated[2];
                        String pstamp = separated[3];
                        // Example: "7;9|A;B|1.5,2.5;3.5,4.5|t1;t2" gives dbid ["7","9"], dbtitle
                        // ["A","B"], dblatlon ["1.5,2.5","3.5,4.5"] and dbstamp ["t1","t2"]; row 1
                        // then uses id "9" and coordinates "3.5,4.5".
                        dbid = pid.split("[;]");
                        dbtitle = ptitle.split("[;]");
                        dblatlon = platlon.split("[;]");
                        dbstamp = pstamp.split("[;]");
                        dbdis = pstamp.split("[;]");
                        adapter = new TheWeather(getActivity(), dbid, dbtitle, dblatlon, dbstamp, dbdis);
                        listView1.setAdapter(adapter);
                        // Tapping a row collapses all others, expands it and attaches handlers to
                        // its three buttons. The handlers read dbid and dblatlon at click time, so
                        // they use whatever arrays the latest load left.
                        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                // getChildAt indexes visible rows only and returns null past the
                                // last one, so rows scrolled off screen are skipped by the null
                                // check.
                                for (int i = 0; i < listView1.getAdapter().getCount(); i++) {
                                    View v = listView1.getChildAt(i);
                                    if (v != null) {
                                        LinearLayout lButtons = (LinearLayout) v.findViewById(R.id.farmdetails_n);
                                        RelativeLayout thelist = (RelativeLayout) v.findViewById(R.id.thelist);
                                        lButtons.setVisibility(View.GONE);
                                        thelist.setBackgroundColor(Color.WHITE);
                                        lButtons.setBackgroundColor(Color.WHITE);
                                        Button destroy = (Button) v.findViewById(R.id.destroyed);
                                        Button intelo = (Button) v.findViewById(R.id.intellinkopen);
                                        Button navto = (Button) v.findViewById(R.id.map);
                                    }
                                }


                                // Buttons are looked up in the tapped row's own view, and their
                                // listeners capture that row's position.
                                Button destroy = (Button) view.findViewById(R.id.destroyed);
                                Button intelo = (Button) view.findViewById(R.id.intellinkopen);
                                Button navto = (Button) view.findViewById(R.id.map);
                                LinearLayout lButtons = (LinearLayout) view.findViewById(R.id.farmdetails_n);
                                lButtons.setVisibility(View.VISIBLE);
                                RelativeLayout thelist = (RelativeLayout) view.findViewById(R.id.thelist);
                                lButtons.setBackgroundColor(Color.parseColor("#fcfcfc"));
                                thelist.setBackgroundColor(Color.parseColor("#eff0ef"));

                                // Opens a browsable VIEW intent for a web map page centred on the
                                // row's coordinate string.
                                intelo.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent();
                                        intent.setAction(Intent.ACTION_VIEW);
                                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                                        intent.setData(Uri.parse("https://www.ingress.com/intel?ll=" + dblatlon[position] + "&z=14"));
                                        startActivity(intent);
                                    }
                                });

                                // Starts a VIEW intent for a maps route with the row's coordinates
                                // as the destination.
                                navto.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                                Uri.parse("http://maps.google.com/maps?daddr=" + dblatlon[position]));
                                        startActivity(intent);

                                    }
                                });

                                // Asks for confirmation; the positive button posts the row's alarm
                                // id and the negative one only closes the dialog.
                                destroy.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                                        alertDialogBuilder.setTitle("Action wählen");

                                        // set dialog message
                                        alertDialogBuilder
                                                .setMessage("Portal als zerstört melden")
                                                .setCancelable(true)
                                                .setPositiveButton("Dieses Portal", new DialogInterface.OnClickListener() {
                                                    // Runs on the UI thread. An IOException only shows a
                                                    // toast, and the list is not reloaded afterwards
                                                    // either way.
                                                    public void onClick(DialogInterface dialog, int id) {


                                                        httpclient2 = new DefaultHttpClient();
                                                        httppost3 = new HttpPost("http://api.example/_apis/_ingress/_api/delalarm.php?alarmid=" + dbid[position]);

                                                        try {

                                                            nameValuePairs2 = new ArrayList<NameValuePair>(1);

                                                            nameValuePairs2.add(new BasicNameValuePair("alarmid",
                                                                    dbid[position]));

                                                            response2 = httpclient2.execute(httppost3);

                                                        } catch (IOException e) {
                                                            Toast.makeText(thiscontext, "Fehler beim Melden des Portals", Toast.LENGTH_LONG).show();
                                                        }
                                                    }
                                                })
                                                .setNegativeButton("Ups, falsch.", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                    }
                                                });

                                        // create alert dialog
                                        AlertDialog alertDialog = alertDialogBuilder.create();

                                        // show it
                                        alertDialog.show();



                                    }
                                });
                            }

                        });
                        // The progress header is hidden only on this success path.
                        linlaHeaderProgress.setVisibility(View.GONE);
                    } else {
                        // An empty first field clears the list; the header progress stays visible.
                        listView1.setAdapter(null);
                    }
                } else {
                    // Reached whenever the fetch returned "none": a network failure, a non-200
                    // status or a "none" body.
                    Toast.makeText(thiscontext, "Fehler beim laden der Spieler", Toast.LENGTH_LONG).show();
                    loading.setText("Fehler beim laden der Spieler");
                }
            } catch (Exception e) {
                // Catches parse failures such as too few fields or a null result and shows the
                // update hint in loading instead of crashing.
                System.out.println("Exception Newplayer: " + e.getMessage());
                loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");
            }
        }
    }

    /**
     * Task for the distance list (filter 1). It carries the coordinates captured when it was
     * created, so a refresh must build a new instance to send a newer position.
     */
    public class blaueorder extends AsyncTask<String, Integer, String> {

        String farmurl;
        HttpResponse response;
        String lat1, lng1;

        /**
         * Converts the coordinates once, e.g. 0 becomes "0.0", so doInBackground can pass strings
         * straight to getblaueorder.
         */
        public blaueorder(double latitude, double longitude) {
            super();
            // Store our values
            lat1 = Double.toString(latitude);
            lng1 = Double.toString(longitude);
        }

        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            loading.setText("Portale werden geladen");
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            String data2 = null;

            try

            {
                if (!isCancelled()) {
                    // Uses the coordinates stored by the constructor, not a fresh location.
                    data2 = getblaueorder(lat1, lng1);
                }
            } catch (Exception e) {
                System.out.println("Exception : " + e);
            }
            return data2;
        }


        @Override
        protected void onPostExecute(String result) {

            // The search box is left as it is here, so it keeps whatever visibility the previous
            // load set; after a farm alarm load it stays invisible.
            super.onPostExecute(result);

            try {
                if (result != "none") {
                    // Expects five "|" fields; the fifth holds the distances. Example:
                    // "7|A|1.5,2.5|t1|120" gives dbdis ["120"].
                    String[] separated = result.split("[|]");
                    System.out.println("Exception : " + result);
                    String id = separated[0];
                    if (!id.isEmpty()) {
                        String pid = separated[0];

                        String ptitle = separated[1];
                        String platlon = separated[2];
                        String pstamp = separated[3];
                        String pdis = separated[4];
                        dbid = pid.split("[;]");
                        dbtitle = ptitle.split("[;]");
                        dblatlon = platlon.split("[;]");
                        dbstamp = pstamp.split("[;]");
                        dbdis = pdis.split("[;]");
                        adapter = new TheWeather(getActivity(), dbid, dbtitle, dblatlon, dbstamp, dbdis);
                        listView1.setAdapter(adapter);
                        // Rows here only expand and collapse; no button handlers are attached, so
                        // the row buttons in this list do nothing.
                        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                for (int i = 0; i < listView1.getAdapter().getCount(); i++) {
                                    View v = listView1.getChildAt(i);
                                    if (v != null) {
                                        LinearLayout lButtons = (LinearLayout) v.findViewById(R.id.farmdetails_n);
                                        RelativeLayout thelist = (RelativeLayout) v.findViewById(R.id.thelist);
                                        lButtons.setVisibility(View.GONE);
                                        thelist.setBackgroundColor(Color.WHITE);
                                        lButtons.setBackgroundColor(Color.WHITE);
                                    }
                                }


                                LinearLayout lButtons = (LinearLayout) view.findViewById(R.id.farmdetails_n);
                                lButtons.setVisibility(View.VISIBLE);
                                RelativeLayout thelist = (RelativeLayout) view.findViewById(R.id.thelist);
                                lButtons.setBackgroundColor(Color.parseColor("#fcfcfc"));
                                thelist.setBackgroundColor(Color.parseColor("#eff0ef"));


                            }

                        });
                        // As in blaue, the progress header is hidden only when rows were parsed.
                        linlaHeaderProgress.setVisibility(View.GONE);
                    } else {
                        listView1.setAdapter(null);
                    }
                } else {
                    Toast.makeText(thiscontext, "Fehler beim laden der Spieler", Toast.LENGTH_LONG).show();
                    loading.setText("Fehler beim laden der Spieler");
                }
            } catch (Exception e) {
                System.out.println("Exception Newplayer: " + e.getMessage());
                loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");
            }
        }
    }


    /**
     * Task for the filter 2 list. It uses the TheWeather2 adapter and passes dblats as its last
     * array.
     */
    public class farmenalarm extends AsyncTask<String, Integer, String> {

        String farmurl;
        HttpResponse response;
        @Override
        protected void onPreExecute() {
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            loading.setText("Alarms werden geladen");
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {

            String data2 = null;

            try

            {
                if (!isCancelled()) {
                    data2 = getfarmenalarm();
                }
            } catch (Exception e) {
                System.out.println("Exception : " + e);
            }
            return data2;
        }


        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // INVISIBLE keeps the search box's space in the layout while hiding it; blaue makes it
            // visible again.
            searchbox.setVisibility(View.INVISIBLE);

            try {
                if (result != "none") {
                    // Five fields are required; a body with only four fields throws on the fifth
                    // index and ends in the catch with the update message.
                    String[] separated = result.split("[|]");
                    System.out.println("Exception : " + result);
                    String id = separated[0];
                    if (!id.isEmpty()) {
                        String pid = separated[0];
                        String ptitle = separated[1];
                        String platlon = separated[2];
                        String pstamp = separated[3];
                        // The fifth field is split into dblats instead of dbdis, so dbdis keeps
                        // whatever an earlier load put there.
                        String plats = separated[4];
                        dbid = pid.split("[;]");
                        dbtitle = ptitle.split("[;]");
                        dblatlon = platlon.split("[;]");
                        dbstamp = pstamp.split("[;]");
                        dblats = plats.split("[;]");
                        adapterfarms = new TheWeather2(getActivity(), dbid, dbtitle, dblatlon, dbstamp, dblats);
                        listView1.setAdapter(adapterfarms);
                        // Only toggles row expansion, like the distance list; no button handlers
                        // are attached.
                        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {

                                for (int i = 0; i < listView1.getAdapter().getCount(); i++) {
                                    View v = listView1.getChildAt(i);
                                    if (v != null) {
                                        LinearLayout lButtons = (LinearLayout) v.findViewById(R.id.farmdetails_n);
                                        RelativeLayout thelist = (RelativeLayout) v.findViewById(R.id.thelist);
                                        lButtons.setVisibility(View.GONE);
                                        thelist.setBackgroundColor(Color.WHITE);
                                        lButtons.setBackgroundColor(Color.WHITE);
                                    }
                                }


                                LinearLayout lButtons = (LinearLayout) view.findViewById(R.id.farmdetails_n);
                                lButtons.setVisibility(View.VISIBLE);
                                RelativeLayout thelist = (RelativeLayout) view.findViewById(R.id.thelist);
                                lButtons.setBackgroundColor(Color.parseColor("#fcfcfc"));
                                thelist.setBackgroundColor(Color.parseColor("#eff0ef"));


                            }

                        });
                        // Hidden only on success, as in the other two tasks.
                        linlaHeaderProgress.setVisibility(View.GONE);
                    } else {
                        listView1.setAdapter(null);
                    }
                } else {
                    Toast.makeText(thiscontext, "Fehler beim laden der Spieler", Toast.LENGTH_LONG).show();
                    loading.setText("Fehler beim laden der Spieler");
                }
            } catch (Exception e) {
                System.out.println("Exception Newplayer: " + e.getMessage());
                loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");
            }
        }
    }

}
