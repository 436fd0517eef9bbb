/*
 * Shows an admin list of players fetched from a server and lets the user change each player's
 * status and roles. onCreateView reads stored keys from the default SharedPreferences and starts
 * two count tasks whose integers feed the options-menu badge. It then loads either pending
 * requests (argument "transdata" equal to "urequest") or activated players filtered by the
 * spinner. Each list task posts form fields, splits the reply on "|" and ";" into the parallel db*
 * arrays, builds the list adapter and wires per-row buttons. Those buttons store the row in
 * isposition and start updatetheplayer, requesttheplayer or updateplayer, which read dbid and
 * dbingame at that index; after success the first two reload the activated list and the badge
 * count.
 */
package pages;

import adapter.Player;
import adapter.Requests;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import helper.FloatingActionButton;
import helper.UserAutoCompleteAdapter2;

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

import px.achter.doodle.R;

/* User Edit */

public class UserEdit extends Fragment {
	/**
	 * Default SharedPreferences of the app; every request reads gid, keycode, userkey and the
	 * user's own ingame name from here, with fallbacks such as "failed" or "anonymus" when a key
	 * is missing.
	 */
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	/**
	 * Handles of the running background tasks, kept so onDestroy and the failure branches of the
	 * request methods can cancel them; each is overwritten whenever a new task of that kind
	 * starts.
	 */
	private AsyncTask<String, Integer, String> othertask, admintask;
	private AsyncTask<String, Integer, Boolean> updatetask, requesttask;
	/**
	 * Outcome code of the last list fetch: "keiner" after onCreateView, then "1" for a protocol
	 * error, "2" for an I/O error or non-200 status, "3" for any other exception.
	 */
	private String error;
	private TabActivity mClass;
	PopupWindow popupWindow;
	ListView listView1;
	FloatingActionButton mFab;
	/**
	 * Role toggles of the most recently expanded row in the activated list; they are rebound on
	 * every row click.
	 */
	private ToggleButton planerr, screenerr, tosr, farmerr;
	/**
	 * isposition is the list row whose action button was tapped last; the request methods read
	 * dbid and dbingame at this index, so it must be set before a task starts. rechteint is the
	 * stored "rechte" preference parsed as an int.
	 */
	int isposition, rechteint;
	Button edit, saverechte;
	/**
	 * Static, so the badge view and both counts are shared by every instance of this fragment and
	 * outlive a single one.
	 */
	static Button notifCount;
	static int mNotifCount = 0, omNotifCount = 0;
	int planer, farmer;
	/**
	 * transdata selects the mode: "urequest" in any letter case shows pending requests, any other
	 * value the activated players.
	 */
	String ingame, rechte, transdata, radioButtonSelected;
	TextView headline, counter;
	RelativeLayout searchbox;
	Animation animFadein;
	/**
	 * Parallel arrays, one entry per player at the same index as its list row, filled by splitting
	 * the server reply; request mode fills only some of them, so the others keep values from an
	 * earlier activated list or stay null.
	 */
	String[] dbid, dbingame, dbhometown, dbgmail, dblevel, dbcode,
			dbregister, dbimgurl, dbgoogleid, dbrechte, dbfarmer, dbplaner,
			dbtos, dbscreener, dbverify, dbby, nfarmid, fart;
	Player adapter;
	Requests adapter2;
	ProgressBar pbHeaderProgress;
	LinearLayout linlaHeaderProgress;
	Context thiscontext;
	AutoCompleteTextView playersuche2;
	/**
	 * filter is the spinner position 0 to 4, sent to the server as "filter". The a* fields hold 0
	 * or 1 for the role toggles of the selected row and are what saverechte sends.
	 */
	int filter, afarmer, aplaner, atos, ascreener;
	/**
	 * Chooses what the bhl button does for the clicked row: true sends a rights update with "4",
	 * false sends a request action.
	 */
	boolean asmod;
	int islevel, isfaction, isresos;
	private LruCache<String, Bitmap> mMemoryCache;
	ImageView imageview1;
	TextView loading;
	Spinner spinner;
	Typeface type;

	/**
	 * Public no-argument constructor, which Android needs to re-create the fragment after a
	 * configuration change or process restart.
	 */
	public UserEdit(){}

	/**
	 * The context is not used; the fragment gets no arguments, so transdata stays "null" and
	 * onCreateView loads the activated list.
	 */
	public static Fragment newInstance(Context context) {
		UserEdit f = new UserEdit();
		return f;
	}

	/**
	 * True only when there is an active network and it is both connected and available; a null
	 * NetworkInfo gives false.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

		return ((netInfo != null && netInfo.isConnected()) && netInfo
				.isAvailable());

	}

	ProgressDialog preload = null;
	/**
	 * Handles for the list load and the role update; onDestroy cancels them when they are set.
	 */
	public AsyncTask<String, Integer, String> getplayertask = null;
	public AsyncTask<String, Integer, Boolean> rechtetask = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Application context, used for the font asset and for toasts shown later from task
		// callbacks.
		thiscontext = getActivity().getApplicationContext();
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_userrequest, null);
		// Keeps this fragment instance, with its fields and running tasks, across configuration
		// changes instead of re-creating it.
		setRetainInstance(true);
		setHasOptionsMenu(true);
        // Looked up in the container, not in the inflated root, so this view must belong to the
        // hosting layout.
        counter = (TextView) container.findViewById(R.id.counter);
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();

		Bundle bundle = getArguments();
		// Default when there are no arguments; with a bundle the value comes from its "transdata"
		// key.
		transdata = "null";
		if (bundle != null) {
			transdata = bundle.getString("transdata");
		}

		type = Typeface.createFromAsset(thiscontext.getAssets(),"fonts/Coda.ttf");
		pbHeaderProgress = (ProgressBar) root.findViewById(R.id.pbHeaderProgress);
		linlaHeaderProgress = (LinearLayout) root.findViewById(R.id.linlaHeaderProgress);
		searchbox = (RelativeLayout) root.findViewById(R.id.thesearchbox);
		loading = (TextView) root.findViewById(R.id.loading);
		imageview1 = (ImageView) root.findViewById(R.id.refresh);


		playersuche2 = (AutoCompleteTextView) root.findViewById(R.id.playersuche2);
		// The stored hometown must be an integer string; the default "-1" is passed on when none
		// is stored, and the value restricts the autocomplete suggestions.
		int turf = Integer.parseInt(globalsp.getString("hometown", "-1"));
		playersuche2.setAdapter(new UserAutoCompleteAdapter2(getActivity(),R.layout.list_autotextuser,turf));

		ascreener = 0;
		afarmer = 0;
		aplaner = 0;
		atos = 0;

		playersuche2.setHintTextColor(Color.parseColor("#333333"));
		// Picking a suggestion scrolls the list to the first row whose ingame name equals it, e.g.
		// dbingame ["a","b","c"] and pick "b" gives setSelection(1). Before any list has loaded
		// dbingame is null, the lookup throws and the error is only logged.
		playersuche2.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View view,
									int position, long arg) {
				String str = (String) adapter.getItemAtPosition(position);
				try {
					if (Arrays.asList(dbingame).contains(str)) {
						int ix = Arrays.asList(dbingame).indexOf(str);

						listView1.setSelection(ix);
					}
				} catch (Exception e) {Log.e("refresh", e.toString());}
			}
		});
		filter = 0;

		asmod = false;

		// Read once here; parseInt throws if the stored "rechte" text is not a number.
		rechteint = Integer.parseInt(globalsp.getString("rechte","-1"));
		farmer = globalsp.getInt("farmer", -1);
		planer = globalsp.getInt("planer", -1);
		ingame = globalsp.getString("ingame", "anonymus");

		// Both counts start right away; their results arrive later on the UI thread through
		// setNotifCount and setNotifCount2.
		try {admintask = new getadminstuff().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
		try {othertask = new getotherstuff().execute();} catch (Exception e) {Log.e("refresh", e.toString());}

		// getActionBar is the framework action bar of the hosting activity, so that activity must
		// provide one.
		getActivity().getActionBar().setSubtitle("# AdminModus");
		headline = (TextView) root.findViewById(R.id.headline);
		listView1 = (ListView) root.findViewById(R.id.listView1);


		spinner = (Spinner) root.findViewById(R.id.filter3);

		rechte = globalsp.getString("rechte", "-1");
		error = "keiner";

		// Spinner Drop down elements
		List<String> categories2 = new ArrayList<String>();
		// The order of these entries is the filter value sent to the server: ABC is 0, ZXY 1, Last
		// Login 2, LowLevel 3 and gesperrt 4.
		categories2.add("ABC");
		categories2.add("ZXY");
		categories2.add("Last Login");
		categories2.add("LowLevel");
		categories2.add("gesperrt");

		

		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, categories2);

		// Drop down layout style - list view with radio button
		dataAdapter2
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		// attaching data adapter to spinner
		spinner.setAdapter(dataAdapter2);

		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
									   int pos, long id) {
				((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
				((TextView)parent.getChildAt(0)).setTypeface(type);
				// Each of the five positions stores itself in filter and reloads the activated
				// list, so getnotconfiremed sends the new value; a position outside 0 to 4 would
				// do nothing.
				if (pos == 0) {
					filter = pos;
					try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				}
				if (pos == 1) {
					filter = pos;
					try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				}
				if (pos == 2) {
					filter = pos;
					try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				}
				if (pos == 3) {
					filter = pos;
					try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				}
				if (pos == 4) {
					filter = pos;
					try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});


		headline.setTypeface(type);

		// Request mode hides the refresh icon and the filter spinner because getplayerrequested
		// sends no filter.
		if (transdata.equalsIgnoreCase("urequest")) {
			headline.setText("User Anfragen");
			imageview1.setVisibility(View.GONE);
			spinner.setVisibility(View.GONE);
			try {getplayerrequesttask = new getplayerrequest().execute();} catch (Exception e) {Log.e("refresh", e.toString());}

		} else {
			headline.setText("Aktivierte Spieler");

			try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
		}

		// The refresh icon reloads the activated list with the current filter.
		imageview1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					getplayertask = new getplayer().execute();
				} catch (Exception e) {
					try {Log.e("refresh", e.toString());} catch (Exception e2) {Log.e("refresh", e2.toString());}
				}
			}

		});

		return root;
	}

	//player
	public String getnotconfiremed() {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// Fetches the activated players on the worker thread of getplayer. The thread's StrictMode
		// policy is replaced by one that permits everything, so the network access below is not
		// reported.
		StrictMode.setThreadPolicy(policy);

		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Up to 10 seconds to obtain a connection from the manager, then 50 seconds each for
			// connecting and for waiting on socket data.
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timeoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getturfplayer_mod.php");

			/* storing DATA in nameValuePairs. */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			// The stored "keycode" is sent as "userkey" and the stored "userkey" as "dbkey";
			// missing values are sent as "failed".
			String gid = globalsp.getString("gid","failed");
			String userkey = globalsp.getString("keycode","failed");
			nameValuePairs.add(new BasicNameValuePair("gid", gid));
			nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			nameValuePairs.add(new BasicNameValuePair("filter", String.valueOf(filter)));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();

			Log.w("HTTP2:", " " + statusLine);
			// A non-200 status closes the body stream and throws IOException, which the catch
			// below turns into "none" with error "2".
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// The text returned comes from running the POST again through
				// BasicResponseHandler, which returns the body as a String and throws
				// HttpResponseException, a ClientProtocolException, for status 300 or above.
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response2 = httpclient.execute(httppost, responseHandler);
				// A body of "none" in any letter case becomes the literal "none", which getplayer
				// treats as a failed load.
				if (response2.equalsIgnoreCase("none")) {
					ausgabe = "none";
				} else {
					ausgabe = response2;
				}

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
	// player
	public String getplayerrequested() {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		// Same request pattern as getnotconfiremed, used by getplayerrequest for pending requests:
		// its own endpoint, three fields and no filter.
		StrictMode.setThreadPolicy(policy);

		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timeoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_getrequestplayer.php");

			/* storing DATA in nameValuePairs. */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			String gid = globalsp.getString("gid","failed");
			String userkey = globalsp.getString("keycode","failed");
			nameValuePairs.add(new BasicNameValuePair("gid", gid));
			nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();

			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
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


	@Override
	public void onResume() {
		// Only forwards to the superclass; the update tasks also call it directly after a
		// successful write.
		super.onResume();
	}

	/**
	 * Badge count last stored by setNotifCount.
	 */
	public int getcount1() {
		return mNotifCount;
	}

	/**
	 * Count last stored by setNotifCount2; onCreateOptionsMenu does not show it.
	 */
	public int getcount2() {
		return omNotifCount;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// The othertask item is always removed from this fragment's menu.
		menu.removeItem(R.id.othertask);

		// The badge is a button inside the action view of the admintask item; that item needs an
		// action view containing R.id.notif_count, or this lookup fails.
		notifCount = (Button) menu.findItem(R.id.admintask).getActionView().findViewById(R.id.notif_count);

		notifCount.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the badge leaves request mode: transdata is reset, the headline changes,
				// and both the count and the activated list reload.
				transdata = "null";
				headline.setText("Neue Spieler");
				admintask = new getadminstuff().execute();
				getplayertask = new getplayer().execute();
			}

		});

		// Badge text: 150 shows "99+", 7 shows "7", and 0 removes the item from the menu
		// altogether.
		if (mNotifCount >= 100) {
			notifCount.setText("99+");
		} else {
			if (mNotifCount == 0) {
				menu.removeItem(R.id.admintask);
			} else
				notifCount.setText(String.valueOf(mNotifCount));
		}
	}

	/**
	 * Stores the count and invalidates the options menu so onCreateOptionsMenu rebuilds the badge;
	 * when the fragment is detached getActivity returns null and the exception is swallowed,
	 * leaving only the stored count.
	 */
	private void setNotifCount(int count) {
		mNotifCount = count;
		try {

			getActivity().invalidateOptionsMenu();

		} catch (Exception e) { }
	}


	/**
	 * Same for the second count, which the rebuilt menu does not display.
	 */
	private void setNotifCount2(int count) {
		omNotifCount = count;
		try {

			getActivity().invalidateOptionsMenu();

		} catch (Exception e) { }
	}

	/**
	 * Fetches the first badge count on the worker thread of getadminstuff, with the same
	 * StrictMode policy, timeouts and reply handling as getnotconfiremed.
	 */
	public String adminstuff() {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timeoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_admintask.php");

			/* storing DATA in nameValuePairs. */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			// userid and gid both carry the stored gid, default "false"; keycode is a fixed value
			// in the code, not read from preferences.
			String googleid = globalsp.getString("gid", "false");
			nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
			nameValuePairs.add(new BasicNameValuePair("userid", googleid));
			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			nameValuePairs.add(new BasicNameValuePair("gid", googleid));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response2 = httpclient.execute(httppost, responseHandler);
				// A reply of "false" becomes "none", which getadminstuff maps to a count of 0; any
				// other reply is passed on as the count text.
				if (response2.equalsIgnoreCase("false")) {
					ausgabe = "none";
				} else {
					ausgabe = response2;
				}

			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = "none";
			// On any failure the task in admintask is cancelled, so its onCancelled runs instead
			// of onPostExecute and the badge keeps its old count.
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
	 * Sends a status change for the player at isposition, run by updatetheplayer; dbid[isposition]
	 * requires a loaded list and isposition set first.
	 */
	private boolean updatedenplayer(String artrechte, String statusr) {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String validuser = globalsp.getString("gid", "anonymus");
		String ingame = globalsp.getString("ingame", "anonymus");

		// Unlike the list loaders, this client has no explicit timeouts.
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_update_player.php");
		String response = "none";
		boolean ausgabe;
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("gid", validuser));
			nameValuePairs.add(new BasicNameValuePair("playerid",
					dbid[isposition]));
			nameValuePairs.add(new BasicNameValuePair("status", statusr));
			nameValuePairs.add(new BasicNameValuePair("rechte", artrechte));
			// buerge carries the user's own ingame name from preferences, not the target's.
			nameValuePairs.add(new BasicNameValuePair("buerge", ingame));
			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response2 = httpclient.execute(httppost);
			StatusLine statusLine = response2.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response2.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response2.getEntity().writeTo(out);
				out.close();
				// The body is read once here; only the text "false", ignoring case, is a failure,
				// so an empty body or any other text counts as success.
				response = out.toString();

				if (response.equalsIgnoreCase("false")) {
					ausgabe = false;
				} else {
					ausgabe = true;
					System.out.println("Exception : " + response2);
				}

			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = false;
			// Cancels updatetask, so updatetheplayer's onPostExecute does not run and no reload
			// happens.
			updatetask.cancel(true);
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe = false;
			updatetask.cancel(true);
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			ausgabe = false;
			updatetask.cancel(true);
		}
		return ausgabe;
	}


	/**
	 * Overload for the four role flags, run by updateplayer, with the same success rule. E.g.
	 * flags 1, 0, 1, 0 are sent as screener=1, farmer=0, planer=1, toser=0, together with the
	 * target id and ingame name at isposition.
	 */
	private boolean updatedenplayer(int scr, int farm, int plan, int tosi, String resultr) {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String validuser = globalsp.getString("gid", "anonymus");

		String ingame = globalsp.getString("ingame", "anonymus");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_updaterechte_player.php");
		String response = "none";
		boolean ausgabe;
		try {
			/* storing DATA in nameValuePairs. */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(9);

			nameValuePairs.add(new BasicNameValuePair("gid", validuser));
			nameValuePairs.add(new BasicNameValuePair("playerid",
					dbid[isposition]));
			nameValuePairs
					.add(new BasicNameValuePair("screener", Integer.toString(scr)));
			nameValuePairs
					.add(new BasicNameValuePair("farmer", Integer.toString(farm)));
			nameValuePairs
					.add(new BasicNameValuePair("planer", Integer.toString(plan)));
			nameValuePairs.add(new BasicNameValuePair("toser", Integer
					.toString(tosi)));
			nameValuePairs.add(new BasicNameValuePair("result", resultr));
			nameValuePairs.add(new BasicNameValuePair("playeringame",
					dbingame[isposition]));

			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response2 = httpclient.execute(httppost);
			StatusLine statusLine = response2.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response2.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response2.getEntity().writeTo(out);
				out.close();
				response = out.toString();

				if (response.equalsIgnoreCase("false")) {
					ausgabe = false;
				} else {
					ausgabe = true;
					System.out.println("Exception : " + response);
				}

			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = false;
			// Failure cancels rechtetask, so updateplayer's onPostExecute is skipped.
			rechtetask.cancel(true);
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe = false;
			rechtetask.cancel(true);
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			ausgabe = false;
			rechtetask.cancel(true);
		}
		return ausgabe;
	}

	/**
	 * Sends the decision on a pending player, run by requesttheplayer: artrechte names the action,
	 * statusr and resultr come from the tapped button, and buerge is the user's own ingame name.
	 */
	private boolean requestdenplayer(String artrechte, String statusr, String resultr) {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String validuser = globalsp.getString("gid", "anonymus");

		String ingame = globalsp.getString("ingame", "anonymus");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_reactive_player.php");
		String response = "none";
		boolean ausgabe;
		try {
			/* storing DATA in nameValuePairs. */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);

			nameValuePairs.add(new BasicNameValuePair("gid", validuser));
			nameValuePairs.add(new BasicNameValuePair("playerid",
					dbid[isposition]));
			nameValuePairs.add(new BasicNameValuePair("status", statusr));
			nameValuePairs.add(new BasicNameValuePair("rechte", artrechte));
			nameValuePairs.add(new BasicNameValuePair("buerge", ingame));
			nameValuePairs.add(new BasicNameValuePair("result", resultr));
			nameValuePairs.add(new BasicNameValuePair("playeringame",
					dbingame[isposition]));

			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response2 = httpclient.execute(httppost);
			StatusLine statusLine = response2.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response2.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response2.getEntity().writeTo(out);
				out.close();
				response = out.toString();

				if (response.equalsIgnoreCase("false")) {
					ausgabe = false;
				} else {
					ausgabe = true;
					System.out.println("Exception : " + response);
				}

			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = false;
			// Failure cancels requesttask, so requesttheplayer's onPostExecute is skipped and the
			// list is not reloaded.
			requesttask.cancel(true);
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe = false;
			requesttask.cancel(true);
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			ausgabe = false;
			requesttask.cancel(true);
		}
		return ausgabe;
	}

	/**
	 * Second count for the badge, run by getotherstuff; same fields as adminstuff in a different
	 * order, sent to its own endpoint.
	 */
	public String adminstuff2() {

		// START USING POST METHOD
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timeoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT)
			// in milliseconds which is the timeout for waiting for data.
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("https://api.example/_apis/_ingress/_api/_3lev8/3_requesttask.php");

			/* storing DATA in nameValuePairs. */
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			String googleid = globalsp.getString("gid", "false");
			nameValuePairs.add(new BasicNameValuePair("gid", googleid));
			nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
			nameValuePairs.add(new BasicNameValuePair("userid", googleid));
			String dbkey = globalsp.getString("userkey","failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			} else {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				String response2 = httpclient.execute(httppost, responseHandler);
				if (response2.equalsIgnoreCase("false")) {
					ausgabe = "none";
				} else {
					ausgabe = response2;
				}
			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = "none";
			// Cancels othertask, so getotherstuff's onCancelled runs and setNotifCount2 is not
			// called.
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
	 * Loads the first badge count in the background and hands it to setNotifCount on the UI
	 * thread.
	 */
	public class getadminstuff extends
			AsyncTask<String, Integer, String> {

		HttpResponse response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			// A task cancelled before it starts returns null without a request.
			return isCancelled() ? null : adminstuff();
		}

		@Override
		protected void onCancelled() {
			Log.i("Admintask", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(String v) {
			super.onPostExecute(v);
			if (v != "false") {

				int newtask;

				// "none", the literal adminstuff returns on failure or a "false" reply, gives 0;
				// any other reply must be a plain integer, e.g. "12" sets the badge to 12.
				if (v == "none") {
					newtask = 0;
				} else {
					newtask = Integer.parseInt(v.toString());
				}

				setNotifCount(newtask);
			}
		}
	}

	/**
	 * Loads the second count through adminstuff2 and stores it with setNotifCount2, using the same
	 * mapping of "none" to 0.
	 */
	public class getotherstuff extends
			AsyncTask<String, Integer, String> {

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
		protected void onPostExecute(String v) {
			super.onPostExecute(v);
			if (v != "false") {

				int newtask;

				if (v == "none") {
					newtask = 0;
				} else {
					newtask = Integer.parseInt(v.toString());
				}

				setNotifCount2(newtask);
			}
		else{linlaHeaderProgress.setVisibility(View.GONE);}
		}
	}

	/**
	 * Cancels every task handle that is set, each with interruption, so their onPostExecute does
	 * not run against views of a destroyed fragment.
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
		if (rechtetask != null) {
			rechtetask.cancel(true);
			Log.i("rechtetask", "onDestroy");
		}
		super.onDestroy();
	}

	/**
	 * Re-reads the default SharedPreferences into globalsp.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
										  String key) {

		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}


	// player
	public AsyncTask<String, Integer, String> getplayerrequesttask = null;
	// player
	public class getplayerrequest extends
			AsyncTask<String, Integer, String> {

		HttpResponse response;
		String farmurl;

		/**
		 * getplayerrequest loads pending user requests through getplayerrequested and fills the
		 * list with a Requests adapter; the header progress stays visible until a list is built.
		 */
		@Override
		protected void onPreExecute() {
			linlaHeaderProgress.setVisibility(View.VISIBLE);
			loading.setText("Spieler werden geladen");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				// A task cancelled before it starts returns null; an exception from the fetch is
				// printed and also yields null.
				response = isCancelled() ? null : getplayerrequested();
			} catch (Exception e) {
				System.out.println("Exception : " + e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(String v) {
			super.onPostExecute(v);

			try {
				// The reply holds eleven "|"-separated fields, each a ";"-separated list in row
				// order: id, ingame, hometown, gmail, level, code, register, imgurl, googleid,
				// verify, by. E.g. "5;9|a;b|..." gives dbid ["5","9"] and dbingame ["a","b"], so
				// row 1 is player 9 named b. A null reply fails at split and ends in the catch
				// below.
				if (v != "none") {

					String[] separated = v.split("[|]");
					System.out.println("Exception : " + v);
					String id = separated[0];
					// An empty first field means no entries; nothing is built and the progress
					// view stays shown.
					if (!id.isEmpty()) {
						// Fewer than eleven fields throws ArrayIndexOutOfBoundsException, which
						// lands in the catch and shows the update hint.
						String ingame = separated[1];
						String hometown = separated[2];
						String gmail = separated[3];
						String level = separated[4];
						String code = separated[5];
						String register = separated[6];
						String imgurl = separated[7];
						String googleid = separated[8];
						String verify = separated[9];
						String by = separated[10];

						// user data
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

						// Requests receives the arrays in its own constructor order, which differs
						// from the field order of the reply.
						adapter2 = new Requests(getActivity(), dbid, dbhometown, dbgmail, dblevel, dbcode, dbregister, dbimgurl, dbingame, dbverify, dbby);

						listView1.setAdapter(adapter2);

						// ListView Clicked item index
						listView1
								.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
															View view, final int position, long id) {
										// getChildAt only returns rows currently on screen, so
										// off-screen indices give null and are skipped; each
										// visible row is collapsed and given a white background.
										for (int i = 0; i < listView1.getAdapter().getCount(); i++) {
											View v = listView1.getChildAt(i);
											if (v != null) {
												LinearLayout lButtons = (LinearLayout) v
														.findViewById(R.id.farmdetails_n);
												RelativeLayout thelist = (RelativeLayout) v
														.findViewById(R.id.thelist);

												lButtons.setVisibility(View.GONE);
												thelist.setBackgroundColor(Color.WHITE);
												lButtons.setBackgroundColor(Color.WHITE);

											}
										}

										// Tapping the avatar opens a web page built from the row's
										// googleid.
										ImageView playerimg = (ImageView) view.findViewById(R.id.playericon);
										playerimg.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														Intent.ACTION_VIEW, Uri
														.parse("https://plus.google.com/"
																+ dbgoogleid[position]
																+ "/posts")));
											}

										});

										// The tapped row is expanded and highlighted; the
										// listeners below are set on its buttons on every click,
										// each capturing this row's position.
										LinearLayout lButtons = (LinearLayout) view
												.findViewById(R.id.farmdetails_n);
										lButtons.setVisibility(View.VISIBLE);

										RelativeLayout thelist = (RelativeLayout) view
												.findViewById(R.id.thelist);

										lButtons.setBackgroundColor(Color
												.parseColor("#fcfcfc"));
										thelist.setBackgroundColor(Color
												.parseColor("#eff0ef"));

										// bll always sends a "verify" action with status "1" and
										// result "true".
										Button bll = (Button) view.findViewById(R.id.bll);
										bll.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												isposition = position;
												try {
													requesttask = new requesttheplayer(
															"verify", "1","true").execute();
												} catch (Exception e) {Log.e("refresh", e.toString());}


											}

										});

										Button bhl = (Button) view.findViewById(R.id.bhl);
										// dbrechte is only filled by getplayer, hence the null
										// check, and its values may belong to an earlier activated
										// list. asmod is not reset here, so for values other than
										// "3" and "2" it keeps what an earlier click left.
										if (dbrechte != null && dbrechte[position].equalsIgnoreCase("3")) {
											bhl.setText("MOD");
											asmod = true;
										}
										if (dbrechte != null && dbrechte[position].equalsIgnoreCase("2")) {
											bll.setVisibility(View.GONE);
											asmod = false;
										}
										bhl.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												isposition = position;
												// With asmod set, the row gets a rights update with
												// "4"; otherwise the row's code and verify values
												// pick the request: code "1" gives "active", else
												// verify "1" gives "verify", else verify "3" gives
												// "level8" with an empty status, and no match sends
												// nothing.
												if (asmod){
													updatetask = new updatetheplayer(
															"4", "1").execute();
												}else {

													if (dbcode[position]
															.equalsIgnoreCase("1")) {
														requesttask = new requesttheplayer(
																"active", "1","true").execute();
													} else if (dbverify[position]
															.equalsIgnoreCase("1")) {
														requesttask = new requesttheplayer(
																"verify", "1","true").execute();
													} else if (dbverify[position]
															.equalsIgnoreCase("3")) {
														requesttask = new requesttheplayer(
																"level8", "", "true").execute();
													}

												}

											}

										});

										Button bnottrust = (Button) view
												.findViewById(R.id.bnottrust);
										bnottrust.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// Same choice as bhl but with result "false"; here
												// "level8" is sent with status "1".
												isposition = position;
												if (dbcode[position]
														.equalsIgnoreCase("1")) {
													requesttask = new requesttheplayer(
															"active", "1","false").execute();

												} else if (dbverify[position]
														.equalsIgnoreCase("1")) {
													requesttask = new requesttheplayer(
															"verify", "1","false").execute();
												} else if (dbverify[position]
														.equalsIgnoreCase("3")) {
													requesttask = new requesttheplayer(
															"level8", "1","false").execute();

												}
											}

										});

										Button hangout = (Button) view.findViewById(R.id.hangout);
										hangout.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												// The row's gmail address is copied to the clipboard
												// first, so it is available even when no chat app is
												// found.
												ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
												ClipData clip = ClipData.newPlainText("Copied", dbgmail[position]);
												clipboard.setPrimaryClip(clip);

												Toast toast = Toast.makeText(getActivity(), dbgmail[position] + " kopiert. Neuen Hangout Starten und Email einfügen.", 45000);
												toast.setGravity(Gravity.CENTER, 0, 50);
												toast.show();

												Intent sharingIntent = new Intent(
														Intent.ACTION_SEND);
												sharingIntent.setType("image/*");
												sharingIntent
														.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												sharingIntent
														.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

												// The share intent is matched against installed
												// activities; the first whose package name starts
												// with the given prefix becomes the explicit target,
												// otherwise an alert says it was not found.
												List<ResolveInfo> resolvedInfoList = getActivity()
														.getPackageManager()
														.queryIntentActivities(
																sharingIntent,
																PackageManager.MATCH_DEFAULT_ONLY);

												boolean resolved = false;
												for (ResolveInfo resolveInfo : resolvedInfoList) {
													if (resolveInfo.activityInfo.packageName
															.startsWith("com.google.android.talk")) {
														sharingIntent
																.setClassName(
																		resolveInfo.activityInfo.packageName,
																		resolveInfo.activityInfo.name);
														resolved = true;
														break;
													}
												}

												if (resolved) {
													startActivity(sharingIntent);
												} else {
													android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
															getActivity());

													alert.setTitle("Warning");

													alert.setMessage("Hangout nicht gefunden");

													alert.setPositiveButton("OK",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();

																}
															});

													alert.show();
												}

											}

										});

									}
								});

						// Hidden only after a list is built; on empty, failed or malformed replies
						// the progress view remains with its text updated.
						linlaHeaderProgress.setVisibility(View.GONE);

					}

				} else {

					// Reached when the fetch returned the literal "none".
					Toast.makeText(thiscontext, "Fehler beim laden der Spieler",
							Toast.LENGTH_LONG).show();

					loading.setText("Fehler beim laden der Spieler");

				}

			} catch (Exception e) {
				// Any exception during parsing or binding ends here, including a reply with fewer
				// fields than expected.
				System.out.println("Exception Newplayer: " + e.getMessage());
				loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");
			}
		}
	}


	// player
	public class getplayer extends
			AsyncTask<String, Integer, String> {

		HttpResponse response;
		String farmurl;

		/**
		 * getplayer loads activated players through getnotconfiremed with the current filter and
		 * binds them to a Player adapter; its rows add role toggles and a save button.
		 */
		@Override
		protected void onPreExecute() {
			linlaHeaderProgress.setVisibility(View.VISIBLE);
			loading.setText("Spieler werden geladen");
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String response = null;
			try {
				response = isCancelled() ? null : getnotconfiremed();
			} catch (Exception e) {
				System.out.println("Exception : " + e);
			}

			return response;
		}

		@Override
		protected void onPostExecute(String v) {
			super.onPostExecute(v);

			// The search box is shown before parsing, so it appears even when loading fails.
			searchbox.setVisibility(View.VISIBLE);
			try {
				if (v != "none") {

					// Fifteen fields: the first nine as in the request reply, then lastlogin,
					// rechte, farmer, planer, tos and screener, each again a ";"-list in row
					// order.
					String[] separated = v.split("[|]");
					System.out.println("Exception : " + v);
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
						String lastlogin = separated[9];
						String prechte = separated[10];
						String pfarmer = separated[11];
						String pplaner = separated[12];
						String ptos = separated[13];
						String pscreen = separated[14];
						dbid = id.split("[;]");
						dbingame = ingame.split("[;]");
						dbhometown = hometown.split("[;]");
						dbgmail = gmail.split("[;]");
						dblevel = level.split("[;]");
						dbcode = code.split("[;]");
						dbregister = register.split("[;]");
						dbimgurl = imgurl.split("[;]");
						dbgoogleid = googleid.split("[;]");
						// dblastlogin is local; only the adapter keeps it.
						String[] dblastlogin = lastlogin.split("[;]");
						dbrechte = prechte.split("[;]");
						dbfarmer = pfarmer.split("[;]");
						dbplaner = pplaner.split("[;]");
						dbtos = ptos.split("[;]");
						dbscreener = pscreen.split("[;]");
						// Passed to Player as playerart; this list always passes "mod".
						String playerart = "mod";
						adapter = new Player(getActivity(),
								dbid, dbhometown, dbgmail,
								dblevel, dbcode, dbregister, dbimgurl,
								dbingame, playerart, dblastlogin,
								dbrechte, dbfarmer, dbplaner,
								dbtos, dbscreener);

						listView1.setAdapter(adapter);

						// ListView Clicked item index
						listView1
								.setOnItemClickListener(new OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> parent,
															View view, final int position, long id) {
										for (int i = 0; i < listView1.getAdapter().getCount(); i++) {
											View v = listView1.getChildAt(i);
											if (v != null) {
												LinearLayout lButtons = (LinearLayout) v
														.findViewById(R.id.farmdetails_n);
												RelativeLayout thelist = (RelativeLayout) v
														.findViewById(R.id.thelist);

												lButtons.setVisibility(View.GONE);
												thelist.setBackgroundColor(Color.WHITE);
												lButtons.setBackgroundColor(Color.WHITE);

											}
										}

										ImageView playerimg = (ImageView) view.findViewById(R.id.playericon);
										playerimg.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												startActivity(new Intent(
														Intent.ACTION_VIEW, Uri
														.parse("https://plus.google.com/"
																+ dbgoogleid[position]
																+ "/posts")));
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

										Button bll = (Button) view.findViewById(R.id.bll);
										bll.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												isposition = position;
												try {
													requesttask = new requesttheplayer(
															"verify", "1","true").execute();
												} catch (Exception e) {Log.e("refresh", e.toString());}
											}

										});

										Button bhl = (Button) view.findViewById(R.id.bhl);
										// asmod is recomputed on each click: "3" sets it and
										// labels bhl "MOD", "2" clears it and hides bll, any other
										// value leaves it false.
										asmod = false;
										if (dbrechte[position].equalsIgnoreCase("3")) {
											bhl.setText("MOD");
											asmod = true;
										}
										if (dbrechte[position].equalsIgnoreCase("2")) {
											bll.setVisibility(View.GONE);
											asmod = false;
										}
										bhl.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												isposition = position;

												// With asmod, a rights update with "4" and status
												// "1" is sent; otherwise a "level8" request with an
												// empty status and result "true".
												if (asmod){
													Toast.makeText(getActivity(), "asmod 1", 5000).show();
													updatetask = new updatetheplayer(
															"4", "1").execute();
												}else {
													requesttask = new requesttheplayer(
															"level8", "", "true").execute();
												}

											}

										});

										Button bnottrust = (Button) view
												.findViewById(R.id.bnottrust);
										bnottrust.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// bnottrust here sends a rights update with "0" and
												// status "0", unlike the request list, where it
												// sends a request with result "false".
												isposition = position;
												updatetask = new updatetheplayer(
														"0", "0").execute();
											}

										});

										Button hangout = (Button) view.findViewById(R.id.hangout);
										hangout.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {

												ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
												ClipData clip = ClipData.newPlainText("Copied", dbgmail[position]);
												clipboard.setPrimaryClip(clip);

												Toast toast = Toast.makeText(getActivity(), dbgmail[position] + " kopiert. Neuen Hangout Starten und Email einfügen.", 45000);
												toast.setGravity(Gravity.CENTER, 0, 50);
												toast.show();

												Intent sharingIntent = new Intent(
														Intent.ACTION_SEND);
												sharingIntent.setType("image/*");
												sharingIntent
														.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
												sharingIntent
														.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

												List<ResolveInfo> resolvedInfoList = getActivity()
														.getPackageManager()
														.queryIntentActivities(
																sharingIntent,
																PackageManager.MATCH_DEFAULT_ONLY);

												boolean resolved = false;
												for (ResolveInfo resolveInfo : resolvedInfoList) {
													if (resolveInfo.activityInfo.packageName
															.startsWith("com.google.android.talk")) {
														sharingIntent
																.setClassName(
																		resolveInfo.activityInfo.packageName,
																		resolveInfo.activityInfo.name);
														resolved = true;
														break;
													}
												}

												if (resolved) {
													startActivity(sharingIntent);
												} else {
													android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(
															getActivity());

													alert.setTitle("Warning");

													alert.setMessage("Hangout nicht gefunden");

													alert.setPositiveButton("OK",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();

																}
															});

													alert.show();
												}

											}

										});
										// The shared toggle fields now point at this row's views,
										// replacing those of any row clicked earlier.
										screenerr = (ToggleButton)view.findViewById(R.id.canscreen);
										farmerr = (ToggleButton)view.findViewById(R.id.isfarmer);
										planerr = (ToggleButton)view.findViewById(R.id.isplaner);
										tosr = (ToggleButton)view.findViewById(R.id.istos);


										// The a* flags start from the row's data, "1" giving 1 and
										// anything else 0, e.g. farmer "1" and planer "0" give
										// afarmer 1 and aplaner 0.
										if (dbfarmer[position].equalsIgnoreCase("1")){
											afarmer = 1;
										}else{afarmer = 0;}

										if (dbplaner[position].equalsIgnoreCase("1")){
											aplaner = 1;
										}else{aplaner = 0;}

										if (dbtos[position].equalsIgnoreCase("1")){
											atos = 1;
										}else{atos = 0;}

										if (dbscreener[position].equalsIgnoreCase("1")){
											ascreener = 1;
										}else{ascreener = 0;}

										// Each listener copies the checked state into its flag;
										// calling setChecked with the state the button already has
										// raises no further change, so there is no loop.
										screenerr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
												if (isChecked) {
													screenerr.setChecked(true);
													ascreener = 1;
												} else {
													screenerr.setChecked(false);
													ascreener = 0;
												}

											}
										});
										farmerr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
												if (isChecked) {
													farmerr.setChecked(true);
													afarmer = 1;
												} else {
													farmerr.setChecked(false);
													afarmer = 0;
												}

											}
										});

										planerr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
												if (isChecked) {
													planerr.setChecked(true);
													aplaner = 1;
												} else {
													planerr.setChecked(false);
													aplaner = 0;
												}

											}
										});

										tosr.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
											public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
												if (isChecked) {
													tosr.setChecked(true);
													atos = 1;
												} else {
													tosr.setChecked(false);
													atos = 0;
												}

											}
										});

										saverechte = (Button) view.findViewById(R.id.saverechte);
										saverechte.setOnClickListener(new OnClickListener() {

											@Override
											public void onClick(View v) {
												// Sends the flags as they are at the moment of the
												// tap, e.g. screener on and the rest off send 1, 0,
												// 0, 0 with result "true"; the toast asks for a
												// reload, since updateplayer does not reload the
												// list itself.
												try {
													isposition = position;
													Toast.makeText(thiscontext, "Rechte gespeichert, liste neu laden", Toast.LENGTH_LONG).show();
													rechtetask = new updateplayer(ascreener, afarmer, aplaner, atos, "true").execute();
												} catch (Exception e) {Log.e("refresh", e.toString());}


											}

										});

									}
								});

						linlaHeaderProgress.setVisibility(View.GONE);

					}

				} else {

					Toast.makeText(thiscontext, "Fehler beim laden der Spieler",
							Toast.LENGTH_LONG).show();

					loading.setText("Fehler beim laden der Spieler");

				}

			} catch (Exception e) {
				System.out.println("Exception Newplayer: " + e.getMessage());
				loading.setText("Fehler beim laden der Spieler evtl gibt es ein Update");
			}
		}
	}

	/**
	 * Runs the role update of updatedenplayer in the background with the flags given to its
	 * constructor.
	 */
	public class updateplayer extends
			AsyncTask<String, Integer, Boolean> {
		HttpResponse response;
		/**
		 * Copies of the flags taken at construction, so toggling after the tap does not change the
		 * request.
		 */
		int aascreener, aafarmer, aaplaner, aatos;
		String aaresult;

		public updateplayer(int scr, int farm, int plan, int tosi, String resultr) {

			aascreener = scr;
			aafarmer = farm;
			aaplaner = plan;
			aatos = tosi;
			aaresult = resultr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// A task cancelled before it starts returns false without a request.
			return isCancelled() ? false : updatedenplayer(aascreener, aafarmer, aaplaner, aatos, aaresult);
		}

		@Override
		protected void onCancelled() {
			Log.i("Update", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Success is only logged; the list is not reloaded here.
			if (result) {
				Log.i("Key", "done");
				onResume();
			}
			else{Log.i("Key", "failed");}
		}
	}

	/**
	 * Runs the status update of updatedenplayer for the row at isposition and, on success,
	 * refreshes the list and the badge count.
	 */
	public class updatetheplayer extends
			AsyncTask<String, Integer, Boolean> {
		HttpResponse response;
		String artrechte,statusr;

		public updatetheplayer(String artrechte, String statusr) {

			this.artrechte = artrechte;
			this.statusr = statusr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return isCancelled() ? false : updatedenplayer(artrechte,  statusr);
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
				// adapter is the Player adapter of the activated list; the reload below always
				// uses getplayer, whichever mode was showing.
				adapter.notifyDataSetChanged();
				try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				try {admintask = new getadminstuff().execute();} catch (Exception e) {Log.e("refresh", e.toString());}

				onResume();
			}
			else{Log.i("Key", "failed");}
		}
	}

	/**
	 * Runs a request action through requestdenplayer and, on success, reloads the activated list
	 * and the badge count the same way.
	 */
	public class requesttheplayer extends
			AsyncTask<String, Integer, Boolean> {
		HttpResponse response;
		String artrechte,statusr, resultr;

		public requesttheplayer(String artrechte, String statusr, String resultr) {

			this.artrechte = artrechte;
			this.statusr = statusr;
			this.resultr = resultr;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			return isCancelled() ? false : requestdenplayer(artrechte,  statusr, resultr);
		}

		@Override
		protected void onCancelled() {
			Log.i("Update", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// A false result, from a reply of "false", is only logged.
			if (result) {
				Log.i("Key", "done");
				((ArrayAdapter<?>) listView1.getAdapter()).notifyDataSetChanged();
				try {getplayertask = new getplayer().execute();} catch (Exception e) {Log.e("refresh", e.toString());}
				try {admintask = new getadminstuff().execute();} catch (Exception e) {Log.e("refresh", e.toString());}

				onResume();
			}
			else{Log.i("Key", "failed");}
		}
	}
}
