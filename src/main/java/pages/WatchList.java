/*
 * Shows a list of watched farms fetched from a web service, lets privileged users open an add-farm
 * screen and edit a farm's level, and shows two task counters in the options menu. Each list load
 * goes from onCreateView, onResume or the filter spinner through a getfamen task, whose background
 * call getallfarmen posts the user's stored keys and returns a delimited text that onPostExecute
 * splits into arrays for the Watch adapter. Level edits follow the same shape: updategoon's radio
 * listeners set islevel, isresos and isposition, and updatethefarm sends them through
 * updatediefarm. When rechteint is above 3, onResume also starts getadminstuff and getotherstuff,
 * whose numeric answers go into static counters that onCreateOptionsMenu shows after the menu is
 * invalidated.
 */
package pages;

import adapter.Watch;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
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

@SuppressWarnings("deprecation")
public class WatchList extends Fragment {
	private TabActivity mClass;
	/**
	 * Handles for the two counter tasks, kept so onDestroy can cancel them and so adminstuff and
	 * adminstuff2 can cancel their own task when a request fails.
	 */
	private AsyncTask<String, Integer, String> admintask;
	private AsyncTask<String, Integer, String> othertask;
	/**
	 * Handle for the farm update task; updatediefarm cancels it from inside when its request
	 * fails.
	 */
	private AsyncTask<String, Integer, Boolean> updatetask;
	/**
	 * Failure code written by getallfarmen: "1" for a protocol error, "2" for an I/O error or a
	 * non-200 status, "3" for any other exception.
	 */
	private String error;
	private LruCache<String, Bitmap> mMemoryCache;
	ProgressDialog preload = null;
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	LinearLayout linlaHeaderProgress;
	Typeface type;
	TextView loading;
    ImageView imageview1;
    FloatingActionButton mFab;
	ProgressBar pbHeaderProgress;
	TextView headline;
	String rechte;
	Watch adapter;
	ListView listView1;
	Animation animFadein;
	String myfavs;
	String[] nfarmid;
	String[] nnamenfarm;
	String[] nfaction;
	String[] nlevelfarm;
	String[] nintel;
	String[] nlastupdate;
	String[] nportalzahl;
	String[] nupdatefrom;
	String[] fart;
	/**
	 * Coordinates sent as lat1/lng1 with every list request; only the coordinate constructor of
	 * getfamen sets them, and only onCreateView clears them, so later plain loads resend the last
	 * coordinates.
	 */
	String lat1;
	String lng1;
	/**
	 * Faction flag sent with a farm update; together with islevel it decides whether pushup or
	 * savefarm is shown.
	 */
	int isfaction;
	int planer;
	/**
	 * Numeric form of the stored "rechte" preference; it gates the add-farm button, screenshot
	 * blocking, the counter tasks and the counter menu items.
	 */
	int rechteint;
	/**
	 * Level and count chosen in the radio groups of updategoon, and the list position being
	 * edited; updatediefarm reads all three when it builds its request.
	 */
	int islevel;
	int isresos;
	int isposition;
	String ingame;
	int farmer;
	Button edit;
	Context thiscontext;
	/**
	 * Badge buttons and their counts are static, so the counts outlive a single fragment instance
	 * and every instance shows the same numbers.
	 */
	static Button onotifCount;
	static Button notifCount;
	static int mNotifCount = 0;
	static int omNotifCount = 0;
	Spinner spinner;
	String radioButtonSelected;
    PopupWindow popupWindow;

	/**
	 * Creates a fragment with no arguments; all of its setup happens in onCreateView.
	 */
	public static Fragment newInstance(Context context) {
        WatchList f = new WatchList();

        return f;
    }
	@SuppressWarnings("static-access")
	public boolean isOnline() {
        ConnectivityManager conMgr = (ConnectivityManager)getActivity().getApplicationContext()
.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable()) {
            return false;
        }
        return true;
    }
    /**
     * Builds the view, reads user rights and identity from the default shared preferences, wires
     * the add-farm button and the filter spinner, and starts the first list load. A stored
     * "rechte" value that is not an integer makes the parseInt call throw and stops the view from
     * being built.
     */
    @SuppressWarnings({ "static-access", "deprecation" })
	@Override
    public View onCreateView(final LayoutInflater inflater,
            final ViewGroup container, final Bundle savedInstanceState) {
        thiscontext = getActivity().getApplicationContext();
 	   	final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_start, null);
 	   	// A retained instance keeps its fields and running tasks when the activity is recreated;
 	   	// setHasOptionsMenu lets onCreateOptionsMenu add the counter items.
 	   	setRetainInstance(true); 
 	   	setHasOptionsMenu(true);
 	   	globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        globaleditor = globalsp.edit();
        // Clears the coordinates and the edit selection so the first request carries empty lat1
        // and lng1 values.
        lat1 = "";
 	   	lng1 = "";
 	   	isposition = 0;
 	   	islevel = 0;
 	   	isresos = 0;
 	   	isfaction = 0;
 	   	type = Typeface.createFromAsset(thiscontext.getAssets(), "fonts/Coda.ttf");
 	   	pbHeaderProgress = (ProgressBar)root.findViewById(R.id.pbHeaderProgress);
 	   	linlaHeaderProgress = (LinearLayout)root.findViewById(R.id.linlaHeaderProgress);
		loading = (TextView)root.findViewById(R.id.loading);
		imageview1 = (ImageView)root.findViewById(R.id.refresh);
	    imageview1.setVisibility(View.GONE);
	    mFab = (FloatingActionButton)root.findViewById(R.id.fabbutton);
	    mFab.setVisibility(View.GONE);
	    // Missing preferences fall back to -1, which matches none of the rights branches of the
	    // add-farm button.
	    rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
	    farmer = globalsp.getInt("farmer", -1);
		planer = globalsp.getInt("planer", -1);
		ingame = globalsp.getString("ingame", "anonymus");
		int canscreen = globalsp.getInt("canscreen", 0);
if (rechteint <= 2){
	mFab.setVisibility(View.GONE);
}
// block screenshots (FLAG_SECURE) for users without screenshot permission
if (rechteint <= 3 && canscreen < 1){
	getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
}
// Opens AddFarm over the container when farmer and rechteint allow it; otherwise a toast tells the
// user they lack the rights to create farms.
mFab.setOnClickListener(
		new View.OnClickListener() {		@Override
			public void onClick(View v) {		
		// Nothing happens at all when farmer is 0 and rechteint is below 3. Past this check,
		// rechteint 3 needs farmer 0 or at least 1, and 4 or more needs farmer 0 or at least 1, so
		// farmer -1 with rechteint 4 reaches the final toast.
		if (farmer != 0 || rechteint >= 3){	
		// For farmer 0 with rechteint 3 a toast first says that only temporary farms can be
		// created and that a MOD checks them; the screen still opens.
		if (farmer == 0 && rechteint == 3){
		Toast.makeText(thiscontext, ingame +
", du kannst nur Temporäre Farmen erstellen. "
		+ "Diese Farmen werden von einem MOD gepüft und ggf. permanent geschaltet.", Toast.LENGTH_LONG).show();
		FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
		Fragment mFrag = new AddFarm();
		t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	    t.add(R.id.container, mFrag, "AddFarm");
	    t.addToBackStack(null);
		t.commit();  			
		}else if (farmer >= 1 && rechteint == 3){
			FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment mFrag = new AddFarm();
			t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		    t.add(R.id.container, mFrag, "AddFarm");
		    t.addToBackStack(null);
			t.commit(); 
		}else
		if ((farmer == 0 || farmer >= 1) && rechteint == 4){
			FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment mFrag = new AddFarm();
			t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		    t.add(R.id.container, mFrag, "AddFarm");
		    t.addToBackStack(null);
			t.commit(); 
		}else
		if ((farmer >= 1 || farmer == 0 ) && rechteint == 5){
			FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment mFrag = new AddFarm();
			t.add(R.id.container, mFrag);
		    t.addToBackStack(null);
			t.commit();
		}else if ((farmer >= 1 || farmer == 0 ) && rechteint >= 6){
			FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
			Fragment mFrag = new AddFarm();
			t.add(R.id.container, mFrag);
		    t.addToBackStack(null);
			t.commit();
 		}else
			Toast.makeText(thiscontext, ingame +
", du hast noch keine Rechte zum Farmen erstellen. "
			+ "Wende dich ein einen deiner lokalen MODs.", Toast.LENGTH_LONG).show();
				}}			        
			});
 	   headline = (TextView)root.findViewById(R.id.headline);
 	   listView1 = (ListView) root.findViewById(R.id.listView1);
 	   // The raw string form of the rights preference, kept next to the parsed rechteint.
 	   rechte = globalsp.getString("rechte", "-1");
 	   headline.setText("WatchList");
 	  // Starting value of the failure code until getallfarmen assigns one.
 	  error = "keiner";
 	   // The filter spinner is hidden, but it still gets its adapter and listener below.
 	   spinner = (Spinner)root.findViewById(R.id.filter2);
 	   spinner.setVisibility(View.GONE);
 	  headline.setTypeface(type);
 	  
// Spinner Drop down elements
List<String> categories = new ArrayList<String>();
// Spinner positions follow this order: 0 no filter, 1 favourites, 2 ENL, 3 RES, 4 distance, 5
// autofarm.
categories.add("- kein Filter -");
categories.add("Favoriten");
categories.add("ENL");
categories.add("RES");
categories.add("Entfernung");
categories.add("Autofarm");
// Creating adapter for spinner
ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
// Drop down layout style - list view with radio button
dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// attaching data adapter to spinner
spinner.setAdapter(dataAdapter);
// Every position starts a new list load against the same endpoint. Only position 4 differs,
// because it passes the device coordinates.
spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	((TextView) parent.getChildAt(0)).setTextColor(Color.WHITE);
	((TextView) parent.getChildAt(0)).setTypeface(type);
 	if (pos == 0){
 					try {
 					getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
 					mFab.listenTo(listView1);
 					}catch (Exception e){Log.e("refresh", e.toString());}
	 				}
 	if (pos == 1){
 		try {
				getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
				mFab.listenTo(listView1);
				}catch (Exception e){Log.e("refresh", e.toString());}
 	}
 	if (pos == 2){
 		try {
			getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
			mFab.listenTo(listView1);
				}catch (Exception e){Log.e("refresh", e.toString());}
	}
 	if (pos == 3){
 		try {
 			getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
 			mFab.listenTo(listView1);
				}catch (Exception e){Log.e("refresh", e.toString());}
 			}
 	// For the distance filter, the GPS position is read first and passed to getfamen, which stores
 	// it in lat1 and lng1 for the request.
 	if (pos == 4){
 		double lat = 0.0;  
		double lng = 0.0;
		try {
		GPSTracker mGPS = new GPSTracker(getActivity());
		// When no location can be obtained, lat and lng stay at 0.0 and are still sent.
		if(mGPS.canGetLocation ){
			mGPS.getLocation();
			lat = mGPS.getLatitude();
			lng = mGPS.getLongitude();
		}
		getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php", lat, lng).execute();
		mFab.listenTo(listView1);
		}catch (Exception e){Log.e("refresh", e.toString());}
 			}
 	if (pos == 5){
 		try {
 			getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
 			mFab.listenTo(listView1);
				}catch (Exception e){Log.e("refresh", e.toString());}
 			}
	}
	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}
});
// Starts the first load whatever the spinner's position; a failure to start is only logged.
try {
	getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
}catch (Exception e){Log.e("refresh", e.toString());}
return root;
    }

    /**
     * Posts the user's identifiers and the current coordinates to farmurl and returns the response
     * text. It returns "none" when the server says none in any letter case and on any failure;
     * error then records the kind of failure. It blocks, so it is called from getfamen's
     * doInBackground.
     */
    public String getallfarmen(String farmurl) {
        // Sets a permit-all StrictMode policy for the current thread, so network use on it is not
        // reported.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        String ausgabe;
    	try {
    		HttpParams httpParams = new BasicHttpParams();
    		// Waits up to 10 s for a pooled connection, then up to 50 s each to connect and
    		// between reads.
    		ConnManagerParams.setTimeout(httpParams, 10000);
    		HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
    		HttpConnectionParams.setSoTimeout(httpParams, 50000);
    	
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost(farmurl);
            
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
    		// The "userkey" form field takes the stored "keycode" preference, while "dbkey" takes
    		// the stored "userkey" preference; any missing value is sent as "failed".
    		String gid = globalsp.getString("gid", "failed");
            String userkey = globalsp.getString("keycode", "failed");
            nameValuePairs.add(new BasicNameValuePair("gid", gid));
            nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            nameValuePairs.add(new BasicNameValuePair("lat1", lat1));
            nameValuePairs.add(new BasicNameValuePair("lng1", lng1));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
StatusLine statusLine = response.getStatusLine();
Log.w("HTTP2:", " " + statusLine);
// Only a 200 status reads a body. The first response body is copied into a byte stream that is
// then closed without being read.
if (statusLine.getStatusCode() == 200){
ByteArrayOutputStream out = new ByteArrayOutputStream();
response.getEntity().writeTo(out);
out.close();
// getResponseBody
ResponseHandler<String> responseHandler = new BasicResponseHandler();
String responseText = httpclient.execute(httppost, responseHandler);
ausgabe = responseText;

// Normalises the sentinel, for example "NONE" becomes "none", so callers see a single spelling.
if (responseText.equalsIgnoreCase("none")){
ausgabe = "none";
}
}
    		
    		else{
    		// A non-200 status closes the body stream and throws an IOException, which the catch
    		// below turns into "none" with error "2".
    		Log.w("HTTP1:", statusLine.getReasonPhrase());
    		response.getEntity().getContent().close();
    		throw new IOException(statusLine.getReasonPhrase());
    		}
    		}
    			catch (ClientProtocolException e) {
    		// The three catches differ only in the code they store in error: 1, 2 or 3; each
    		// returns "none".
    		Log.w("HTTP2:", e);
    		ausgabe = "none";
    		error = "1";
    	} catch (IOException e) {
    		Log.w("HTTP3:", e);
    		ausgabe = "none";
    		error = "2";
    	}
        catch (Exception e) {
    		Log.w("HTTP4:", e);
    		error = "3";
    		ausgabe = "none";
    	}
    return ausgabe; }  
	
	/**
	 * Reloads the list for spinner positions 0 to 3 each time the fragment resumes; positions 4
	 * and 5 do not reload here. On the first show this runs after the load started in
	 * onCreateView, and getfarmentask then holds the later task.
	 */
	@Override
	public void onResume() {
        int pos = spinner.getSelectedItemPosition();
 	if (pos == 0){
 			try {
 					getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
 					}catch (Exception e){Log.e("refresh", e.toString());}
 					}
 	if (pos == 1){
 		try {
				getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
				}catch (Exception e){Log.e("refresh", e.toString());}
 	}
 	if (pos == 2){
 		try {
			getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
				}catch (Exception e){Log.e("refresh", e.toString());}
	}
 	if (pos == 3){
 		try {
 			getfarmentask = new getfamen("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getwatch.php").execute();
				}catch (Exception e){Log.e("refresh", e.toString());}
}
		// Users above rights level 3 also refresh both counters on every resume.
		if (rechteint > 3)
		{
			   
		  admintask = new getadminstuff().execute();
			othertask = new getotherstuff().execute();
		}
	    super.onResume();
	}

	/**
	 * Prepares the level editor inside view for the farm at position: it resets islevel and
	 * isresos, records isposition and shows the level frame and a cancel button.
	 * radioButtonSelected decides whether the radio groups are used or only savefarm is offered.
	 * Must be called with a non-null radioButtonSelected.
	 */
	private void updategoon(final LinearLayout lButtons2, final LinearLayout updateframe, View view, final int position) {
		boolean way = false;
		islevel = 0;
		isresos = 0;
		// Stored in a field so the click listeners and updatediefarm, which run later, read the
		// same entry of nfarmid and nnamenfarm.
		isposition = position;
	    final Button savefarm = (Button) view.findViewById(R.id.savefarm);
	    final Button pushup = (Button) view.findViewById(R.id.pushup);
	    final LinearLayout levelframe = (LinearLayout) view.findViewById(R.id.levelframe);
	    levelframe.setVisibility(View.VISIBLE);
	    final Button cancel = (Button) view.findViewById(R.id.abbrechen);
	    cancel.setVisibility(View.VISIBLE);
		// Cancel hides the editor parts and shows lButtons2 again; it leaves islevel and isresos
		// as they are.
		cancel.setOnClickListener(
				new View.OnClickListener() {		@Override
					public void onClick(View v) {
					updateframe.setVisibility(View.GONE);
					lButtons2.setVisibility(View.VISIBLE);
					levelframe.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					pushup.setVisibility(View.GONE);
					savefarm.setVisibility(View.GONE);
					}});
	    
		TextView farmlevelheadline = (TextView) view.findViewById(R.id.textzeile2);
	    farmlevelheadline.setText("Level: # " + nnamenfarm[position] + " #");
	    // way set to true turns on the radio-group picker below; otherwise only savefarm is shown
	    // and the level frame is hidden again.
	    if(!radioButtonSelected.isEmpty()){
	    if(radioButtonSelected!="none"){
  	    	way=true;
  	    }else{
  	    way = false;
  	    savefarm.setVisibility(View.VISIBLE);
		levelframe.setVisibility(View.GONE);
  	    }}
  	    if(way){
 	    final RadioGroup radioGroup2 = (RadioGroup) view.findViewById(R.id.set_radiogroup2);
 		final RadioGroup radioGroup3 = (RadioGroup) view.findViewById(R.id.set_radiogroup3);
 		final RadioGroup radioGroup4 = (RadioGroup) view.findViewById(R.id.set_radiogroup4);
 		// Starts with nothing checked and both action buttons hidden, so a save button only
 		// appears after a level is picked.
 		radioGroup2.clearCheck();
 		radioGroup3.clearCheck();
 		radioGroup4.clearCheck();
 	    pushup.setVisibility(View.GONE);
 		savefarm.setVisibility(View.GONE);
 				// The three groups act as one choice: picking in one group clears the other two.
 				// This group maps l8 to level 8 with 8, l71 to 7 with 7 and l72 to 7 with 6.
 				radioGroup2.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
 	    			@Override
 	    			public void onCheckedChanged(RadioGroup group, int checkedId) {
 	    			switch(checkedId) {
 	    			// clearCheck on another group fires that group's listener with -1, which is
 	    			// only logged, so clearing cannot overwrite islevel or isresos.
 	    			case -1:
 	    				Log.v("RADIO", "Choices cleared!");
 	    			break;
 	    			case R.id.l8:
 	    				islevel = 8;
 	    				isresos = 8;
 	    				radioGroup3.clearCheck();
 	    				radioGroup4.clearCheck();
 	    				radioGroup2.check(checkedId);
 	    				// pushup replaces savefarm only for levels above 6 when isfaction is 1;
 	    				// for example l72 with isfaction 0 shows savefarm.
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			case R.id.l71:
 	    				islevel = 7;
 	    				isresos = 7;
 	    				radioGroup3.clearCheck();
 	    				radioGroup4.clearCheck();
 	    				radioGroup2.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			case R.id.l72:
 	    				islevel = 7;
 	    				isresos = 6;
 	    				radioGroup3.clearCheck();
 	    				radioGroup4.clearCheck();
 	    				radioGroup2.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE); 
 	    				savefarm.setVisibility(View.GONE); 
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;

 	    			}
 	    			}
 	    			});
 		 		// Middle group: l7 gives level 7 with 3, l73 gives 7 with 5, and l74 gives 7 with
 		 		// 4.
 		 		radioGroup3.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
 	    			@Override
 	    			public void onCheckedChanged(RadioGroup group, int checkedId) {
 	    			switch(checkedId) {
 	    			case -1:
 	    				Log.v("RADIO", "Choices cleared!");
 	    			break;
 	    			case R.id.l7:
 	    				islevel = 7;
 	    				isresos = 3;
 	    				radioGroup2.clearCheck();
 	    				radioGroup4.clearCheck();
 	    				radioGroup3.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			case R.id.l73:
 	    				islevel = 7;
 	    				isresos = 5;
 	    				radioGroup2.clearCheck();
 	    				radioGroup4.clearCheck();
 	    				radioGroup3.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
	    				}else{
	    					pushup.setVisibility(View.GONE);
	 		    		savefarm.setVisibility(View.VISIBLE);	
 		    			}
 	    			break;
 	    			case R.id.l74:
 	    				islevel = 7;
 	    				isresos = 4;
 	    				radioGroup2.clearCheck();
 	    				radioGroup4.clearCheck();
 	    				radioGroup3.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			}
 	    			}
 	    			});
 		 		// Lower group: l6 gives level 6 with 2, l5 gives 5 with 1 and l4 gives 4 with 1;
 		 		// none of these can show pushup, because their level is not above 6.
 		 		radioGroup4.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
 	    			@Override
 	    			public void onCheckedChanged(RadioGroup group, int checkedId) {
 	    			switch(checkedId) {
 	    			case -1:
 	    				Log.v("RADIO", "Choices cleared!");
 	    			break;
 	    			case R.id.l6:
 	    				islevel = 6;
 	    				isresos = 2;
 	    				radioGroup3.clearCheck();
 	    				radioGroup2.clearCheck();
 	    				radioGroup4.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE); 
 	    				savefarm.setVisibility(View.GONE); 
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			case R.id.l5:
 	    				islevel = 5;
 	    				isresos = 1;
 	    				radioGroup3.clearCheck();
 	    				radioGroup2.clearCheck();
 	    				radioGroup4.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			case R.id.l4:
 	    				islevel = 4;
 	    				isresos = 1;
 	    				radioGroup3.clearCheck();
 	    				radioGroup2.clearCheck();
 	    				radioGroup4.check(checkedId);
 	    				if (islevel > 6 && isfaction == 1){
 	    				pushup.setVisibility(View.VISIBLE);
 	    				savefarm.setVisibility(View.GONE);
 	    				}else{
 	    					pushup.setVisibility(View.GONE);
		 		    		savefarm.setVisibility(View.VISIBLE);
		 	    			}
 	    			break;
 	    			}
 	    			}
 	    			});
 		 	// pushup shows the chosen values in a toast, then starts the same update task as
 		 	// savefarm.
 		 	pushup.setOnClickListener(
 					new View.OnClickListener() {		@Override
 						public void onClick(View v) {
 							Toast.makeText(getActivity(), "Level: " + islevel + " Resos: " +
 									isresos + "Farmid: " + nfarmid[isposition] + "Faction: " + isfaction, Toast.LENGTH_LONG).show();
 	 				updatetask = new updatethefarm().execute();
 					}        
 					});
 		 	// Both buttons start a new updatethefarm, and updatetask points at the latest one.
 		 	savefarm.setOnClickListener(
 					new View.OnClickListener() {		@Override
 						public void onClick(View v) {
 	 				updatetask = new updatethefarm().execute();
 					}        
 					});
  		}
  	   
	}

	/**
	 * Posts the edited level of the farm at isposition and returns whether the server accepted it:
	 * any 200 body other than "false", in any letter case, counts as success. Every failure
	 * returns false and cancels updatetask, so AsyncTask calls onCancelled instead of
	 * onPostExecute. Missing "gid" and "ingame" preferences fall back to "anonymus".
	 */
	private boolean updatediefarm() {
		boolean usersend;
        String dbkey;
        HttpResponse response;
    	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
    	StrictMode.setThreadPolicy(policy);
		String validuser = globalsp.getString("gid", "anonymus");
        String ingame = globalsp.getString("ingame", "anonymus");
    	// Uses a default client with no explicit timeouts, unlike the other requests in this
    	// class.
    	HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_update_farm.php");
        try {
    	// Eight fields: the user identity, the farm's id and name taken at isposition, islevel as
    	// "level", isresos as "anzahlachter", ingame, isfaction and the stored dbkey.
    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
            nameValuePairs.add(new BasicNameValuePair("gid", validuser));
            nameValuePairs.add(new BasicNameValuePair("farmid", nfarmid[isposition]));
            nameValuePairs.add(new BasicNameValuePair("farmname", nnamenfarm[isposition]));
            nameValuePairs.add(new BasicNameValuePair("level", String.valueOf(islevel)));
            nameValuePairs.add(new BasicNameValuePair("anzahlachter", String.valueOf(isresos)));
            nameValuePairs.add(new BasicNameValuePair("ingame", ingame));
            nameValuePairs.add(new BasicNameValuePair("faction", String.valueOf(isfaction)));
            dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
            String responseText = "none";
 StatusLine statusLine = response.getStatusLine();
Log.w("HTTP2:", " " + statusLine);
if (statusLine.getStatusCode() == 200){
ByteArrayOutputStream out = new ByteArrayOutputStream();
response.getEntity().writeTo(out);
out.close();
responseText = out.toString();

// The body is read once from the byte stream here, unlike getallfarmen, which sends its request a
// second time.
if (responseText.equalsIgnoreCase("false")){
	usersend = false;
}else{
 usersend = true;
}
  }
    		else{
    		Log.w("HTTP1:", statusLine.getReasonPhrase());
    		response.getEntity().getContent().close();
    		throw new IOException(statusLine.getReasonPhrase());
    		}
    		}
    			catch (ClientProtocolException e) {
    		// Cancelling from inside the running task means its result never reaches
    		// onPostExecute, so the list is not refreshed after a failure.
    		Log.w("HTTP2:", e);
    		usersend = false;
    		updatetask.cancel(true);
    	} catch (IOException e) {
    		Log.w("HTTP3:", e);
    		usersend = false;
    		updatetask.cancel(true);
    	}
        catch (Exception e) {
    		Log.w("HTTP4:", e);
    		usersend = false;
    		updatetask.cancel(true);
    	}
	return usersend; 
	}
	
	/**
	 * Fetches the count for the admintask menu badge from the admin-task endpoint and returns the
	 * body text. A body of "false", in any letter case, and every failure both give "none", and
	 * failures also cancel admintask. It blocks, so it runs in getadminstuff's background thread.
	 */
	public String adminstuff() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_admintask.php");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		final String googleid = globalsp.getString("gid", "false");
        nameValuePairs.add(new BasicNameValuePair("gid", googleid));
        // The keycode field is a constant in the code, not a stored preference, and userid repeats
        // the gid value.
        nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
        nameValuePairs.add(new BasicNameValuePair("userid", googleid));
        String dbkey = globalsp.getString("userkey", "failed");
        nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
StatusLine statusLine = response.getStatusLine();
Log.w("HTTP2:", " " + statusLine);
if (statusLine.getStatusCode() == 200){
ByteArrayOutputStream out = new ByteArrayOutputStream();
response.getEntity().writeTo(out);
out.close();
// getResponseBody
ResponseHandler<String> responseHandler = new BasicResponseHandler();
// As in getallfarmen, the post is sent again, and the second response's body is the one returned.
String responseText = httpclient.execute(httppost, responseHandler);
ausgabe = responseText;

// Maps the server's "false" answer to the same "none" that failures return.
if (responseText.equalsIgnoreCase("false")){
ausgabe = "none";
}
}else{
		Log.w("HTTP1:", statusLine.getReasonPhrase());
		response.getEntity().getContent().close();
		throw new IOException(statusLine.getReasonPhrase());
		}
		}
			catch (ClientProtocolException e) {
		Log.w("HTTP2:", e);
		ausgabe = "none";
		admintask.cancel(true);
	} catch (IOException e) {
		Log.w("HTTP3:", e);
		ausgabe = "none";
		admintask.cancel(true);
	}
    catch (Exception e) {
		Log.w("HTTP4:", e);
		ausgabe = "none";
		admintask.cancel(true);
	}
	return ausgabe; 
	}
	
	
	/**
	 * Same request and result rules as adminstuff, against the request-task endpoint; it feeds the
	 * othertask badge and cancels othertask when it fails.
	 */
	public String adminstuff2() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
		String ausgabe;
		try {
			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_requesttask.php");
        
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		final String googleid = globalsp.getString("gid", "false");
        nameValuePairs.add(new BasicNameValuePair("gid", googleid));
        nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
        nameValuePairs.add(new BasicNameValuePair("userid", googleid));
        String dbkey = globalsp.getString("userkey", "failed");
        nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
        HttpResponse response = httpclient.execute(httppost);
StatusLine statusLine = response.getStatusLine();
Log.w("HTTP2:", " " + statusLine);
if (statusLine.getStatusCode() == 200){
ByteArrayOutputStream out = new ByteArrayOutputStream();
response.getEntity().writeTo(out);
out.close();
// getResponseBody
ResponseHandler<String> responseHandler = new BasicResponseHandler();
String responseText = httpclient.execute(httppost, responseHandler);
ausgabe = responseText;

if (responseText.equalsIgnoreCase("false")){
ausgabe = "none";
}
}else{
		Log.w("HTTP1:", statusLine.getReasonPhrase());
		response.getEntity().getContent().close();
		throw new IOException(statusLine.getReasonPhrase());
		}
		}
			catch (ClientProtocolException e) {
		Log.w("HTTP2:", e);
		ausgabe = "none";
		othertask.cancel(true);
	} catch (IOException e) {
		Log.w("HTTP3:", e);
		ausgabe = "none";
		othertask.cancel(true);
	}
    catch (Exception e) {
		Log.w("HTTP4:", e);
		ausgabe = "none";
		othertask.cancel(true);
	}
	return ausgabe; 
	}
	

    /**
     * Fills the two counter badges only for users above rights level 3. It looks up the admintask
     * and othertask items without inflating a menu, so the host activity's menu must already
     * contain both items with action views holding notif_count and onotif_count. It runs again
     * after each invalidateOptionsMenu call made by setNotifCount or setNotifCount2.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        if (rechteint > 3)
		{
       	View count = menu.findItem(R.id.admintask).getActionView();
		onotifCount = (Button) menu.findItem(R.id.othertask).getActionView().findViewById(R.id.onotif_count);
       	notifCount = (Button) count.findViewById(R.id.notif_count);
       	onotifCount.setText(String.valueOf(omNotifCount));
       	notifCount.setText(String.valueOf(mNotifCount));
       	if (mNotifCount == 0){
  				notifCount.setText("0");
  				if (rechteint < 4)
  					menu.removeItem(R.id.admintask);
  				notifCount.setText("0");
  			}
       	// A zero count removes the othertask item from the menu until the next rebuild with a
       	// non-zero count.
       	if (omNotifCount == 0){
       		onotifCount.setText("0");
      		menu.removeItem(R.id.othertask);
      	}else
      		if (omNotifCount >= 10){
      			onotifCount.setText("9+");
      		}
		}
    }
    /**
     * Stores the admintask count and invalidates the options menu so onCreateOptionsMenu redraws
     * the badge; it needs the fragment to be attached, since getActivity is used.
     */
    private void setNotifCount(int count){
        mNotifCount = count;
        getActivity().invalidateOptionsMenu();
    }
    private void setNotifCount2(int count){
        omNotifCount = count;
        getActivity().invalidateOptionsMenu();
    }
    /**
     * The latest list-loading task; each load overwrites it, and onDestroy cancels whichever one
     * it holds.
     */
    public AsyncTask<String, Integer, String> getfarmentask = null;
    /**
     * Loads the list in the background through getallfarmen and fills the ListView with a Watch
     * adapter on the UI thread.
     */
    public class getfamen extends AsyncTask<String, Integer, String> {
    	HttpResponse response;
  		String farmurl;
  		public getfamen(String xfarm) {
        this.farmurl = xfarm;
  		}
  		/**
  		 * Writes the coordinates straight into the fragment's lat1 and lng1, so they also go out
  		 * with every later request until onCreateView resets them.
  		 */
  		public getfamen(String xfarm, double lat, double lng) {
          this.farmurl = xfarm;
          lat1 = Double.toString(lat);
          lng1 = Double.toString(lng);
    		}

		/**
		 * Shows the header progress bar with a loading text; only a successful parse hides it
		 * again.
		 */
		@Override
		protected void onPreExecute() {
	 	linlaHeaderProgress.setVisibility(View.VISIBLE);
		loading.setText("WatchList wird geladen");
		super.onPreExecute();
		}

		/**
		 * Returns null without any request when the task was cancelled before it ran; exceptions
		 * also yield the null answer.
		 */
		@Override
		protected String doInBackground(String... params) {
			String answer = null;
			try {
			if (isCancelled() == false){
			answer = getallfarmen(farmurl);
			}
			 return answer;}catch (Exception e) {return answer;}
			}
		
	/**
	 * Splits the answer into three '|' fields, each a ';' list: names, levels and watch ids. An
	 * error toast and text are shown for "none". Any exception while parsing, such as fewer than
	 * three fields, is caught and ignored, so the old list and the progress view stay as they
	 * were.
	 */
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
				GPSTracker mGPS = new GPSTracker(getActivity());
				if(mGPS.canGetLocation ){
					mGPS.getLocation();
					mGPS.getLatitude();
					mGPS.getLongitude();
				}
		try{ 
		if (result != "none") {
        // For example "A;B|8;7|11;12" gives names {A, B}, levels {8, 7} and ids {11, 12}, which
        // should have the same length, because the adapter takes them as parallel arrays.
        String[] separated = result.split("[|]");
		System.out.println(result);
		   String namefarm = separated[0];
	       // An empty first field means no farms; the list is then left unchanged and the progress
	       // view stays visible.
	       if (namefarm.isEmpty() == false){
		   String levelfarm = separated[1];
		   String watchid = separated[2];
   		   nnamenfarm = namefarm.split("[;]");
   		   nlevelfarm = levelfarm.split("[;]");
   		   String[] wid = watchid.split("[;]");
    		adapter = new Watch(getActivity(), nlevelfarm, nnamenfarm, wid);
			listView1.setAdapter(adapter);
			linlaHeaderProgress.setVisibility(View.GONE);
	       }
		
		}else{Toast.makeText(thiscontext, "Fehler beim laden der Farmen", Toast.LENGTH_LONG).show();
		loading.setText("Fehler beim laden der Farmen");}
	}catch (Exception e){}
	}
	}
    /**
     * Cancels every task that was started, so their background work can stop early, before the
     * fragment goes away.
     */
    @Override
	public void onDestroy() {
    	if (getfarmentask != null) {
    		getfarmentask.cancel(true);
    		Log.i("getfarmentask", "onDestroy");}
    	if (updatetask != null) {
    		updatetask.cancel(true);
    		Log.i("updatetask", "onDestroy");}
    	if (admintask != null) {
    		admintask.cancel(true);
    		Log.i("admintask", "onDestroy");}
    	if (othertask != null) {
    		othertask.cancel(true);
    		Log.i("othertask", "onDestroy");}
    	super.onDestroy();
	}
 	   
	   
	   /**
	    * Re-reads the default shared preferences into globalsp; the editor and the fields parsed
	    * in onCreateView keep their old values.
	    */
	   public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		   globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
	   }
	   
	   /**
	    * Runs updatediefarm off the UI thread and, on success, refreshes the adapter and reloads
	    * the list and counters.
	    */
	   public class updatethefarm extends AsyncTask<String, Integer, Boolean> {
	    HttpResponse response;

		@Override
		protected void onPreExecute() {
		super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean answer;
			if (isCancelled() == false){
			answer = updatediefarm();
			}else{answer = false;}
			 return answer;
			}
		
		/**
		 * Reached instead of onPostExecute when updatediefarm cancels the task after a failed
		 * request, or when onDestroy cancels it.
		 */
		@Override
		protected void onCancelled() {
			Log.i("Update", "onDestroy Ecode");
		}
		
	/**
	 * On success it calls onResume directly, which starts a new list load and, for users above
	 * rights level 3, new counter requests; a false result is only logged.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (result.booleanValue() == true) {
		Log.i("Key", "done");
	    adapter.notifyDataSetChanged();
	    onResume();
			}
	else {
				Log.i("Key","failed");
				
			}
	}
	}
	   
	/**
	 * Runs adminstuff in the background and turns its answer into the admintask badge count.
	 */
	public class getadminstuff extends AsyncTask<String, Integer, String> {
  		HttpResponse response;
  		@Override
  		protected void onPreExecute() {
  		
  		super.onPreExecute();
  		}
  	    	
  		@Override
  		protected String doInBackground(String... params) {
  			String ergebnis;
  			// A task cancelled before it starts returns null without a request.
  			if (isCancelled() == false){
  				ergebnis = adminstuff();
  			}else{ergebnis = null;}
  			
  		 return ergebnis;
  		}
  		
		@Override
		protected void onCancelled() {
			Log.i("Admintask", "onDestroy Ecode");
		}
  		
  		/**
  		 * A numeric answer becomes the count, for example "5" shows 5; a non-numeric answer makes
  		 * the parse throw, so the count stays 0. setNotifCount then rebuilds the menu.
  		 */
  		@Override
  	protected void onPostExecute(String result) {
  		super.onPostExecute(result);
		int newtask = 0;
	    if (result != "false") {
	    	if (result != "none")
				try {
					newtask = Integer.parseInt(result.toString());
				} catch (Exception e) {
					Log.e("newtask Fehler", e.toString());}	    	
	  			
			setNotifCount(newtask);
	  			}
	  		else 
	  		linlaHeaderProgress.setVisibility(View.GONE);
	  		}
  		}
    
    
	/**
	 * Runs adminstuff2 in the background and turns its answer into the othertask badge count.
	 */
	public class getotherstuff extends AsyncTask<String, Integer, String> {
  		HttpResponse response;
  		@Override
  		protected void onPreExecute() {
  		
  		super.onPreExecute();
  		}
  	    	
  		@Override
  		protected String doInBackground(String... params) {
  			String ergebnis;
  			if (isCancelled() == false){
  				ergebnis = adminstuff2();
  			}else{ergebnis = null;}
  			
  		 return ergebnis;
  		}
  		
		@Override
		protected void onCancelled() {
			Log.i("Admintask2", "onDestroy Ecode");
		}
  		
  		/**
  		 * "none" gives 0, and a count of 0 makes onCreateOptionsMenu remove the othertask item;
  		 * other numeric text, such as "3", becomes the count passed to setNotifCount2.
  		 */
  		@Override
  	protected void onPostExecute(String result) {
  		super.onPostExecute(result);
		int newtask = 0;
	    if (result != "false") {
	    	if (result == "none")
	    		newtask = 0;
	    	else
				try {
					newtask = Integer.parseInt(result.toString());
				} catch (Exception e) {
					Log.e("newtask Fehler", e.toString());}
	  			
			setNotifCount2(newtask);
	  			}
	  		else 
	  		linlaHeaderProgress.setVisibility(View.GONE);
	  		}
  		}
    

}
