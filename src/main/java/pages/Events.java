/*
 * Shows a filterable list of events in a fragment. The spinner position or the refresh icon starts
 * a getevents task. Its background step posts the filter to the server through getallfarmen, and
 * its result is split into the db* arrays and handed to an EventsList adapter. Rights and ids come
 * from the default SharedPreferences read in onCreateView; the rights level decides whether the
 * floating button opens AddEvent, whether the window is marked secure, and whether onResume starts
 * two counter tasks that store numbers in static fields and redraw the options menu. Every network
 * helper turns a failure into the string "none", and onDestroy cancels each task reference that is
 * still set.
 */
package pages;

import adapter.EventsList;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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
 * Views found in onCreateView and the preference values read there are shared with the inner task
 * classes, which read and write them through the outer instance.
 */
public class Events extends Fragment {

	/**
	 * Shown by getevents.onPreExecute; hidden again only after a successful parse or when a
	 * counter task gets "false".
	 */
	ProgressBar pbHeaderProgress;
	LinearLayout linlaHeaderProgress;

	EventsList adapter;
	ListView listView2;

	TextView headline;
	Spinner spinner;
	ImageView imageview1;
	Button edit;
	TextView loading;

	/**
	 * Assigned in onResume; adminstuff and adminstuff2 cancel these on failure, so they must be
	 * set before a failure reaches those catch blocks.
	 */
	private AsyncTask<String, Integer, String> admintask;
	private AsyncTask<String, Integer, String> othertask;

	/**
	 * Parsed from the "rechte" preference with default -1; it gates the floating button, the
	 * secure-window flag and the counter tasks.
	 */
	int rechteint;
	/**
	 * Defaults to -1 when missing, which no permitting branch of the floating button handler
	 * accepts, so such users reach the final toast.
	 */
	int farmer;
	int planer;
	/**
	 * Holds only the latest getevents task; each new request overwrites it, so onDestroy can
	 * cancel only the most recent load.
	 */
	public AsyncTask<String, Integer, String> getfarmentask = null;
	private AsyncTask<String, Integer, Boolean> updatetask;
	/**
	 * Set to "keiner" in onCreateView, then to "1", "2" or "3" by getallfarmen depending on which
	 * exception kind ended the request.
	 */
	private String error;

	// Datenarray für Listview
	String[] dbid;
	/**
	 * Overwritten together in getevents.onPostExecute; each array is one "|" field of the response
	 * split on ";".
	 */
	String[] dbart;
	String[] dbtitel;
	String[] dbdatum;
	String[] dbort;
	String[] dbtreffpunk;
	String[] dbersteller;
	String[] dbgplink;
	String[] dbicon;
	String[] dbdetails;
	String[] nfarmid;
	String[] fart;

	static Button notifCount;
	static Button onotifCount;
	/**
	 * Static, so the counters are shared by every instance of this fragment and outlive a
	 * recreated one.
	 */
	static int mNotifCount = 0;
	static int omNotifCount = 0;

	/**
	 * Application context taken in onCreateView and used for the font asset, toasts and
	 * animations.
	 */
	Context thiscontext;
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	Typeface type;
	ProgressDialog preload = null;
	FloatingActionButton mFab;

	String rechte;
	String radioButtonSelected;
	/**
	 * Filled only by the three-argument getevents constructor, as decimal strings.
	 */
	String lat1;
	String lng1;
	PopupWindow popupWindow;

	String ingame;

	private LruCache<String, Bitmap> mMemoryCache;
	private TabActivity mClass;
	Animation animFadein;

	/**
	 * Returns a plain new Events with no arguments bundle.
	 */
	public static Fragment newInstance(Context context) {
		Events f = new Events();

		return f;
	}

	/**
	 * Returns true only when an active network exists and reports itself both connected and
	 * available.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {

			return false;
		}
		return true;
	}

	/**
	 * Reads rights and ids from preferences, wires the spinner, refresh icon and floating button,
	 * and starts the first load with filter "0".
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		thiscontext = getActivity().getApplicationContext();

		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_normal,
				null);

		// Retaining the instance keeps these fields and task references across configuration
		// changes instead of building a fresh fragment.
		setRetainInstance(true);
		setHasOptionsMenu(true);

		globalsp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();

		type = Typeface.createFromAsset(thiscontext.getAssets(),
				"fonts/Coda.ttf");
		pbHeaderProgress = (ProgressBar) root
				.findViewById(R.id.pbHeaderProgress);
		linlaHeaderProgress = (LinearLayout) root
				.findViewById(R.id.linlaHeaderProgress);

		loading = (TextView) root.findViewById(R.id.loading);

		imageview1 = (ImageView) root.findViewById(R.id.refresh);

		mFab = (FloatingActionButton) root.findViewById(R.id.fabbutton);
		mFab.setVisibility(View.GONE);

		// The stored string must be an integer; any other text makes parseInt throw here and view
		// creation fails.
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
		farmer = globalsp.getInt("farmer", -1);
		planer = globalsp.getInt("planer", -1);
		ingame = globalsp.getString("ingame", "anonymus");

		// Defaults to 0 when the key is absent.
		int canscreen = globalsp.getInt("canscreen", 0);

		if (rechteint <= 2) {
			mFab.setVisibility(View.GONE);
		}

		// FLAG_SECURE blocks screenshots of the window. For example, rechte "3" with canscreen 0
		// sets it; rechte "4", or canscreen 1, leaves it unset. It is never cleared here.
		if (rechteint <= 3 && canscreen < 1) {
			getActivity().getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_SECURE,
					WindowManager.LayoutParams.FLAG_SECURE);
		}

		// Decision by level and farmer. Farmer 0 below level 3 does nothing. Farmer 0 at level 3
		// gets a notice and then AddEvent. Any farmer value of 0 or more at level 3 and above
		// opens AddEvent. Anything else gets the final toast.
		mFab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Returns silently, with neither toast nor navigation.
				if (farmer == 0 && rechteint < 3) {
					return;
				}

				// Level 3 with farmer 0 still opens AddEvent, but first shows a long toast with
				// the user's "ingame" name.
				if (farmer == 0 && rechteint == 3) {
					Toast.makeText(
							thiscontext,
							""
									+ ingame
									+ ", du kannst nur Temporäre Farmen erstellen. Diese Farmen werden von einem MOD gepüft und ggf. permanent geschaltet.",
							Toast.LENGTH_LONG).show();

					// Adds AddEvent on top of the current content in R.id.container and puts it on
					// the back stack, so Back returns to this list.
					FragmentTransaction t = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment mFrag = new AddEvent();
					t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					t.add(R.id.container, mFrag, "AddEvent");
					t.addToBackStack(null);
					t.commit();

					return;
				}

				if (farmer >= 1 && rechteint == 3) {

					FragmentTransaction t = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment mFrag = new AddEvent();
					t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					t.add(R.id.container, mFrag, "AddEvent");
					t.addToBackStack(null);
					t.commit();

					return;
				}

				// "farmer == 0 || farmer >= 1" means any non-negative value.
				if ((farmer == 0 || farmer >= 1) && rechteint == 4) {
					FragmentTransaction t = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment mFrag = new AddEvent();
					t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

					t.add(R.id.container, mFrag, "AddEvent");
					t.addToBackStack(null);
					t.commit();
					return;
				}

				// Levels 5 and above add AddEvent with no tag and no open transition, unlike
				// levels 3 and 4.
				if ((farmer >= 1 || farmer == 0) && rechteint == 5) {
					FragmentTransaction t = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment mFrag = new AddEvent();

					t.add(R.id.container, mFrag);
					t.addToBackStack(null);
					t.commit();

					return;
				}

				if ((farmer >= 1 || farmer == 0) && rechteint >= 6) {
					FragmentTransaction t = getActivity()
							.getSupportFragmentManager().beginTransaction();
					Fragment mFrag = new AddEvent();

					t.add(R.id.container, mFrag);
					t.addToBackStack(null);
					t.commit();

					return;
				}

				// Reached when no branch above matched, for example farmer -1 at level 4, or
				// farmer 2 at level 1.
				Toast.makeText(
						thiscontext,
						""
								+ ingame
								+ ", du hast noch keine Rechte zum Farmen erstellen. Wende dich ein einen deiner lokalen MODs.",
						Toast.LENGTH_LONG).show();
				return;
			}

		});

		headline = (TextView) root.findViewById(R.id.headline);
		listView2 = (ListView) root.findViewById(R.id.listView2);

		// The raw preference string is kept alongside the parsed rechteint.
		rechte = globalsp.getString("rechte", "-1");
		error = "keiner";

		spinner = (Spinner) root.findViewById(R.id.filter2);

		headline.setTypeface(type);
		headline.setText("Eventübersicht");

		// Each position in this list is sent as the "art" filter, for example "Walk Events" at
		// index 2 sends "2"; index 0 stands for all events.
		List<String> categories = new ArrayList<String>();
		categories.add("- alle Events -");
		categories.add("Farm Events");
		categories.add("Walk Events");
		categories.add("Level Events");
		categories.add("X-Faction");
		categories.add("Niantic");
		categories.add("Sonstiges");

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				categories);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
				((TextView) parent.getChildAt(0)).setTypeface(type);

				// The spinner index itself is the filter value, converted to a string.
				String art = Integer.toString(pos);
				try {
					getfarmentask = new getevents(art).execute();
					mFab.listenTo(listView2);
				} catch (Exception e) {
					Log.e("refresh", e.toString());
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		try {
			// Selects position 0 and starts a load for "0" straight away, so the list fills
			// without user action.
			spinner.setSelection(0);
			getfarmentask = new getevents("0").execute();
		} catch (Exception e) {
			Log.e("refresh", e.toString());
		}

		// The refresh icon reloads using whatever filter position the spinner currently shows.
		imageview1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				try {
					int pos = spinner.getSelectedItemPosition();
					String artt = Integer.toString(pos);
					String art = Integer.toString(pos);

					try {
						getfarmentask = new getevents(art).execute();
						mFab.listenTo(listView2);
					} catch (Exception e) {
						Log.e("refresh", e.toString());
					}

				} catch (Exception e) {
					Log.e("refresh", e.toString());
				}

			}

		});
		return root;
	}

	/**
	 * Posts the filter "art" with the user's credentials to the events endpoint and returns the
	 * body text. Both a body of "none" in any letter case and every failure come back as the
	 * literal "none"; getevents.onPostExecute tests for that literal.
	 */
	public String getallfarmen(String farmurl) {

		// Permits all operations for the calling thread, so StrictMode does not flag the network
		// calls below.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String ausgabe;

		try {

			HttpParams httpParams = new BasicHttpParams();
			// Waits 10000 ms for a connection from the manager and 50000 ms each to connect and to
			// read.
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timoutConnection);
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			String eventurl = "https://events-server.example/_apis/_ingress/_api/_3lev8/3_get_events.php";
			HttpPost httppost = new HttpPost(eventurl);

			String gid = globalsp.getString("gid", "failed");
			String userkey = globalsp.getString("keycode", "failed");

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			// The "userkey" field carries the "keycode" preference, while "dbkey" below carries
			// the "userkey" preference; a missing preference is sent as "failed".
			nameValuePairs.add(new BasicNameValuePair("gid", gid));
			nameValuePairs.add(new BasicNameValuePair("userkey", userkey));

			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			nameValuePairs.add(new BasicNameValuePair("art", farmurl));
			// The four pairs are sent as a URL-encoded form body.
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();

			Log.w("HTTP2:", " " + statusLine);

			// A non-200 status closes the body and throws IOException, which the catch below turns
			// into "none" with error "2".
			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {

				Log.w("HTTP1:", statusLine.getReasonPhrase());

				response.getEntity().getContent().close();

				throw new IOException(statusLine.getReasonPhrase());
			}

			// The first response is read into a buffer; only its status line is checked.
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			response.getEntity().writeTo(out);

			out.close();

			// The same request is posted a second time, and BasicResponseHandler returns that
			// response's body as a string.
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response2 = httpclient.execute(httppost, responseHandler);

			// For example "NONE" or "none" both become the literal "none"; any other body is
			// returned unchanged.
			if (response2.equalsIgnoreCase("none")) {
				ausgabe = "none";
			} else {

				ausgabe = response2;
			}

		} catch (ClientProtocolException e) {

			// Protocol failures map to error "1".
			Log.w("HTTP2:", e);
			ausgabe = "none";
			error = "1";

		} catch (IOException e) {

			// I/O failures, including the non-200 case above, map to error "2".
			Log.w("HTTP3:", e);
			ausgabe = "none";
			error = "2";

		} catch (Exception e) {

			// Any other exception maps to error "3".
			Log.w("HTTP4:", e);

			error = "3";
			ausgabe = "none";
		}

		return ausgabe;

	}

	@Override
	public void onResume() {

		// Reads the spinner position on each resume; the spinner exists because onCreateView ran
		// first.
		int pos = spinner.getSelectedItemPosition();
		String artt = Integer.toString(pos);

		try {
			String art = Integer.toString(pos);

		} catch (Exception e) {
			Log.e("refresh", e.toString());
		}

		// The two counter tasks run only for levels above 3, and they start again on every resume.
		if (rechteint > 3) {
			admintask = new getadminstuff().execute();
			othertask = new getotherstuff().execute();
		}

		super.onResume();
	}

	/**
	 * Fetches the first counter through adminstuff and stores it with setNotifCount.
	 */
	public class getadminstuff extends AsyncTask<String, Integer, String> {

		HttpResponse response;

		protected void onPreExecute() {
			super.onPreExecute();

		}
	
		protected String doInBackground(String... params) {
			
			// Skips the request if the task was cancelled before it started; a cancelled task then
			// gets onCancelled, not onPostExecute.
			return isCancelled() ? null : adminstuff();

		}
		
		/**
		 * Runs in place of onPostExecute once the task is cancelled, including when adminstuff
		 * cancels it after a failed request.
		 */
		protected void onCancelled() {
			Log.i("Admintask", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Reference comparison with the literal "false". adminstuff maps that text to "none"
			// and otherwise returns the server's string.
			if (result != "false") {
				// The literal "none" from adminstuff maps to 0; other text is parsed as the count,
				// so "5" gives 5 and non-numeric text throws.
				int newtask = result == "none" ? 0 : Integer.parseInt(result
						.toString());

				setNotifCount(newtask);

			} else {

				// Hides the header progress row instead of updating the counter.
				linlaHeaderProgress.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Posts the user's ids to the admin-task endpoint and returns the body; "false" in any case,
	 * or any failure, becomes "none".
	 */
	public String adminstuff() {

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String ausgabe;

		try {

			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timoutConnection);
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParams);
			String eventurl = "https://events-server.example/_apis/_ingress/_api/_3lev8/3_admintask.php";
			HttpPost httppost = new HttpPost(eventurl);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			// Without a stored "gid" both the "gid" and "userid" fields are sent as "false".
			String googleid = globalsp.getString("gid", "false");
			nameValuePairs.add(new BasicNameValuePair("gid", googleid));
			// keycode here is a fixed value, not the "keycode" preference that getallfarmen sends.
			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
			nameValuePairs.add(new BasicNameValuePair("userid", googleid));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();

			Log.w("HTTP2:", " " + statusLine);

			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {

				Log.w("HTTP1:", statusLine.getReasonPhrase());

				response.getEntity().getContent().close();

				throw new IOException(statusLine.getReasonPhrase());
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			response.getEntity().writeTo(out);

			out.close();

			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			String response2 = httpclient.execute(httppost, responseHandler);

			// So a "false" answer ends as counter 0 in getadminstuff.onPostExecute.
			if (response2.equalsIgnoreCase("false")) {
				ausgabe = "none";
			} else {
				ausgabe = response2;
			}

		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = "none";
			// Cancelling the running task makes AsyncTask deliver onCancelled instead of
			// onPostExecute, so the counter keeps its old value.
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
	 * Same request flow and mapping as adminstuff, but against the request-task endpoint; on
	 * failure it cancels othertask.
	 */
	public String adminstuff2() {

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		String ausgabe;

		try {
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			int timoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timoutConnection);
			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			String eventurl = "https://events-server.example/_apis/_ingress/_api/_3lev8/3_requesttask.php";
			HttpPost httppost = new HttpPost(eventurl);

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			String googleid = globalsp.getString("gid", "false");
			nameValuePairs.add(new BasicNameValuePair("gid", googleid));
			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
			nameValuePairs.add(new BasicNameValuePair("userid", googleid));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);

			if (statusLine.getStatusCode() != HttpStatus.SC_OK) {

				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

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
	 * Fetches the second counter through adminstuff2 and stores it with setNotifCount2.
	 */
	public class getotherstuff extends AsyncTask<String, Integer, String> {

		HttpResponse response;

		protected void onPreExecute() {
			super.onPreExecute();

		}

		protected String doInBackground(String... params) {
			return isCancelled() ? null : adminstuff2();

		}
		
		protected void onCancelled() {
			Log.i("Admintask2", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Same literal comparisons as in getadminstuff: "none" gives 0, other text is parsed
			// as an integer.
			if (result != "false") {
				int newtask = result == "none" ? 0 : Integer.parseInt(result
						.toString());

				setNotifCount2(newtask);

			} else {

				linlaHeaderProgress.setVisibility(View.GONE);

			}
		}
	}

	/**
	 * Loads one filtered event list. farmurl holds the filter value passed to getallfarmen, not an
	 * address.
	 */
	public class getevents extends AsyncTask<String, Integer, String> {

		HttpResponse response;
		String farmurl;

		public getevents(String art) {
			this.farmurl = art;

		}

		/**
		 * Also records the coordinates on the fragment as strings in lat1 and lng1.
		 */
		public getevents(String xfarm, double lat, double lng) {
			this.farmurl = xfarm;
			Events.this.lat1 = Double.toString(lat);
			Events.this.lng1 = Double.toString(lng);

		}

		/**
		 * Runs on the UI thread before the request: shows the progress row and sets the loading
		 * text.
		 */
		protected void onPreExecute() {
			linlaHeaderProgress.setVisibility(View.VISIBLE);
			loading.setText("Events werden geladen");
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			String adurl = null;

			try {

				// If the task was already cancelled, no request is made and null is returned.
				if (!isCancelled()) {
					adurl = getallfarmen(farmurl);
				}

			} catch (Exception e) {
				System.out.println("Exception : " + e);
			}
			return adurl;

		}

		/**
		 * Runs on the UI thread: shows the floating button for levels 3 and above whether or not
		 * the load worked, then parses the result into the list.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			GPSTracker mGPS = new GPSTracker(getActivity());

			if (rechteint >= 3) {
				mFab.setVisibility(View.VISIBLE);
			}

			// The coordinates are only printed to standard output; nothing below uses them.
			if (mGPS.canGetLocation) {
				mGPS.getLocation();
				mGPS.getLatitude();
				mGPS.getLongitude();
				System.out.println("Lat" + mGPS.getLatitude() + "Lon"
						+ mGPS.getLongitude());
			} else {
				System.out.println("Unable Lat" + mGPS.getLatitude() + "Lon"
						+ mGPS.getLongitude());
			}

			try {

				// getallfarmen returns the same "none" literal on failure, so this reference
				// comparison catches both failures and an empty answer.
				if (result != "none") {

					// Antwort: Spalten durch | getrennt, Werte je Spalte durch ;
					String[] separated = result.split("[|]");
					// Needs at least 12 "|" fields. For example "1;2|0;3|A;B|…" yields sid
					// {"1","2"}. String.split drops trailing empty fields, so a response ending in
					// empty columns has fewer entries and the index access throws.
					String id = separated[0];
					String art = separated[1];
					String titel = separated[2];
					String datum = separated[3];
					String ort = separated[4];
					String treffpunkt = separated[5];
					String ersteller = separated[6];
					String gplink = separated[7];
					String icon = separated[8];
					String uicon = separated[9];
					// hasevents is passed to the adapter as one unsplit string, and uicon is split
					// but not stored in a field.
					String hasevents = separated[10];
					String details = separated[11];

					String[] sid = id.split("[;]");
					String[] sart = art.split("[;]");
					String[] stitel = titel.split("[;]");
					String[] sdatum = datum.split("[;]");
					String[] sort = ort.split("[;]");
					String[] streffpunkt = treffpunkt.split("[;]");
					String[] sersteller = ersteller.split("[;]");
					String[] sgplink = gplink.split("[;]");
					String[] sicon = icon.split("[;]");
					String[] suicon = uicon.split("[;]");
					String[] sdetails = details.split("[;]");

					// Stores the split columns on the fragment, replacing any earlier load.
					dbid = sid;
					dbart = sart;
					dbtitel = stitel;
					dbdatum = sdatum;
					dbort = sort;
					dbtreffpunk = streffpunkt;
					dbersteller = sersteller;
					dbgplink = sgplink;
					dbicon = sicon;
					dbdetails = sdetails;

					// A new adapter is built on every load; it gets the same arrays in the same
					// order as the fields above.
					adapter = new EventsList(getActivity(), sid, sart, stitel,
							sdatum, sort, streffpunkt, sersteller, sgplink,
							sicon, suicon, hasevents, sdetails);

					listView2.setAdapter(adapter);

					mFab.listenTo(listView2);

					// Tapping a row collapses every visible row's detail panel and then expands
					// the tapped row's panel.
					listView2
							.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent,
										final View view, int position, long id) {
									// Loops over the adapter count, but getChildAt only has the
									// rows currently on screen and returns null for the rest.
									for (int i = 0; i < listView2.getAdapter()
											.getCount(); i++) {
										View v = listView2.getChildAt(i);
										if (v != null) {
											Animation slideout = AnimationUtils
													.loadAnimation(
															getActivity()
																	.getApplicationContext(),
															R.anim.slide_down);
											final LinearLayout ffx = (LinearLayout) v
													.findViewById(R.id.events_n);
											RelativeLayout layout = (RelativeLayout) v
													.findViewById(R.id.thelist);

											// Resets each visible row's background to white.
											layout.setBackgroundColor(Color.parseColor("#ffffff"));

											// Sets the panel to GONE only when the slide-out ends,
											// so the animation plays before the space collapses.
											slideout.setAnimationListener(new Animation.AnimationListener() {
												public void onAnimationEnd(
														Animation animation) {
													ffx.setVisibility(View.GONE);
												}

												@Override
												public void onAnimationRepeat(
														Animation animation) {
												}

												@Override
												public void onAnimationStart(
														Animation animation) {
												}
											});

											ffx.startAnimation(slideout);

										}
									}

									// Runs after the loop, so the tapped row's slide-in is the
									// last animation started on its panel.
									LinearLayout frameevents = (LinearLayout) view
											.findViewById(R.id.events_n);
									Animation slidein = AnimationUtils
											.loadAnimation(getActivity()
													.getApplicationContext(),
													R.anim.slide_down_in);
									frameevents.setVisibility(View.VISIBLE);
									frameevents.startAnimation(slidein);

									RelativeLayout layout = (RelativeLayout) view
											.findViewById(R.id.thelist);

								}
							});

					// The only place that hides the progress row after a successful load.
					linlaHeaderProgress.setVisibility(View.GONE);

				} else {

					// On failure the progress row stays visible with an error text in place of the
					// loading message.
					Toast.makeText(thiscontext, "Fehler beim laden der Events",
							Toast.LENGTH_LONG).show();
					loading.setText("Fehler beim laden der Farmen");
				}
			} catch (Exception e) {
				// Parse errors, such as fewer than 12 fields, are only printed; the progress row
				// stays visible and the old adapter stays in place.
				System.out.println("Exception Farmlist: " + e.getMessage());
			}
		}
	}

	/**
	 * Removes both task items from the options menu each time the menu is built.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		menu.removeItem(R.id.admintask);
		menu.removeItem(R.id.othertask);

	}

	/**
	 * Stores the count statically, then invalidates the activity's options menu so it is rebuilt.
	 */
	private void setNotifCount(int count) {
		mNotifCount = count;
		getActivity().invalidateOptionsMenu();
	}

	private void setNotifCount2(int count) {
		omNotifCount = count;
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Cancels, with interruption, each task reference that is non-null before the fragment goes
	 * away.
	 */
	@Override
	public void onDestroy() {
		
		if (getfarmentask != null) {
			getfarmentask.cancel(true);
			Log.i("getfarmentask", "onDestroy");
		}
		if (updatetask != null) {
			updatetask.cancel(true);
			Log.i("updatetask", "onDestroy");
		}
		if (admintask != null) {
			admintask.cancel(true);
			Log.i("admintask", "onDestroy");
		}
		if (othertask != null) {
			othertask.cancel(true);
			Log.i("othertask", "onDestroy");
		}

		super.onDestroy();

	}

	/**
	 * Swaps globalsp for a fresh reference to the default preferences; globaleditor still belongs
	 * to the earlier reference.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());

	}

}
