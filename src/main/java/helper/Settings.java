/*
 * Preference screen that shows the account's rights level, home region, app version and account,
 * hides the sections the stored rights level does not allow, and keeps push-channel subscriptions
 * in line with the checkbox settings. onCreate reads the default shared preferences plus the turf
 * name and id lists from TinyDB, prunes categories, starts a background key fetch for level 3 and
 * above, and connects a GoogleApiClient for the Plus API. Every later preference change reaches
 * onSharedPreferenceChanged, which re-syncs all channels at once. Logout revokes Google access
 * through that client and wipes the stored preferences, and onDestroy cancels the key task and
 * disconnects the client.
 */
package helper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import bill.MainActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.plus.Plus;
import com.parse.PushService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

import px.achter.doodle.GooglePlus;
import px.achter.doodle.R;

/**
 * Implements both preference listeners and both GoogleApiClient callbacks itself, so this one
 * instance is the listener for everything wired up in onCreate.
 */
@SuppressLint("NewApi")
public class Settings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    Preference entwickler;
    SharedPreferences globalsp;
    String inge;
    /**
     * Rights level parsed from the string preference rechte, -1 when absent. Levels 1 to 6 pick
     * the summary text, below 3 hides farm, push and region settings, below 4 hides moderator and
     * admin tools, and 3 or less blocks screenshots unless canscreen is set.
     */
    private int rechteint;
    PreferenceScreen pushcat;
    PreferenceScreen admintask;
    /**
     * Mirrors of the push checkboxes, reloaded from preferences on every change callback before
     * the subscriptions are applied.
     */
    private boolean newspush = false;
    private boolean turfpush = false;
    private boolean favis8 = false;
    private boolean favis7 = false;
    private boolean farmis8 = false;
    private boolean farmfavsset = false;
    private boolean requestion = false;
    private boolean alarm = false;
    private boolean farmalarm = false;
    /**
     * True only when the hometown preference parses as an integer; the default fail makes it
     * false.
     */
    private boolean validhometown;
    /**
     * Parsed hometown id; it stays 0 when parsing fails, which, like any value other than 1,
     * disables the farm alarm checkbox.
     */
    private int newhometown;
    private int tos;
    /**
     * Editor of the default preferences, used later by the revoke callback to wipe the stored
     * login.
     */
    private SharedPreferences.Editor globaleditor;
    /**
     * Parallel lists from TinyDB: the turf name at an index belongs to the id at the same index in
     * tids.
     */
    ArrayList tnamen;
    ArrayList tids;
    /**
     * Logout entry (key logout) and donation entry (key donation); both route clicks to
     * onPreferenceClick.
     */
    Preference connectToNewComputer;
    Preference connectToNewComputer2;
    Preference urechte;
    /**
     * Checked in onConnectionFailed before a resolvable result is stored.
     */
    private boolean mIntentInProgress;
    private ConnectionResult mConnectionResult;
    private GoogleApiClient mGoogleApiClient;

    /**
     * Order matters: the preferences must be inflated from XML before any findPreference call, and
     * the rights level and hometown are read before the categories are pruned.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
        globalsp = PreferenceManager.getDefaultSharedPreferences(Settings.this);
        globaleditor = globalsp.edit();
        int currentapiVersion = Build.VERSION.SDK_INT;
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {

            // Before 5.0 (21, LOLLIPOP), realize the transparent statusBar
            // through
            // addFlags (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS),
            // and after 5.0, set the color of statusBar through
            // setStatusBarColor

            Window window = getWindow();
            // Let the window draw the status bar background
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // setStatusBarColor has no effect while the translucent status flag is set, so it is
            // cleared first.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Updated statusbar color
            window.setStatusBarColor(getResources()
                    .getColor(R.color.apptheme_primary_dark));
        }
        addPreferencesFromResource(R.xml.settings);

        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);

        // parseInt throws on a stored value that is not a number; the defaults -1 and 0 always
        // parse. A tos below 1 hides the extended category further down.
        rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
        tos = Integer.parseInt(globalsp.getString("tos", "0"));
        inge = globalsp.getString("ingame", "fail");
        Preference mail = findPreference("mail");
        TinyDB tinydb = new TinyDB(this);
        // Loaded before the hometown lookup below, which indexes into both lists.
        tnamen = tinydb.getList("turfnamen");
        tids = tinydb.getList("turfnamenid");

        pushcat = (PreferenceScreen) findPreference("pushcat");
        pushcat.setOnPreferenceClickListener(this);
        admintask = (PreferenceScreen) findPreference("admintask");
        admintask.setOnPreferenceClickListener(this);

        mail.setOnPreferenceClickListener(this);
        entwickler = findPreference("entwickler");
        entwickler.setOnPreferenceClickListener(this);
        connectToNewComputer = findPreference("logout");
        connectToNewComputer2 = findPreference("donation");
        connectToNewComputer2.setOnPreferenceClickListener(this);
        urechte = findPreference("urechte");
        // Each level maps to one label; -1 and values above 6 leave the summary from the XML
        // unchanged.
        if (rechteint == 1) {
            urechte.setSummary("Not Confiremed (LL)");

        }
        if (rechteint == 2) {
            urechte.setSummary("LowLevel");

        }
        if (rechteint == 3) {
            urechte.setSummary("{elev8}");

        }

        if (rechteint == 4) {
            urechte.setSummary("{elev8} MOD");

        }
        if (rechteint == 5) {
            urechte.setSummary("{elev8} SMOD");

        }
        if (rechteint == 6) {
            urechte.setSummary("{elev8} ADMIN");

        }
        // Hometown is stored as a string: "12" gives newhometown 12 and validhometown true, while
        // the default fail throws and sets validhometown false.
        try {
            newhometown = Integer.parseInt(globalsp.getString("hometown",
                    "fail"));
            validhometown = true;
        } catch (NumberFormatException e) {
            validhometown = false;
        }
        if (validhometown) {
            Preference hometurf = findPreference("hometurf");

            // The string id is looked up in tids and its position reused in tnamen; e.g. tids
            // ["5","12"] with hometown "12" gives index 1 and the second name as summary. Ids
            // absent from the list keep the XML summary.
            if (tids.contains(globalsp.getString("hometown", "-1"))) {
                int turfposition = tids.indexOf(globalsp.getString("hometown",
                        "-1"));
                hometurf.setSummary(tnamen.get(turfposition).toString());

            }
        }

        // Categories from the settings XML looked up by key; the blocks below empty or retitle
        // them by terms flag, hometown and rights level.
        PreferenceCategory mPollPref = (PreferenceCategory) findPreference("modprefs");
        PreferenceCategory pushmain = (PreferenceCategory) findPreference("pushmain");
        PreferenceCategory farmfavset = (PreferenceCategory) findPreference("farmcat");
        PreferenceCategory pushcats = (PreferenceCategory) findPreference("pushcats");
        PreferenceCategory admintools = (PreferenceCategory) findPreference("admintools");
        PreferenceCategory secure = (PreferenceCategory) findPreference("secure");
        PreferenceCategory turfcat = (PreferenceCategory) findPreference("turfcat");
        Preference newuserkey = findPreference("newuserkey");
        PreferenceCategory extended = (PreferenceCategory) findPreference("tosext");
        // Unchecking this checkbox saves false when it was checked, which fires
        // onSharedPreferenceChanged through the listener registered above.
        CheckBoxPreference farmenalarm = (CheckBoxPreference) findPreference("farmalarm");
        // Without a tos of at least 1 the extended category is emptied and the guest turf's alarm
        // channel is unsubscribed, so no alarm pushes arrive while the farm alarm is forced off.
        if (tos < 1) {
            extended.removeAll();
            extended.setTitle("");
            String gastturf = globalsp.getString("gastturf", "null");

            PushService.unsubscribe(Settings.this,
                    "id" + gastturf + "_alarml8");
            farmenalarm.setEnabled(false);
            farmenalarm.setChecked(false);
        }

        // The farm alarm is only available for hometown 1; any other id, including 0 after a
        // failed parse, disables and unchecks it.
        if (newhometown != 1) {

            farmenalarm.setEnabled(false);
            farmenalarm.setChecked(false);
        }
        // An unparseable hometown empties the region category and retitles it as an unsupported
        // region.
        if (!validhometown) {

            turfcat.removeAll();
            turfcat.setTitle("Nicht Unterstützte Region");
        }
        // Pruning is cumulative: level 2 hits both this block and the next, level 3 only this one.
        if (rechteint < 4) {
            mPollPref.removeAll();
            mPollPref.setTitle("");
            admintools.removeAll();
            admintools.setTitle("");
        }
        // Below level 3 the farm, push and region groups are emptied, the newuserkey entry is
        // removed and the push main entry is made non-selectable; the region title set here
        // replaces the one set for an invalid hometown.
        if (rechteint < 3) {
            farmfavset.removeAll();
            secure.removePreference(newuserkey);
            farmfavset.setTitle("Farmeinstellungen nicht verfügbar");
            pushcats.removeAll();
            turfcat.removeAll();
            turfcat.setTitle("Regioneinstellungen nicht verfügbar");
            pushcats.setTitle("Pusheinstellungen nicht verfügbar");
            pushmain.setSelectable(false);
        }
        // Stored in keytask so onDestroy can cancel it; the result ends up in the newuserkey
        // summary.
        if (rechteint >= 3) {
            try {
                keytask = new gettheturfs().execute();

            } catch (Exception e) {
                Log.e("refresh", e.toString());

            }
        }

        connectToNewComputer.setOnPreferenceClickListener(this);
        // Reads the same default preferences again through the base context and parses rechte
        // again for the screenshot checks below.
        globalsp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
        // Client for the Plus API with profile scope; this activity receives its callbacks, and
        // logout only works once it is connected.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_PROFILE).build();
        mGoogleApiClient.connect();

        // A canscreen of 1 or more unlocks screenshots for levels 3 and below.
        int canscreen = globalsp.getInt("canscreen", 0);
        SharedPreferences versionget = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editore = versionget.edit();
        String version, version1;
        PackageManager pmversion = getPackageManager();
        // If the package lookup fails, the stored app_version is removed so the summary falls back
        // to Version Unbekannt; otherwise the current versionName is stored and shown.
        try {
            PackageInfo pInfo;
            pmversion.getApplicationInfo(
                    "px.achter.doodle", 0);
            pInfo = pmversion
                    .getPackageInfo("px.achter.doodle", 0);
            version = pInfo.versionName;
            editore.putString("app_version", version);
            editore.commit();

        } catch (final PackageManager.NameNotFoundException e) {
            editore.remove("app_version");
            editore.commit();

        }
        version1 = String.valueOf(versionget
                .getString("app_version", "Version Unbekannt"));

        String gmail = globalsp.getString("mail", "kein Konto");
        // Summary is v, the version and BETA, e.g. v 1.2 BETA; the account line falls back to kein
        // Konto when no mail is stored.
        Preference versionscode = findPreference("status");
        versionscode.setSummary("v " + version1 + " BETA");
        connectToNewComputer.setSummary("Konto: " + gmail);

        Preference sshots = findPreference("sshots");
        // Levels above 3 always show screen capture as unlocked; lower levels depend on canscreen.
        if (rechteint <= 3) {

            if (canscreen < 1) {
                sshots.setSummary("deaktiviert");
            } else
                sshots.setSummary("freigeschaltet");
        } else
            sshots.setSummary("freigeschaltet");

        // Block screenshots (FLAG_SECURE) unless screen capture is unlocked
        if (rechteint <= 3) {

            if (canscreen < 1) {

                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
        }

    }

    /**
     * The up arrow closes the screen; every item, handled or not, is reported as consumed by
     * returning true.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();

                break;

        }
        return true;
    }

    /**
     * Ignores which key changed: it reloads all nine push flags and subscribes or unsubscribes
     * every channel on each change, so the subscriptions follow the stored checkboxes whatever was
     * edited.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = sp.edit();

        newspush = sp.getBoolean("pushnews", false);
        turfpush = sp.getBoolean("turfnews", false);
        favis8 = sp.getBoolean("favis8", false);
        favis7 = sp.getBoolean("favis7", false);
        farmis8 = sp.getBoolean("farmis8", false);
        farmfavsset = sp.getBoolean("farmfavset", false);
        requestion = sp.getBoolean("requestion", false);
        alarm = sp.getBoolean("alarm", false);
        farmalarm = sp.getBoolean("farmalarm", false);

        // Channel names are built from these ids; a missing id puts the literal null into the
        // name, e.g. idnull_news.
        String myfavs = sp.getString("myfavs", "null");
        String gastturf = sp.getString("gastturf", "null");
        String realturf = sp.getString("hometown", "null");
        // Favourites are a comma list: "3, 7" splits into "3" and " 7", which the trim below turns
        // into channels f8_3 and f8_7 (or f7_3 and f7_7).
        List<String> favs = Arrays.asList(myfavs.split(","));

        if (newspush == false) {
            PushService.unsubscribe(Settings.this, "news");
        } else {
            PushService.subscribe(Settings.this, "news", GooglePlus.class);
        }

        // Turf news, farm and both alarm channels use the guest turf id, e.g. gastturf 12 gives
        // id12_news; only the request channel below uses the hometown.
        if (turfpush == false) {
            PushService.unsubscribe(Settings.this, "id" + gastturf + "_news");
        } else {
            PushService.subscribe(Settings.this, "id" + gastturf + "_news",
                    GooglePlus.class);
        }

        if (farmis8 == false) {
            PushService.unsubscribe(Settings.this, "id" + gastturf + "_farml8");
        } else {
            PushService.subscribe(Settings.this, "id" + gastturf + "_farml8",
                    GooglePlus.class);
        }

        if (favis8 == false) {
            for (int i = 0; i < favs.size(); i++) {
                PushService.unsubscribe(Settings.this,
                        "f8_" + favs.get(i).trim());
                System.out.println(favs.get(i));
            }
        } else {
            for (int i = 0; i < favs.size(); i++) {
                PushService.subscribe(Settings.this, "f8_" + favs.get(i).trim(),
                        GooglePlus.class);
                System.out.println(favs.get(i));
            }
        }

        if (favis7 == false) {
            for (int i = 0; i < favs.size(); i++) {
                PushService.unsubscribe(Settings.this,
                        "f7_" + favs.get(i).trim());
                System.out.println(favs.get(i));
            }
        } else {
            for (int i = 0; i < favs.size(); i++) {
                PushService.subscribe(Settings.this, "f7_" + favs.get(i).trim(),
                        GooglePlus.class);
                System.out.println(favs.get(i));
            }
        }

        // Writes back the value just read, so farmfavset is stored as a plain boolean either way.
        if (farmfavsset == false) {

            editor.putBoolean("farmfavset", false).commit();
        } else {
            editor.putBoolean("farmfavset", true).commit();
        }
        if (requestion == false) {
            PushService.unsubscribe(Settings.this, "id" + realturf
                    + "_request");
        } else {
            PushService.subscribe(Settings.this,
                    "id" + realturf + "_request", GooglePlus.class);
        }

        if (alarm == false) {
            PushService.unsubscribe(Settings.this, "id" + gastturf
                    + "_alarml8");
        } else {
            PushService.subscribe(Settings.this,
                    "id" + gastturf + "_alarml8", GooglePlus.class);
        }

        if (farmalarm == false) {
            PushService.unsubscribe(Settings.this, "id" + gastturf
                    + "_farmalarml8");
        } else {
            PushService.subscribe(Settings.this, "id" + gastturf
                    + "_farmalarml8", GooglePlus.class);
        }

    }

    /**
     * Returns true for logout and the two nested screens; donation and unknown keys return false,
     * so default handling continues.
     */
    @SuppressLint("NewApi")
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String keyx = preference.getKey();
        if (keyx.equals("logout")) {
            // Feedback shown until the revoke callback replaces this screen.
            connectToNewComputer.setTitle("Bitte warten..");
            connectToNewComputer.setSummary("GoogleKonto wird getrennt");
            revokeGplusAccess2();
            return true;
        } else if (keyx.equals("donation")) {

            Intent wechsel = new Intent(Settings.this, MainActivity.class);
            startActivity(wechsel);

        }

        else if (keyx.equals("pushcat")) {
            // The nested screen shows its own dialog; enabling its up arrow alone does not close
            // it, so a dismiss listener is attached below.
            pushcat.getDialog().getActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            pushcat.getDialog().getActionBar().setHomeButtonEnabled(true);

            final Dialog dialog = pushcat.getDialog();
            View homeBtn = dialog.findViewById(android.R.id.home);

            View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            // Walks up from the home icon to put the listener on the widest container that holds
            // it, so taps on the title dismiss the dialog too.
            ViewParent homeBtnContainer = homeBtn.getParent();

            // The home button is an ImageView inside a FrameLayout
            if (homeBtnContainer instanceof FrameLayout) {
                ViewGroup containerParent = (ViewGroup) homeBtnContainer
                        .getParent();

                if (containerParent instanceof LinearLayout) {
                    // This view also contains the title text, set the whole
                    // view as clickable
                    ((LinearLayout) containerParent)
                            .setOnClickListener(dismissDialogClickListener);
                } else {
                    // Just set it on the home button
                    ((FrameLayout) homeBtnContainer)
                            .setOnClickListener(dismissDialogClickListener);
                }
            } else {
                // The 'If all else fails' default case
                homeBtn.setOnClickListener(dismissDialogClickListener);
            }
            return true;
        } else if (keyx.equals("admintask")) {
            // Same up-arrow handling as for pushcat, applied to the admin tools dialog.
            admintask.getDialog().getActionBar()
                    .setDisplayHomeAsUpEnabled(true);
            admintask.getDialog().getActionBar().setHomeButtonEnabled(true);

            final Dialog dialog = admintask.getDialog();
            View homeBtn = dialog.findViewById(android.R.id.home);

            View.OnClickListener dismissDialogClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            ViewParent homeBtnContainer = homeBtn.getParent();

            // The home button is an ImageView inside a FrameLayout
            if (homeBtnContainer instanceof FrameLayout) {
                ViewGroup containerParent = (ViewGroup) homeBtnContainer
                        .getParent();

                if (containerParent instanceof LinearLayout) {
                    // This view also contains the title text, set the whole
                    // view as clickable
                    ((LinearLayout) containerParent)
                            .setOnClickListener(dismissDialogClickListener);
                } else {
                    // Just set it on the home button
                    ((FrameLayout) homeBtnContainer)
                            .setOnClickListener(dismissDialogClickListener);
                }
            } else {
                // The 'If all else fails' default case
                homeBtn.setOnClickListener(dismissDialogClickListener);
            }
            return true;
        }

        return false;
    }

    /**
     * Acts only while the client is connected; otherwise nothing happens and the wait text stays.
     * On success the default account is cleared, access is revoked, all stored preferences are
     * wiped with only the two login flags written back as false, and GooglePlus starts as a new
     * task that clears the back stack before this screen finishes.
     */
    public void revokeGplusAccess2() {
        if (mGoogleApiClient.isConnected()) {

            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(
                            new ResultCallback<com.google.android.gms.common.api.Status>() {
                                @Override
                                public void onResult(com.google.android.gms.common.api.Status status) {
                                    Log.e("GOOGLE", "User access revoked!");
                                    mGoogleApiClient.connect();
                                    // The clear is committed first, so the two flags written next
                                    // are kept.
                                    globaleditor.clear().commit();
                                    globaleditor.putBoolean("login", false);
                                    globaleditor.putBoolean("validuser", false);
                                    globaleditor.commit();
                                    Intent wechsel = new Intent(Settings.this,
                                            GooglePlus.class);
                                    wechsel.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(wechsel);
                                    finish();
                                }
                            });
        }
    }


    /**
     * Without a resolution the Play services error dialog is shown and nothing is stored; a
     * resolvable result is kept in mConnectionResult unless an intent is already in progress.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {

        if (!result.hasResolution()) {
            GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), this,
                    0).show();
            return;
        }

        if (!mIntentInProgress) {

            mConnectionResult = result;

        }

    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode,
                                    Intent intent) {
    }

    /**
     * Handle to the running key fetch, set in onCreate for level 3 and up and null otherwise;
     * onDestroy cancels it.
     */
    private AsyncTask<String, Integer, String> keytask;

    @Override
    public void onConnected(Bundle bundle) {

    }

    /**
     * Reconnects at once so the client is connected again for logout.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        mGoogleApiClient.connect();

    }

    /**
     * Posts the stored gid (sent again as userid), a keycode and the stored userkey as form fields
     * and returns the response body. A body of false, a non-200 status or any exception all give
     * none, which onPostExecute shows as a load error.
     */
    public String geturlturf() {

        // Permits network access on the calling thread; here it is reached from doInBackground.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String ausgabe = "";

        try {

            HttpParams httpParams = new BasicHttpParams();
            // Waits up to 10 s for a pooled connection and up to 50 s each for connecting and
            // between received packets.
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);

            HttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpPost httppost = new HttpPost(
                    "https://turfkeys.example/_apis/_ingress/_api/_3lev8/3_getkey.php");

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            String googleid = globalsp.getString("gid", "false");
            String passwrt = "YOUR_KEYCODE";
            nameValuePairs.add(new BasicNameValuePair("gid", googleid));
            nameValuePairs.add(new BasicNameValuePair("keycode", passwrt));
            nameValuePairs.add(new BasicNameValuePair("userid", googleid));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpclient.execute(httppost);

            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2:", " " + statusLine);

            // This first request only checks the status; on a non-200 status the content is closed
            // and the IOException ends up as none.
            if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
            } else {
                // Closes the connection.
                Log.w("HTTP1:", statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }

            // The returned body comes from a second execution of the same POST;
            // BasicResponseHandler throws for status 300 and above, which the catch blocks turn
            // into none.
            ResponseHandler<String> responseHandler = new BasicResponseHandler();

            ausgabe = httpclient.execute(httppost, responseHandler);

            if (ausgabe.equalsIgnoreCase("false")) {
                ausgabe = "none";
            }

        } catch (ClientProtocolException e)

        {
            Log.w("HTTP2:", e);
            ausgabe = "none";

        } catch (IOException e) {
            Log.w("HTTP3:", e);
            ausgabe = "none";

        } catch (Exception e) {
            Log.w("HTTP4:", e);
            ausgabe = "none";

        }

        return ausgabe;
    }

    /**
     * Runs geturlturf off the UI thread and writes the key or an error text into the newuserkey
     * summary.
     */
    public class gettheturfs extends AsyncTask<String, Integer, String> {
        HttpResponse response;

        @SuppressLint("NewApi")
        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Skips the request when the task was cancelled before its background work began.
            if (isCancelled()) {
                return null;
            }
            return geturlturf();
        }

        /**
         * Runs instead of onPostExecute after a cancel, so the summary stays as it was.
         */
        @Override
        protected void onCancelled() {
            Log.i("Admintask", "onDestroy Ecode");
        }

        /**
         * Runs on the UI thread only when not cancelled; any result other than none, including an
         * empty body, is shown as the key.
         */
        protected void onPostExecute(String s) {

            super.onPostExecute(s);
            if (!"none".equals(s)) {
                Preference newuserkey = findPreference("newuserkey");
                newuserkey.setSummary(s);

            } else {
                Preference newuserkey = findPreference("newuserkey");
                newuserkey.setSummary("Fehler beim laden des Keys");
            }
        }
    }

    /**
     * Cancels the key fetch so onPostExecute does not run after the screen is gone, and
     * disconnects the API client that onCreate connected.
     */
    public void onDestroy() {
        if (keytask != null) {
            keytask.cancel(true);
            Log.i("turftask", "onDestroy");
        }
        mGoogleApiClient.disconnect();
        super.onDestroy();
    }
}
