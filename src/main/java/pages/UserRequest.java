/*
 * Shows an admin list of players, either newly registered players or pending user requests, and
 * lets the admin rate, accept or reject each one through form posts to a remote API. onCreateView
 * picks the mode from the "transdata" argument. It starts two background count fetches whose
 * results feed a menu badge through invalidateOptionsMenu and onCreateOptionsMenu, then starts the
 * matching list task. Each list task calls a blocking fetch method in doInBackground, splits the
 * '|' and ';' separated reply into parallel arrays indexed by list position, and wires buttons on
 * the clicked row. A row button stores its row in isposition before starting an update or request
 * task, whose background post reads that index; a successful post reloads the list and the badge
 * count, while a failed count, update or request post cancels the task held in the matching field,
 * so onCancelled runs instead of onPostExecute.
 */
package pages;

import adapter.Player;
import adapter.Requests;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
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
 * Fragment that keeps its loaded arrays, counts and task handles in instance fields;
 * setRetainInstance(true) in onCreateView keeps this instance across activity re-creation, so
 * those fields outlive the view that shows them.
 */
public class UserRequest extends Fragment {

    FloatingActionButton mFab;

    // SharedPreferences
    public SharedPreferences globalsp;
    /**
     * Editor obtained once in onCreateView from globalsp.
     */
    public SharedPreferences.Editor globaleditor;
    // views
    ListView listView1;
    PopupWindow popupWindow;
    TextView headline, loading;
    LinearLayout linlaHeaderProgress;
    /**
     * Adapter of the new-player list, replaced on every getplayer load and notified after a
     * successful updatetheplayer.
     */
    Player adapter;
    /**
     * Adapter of the request list, replaced on every getplayerrequest load and notified after a
     * successful requesttheplayer.
     */
    Requests adapter2;
    Spinner spinner;
    ImageView imageview1;
    private LruCache<String, Bitmap> mMemoryCache;
    Animation animFadein;
    TextView counter;
    Button edit;
    Typeface type;
    ProgressBar pbHeaderProgress;
    ProgressDialog preload = null;

    int planer;
    int farmer;
    int rechteint;
    String ingame;
    /**
     * Parallel arrays with one entry per listed player, filled by splitting each ';' separated
     * column of the server reply; list position i refers to entry i of every array, so each column
     * must hold the same number of entries. dbverify and dbby are filled only by the request list.
     */
    String[] dbid, dbhometown, dbgmail, dblevel, dbcode, dbregister, dbimgurl, dbgoogleid, dbingame, dbverify, dbby;
    String[] nfarmid, fart;
    int isresos;
    int isfaction;
    /**
     * Row index of the last pressed decision button; set on the UI thread just before an update or
     * request task starts and read in the background by updatedenplayer and requestdenplayer to
     * pick the dbid and dbingame entries.
     */
    int isposition;
    int islevel;
    String rechte;
    /**
     * Mode switch from the "transdata" argument: "urequest" in any letter case selects the
     * pending-request list, any other value, including the default "null" string, selects the
     * new-player list; the badge click sets it back to "null".
     */
    String transdata;
    /**
     * Application context taken in onCreateView, used to load the font asset and to show toasts
     * from the list tasks.
     */
    Context thiscontext;

    private TabActivity mClass;

    /**
     * Returns a fragment without arguments, so onCreateView finds a null bundle, keeps transdata
     * at "null" and loads the new-player list.
     */
    public static Fragment newInstance(Context context) {
        UserRequest f = new UserRequest();

        return f;
    }

    /**
     * True only when an active network exists and reports both connected and available; a null
     * NetworkInfo, as when no network is active, gives false. The fragment must be attached, since
     * getActivity() is dereferenced.
     */
    public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
    }

    String radioButtonSelected;

    /**
     * Builds the view, reads the user's stored values, starts the two badge-count tasks and then
     * the list task for the chosen mode; every task handle is kept in a field so onDestroy and the
     * failure paths can cancel it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        thiscontext = getActivity().getApplicationContext();
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_userrequest, null);


        // Keeps this instance across configuration changes so arrays, counts and task handles
        // survive while the view is rebuilt; setHasOptionsMenu is needed for onCreateOptionsMenu
        // to be called at all.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // counter is looked up in the parent container, not in the inflated root.
        counter = (TextView) container.findViewById(R.id.counter);
        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        globaleditor = globalsp.edit();
        Bundle bundle = getArguments();
        // Default mode when no arguments were passed, which selects the new-player list below.
        transdata = "null";
        if (bundle != null) {
            transdata = bundle.getString("transdata");
        }
        // The font from the app assets is applied to the headline further down.
        type = Typeface.createFromAsset(thiscontext.getAssets(),
                "fonts/Coda.ttf");
        pbHeaderProgress = (ProgressBar) root.findViewById(R.id.pbHeaderProgress);
        linlaHeaderProgress = (LinearLayout) root.findViewById(R.id.linlaHeaderProgress);
        loading = (TextView) root.findViewById(R.id.loading);
        imageview1 = (ImageView) root.findViewById(R.id.refresh);
        // The rights value is stored as a string preference; a missing value parses the default
        // "-1" to -1, while a non-numeric stored value makes parseInt throw. "farmer" and "planer"
        // are stored as ints and default to -1.
        rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
        farmer = globalsp.getInt("farmer", -1);
        planer = globalsp.getInt("planer", -1);
        ingame = globalsp.getString("ingame", "anonymus");
        // Both count tasks start before the list task; each execute call returns the task itself,
        // so admintask and othertask refer to the running instances that adminstuff and
        // adminstuff2 cancel on failure.
        try {
            admintask = new getadminstuff().execute();
        } catch (Exception e) {
            Log.e("refresh", e.toString());
        }
        try {
            othertask = new getotherstuff().execute();
        } catch (Exception e) {
            Log.e("refresh", e.toString());
        }
        // getActionBar() is dereferenced, so the hosting activity must provide an action bar.
        getActivity().getActionBar().setSubtitle("# AdminModus");
        headline = (TextView) root.findViewById(R.id.headline);
        listView1 = (ListView) root.findViewById(R.id.listView1);
        spinner = (Spinner) root.findViewById(R.id.filter3);

        spinner.setVisibility(View.GONE);
        rechte = globalsp.getString("rechte", "-1");
        // Reset on every view creation; getnotconfiremed and getplayerrequested overwrite it with
        // "1", "2" or "3" according to which catch block ran.
        error = "keiner";
        headline.setTypeface(type);
        // Request mode hides the refresh icon, whose click always starts getplayer, and loads the
        // pending requests instead; every other mode loads the new-player list.
        if (transdata.equalsIgnoreCase("urequest")) {
            headline.setText("User Anfragen");
            imageview1.setVisibility(View.GONE);
            try {
                getplayerrequesttask = new getplayerrequest().execute();
            } catch (Exception e) {
                Log.e("refresh", e.toString());
            }
        } else {
            try {
                getplayertask = new getplayer().execute();
            } catch (Exception e) {
                Log.e("refresh", e.toString());
            }
        }
        // The refresh icon reloads the new-player list and overwrites getplayertask, so onDestroy
        // can cancel only the latest load.
        imageview1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    getplayertask = new getplayer().execute();
                } catch (Exception e) {
                    Log.e("refresh", e.toString());
                }
            }
        });

        return root;

    }


    /**
     * Fetches the raw new-player list as one string. Any failure returns "none" and sets error.
     */
    public String getnotconfiremed() {

        String ausgabe;
        // Sets a permit-all thread policy on the current thread so StrictMode does not report the
        // blocking network calls that follow; the only caller runs this from doInBackground.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            // Waits up to 10000 ms for a pooled connection, 50000 ms to connect and 50000 ms
            // between reads; a timeout surfaces as an IOException and ends in the "none" result
            // with error "2".
            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getnewplayer.php");
            List<NameValuePair> nameValuePairs = new ArrayList<>(
                    3);
            // Form field names and preference keys cross over: the "userkey" field carries the
            // "keycode" preference and "dbkey" carries the "userkey" preference; each missing
            // preference is sent as "failed".
            String gid = globalsp.getString("gid", "failed");
            String userkey = globalsp.getString("keycode", "failed");
            nameValuePairs.add(new BasicNameValuePair("gid", gid));
            nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(
                    nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine);
            // On 200 the first body is copied into a local buffer, then the same post is sent a
            // second time through BasicResponseHandler and only the second reply's text becomes
            // the result.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response2 = httpclient.execute(httppost, responseHandler);
                // A body equal to "none" in any letter case is returned as the lowercase literal,
                // which the identity check in getplayer then matches; example: "NONE" becomes
                // "none". Any other body, including an empty one, is returned unchanged.
                if (response2.equalsIgnoreCase("none")) {
                    ausgabe = "none";
                } else {
                    ausgabe = response2;
                }
            } else {
                // A non-200 status closes the content stream and throws, so it lands in the
                // IOException catch below with error "2".
                Log.w("HTTP1:", statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            // Each failure path returns "none"; error tells them apart: "1" for a protocol error,
            // "2" for an I/O error including a non-200 status, "3" for anything else.
            Log.w("HTTP2:", e);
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
     * Fetches the pending user requests in the same way as getnotconfiremed, from the request
     * endpoint. Any failure returns "none".
     */
    public String getplayerrequested() {

        String ausgabe;
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        try {
            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            // Same form fields, key crossover, timeouts and double post as getnotconfiremed; only
            // the endpoint differs, and the reply is parsed by getplayerrequest with eleven
            // columns instead of nine.
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getrequestplayer.php");
            List<NameValuePair> nameValuePairs = new ArrayList<>(
                    3);
            String gid = globalsp.getString("gid", "failed");
            String userkey = globalsp.getString("keycode", "failed");
            nameValuePairs.add(new BasicNameValuePair("gid", gid));
            nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(
                    nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine);
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response2 = httpclient.execute(httppost, responseHandler);
                // As in getnotconfiremed, a "none" body in any letter case becomes the literal
                // "none", which getplayerrequest shows as a load error.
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
            Log.w("HTTP2:", e);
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
     * Only delegates to the superclass; the update and request tasks call it after a successful
     * post, which therefore changes no state here.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs again on each invalidateOptionsMenu from setNotifCount or setNotifCount2 and redraws
     * the badge from mNotifCount. The othertask item is always removed; the admintask item's
     * action view holds the badge button. Example: a count of 7 shows "7", 150 shows "99+", and 0
     * removes the item after its listener was attached.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        menu.removeItem(R.id.othertask);
        notifCount = (Button) menu.findItem(R.id.admintask).getActionView()
                .findViewById(R.id.notif_count);
        // A badge click switches to the new-player mode: transdata back to "null", a new headline,
        // and fresh count and list tasks whose handles replace the stored ones.
        notifCount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transdata = "null";
                headline.setText("Neue Spieler");
                admintask = new getadminstuff().execute();
                getplayertask = new getplayer().execute();
            }
        });

        if (mNotifCount >= 100)
            notifCount.setText("99+");
        else if (mNotifCount == 0)
            menu.removeItem(R.id.admintask);
        else
            notifCount.setText(String.valueOf(mNotifCount));
    }

    /**
     * Stores the count and asks the activity to rebuild its menu, which calls onCreateOptionsMenu;
     * when the fragment has no activity, getActivity() returns null and the resulting exception is
     * ignored, leaving only the stored count.
     */
    private void setNotifCount(int count) {
        mNotifCount = count;
        try {
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
        }

    }

    /**
     * Same as setNotifCount for the second counter; onCreateOptionsMenu does not read
     * omNotifCount, which is exposed through getcount2.
     */
    private void setNotifCount2(int count) {
        omNotifCount = count;
        try {
            getActivity().invalidateOptionsMenu();
        } catch (Exception e) {
        }
    }

    /**
     * Static, so the badge button and both counts are shared by every instance of this fragment
     * and outlive it; a new instance shows the last stored counts until its own count tasks
     * finish.
     */
    static Button notifCount;
    static int mNotifCount = 0;
    static int omNotifCount = 0;
    /**
     * Returns the last count set through setNotifCount, 0 before any result.
     */
    public int getcount1() {
        return mNotifCount;
    }
    public int getcount2() {
        return omNotifCount;
    }

    /**
     * Fetches the admin count off the UI thread and stores it in mNotifCount. When adminstuff
     * fails it cancels this task through admintask, so AsyncTask calls onCancelled instead of
     * onPostExecute and the previous count stays shown.
     */
    public class getadminstuff extends AsyncTask<String, Integer, String> {
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // A task cancelled before its work starts returns null without posting.
            return isCancelled() ? null : adminstuff();
        }

        @Override
        protected void onCancelled() {
            Log.i("Admintask", "onDestroy Ecode");

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            int newtask;
            // adminstuff returns the literal "none" for a "false" body, which == matches and maps
            // to 0; any other reply must be a decimal integer, since parseInt otherwise throws
            // here on the UI thread.
            if (result != "false") {
                if (result == "none") {
                    newtask = 0;
                } else {
                    newtask = Integer.parseInt(result.toString());
                }
                setNotifCount(newtask);

            }
        }
    }

    /**
     * Counterpart of getadminstuff for the second counter, run through adminstuff2 and othertask;
     * on failure the task is cancelled and onPostExecute is skipped.
     */
    public class getotherstuff extends AsyncTask<String, Integer, String> {
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            return isCancelled() ? null : adminstuff2();
        }

        @Override
        protected void onCancelled() {
            Log.i("Admintask2", "onDestroy Ecode");

        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            int newtask;
            // Only a result identical to the "false" literal hides the progress header; any other
            // result is turned into a count as in getadminstuff and stored through setNotifCount2.
            if (result == "false") {
                linlaHeaderProgress.setVisibility(View.GONE);
            } else {
                if (result == "none") {
                    newtask = 0;
                } else {
                    newtask = Integer.parseInt(result.toString());
                }
                setNotifCount2(newtask);

            }
        }
    }

    /**
     * Posts the stored user id and key to the admin-count endpoint and returns the reply text. On
     * any exception it returns "none" and cancels admintask, so it must run inside the task that
     * admintask holds.
     */
    public String adminstuff() {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String ausgabe;

        try {

            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_admintask.php");

            List<NameValuePair> nameValuePairs = new ArrayList<>(
                    4);
            // The stored "gid" value, "false" when absent, is sent as userid.
            String googleid = globalsp.getString("gid", "false");

            nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
            nameValuePairs.add(new BasicNameValuePair("userid", googleid));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(
                    nameValuePairs));
            nameValuePairs.add(new BasicNameValuePair("gid", googleid));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine);
            // As in getnotconfiremed, a 200 reply leads to a second post whose text is the one
            // returned.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response2 = httpclient.execute(httppost, responseHandler);
                // Example: a body "FALSE" becomes "none" and then a badge count of 0, while a body
                // "12" is returned as is and shows 12.
                if (response2.equalsIgnoreCase("false")) {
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
            Log.w("HTTP2:", e);
            ausgabe = "none";
            admintask.cancel(true);
        } catch (IOException e) {
            Log.w("HTTP3:", e);
            ausgabe = "none";
            admintask.cancel(true);
        } catch (Exception e) {
            Log.w("HTTP4:", e);
            ausgabe = "none";
            admintask.cancel(true);
        }
        return ausgabe;
    }


    /**
     * Posts new status and rights values for the player at isposition, together with the caller's
     * own ingame name as buerge. It returns true on HTTP 200 unless the body is "false", and false
     * on any exception, after cancelling updatetask.
     */
    private boolean updatedenplayer(String artrechte, String statusr) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        // The caller's own id and ingame name come from preferences and fall back to "anonymus"
        // when absent.
        String validuser = globalsp.getString("gid", "anonymus");
        String ingame = globalsp.getString("ingame", "anonymus");
        boolean ausgabe = false;
        // This client uses default parameters, without the 10000 and 50000 ms limits that the
        // fetch methods set.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(
                "https://api.example/_apis/_ingress/_api/_3lev8/3_update_player.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(
                    6);
            nameValuePairs.add(new BasicNameValuePair("gid", validuser));
            // isposition must be a valid index into dbid, set by the row button just before the
            // task started; an index outside the array throws and is caught below as a failure.
            nameValuePairs.add(new BasicNameValuePair("playerid", dbid[isposition]));
            nameValuePairs.add(new BasicNameValuePair("status", statusr));
            nameValuePairs.add(new BasicNameValuePair("rechte", artrechte));
            nameValuePairs.add(new BasicNameValuePair("buerge", ingame));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost); // send data
            String response2 = "none";
            StatusLine statusLine2 = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine2);
            // On HTTP 200 the body decides: "false" is a refusal, anything else success.
            if (statusLine2.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The body is read directly from this response, without the second post the fetch
                // methods make, and toString() decodes it with the platform default charset.
                response.getEntity().writeTo(out);
                out.close();
                response2 = out.toString();
                if (response2.equalsIgnoreCase("false")) {
                    ausgabe = false;
                } else {
                    ausgabe = true;
                    System.out.println("Exception : " + response2);
                }

            } else {
                Log.w("HTTP1:", statusLine2.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine2.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            // writing exception to log
            Log.w("HTTP2:", e);
            ausgabe = false;
            // Cancelling updatetask from inside its own doInBackground makes AsyncTask call
            // onCancelled instead of onPostExecute, so a failed post triggers no reload.
            updatetask.cancel(true);
        } catch (IOException e) {
            // writing exception to log
            Log.w("HTTP3:", e);
            ausgabe = false;
            updatetask.cancel(true);
        } catch (Exception e) {
            // writing exception to log
            Log.w("HTTP4:", e);
            ausgabe = false;
            updatetask.cancel(true);
        }
        return ausgabe;
    }
    /**
     * Posts a decision on the pending request at isposition: the request kind as rechte, a status,
     * the accept flag as result, the player's ingame name from dbingame and the caller's ingame
     * name as buerge. It returns true on HTTP 200 unless the body is "false" in any letter case,
     * and false on any exception after cancelling requesttask.
     */
    private boolean requestdenplayer(String artrechte, String statusr,String resultr) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String validuser = globalsp.getString("gid", "anonymus");
        String ingame = globalsp.getString("ingame", "anonymus");
        boolean ausgabe = false;
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost(
                "https://api.example/_apis/_ingress/_api/_3lev8/3_reactive_player.php");
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<>(
                    8);
            nameValuePairs.add(new BasicNameValuePair("gid", validuser));
            // dbid and dbingame are both read at isposition, so they must come from the same
            // request-list load as the pressed row.
            nameValuePairs.add(new BasicNameValuePair("playerid", dbid[isposition]));
            nameValuePairs.add(new BasicNameValuePair("status", statusr));
            nameValuePairs.add(new BasicNameValuePair("rechte", artrechte));
            nameValuePairs.add(new BasicNameValuePair("buerge", ingame));
            nameValuePairs.add(new BasicNameValuePair("result", resultr));
            nameValuePairs.add(new BasicNameValuePair("playeringame", dbingame[isposition]));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost); // send data
            String response2 = "none";
            StatusLine statusLine2 = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine2);
            // As in updatedenplayer, on HTTP 200 a "false" body is a refusal.
            if (statusLine2.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                response2 = out.toString();
                if (response2.equalsIgnoreCase("false")) {
                    ausgabe = false;
                } else {
                    ausgabe = true;
                    System.out.println("Exception : " + response2);
                }

            } else {
                Log.w("HTTP1:", statusLine2.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine2.getReasonPhrase());
            }

        } catch (ClientProtocolException e) {
            // writing exception to log
            Log.w("HTTP2:", e);
            ausgabe = false;
            // As with updatetask, this cancel routes the calling task to onCancelled, so the
            // failure branch of requesttheplayer runs only for a "false" body.
            requesttask.cancel(true);
        } catch (IOException e) {
            // writing exception to log
            Log.w("HTTP3:", e);
            ausgabe = false;
            requesttask.cancel(true);
        } catch (Exception e) {
            // writing exception to log
            Log.w("HTTP4:", e);
            ausgabe = false;
            requesttask.cancel(true);
        }
        return ausgabe;
    }

    /**
     * Same pattern as adminstuff against the request-count endpoint, with the gid pair added
     * before the entity is built. Failures return "none" and cancel othertask, which must hold the
     * task that calls this method.
     */
    public String adminstuff2() {

        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String ausgabe;

        try {

            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_requesttask.php");

            List<NameValuePair> nameValuePairs = new ArrayList<>(
                    4);
            String googleid = globalsp.getString("gid", "false");

            nameValuePairs.add(new BasicNameValuePair("gid", googleid));
            nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
            nameValuePairs.add(new BasicNameValuePair("userid", googleid));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(
                    nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine);
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                String response2 = httpclient.execute(httppost, responseHandler);
                // A "false" body in any letter case becomes "none" and later a count of 0; any
                // other body is returned unchanged.
                if (response2.equalsIgnoreCase("false")) {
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
            Log.w("HTTP2:", e);
            ausgabe = "none";
            othertask.cancel(true);
        } catch (IOException e) {
            Log.w("HTTP3:", e);
            ausgabe = "none";
            othertask.cancel(true);
        } catch (Exception e) {
            Log.w("HTTP4:", e);
            ausgabe = "none";
            othertask.cancel(true);
        }
        return ausgabe;
    }


    /**
     * Last fetch outcome: "keiner" after onCreateView, then "1", "2" or "3" from the catch blocks
     * of getnotconfiremed and getplayerrequested.
     */
    private String error;

    /**
     * Loads the new-player list: shows the progress header, fetches the reply in the background,
     * then builds the parallel arrays and the Player adapter on the UI thread and wires the row
     * buttons to updatetheplayer.
     */
    public class getplayer extends AsyncTask<String, Integer, String> {
        String farmurl;
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            loading.setText("Spieler werden geladen");

        }

        @Override
        protected String doInBackground(String... params) {
            // Stays null only when the task was already cancelled, in which case AsyncTask skips
            // onPostExecute.
            String iout = null;
            try {
                if (!isCancelled()) {
                    iout = getnotconfiremed();
                }
            } catch (Exception e) {

                System.out.println("Exception : " + e);
            }
            return iout;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Mit dem String anfangen zu rechnen
            try {
                // getnotconfiremed returns the literal "none" on every failure and for a "none"
                // body, so == matches those; the progress header then stays visible with the error
                // text.
                if (result == "none") {

                    Toast.makeText(thiscontext, "Fehler beim laden der Spieler",
                            Toast.LENGTH_LONG).show();
                    loading.setText("Fehler beim laden der Spieler");

                } else {
                    // The reply holds nine '|' columns whose values are ';' lists: ids, ingame
                    // names, hometowns, mails, levels, codes, register dates, image urls and
                    // profile ids. Example: "4;9|Ann;Bob|..." gives dbid {"4","9"} and dbingame
                    // {"Ann","Bob"}, so row 1 is Bob. Fewer than nine columns throws and the catch
                    // shows the update hint.
                    String[] separated = result.split("[|]");
                    System.out.println("Exception : " + result);
                    String id = separated[0];
                    // An empty first column means no players. The list is then emptied and the
                    // progress header stays visible.
                    if (!id.isEmpty()) {
                        String ingame = separated[1];
                        String hometown = separated[2];
                        String gmail = separated[3];
                        String level = separated[4];
                        String code = separated[5];
                        String register = separated[6];
                        String imgurl = separated[7];
                        String googleid = separated[8];
                        // Column 6 is split twice, as register dates and as last logins, so both
                        // arrays hold the same values.
                        String lastlogin = separated[6];
                        dbid = id.split("[;]");
                        dbingame = ingame.split("[;]");
                        dbhometown = hometown.split("[;]");
                        dbgmail = gmail.split("[;]");
                        dblevel = level.split("[;]");
                        dbcode = code.split("[;]");
                        dbregister = register.split("[;]");
                        dbimgurl = imgurl.split("[;]");
                        dbgoogleid = googleid.split("[;]");
                        String playerart = "";
                        String[] dblastlogin = lastlogin.split("[;]");
                        // These five arrays are all split from the hometown column, so each has
                        // one entry per player, like dbhometown.
                        String[] dbrechte = hometown.split("[;]");
                        String[] dbfarmer = hometown.split("[;]");
                        String[] dbplaner = hometown.split("[;]");
                        String[] dbtos = hometown.split("[;]");
                        String[] dbscreener = hometown.split("[;]");

                        adapter = new Player(getActivity(), dbid, dbhometown, dbgmail, dblevel, dbcode, dbregister, dbimgurl, dbingame, playerart, dblastlogin, dbrechte, dbfarmer, dbplaner, dbtos, dbscreener);
                        listView1.setAdapter(adapter);
                        // The click listener is replaced on every load and reads the array fields
                        // at click time, so it always works on the latest load.
                        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                // getChildAt indexes only the rows currently on screen, so higher
                                // indices return null and are skipped; each visible row's detail
                                // panel is collapsed and its colors reset before the clicked row
                                // is expanded.
                                for (int i = 0; i < listView1.getAdapter().getCount(); i++) {

                                    View v1 = listView1.getChildAt(i);

                                    if (v1 != null) {
                                        LinearLayout lButtons = (LinearLayout) v1
                                                .findViewById(R.id.farmdetails_n);
                                        RelativeLayout thelist = (RelativeLayout) v1
                                                .findViewById(R.id.thelist);
                                        lButtons.setVisibility(View.GONE);
                                        thelist.setBackgroundColor(Color.WHITE);
                                        lButtons.setBackgroundColor(Color.WHITE);

                                    }
                                }
                                ImageView playerimg = (ImageView) view
                                        .findViewById(R.id.playericon);
                                // The player icon opens a profile page built from dbgoogleid at
                                // the clicked position.
                                playerimg.setOnClickListener(new View.OnClickListener() {


                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + dbgoogleid[position] + "/posts")));
                                    }
                                });
                                LinearLayout lButtons = (LinearLayout) view
                                        .findViewById(R.id.farmdetails_n);
                                lButtons.setVisibility(View.VISIBLE);

                                RelativeLayout thelist = (RelativeLayout) view
                                        .findViewById(R.id.thelist);
                                lButtons.setBackgroundColor(Color
                                        .parseColor("#fcfcfc"));
                                thelist.setBackgroundColor(Color
                                        .parseColor("#eff0ef"));

                                // Rating buttons pass (rechte, status): bll sends ("1","1"), bhl
                                // ("3","1"), bnottrust ("0","0"). isposition is set first because
                                // updatedenplayer takes the row from that field, not from the
                                // task.
                                Button bll = (Button) view.findViewById(R.id.bll);
                                bll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isposition = position;
                                        updatetask = new updatetheplayer("1", "1").execute();
                                    }
                                });
                                Button bhl = (Button) view.findViewById(R.id.bhl);
                                bhl.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isposition = position;
                                        updatetask = new updatetheplayer("3", "1").execute();
                                    }
                                });
                                Button bnottrust = (Button) view.findViewById(R.id.bnottrust);
                                bnottrust.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        isposition = position;
                                        updatetask = new updatetheplayer("0", "0").execute();
                                    }
                                });
                                // Copies the row's mail to the clipboard, shows a centered toast,
                                // then looks for an installed share target whose package name
                                // starts with the given prefix; the first match is started
                                // explicitly, otherwise an alert says none was found.
                                Button hangout = (Button) view.findViewById(R.id.hangout);
                                hangout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Copied", dbgmail[position]);
                                        clipboard.setPrimaryClip(clip);
                                        Toast toast = Toast.makeText(getActivity(), dbgmail[position] + " kopiert. Neuen Hangout Starten und Email einfügen.", 45000);
                                        toast.setGravity(Gravity.CENTER, 0, 50);
                                        toast.show();
                                        // Open a google hangout
                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                                        sharingIntent.setType("image/*");

                                        sharingIntent
                                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                                        boolean resolved = false;

                                        List<ResolveInfo> resolvedInfoList = getActivity()
                                                .getPackageManager()
                                                .queryIntentActivities(sharingIntent,
                                                        PackageManager.MATCH_DEFAULT_ONLY);

                                        for (ResolveInfo resolveInfo : resolvedInfoList) {
                                            if (resolveInfo.activityInfo.packageName
                                                    .startsWith("com.google.android.talk")) {
                                                sharingIntent.setClassName(
                                                        resolveInfo.activityInfo.packageName,
                                                        resolveInfo.activityInfo.name);
                                                resolved = true;
                                                break;
                                            }

                                        }
                                        if (resolved) {
                                            startActivity(sharingIntent);
                                        } else {
                                            // Hangouts is not installed
                                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                                    getActivity());

                                            alert.setTitle("Warning");
                                            alert.setMessage("Hangout nicht gefunden");

                                            alert.setPositiveButton(
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            alert.show();
                                        }

                                    }
                                });

                            }
                        });

                        // The progress header is hidden only after a non-empty load; the error and
                        // empty paths leave it shown.
                        linlaHeaderProgress.setVisibility(View.GONE);

                    } else {
                        listView1.setAdapter(null);
                    }
                }
            } catch (Exception e) {
                // Any exception while parsing or binding, such as a missing column, ends here and
                // replaces the loading text with the update hint.
                System.out.println("Exception Newplayer: " + e.getMessage());
                loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");

            }
        }
    }
    /**
     * Loads pending requests the same way as getplayer, through getplayerrequested and the
     * Requests adapter, with the decision buttons wired to requesttheplayer.
     */
    public class getplayerrequest extends AsyncTask<String, Integer, String> {
        String farmurl;
        HttpResponse response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            loading.setText("Spieler werden geladen");

        }

        @Override
        protected String doInBackground(String... params) {
            String iout = null;
            try {
                if (!isCancelled()) {
                    iout = getplayerrequested();
                }
            } catch (Exception e) {

                System.out.println("Exception : " + e);
            }
            return iout;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Mit dem String anfangen zu rechnen
            try {
                if (result == "none") {

                    Toast.makeText(thiscontext, "Fehler beim laden der Spieler",
                            Toast.LENGTH_LONG).show();
                    loading.setText("Fehler beim laden der Spieler");

                } else {
                    // Same layout as the new-player reply plus column 9, split into dbverify, and
                    // column 10, split into dbby; all eleven columns must be present or the catch
                    // shows the update hint.
                    String[] separated = result.split("[|]");
                    System.out.println("Exception : " + result);
                    String id = separated[0];
                    if (!id.isEmpty()) {
                        String ingame = separated[1];
                        String hometown = separated[2];
                        String gmail = separated[3];
                        String level = separated[4];
                        String code = separated[5];
                        String register = separated[6];
                        String imgurl = separated[7];
                        String googleid = separated[8];
                        String verify= separated[9];
                        String by= separated[10];

                        dbid = id.split("[;]");
                        dbingame = ingame.split("[;]");
                        dbhometown = hometown.split("[;]");
                        dbgmail = gmail.split("[;]");
                        dblevel = level.split("[;]");
                        dbcode = code.split("[;]");
                        dbregister = register.split("[;]");
                        dbimgurl = imgurl.split("[;]");
                        dbgoogleid = googleid.split("[;]");
                        dbverify = verify.split("[;]");
                        dbby = by.split("[;]");

                        adapter2 = new Requests(getActivity(), dbid, dbhometown, dbgmail, dblevel, dbcode,dbregister, dbimgurl, dbingame,dbverify,dbby);
                        listView1.setAdapter(adapter2);
                        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> parent, View view,
                                                    int position, long id) {
                                for (int i = 0; i < listView1.getAdapter().getCount(); i++) {

                                    View v1 = listView1.getChildAt(i);

                                    if (v1 != null) {
                                        LinearLayout lButtons = (LinearLayout) v1
                                                .findViewById(R.id.farmdetails_n);
                                        RelativeLayout thelist = (RelativeLayout) v1
                                                .findViewById(R.id.thelist);
                                        lButtons.setVisibility(View.GONE);
                                        thelist.setBackgroundColor(Color.WHITE);
                                        lButtons.setBackgroundColor(Color.WHITE);

                                    }
                                }
                                ImageView playerimg = (ImageView) view
                                        .findViewById(R.id.playericon);
                                playerimg.setOnClickListener(new View.OnClickListener() {


                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/" + dbgoogleid[position] + "/posts")));
                                    }
                                });
                                LinearLayout lButtons = (LinearLayout) view
                                        .findViewById(R.id.farmdetails_n);
                                lButtons.setVisibility(View.VISIBLE);

                                RelativeLayout thelist = (RelativeLayout) view
                                        .findViewById(R.id.thelist);
                                lButtons.setBackgroundColor(Color
                                        .parseColor("#fcfcfc"));
                                thelist.setBackgroundColor(Color
                                        .parseColor("#eff0ef"));

                                // In this list bll only reloads the requests, replacing
                                // getplayerrequesttask; it sends no decision.
                                Button bll = (Button) view.findViewById(R.id.bll);
                                bll.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            getplayerrequesttask = new getplayerrequest().execute();
                                        } catch (Exception e) {
                                            Log.e("refresh", e.toString());
                                        }
                                    }
                                });
                                Button bhl = (Button) view.findViewById(R.id.bhl);
                                bhl.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v1) {
                                        // Accepts the request; the kind is chosen in order: dbcode
                                        // "1" sends ("active","1","true"), else dbverify "1" sends
                                        // ("verify","1","true"), else dbverify "3" sends
                                        // ("level8","","true"). Example: code "0" with verify "3"
                                        // picks level8 with an empty status. A row matching none
                                        // of these starts no task.
                                        isposition = position;

                                        if (dbcode[position].equalsIgnoreCase("1")) {
                                            requesttask = new requesttheplayer("active", "1","true").execute();
                                        } else if (dbverify[position].equalsIgnoreCase("1")) {
                                            requesttask = new requesttheplayer("verify","1","true").execute();
                                        } else if(dbverify[position].equalsIgnoreCase("3")){
                                            requesttask = new requesttheplayer("level8","","true").execute();
                                        }
                                    }


                                });
                                Button bnottrust = (Button) view.findViewById(R.id.bnottrust);
                                bnottrust.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v2) {
                                        // Rejects with result "false" using the same order of
                                        // checks; here level8 is sent with status "1".
                                        isposition = position;
                                        if(dbcode[position].equalsIgnoreCase("1")) {
                                            requesttask = new requesttheplayer("active", "1","false").execute();
                                        } else if(dbverify[position].equalsIgnoreCase("1")) {
                                            requesttask = new requesttheplayer("verify","1","false").execute();
                                        } else if(dbverify[position].equalsIgnoreCase("3")) {
                                            requesttask = new requesttheplayer("level8","1","false").execute();
                                        }
                                    }

                                });
                                // Same clipboard copy and share-target lookup as in the new-player
                                // list.
                                Button hangout = (Button) view.findViewById(R.id.hangout);
                                hangout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v3) {
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("Copied", dbgmail[position]);
                                        clipboard.setPrimaryClip(clip);
                                        Toast toast = Toast.makeText(getActivity(), dbgmail[position] + " kopiert. Neuen Hangout Starten und Email einfügen.", 45000);
                                        toast.setGravity(Gravity.CENTER, 0, 50);
                                        toast.show();
                                        // Open a google hangout
                                        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);

                                        sharingIntent.setType("image/*");

                                        sharingIntent
                                                .setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                        sharingIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                                        boolean resolved = false;

                                        List<ResolveInfo> resolvedInfoList = getActivity()
                                                .getPackageManager()
                                                .queryIntentActivities(sharingIntent,
                                                        PackageManager.MATCH_DEFAULT_ONLY);

                                        for (ResolveInfo resolveInfo : resolvedInfoList) {
                                            if (resolveInfo.activityInfo.packageName
                                                    .startsWith("com.google.android.talk")) {
                                                sharingIntent.setClassName(
                                                        resolveInfo.activityInfo.packageName,
                                                        resolveInfo.activityInfo.name);
                                                resolved = true;
                                                break;
                                            }

                                        }
                                        if (resolved) {
                                            startActivity(sharingIntent);
                                        } else {
                                            // Hangouts is not installed
                                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                                    getActivity());

                                            alert.setTitle("Warning");
                                            alert.setMessage("Hangout nicht gefunden");

                                            alert.setPositiveButton(
                                                    "OK",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                            dialog.dismiss();
                                                        }
                                                    });

                                            alert.show();
                                        }

                                    }
                                });

                            }
                        });

                        // As in getplayer, only a non-empty load hides the progress header.
                        linlaHeaderProgress.setVisibility(View.GONE);

                    } else {
                        listView1.setAdapter(null);
                    }
                }
            } catch (Exception e) {
                System.out.println("Exception Newplayer: " + e.getMessage());
                loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");

            }
        }
    }


    /**
     * Runs requestdenplayer in the background with the request kind, status and accept flag given
     * at construction, passed on in that order as rechte, status and result.
     */
    public class requesttheplayer extends AsyncTask<String, Integer, Boolean> {

        HttpResponse response;
        String artrechte, statusr, resultr;

        public requesttheplayer(String rechte, String status, String result) {
            artrechte = rechte;
            statusr = status;
            resultr = result;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // A task cancelled before its work starts returns false without posting.
            return isCancelled() ? false : requestdenplayer(artrechte, statusr, resultr);
        }

        @Override
        protected void onCancelled() {
            Log.i("Update", "onDestroy Ecode");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Log.i("Key", "done");
                // After a successful decision, the request list is reloaded and the admin badge
                // is refreshed.
                adapter2.notifyDataSetChanged();
                try {
                    getplayerrequesttask = new getplayerrequest().execute();
                } catch (Exception e) {
                    Log.e("refresh", e.toString());
                }
                try {
                    admintask = new getadminstuff().execute();
                } catch (Exception e) {
                    Log.e("refresh", e.toString());
                }

                // onResume here only reaches the superclass; the reloads above are what refresh
                // the list and the badge.
                onResume();
            } else {
                // Reached only for a "false" body, because a failed post cancels this task and
                // onPostExecute is then not called.
                Log.i("Key", "failed");
            }
        }
    }

    /**
     * Runs updatedenplayer with the rights and status given at construction; on success it
     * notifies the Player adapter and reloads the new-player list and the badge count.
     */
    public class updatetheplayer extends AsyncTask<String, Integer, Boolean> {

        HttpResponse response;
        String artrechte, statusr;

        public updatetheplayer(String rechte, String status) {
            artrechte = rechte;
            statusr = status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return isCancelled() ? false : updatedenplayer(artrechte, statusr);
        }

        @Override
        protected void onCancelled() {
            Log.i("Update", "onDestroy Ecode");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                Log.i("Key", "done");
                // adapter was set by the getplayer load that created the pressed row's buttons, so
                // it is present whenever this branch runs.
                adapter.notifyDataSetChanged();
                try {
                    getplayertask = new getplayer().execute();
                } catch (Exception e) {
                    Log.e("refresh", e.toString());
                }
                try {
                    admintask = new getadminstuff().execute();
                } catch (Exception e) {
                    Log.e("refresh", e.toString());
                }

                onResume();
            } else {
                // Reached only for a "false" body; a failed post cancels the task, so AsyncTask
                // calls onCancelled instead of onPostExecute.
                Log.i("Key", "failed");
            }
        }
    }

    /**
     * Each start overwrites these fields, so onDestroy can cancel only the most recent task of
     * each kind.
     */
    private AsyncTask<String, Integer, Boolean> updatetask;
    private AsyncTask<String, Integer, Boolean> requesttask;

    /**
     * admintask and othertask are also the handles that adminstuff and adminstuff2 cancel on
     * failure, so they must point at the task that is running.
     */
    private AsyncTask<String, Integer, String> admintask;
    private AsyncTask<String, Integer, String> othertask;
    public AsyncTask<String, Integer, String> getplayertask = null;
    public AsyncTask<String, Integer, String> getplayerrequesttask = null;

    /**
     * Cancels, with interruption, both list tasks, updatetask, requesttask and admintask when
     * present, before the superclass teardown; a cancelled task calls onCancelled instead of
     * onPostExecute, so its result no longer reaches the views.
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

        super.onDestroy();
    }

    /**
     * Replaces globalsp with the default preferences of the attached activity; the fragment must
     * be attached, since getActivity() is passed to PreferenceManager.
     */
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }



}
