/*
 * Shows a filterable list of farms fetched from a remote service and lets users with enough rights
 * open an add screen or send a level update for one farm. The spinner position picks one of six
 * endpoints, and getfamen runs getallfarmen off the main thread. It then splits the pipe- and
 * semicolon-separated reply into parallel per-farm arrays and hands them to a Farmen adapter.
 * Tapping a row expands it, and the update flow stores the chosen faction, level, reso count and
 * row in fields that updatediefarm posts; on success onResume reloads the list. For rights above
 * 3, two more tasks fetch counts that onCreateOptionsMenu shows as badges through static counters.
 */
package pages;

import adapter.Farmen;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.PushService;

import helper.FloatingActionButton;
import helper.GPSTracker;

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
 * Fragment whose fields hold the shared state between the UI callbacks and the AsyncTasks: the
 * preference handles, the parsed farm arrays and the pending update selection.
 */
public class Start extends Fragment {

	Animation 			animFadein;
	/**
	 * rechteint and farmer drive which buttons show and what the add button does. isfaction,
	 * islevel, isresos and isposition are the pending update choice: updategoon and its radio
	 * listeners write them, and updatediefarm reads them when the request is sent.
	 */
	int 				rechteint, isresos, islevel, isfaction, isposition, farmer, planer;
	/**
	 * Static, so the badge buttons are shared by every instance of this fragment;
	 * onCreateOptionsMenu looks them up and labels them.
	 */
	static Button 		notifCount, onotifCount;
	/**
	 * Static badge counts: setNotifCount and setNotifCount2 write them and onCreateOptionsMenu
	 * renders them, so a value outlives the fragment instance that fetched it.
	 */
	static int 			mNotifCount = 0, omNotifCount = 0;
	ImageView 			imageview1;
	TextView 			loading, headline;
	Typeface 			type;
	/**
	 * lat1 and lng1 go with every farm request as text. Only the three-argument getfamen
	 * constructor sets them, and onCreateView resets them to "". error starts as "keiner" and
	 * getallfarmen sets it to "1", "2" or "3" by exception kind. radioButtonSelected is "",
	 * "Enlightened", "Resistance" or "none" and steers updategoon.
	 */
	String 				rechte, error, radioButtonSelected, myfavs, ingame, lat1, lng1;
	private LruCache<String, Bitmap> 	mMemoryCache;
	LinearLayout 		linlaHeaderProgress;
	ProgressBar 		pbHeaderProgress;
	/**
	 * Parallel per-farm arrays filled by getfamen.onPostExecute; the same list position indexes
	 * every one of them, so they must all come from the same reply.
	 */
	String[] 	 		fart, nnamenfarm, nlevelfarm, nupdatefrom, nportalzahl, nintel,
						nlastupdate, nfaction, nfarmid;
	Context 			thiscontext;
	Spinner 			spinner;
	FloatingActionButton mFab;
	private TabActivity mClass;
	/**
	 * Rebuilt on each successful fetch and notified after a successful update.
	 */
	Farmen adapter;
	PopupWindow 		popupWindow;
	/**
	 * The context argument is not used; each call returns a new, unconfigured Start.
	 */
	public static Fragment newInstance(Context context) {
	    Start f = new Start();

	    return f;
	}

	ListView listView1;
	Button edit;
	ProgressDialog preload = null;
	/**
	 * Each new fetch overwrites this reference, so onDestroy can cancel only the most recently
	 * started fetch.
	 */
	public AsyncTask<String, Integer, String> getfarmentask = null;
	/**
	 * Assigned before execute on the save and push clicks; updatediefarm cancels it from its catch
	 * blocks, which makes AsyncTask call onCancelled instead of onPostExecute.
	 */
	private AsyncTask<String, Integer, Boolean> updatetask;
	private AsyncTask<String, Integer, String> admintask, othertask;
	
	/**
	 * True only when an active network exists and reports both connected and available; it needs
	 * an attached activity because it goes through getActivity.
	 */
	public boolean isOnline() {
		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getApplicationContext()
		        .getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
		    return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * Builds the view, reads the rights and identity preferences, wires the add button, filter
	 * spinner and refresh icon, and starts the first fetch. On the first run it also syncs push
	 * subscriptions for the stored favourites.
	 */
	public  View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// The application context outlives the activity; it is used for the font asset and for
		// toasts shown from callbacks.
		thiscontext = getActivity().getApplicationContext();
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_start, null);

		// Keeps this instance across configuration changes, so fields and running tasks survive a
		// rotation while the view is rebuilt.
		setRetainInstance(true);
		// Without this the fragment's onCreateOptionsMenu is not called, and the badges would
		// never be drawn.
		setHasOptionsMenu(true);
		// Must be set before any getfamen runs, because getallfarmen reads gid and the keys from
		// globalsp.
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();
		// Reset so that requests other than the distance filter start with empty coordinates.
		lat1 	= "";
		lng1 	= "";
		isposition = 0;
		islevel = 0;
		isresos = 0;
		isfaction = 0;
		type = Typeface.createFromAsset(thiscontext.getAssets(),"fonts/Coda.ttf");
		pbHeaderProgress 	= (ProgressBar) root.findViewById(R.id.pbHeaderProgress);
		linlaHeaderProgress = (LinearLayout) root.findViewById(R.id.linlaHeaderProgress);
		loading 			= (TextView)	root.findViewById(R.id.loading);
		imageview1 			= (ImageView) 	root.findViewById(R.id.refresh);
		mFab 				= (FloatingActionButton)	root.findViewById(R.id.fabbutton);
		
		// "rechte" is stored as text; the default "-1" gives -1, and a non-numeric stored value
		// throws NumberFormatException out of onCreateView.
		rechteint 			= Integer.parseInt(globalsp.getString("rechte", "-1"));
		farmer 			= globalsp.getInt("farmer", -1);
		planer 			= globalsp.getInt("planer", -1);
		ingame				= globalsp.getString("ingame", "anonymus");
		// A value of 1 or more lets rights up to 3 keep screenshots allowed.
		final int canscreen				= globalsp.getInt("canscreen", 0);
		// Rights of 2 or below, including the default -1, hide the add button entirely.
		if(rechteint <=2){
			mFab.setVisibility(View.GONE);
		}
		// FLAG_SECURE applies to the whole activity window, not just this fragment, and nothing
		// here clears it again.
		if(rechteint <= 3 && canscreen < 1){
			getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		 // The add button checks rights and farmer in order. farmer 0 with rights below 3 does
		 // nothing. farmer 0 with rights 3 shows a notice and then opens AddFarm. farmer of 1 or
		 // more with rights 3, or any farmer of 0 or more with rights 4 or above, opens AddFarm.
		 // Everything else shows a no-rights toast, for example farmer -1 with rights 3.
		 mFab.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				@Override
				public void onClick(View v) {
					// The farmer >= 0 conditions in the later branches only exclude negative
					// farmer values, such as the default -1.
					if(farmer ==0 && rechteint < 3){
						//noadd
					}else{
					//normaluser	
					if(farmer ==0 && rechteint ==3 ){
						Toast.makeText(thiscontext, ingame+", du kannst nur Temporäre Farmen erstellen. Diese Farmen werden von einem MOD gepüft und ggf. permanent geschaltet.", Toast.LENGTH_LONG).show();
					
					FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
					Fragment mFrag = new AddFarm();
					t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					// add stacks AddFarm on top of this fragment in R.id.container instead of
					// replacing it, and addToBackStack lets Back remove it again. The tag lets it
					// be found by findFragmentByTag.
					t.add(R.id.container, mFrag, "AddFarm");           
					t.addToBackStack(null);
					
					t.commit();
					}else if(farmer >=1 && rechteint ==3 ){
						//farmer add
						FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
						Fragment mFrag = new AddFarm();
						t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						t.add(R.id.container, mFrag,"AddFarm");           
						t.addToBackStack(null);
						
						t.commit();
					}else if((farmer ==0 || farmer>=1) && rechteint ==4){
						//planer add
						FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
						Fragment mFrag = new AddFarm();
						t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
						t.add(R.id.container, mFrag,"AddFarm");           
						t.addToBackStack(null);
						t.commit();
					}else if((farmer >=1 || farmer ==0) && rechteint ==5){
						//template add
						FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
						Fragment mFrag = new AddFarm();
						// Unlike the branches above, rights 5 and above open AddFarm with no tag
						// and no transition animation.
						t.add(R.id.container, mFrag );           
						t.addToBackStack(null);
						t.commit();
					}else if((farmer >=1 || farmer ==0) && rechteint >=6){
						//template add
						FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
						Fragment mFrag = new AddFarm();
						t.add(R.id.container, mFrag);           
						t.addToBackStack(null);
						t.commit();
					}else{
						//noadd
						Toast.makeText(thiscontext, ingame+", du hast noch keine Rechte zum Farmen erstellen. Wende dich ein einen deiner lokalen MODs.", Toast.LENGTH_LONG).show();
					}
					}
				}
			 });	
		
		
		headline			=  (TextView)  	root.findViewById(R.id.headline);
		listView1		    =  (ListView) 	root.findViewById(R.id.listView1);
		
		rechte				= globalsp.getString("rechte", "-1");
		error = "keiner";
		
		
		spinner =  (Spinner) root.findViewById(R.id.filter2);
		
		headline.setTypeface(type);
		
		// Spinner Drop down elements
		List<String> categories = new ArrayList<String>();
		// The order of these entries is the position that onItemSelected, the refresh click and
		// onResume map to endpoints. Reordering them means changing all three mappings.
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
		
		// Spinner also reports the selection it lays out at start-up, not only picks made by the
		// user, so this can fire right after the explicit start-up fetch below.
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		        ((TextView)parent.getChildAt(0)).setTextColor(Color.WHITE);
		        ((TextView)parent.getChildAt(0)).setTypeface(type);
		        // Positions 0 to 5 each start a getfamen on their own endpoint, and the add button
		        // is hooked to the list again. A failure to start is only logged.
		        if(pos==0)
		        {
		        	try{
		        	getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_n.php").execute();
		   	    	 mFab.listenTo(listView1);
		        
		        	}catch(Exception e){
					   Log.e("refresh",e.toString());
		        		}
		        }
		        if(pos==1)
				{
		        	try{
		        	getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_favs.php").execute();
		   	    	 mFab.listenTo(listView1);
				}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
		        	}
		        if(pos==2)
				{
		        	try{
		        	getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_enl.php").execute();
		   	    	 mFab.listenTo(listView1);
				}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
		        	}
		        if(pos==3)
				{
		        	try{
		        	getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_res.php").execute();
		   	    	 mFab.listenTo(listView1);
				}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
		        	}
		        if(pos==4)
				{
		        	try{
		        	// Position 4 reads a fix if GPSTracker can get one; otherwise 0.0 and 0.0 are
		        	// sent.
		        	GPSTracker mGPS = new GPSTracker(getActivity());
			        	double  lat = 0.0, lng = 0.0;
						if(mGPS.canGetLocation ){
							mGPS.getLocation();
							lat = mGPS.getLatitude();
							lng = mGPS.getLongitude();
		
						} 
		        	// The three-argument constructor writes lat1 and lng1 (for example "0.0")
		        	// before execute. Those values stay in the fields for any later request until
		        	// onCreateView runs again.
		        	getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_dis.php",lat,lng).execute();
		   	    	 mFab.listenTo(listView1);
				}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
		        	}
		        if(pos==5)
				{
		        	try{
		        	getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_auto.php").execute();
		   	    	 mFab.listenTo(listView1);
		        	}catch(Exception e){
						   Log.e("refresh",e.toString());
						}
		        	}
		    }

		    @Override
		    public void onNothingSelected(AdapterView<?> parent) {

		    }
		});
		
			// The "farmfavset" preference picks the first list. If it is true, the spinner moves
			// to position 1 and the favourites endpoint is fetched; if false or missing, the
			// unfiltered endpoint is used.
			try{
				if(!globalsp.getBoolean("farmfavset",false)){
					getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_n.php").execute();
					spinner.setSelection(0);
				} else {
					spinner.setSelection(1);
					getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_favs.php").execute();			
				}
			}catch(Exception e){
				   Log.e("refresh",e.toString());
			}
		    
		   
		// The refresh icon repeats the spinner mapping for the current position. The outer try
		// only logs a failure.
		imageview1.setOnClickListener(new OnClickListener() {
			 @SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
					  try{
						  int pos = spinner.getSelectedItemPosition();
						if(pos==0)
						{
							try{
							getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_n.php").execute();
				   	    	 mFab.listenTo(listView1);
				        
				        	}catch(Exception e){
							   Log.e("refresh",e.toString());
				        		}
						}
						if(pos==1)
						{
							try{
							getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_favs.php").execute();
				   	    	 mFab.listenTo(listView1);
						}catch(Exception e){
							   Log.e("refresh",e.toString());
							}
				        	}
						if(pos==2)
						{
							try{
							getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_enl.php").execute();
				   	    	 mFab.listenTo(listView1);
						}catch(Exception e){
							   Log.e("refresh",e.toString());
							}
				        	}
						if(pos==3)
						{
							try{
							getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_res.php").execute();
				   	    	 mFab.listenTo(listView1);
						}catch(Exception e){
							   Log.e("refresh",e.toString());
							}
				        	}
						if(pos==4)
						{
							try{
							// Here position 4 uses the one-argument constructor, so it resends
							// whatever lat1 and lng1 hold: the last distance fetch's coordinates,
							// or "" since onCreateView.
							getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_dis.php").execute();
				   	    	 mFab.listenTo(listView1);
						}catch(Exception e){
							   Log.e("refresh",e.toString());
							}
				        	}
						if(pos==5)
						{
							try{
							getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_auto.php").execute();
				   	    	 mFab.listenTo(listView1);
				        	}catch(Exception e){
							   Log.e("refresh",e.toString());
							}
				        	}
						
					   }catch(Exception e){
						   Log.e("refresh",e.toString());
					   }
				}
			 
			 });
		
		
		// Runs once per preference store. "firstinitfarm" below 1 triggers the block, and the
		// commit at its end sets it to 1.
		int firsttart = globalsp.getInt("firstinitfarm", 0);
		if(firsttart <1){
			boolean favis8 = globalsp.getBoolean("favis8", false);
			boolean favis7 = globalsp.getBoolean("favis7", false);
			globalsp.getBoolean("farmis8", false);
			String myfavs = globalsp.getString("myfavs", "null");
			globalsp.getString("gastturf", "-1");
			// "myfavs" is a comma-separated list of ids. For example "12, 40" gives channels
			// "f8_12" and "f8_40" after trim; the default "null" gives "f8_null" and "f7_null".
			List<String> favs = Arrays.asList(myfavs.split(","));
				// Each flag is applied to every favourite: true subscribes that prefix's channels
				// with GooglePlus as the target activity, and false unsubscribes them.
				if (!favis8) {
					for (int ix=0;ix<favs.size();ix++) {
						PushService.unsubscribe(getActivity(), "f8_"+favs.get(ix).trim()); //farm8
					}
				} else {
					for (int ix=0;ix<favs.size();ix++) {
						PushService.subscribe(getActivity(), "f8_"+favs.get(ix).trim(), GooglePlus.class); //farm8
					}
				}
				if (!favis7) {
					for (int ix=0;ix<favs.size();ix++) {
						PushService.unsubscribe(getActivity(), "f7_"+favs.get(ix).trim()); //farm7
					}
				} else {
					for (int ix=0;ix<favs.size();ix++) {
						PushService.subscribe(getActivity(), "f7_"+favs.get(ix).trim(), GooglePlus.class); //farm7
					}
				}
				// commit writes synchronously, so the marker is stored before onCreateView
				// returns.
				globaleditor.putInt("firstinitfarm", 1).commit();
			}
		return root;
	}
	
	
	/**
	 * Blocking form POST of the user's identity and the current coordinates to farmurl. It returns
	 * the reply text, or "none" for a "none" reply, a non-200 status or any exception. Call it
	 * only off the main thread; getfamen.doInBackground does.
	 */
	public String getallfarmen(String farmurl) {
		// A permit-all thread policy stops StrictMode from flagging network access on whichever
		// thread calls this.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		StrictMode.setThreadPolicy(policy); 
		String ausgabe = null;
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Waits up to 10 s for a pooled connection, and up to 50 s each for connecting and for
			// each socket read.
			ConnManagerParams.setTimeout(httpParams, 10000L);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(farmurl);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
			// The form field "userkey" carries the preference "keycode", while "dbkey" carries the
			// preference "userkey". Each falls back to "failed" when missing.
			String gid = globalsp.getString("gid", "failed");
			String userkey = globalsp.getString("keycode", "failed");
			nameValuePairs.add(new BasicNameValuePair("gid", gid));
			nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			
			// Empty strings unless a distance fetch has set the coordinates.
			nameValuePairs.add(new BasicNameValuePair("lat1", lat1));
			nameValuePairs.add(new BasicNameValuePair("lng1", lng1));
			
		
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP245:", " " + statusLine);
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				// The text returned comes from executing httppost again through
				// BasicResponseHandler. That handler throws HttpResponseException, a
				// ClientProtocolException, for a status of 300 or above, and the catch below
				// records it as error "1".
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response2 = httpclient.execute(httppost,
						responseHandler);

				// A reply of "none" in any letter case becomes exactly "none", which is the marker
				// getfamen.onPostExecute tests for.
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
			// Error codes by exception type: "1" for protocol errors, "2" for I/O errors including
			// the thrown non-200 status, and "3" for anything else. Each case returns "none".
			Log.w("HTTP246:", e);
			ausgabe = "none";
			error ="1";
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe = "none";
			error ="2";
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			error ="3";
			ausgabe = "none";
		}

		return ausgabe;
	}
	
	/**
	 * Reloads the list for the current spinner position each time the fragment resumes, and
	 * updatethefarm also calls it after a successful update. Only positions 0 to 3 are handled, so
	 * with the distance or auto filter selected no fetch starts here.
	 */
	@Override
	public void onResume()  { // After a pause OR at startup
		// Safe to read because onCreateView, which assigns spinner, always runs before onResume.
		int pos = spinner.getSelectedItemPosition();
			if(pos==0)
			{
				try{
				getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_n.php").execute();
	        	}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
			}
			if(pos==1)
			{
				try{
				getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_favs.php").execute();
	        	}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
	        	}
			if(pos==2)
			{
				try{
				getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_enl.php").execute();
	        	}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
	        	}
			if(pos==3)
			{
				try{
				getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_res.php").execute();
	        	}catch(Exception e){
					   Log.e("refresh",e.toString());
					}
	        	}
			
			
		// For rights above 3, both badge counts are fetched again; each new task replaces the
		// stored reference.
		if(rechteint > 3){
			admintask=new getadminstuff().execute();
			othertask=new getotherstuff().execute();
		}
	  // Called after the tasks start, so a direct call from updatethefarm also runs the Fragment
	  // resume logic.
	  super.onResume();
	}
	
	
	
	
	
	/**
	 * Replaces globalsp with the default preferences of the attached activity; globaleditor still
	 * points at the editor made in onCreateView.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	 /**
	  * Inner task, so it reads and writes the fragment's fields directly; one instance must be
	  * executed only once, which is why every fetch builds a new one.
	  */
	 public class getfamen extends AsyncTask<String, Integer, String> {
		 HttpResponse response;
		 String farmurl = "";
		 public getfamen(String xfarm) {
			 farmurl=xfarm;
	        }
		 /**
		  * Writes the fragment-level lat1 and lng1, not task fields, so the coordinates are used
		  * by this request and by any later one.
		  */
		 public getfamen(String xfarm, double lat, double lng) {
			 farmurl=xfarm;
			 lat1 = Double.toString(lat);
			 lng1 = Double.toString(lng);
		 }
		 
		//rotating progress bar
		    @Override
		    protected void onPreExecute() {
		      // The progress row is shown before the request starts; only the success path below
		      // hides it again.
		      linlaHeaderProgress.setVisibility(View.VISIBLE);
		      loading.setText("Farmen werden geladen");
		      super.onPreExecute();
		    }

		    @Override
		    protected String doInBackground(String... params) {
		    	String result = null;
		    	try{
		    		// A task cancelled before it starts returns null. Exceptions from getallfarmen
		    		// are swallowed the same way, although that method already catches its own.
		    		if(isCancelled()){

		    		}else{
		    			result = getallfarmen(farmurl);
		    		}
		    	}catch(Exception e){
		    	}
				return result;
		    }
		    	
	
		    @Override
		    protected void onPostExecute(String result) {
		      super.onPostExecute(result);
					      	// The device position is read here on the main thread and passed to
					      	// the adapter, separately from the coordinates sent with the request.
					      	GPSTracker mGPS = new GPSTracker(Start.this.getActivity());
					       	double  lat = 0.0, lng = 0.0;
							if(mGPS.canGetLocation ){
								mGPS.getLocation();
								lat = mGPS.getLatitude();
								lng = mGPS.getLongitude();
	
							} 
			      try{
		         // The whole body sits in a try with an empty catch. A null result from a
		         // cancelled task, or a reply with fewer than 12 '|' fields, ends silently with
		         // the progress row still visible.
		         if(result != "none"){
		        	// The reply has twelve '|'-separated fields: names, levels, updated-by, portal
		        	// counts, intel, last update, faction, favourites, farm ids, farm type, walk
		        	// and auto. Each field lists per-farm values separated by ';'; for example
		        	// "A;B|8;7|…" gives nnamenfarm {"A","B"} and nlevelfarm {"8","7"}.
		        	String[] separated = result.split("[|]"); 
		         	String namefarm = separated[0]; 
		         	// An empty first field means no farms were returned. The favourites flag is
		         	// turned off in the editor and the unfiltered list is fetched instead.
		         	if(namefarm.isEmpty()){
		         		globaleditor.putBoolean("farmfavset", false); 
		         		try{
						getfarmentask = new getfamen("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_getfarmen_n.php").execute();
					        
					        	}catch(Exception e){
								   Log.e("refresh",e.toString());
					         		}
		         	}else{
			         	String levelfarm = separated[1]; 
			        	String updatefrom = separated[2]; 
			        	String portalzahl = separated[3]; 
			        	String intel = separated[4]; 
			        	String lastupdate = separated[5]; 
			        	String faction = separated[6]; 
			        	myfavs = separated[7]; 
			        	String farmid = separated[8];
			        	String farmart = separated[9];
			        	String walk = separated[10];
			        	String auto = separated[11];
		        	
		        	
				 // Each field is split on ';', so index i in every array refers to the same farm
				 // as row i of the list.
				 String[] fwalk = walk.split("[;]"); 
				 String[] fauto = auto.split("[;]"); 				
				 fart = farmart.split("[;]"); 
				 nnamenfarm = namefarm.split("[;]"); 
				 nlevelfarm = levelfarm.split("[;]"); 
				 nupdatefrom = updatefrom.split("[;]"); 
				 nportalzahl = portalzahl.split("[;]"); 
				 nintel = intel.split("[;]"); 
				 nlastupdate = lastupdate.split("[;]"); 
				 nfaction = faction.split("[;]"); 
				 nfarmid = farmid.split("[;]"); 
		        	
					// The adapter takes the parallel arrays, the device position, the raw
					// favourites string and the per-farm type, walk and auto values; nnamenfarm is
					// passed in two argument positions.
					adapter = new Farmen(getActivity(), nlevelfarm,
							nnamenfarm, nfarmid,
							nnamenfarm, nportalzahl,
							nupdatefrom, nlastupdate,
							nfaction, "2", nintel,lat,lng, myfavs, fart, fwalk, fauto);
					listView1.setAdapter(adapter);
					mFab.listenTo(listView1);
					// A row tap first collapses every other row and then expands the tapped one.
					// The expanded row shows the edit and update controls allowed by the user's
					// rights.
					listView1.setOnItemClickListener(new OnItemClickListener() {
						public void onItemClick(AdapterView<?> a, View view, final int position, long id) {
							// getChildAt only returns rows that are currently on screen, so
							// positions beyond them give null and are skipped.
							for(int i=0;i<listView1.getAdapter().getCount();i++){
								final View v1 = listView1.getChildAt(i);
								if(v1 != null){
								LinearLayout lButtons 	= (LinearLayout) v1.findViewById(R.id.farmdetails_n);
								LinearLayout update 	= (LinearLayout) v1.findViewById(R.id.farmupdaten);
								LinearLayout levelframe 	= (LinearLayout) v1.findViewById(R.id.levelframe);
								RelativeLayout thelist 	= (RelativeLayout) v1.findViewById(R.id.thelist);
								Button abbrechen = ((Button) v1.findViewById(R.id.abbrechen));
								Button savefarm = ((Button) v1.findViewById(R.id.savefarm));
								Button pushup = ((Button) v1.findViewById(R.id.pushup));
								savefarm.setVisibility(View.GONE);
								pushup.setVisibility(View.GONE);
								lButtons.setVisibility(View.GONE);
								abbrechen.setVisibility(View.GONE);
								update.setVisibility(View.GONE);
								thelist.setBackgroundColor(Color.WHITE);
								lButtons.setBackgroundColor(Color.WHITE);
								levelframe.setVisibility(View.GONE);
								// Read as text here. A value of exactly "4" also hides the edit
								// button on every collapsed row.
								String rechte				= globalsp.getString("rechte", "false");
								
								if(rechte.equalsIgnoreCase("4")){
									edit =  (Button)  v1.findViewById(R.id.edit);
										edit.setVisibility(View.GONE);
								}
								}
							}
							// view is the tapped row and position its index into the farm arrays;
							// the nested listeners below capture both.
							final LinearLayout lButtons 	= (LinearLayout) view.findViewById(R.id.farmdetails_n);
							lButtons.setVisibility(View.VISIBLE);
							RelativeLayout thelist 	= (RelativeLayout) view.findViewById(R.id.thelist);
							lButtons.setBackgroundColor(Color.parseColor("#fcfcfc"));
					        thelist.setBackgroundColor(Color.parseColor("#eff0ef"));
							edit =  (Button)  view.findViewById(R.id.edit);
							// The edit button becomes visible for rights above 3 or any farmer
							// value above 0; otherwise it keeps whatever visibility the row
							// already has.
							if(rechteint > 3){
								edit.setVisibility(View.VISIBLE);
							}
							if(farmer > 0){
								edit.setVisibility(View.VISIBLE);
							}
							final Button update 	= (Button) view.findViewById(R.id.update);
						
							// Users with rights exactly 2 cannot start an update from the row.
							if(rechteint ==2){
								update.setVisibility(View.GONE);
							}
							// Update slides the detail buttons out and the update frame in. It
							// then preselects the farm's stored faction and calls updategoon for
							// it.
							update.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
						
									final LinearLayout lButtons 	= (LinearLayout) view.findViewById(R.id.farmdetails_n);
									final LinearLayout updateframe 	= (LinearLayout) view.findViewById(R.id.farmupdaten);
									Animation slide = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_left_out);
									Animation slidein = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.slide_left_in);
									lButtons.startAnimation(slide);
									updateframe.startAnimation(slidein);
									RadioGroup radioGroup = (RadioGroup) view.findViewById(R.id.set_radiogroup);
									radioButtonSelected = "";
									// Faction code "1" maps to faction 1 and "2" to faction 2; any
									// other value, such as "0" or "", maps to faction 0 and the
									// none button.
									if(nfaction[position].equalsIgnoreCase("1")){
										radioGroup.check(R.id.renl);
										radioButtonSelected = "Enlightened";
										isfaction = 1;
										updategoon(lButtons, updateframe, view, position);
									}else 
									if(nfaction[position].equalsIgnoreCase("2")){
										radioGroup.check(R.id.rres);
										radioButtonSelected = "Resistance";
										isfaction = 2;
										updategoon(lButtons, updateframe, view, position);
									}else{
										radioButtonSelected = "none";
										isfaction = 0;
										radioGroup.check(R.id.rnone);
										updategoon(lButtons, updateframe, view, position);
									}
									
									
									// Picking a faction afterwards calls updategoon again, which
									// resets the level and reso choice and clears the level
									// groups.
									radioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
									      public void onCheckedChanged(RadioGroup arg0, int id) {
									        switch(id) {
									          case -1:
									            Log.v("RADIO", "Choices cleared!");
									            break;
									          case R.id.renl:
									        	  radioButtonSelected = "Enlightened";
												  isfaction = 1;
												  updategoon(lButtons, updateframe, view, position);
									              break;
									          case R.id.rres:
									        	  radioButtonSelected = "Resistance";
												  isfaction = 2;
												  updategoon(lButtons, updateframe, view, position);
									              break;
									          case R.id.rnone:
									        	  radioButtonSelected = "none";
												  isfaction = 0;
												  updategoon(lButtons, updateframe, view, position);
									              break;
									        }
									      }
									 });
									// The update frame appears when the slide-out starts. The
									// button row only becomes INVISIBLE at the end, so it still
									// takes up its layout space.
									slide.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(Animation animation) {
											updateframe.setVisibility(View.VISIBLE);
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											// The toast shows the name of the farm being updated,
											// taken from the same position index.
											lButtons.setVisibility(View.INVISIBLE);
											Toast.makeText(thiscontext ,nnamenfarm[position] ,Toast.LENGTH_LONG).show();
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
											
										}
										
									});
									slidein.setAnimationListener(new AnimationListener() {

										@Override
										public void onAnimationStart(Animation animation) {
											// ignore here
											
										}

										@Override
										public void onAnimationEnd(Animation animation) {
											// ignore here
											
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
											// ignore here
											
										}
										
									});

								}
							
								
								
							});
						}
					}); // end listview
		    	            // The progress row is hidden only when a non-empty list was built.
		    	            linlaHeaderProgress.setVisibility(View.GONE);
		    		          }
		         		}else{
		         			//nix mehr zu sehen
		    		       	Toast.makeText(thiscontext,"Fehler beim laden der Farmen" ,Toast.LENGTH_LONG).show();
		    		       	// A "none" result leaves the progress row visible with this error text
		    		       	// in place of the loading message.
		    		       	loading.setText("Fehler beim laden der Farmen");
		         		}
			      	}catch(Exception e){
		    	      }
				
		      
		    			}
		 }
	 
	 
	 /**
	  * Fetches the second badge count through adminstuff2 and stores it with setNotifCount2.
	  */
	 public class getotherstuff extends AsyncTask<String, Integer, String> {
		 HttpResponse response;

		    @Override
		    protected void onPreExecute() {
		      super.onPreExecute();
		    }

		    @Override
		    protected String doInBackground(String... params) {
		    	String result = null;
		    	  if(!isCancelled()){
		    		  result = adminstuff2();		    	    
		    	  }
				      return result;
		    }
		    	
	
		    @Override
		    protected void onCancelled(){
		    	Log.i("Admintask2", "onDestroy Ecode");
		    }
		    @Override
		    protected void onPostExecute(String result) {
		      super.onPostExecute(result);
		      
		      // "none" becomes 0 and a numeric reply is parsed, so "12" gives 12. Any other text,
		      // or a null result, ends up as 0 through the catch below.
		      if(result != "false"){
    		        int newtask;
		        if(result == "none"){
		        	newtask = 0;
		        }else{
		        	try{
		        	// If adminstuff2 cancelled the task, AsyncTask calls onCancelled instead of
		        	// this method, so the badge keeps its old count.
		        	newtask = Integer.parseInt(result.toString());
		        	}catch(Exception e){
		        		Log.e("newtask Fehler", e.toString());
		        		newtask = 0;
		        	}
		        }
		        // Writes the static omNotifCount and rebuilds the options menu, so the fragment
		        // must still be attached here.
		        setNotifCount2(newtask);
		      }else{
		    	  linlaHeaderProgress.setVisibility(View.GONE);
		      }
		      
		    			}

		 }
	 
	 /**
	  * Blocking POST for the second badge count with the same timeouts as getallfarmen. It returns
	  * the reply text, or "none" for a "false" reply or on failure.
	  */
	 public String adminstuff2(){
		 	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		 	StrictMode.setThreadPolicy(policy); 
		 	String ausgabe = null;
		 	try {
		 		HttpParams httpParams = new BasicHttpParams();
		 		ConnManagerParams.setTimeout(httpParams, 10000L);
		 		HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
		 		HttpConnectionParams.setSoTimeout(httpParams, 50000);
		 		HttpClient httpclient = new DefaultHttpClient(httpParams);

		 		// The same request fields as adminstuff, sent to a different endpoint.
		 		HttpPost httppost = new HttpPost("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_requesttask.php");
		 		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		 		String googleid = globalsp.getString("gid", "false");
		 		nameValuePairs.add(new BasicNameValuePair("gid", googleid));
		 		// A fixed keycode is sent instead of a stored one, and userid repeats the gid.
		 		nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
		 		nameValuePairs.add(new BasicNameValuePair("userid", googleid));
		 		String dbkey = globalsp.getString("userkey", "failed");
		 		nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
		 		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		 		HttpResponse response = httpclient.execute(httppost);
		 		StatusLine statusLine = response.getStatusLine();
		 		Log.w("HTTP2432:", " " + statusLine);
		 		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		 			ByteArrayOutputStream out = new ByteArrayOutputStream();
		 			response.getEntity().writeTo(out);
		 			out.close();
		 			ResponseHandler<String> responseHandler = new BasicResponseHandler();
		 			String response2 = httpclient.execute(httppost,
		 					responseHandler);

		 			// A "false" reply becomes "none", which onPostExecute turns into a count of 0.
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
		 		Log.w("HTTP2222:", e);
		 		ausgabe = "none";
		 		// Cancelling othertask from its own doInBackground routes the result to
		 		// onCancelled, so a failed request leaves the count unchanged.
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
	  * Counterpart of getotherstuff for the first badge; it calls adminstuff and stores the count
	  * with setNotifCount.
	  */
	 public class getadminstuff extends AsyncTask<String, Integer, String> {
		 HttpResponse response;

			    @Override
			    protected void onPreExecute() {
			      super.onPreExecute();
			    }

			    @Override
			    protected String doInBackground(String... params) {
			    	String result = null;
			    	  if(!isCancelled()){
			    		  result = adminstuff();		    	    
			    	  }
					      return result;
			    }		    	

			    @Override
			    protected void onCancelled(){
			    	Log.i("Admintask", "onDestroy Ecode");
			    }
			    @Override
			    protected void onPostExecute(String result) {
			      super.onPostExecute(result);
			      
			      // Same conversion as in getotherstuff: "none" or unparsable text gives 0, and
			      // "7" gives 7.
			      if(result != "false"){
	    		        int newtask;
			        if(result == "none"){
			        	newtask = 0;
			        }else{
			        	try{
			        	newtask = Integer.parseInt(result.toString());
			        	}catch(Exception e){
			        		Log.e("newtask Fehler", e.toString());
			        		newtask = 0;
			        	}
			        }
			        // Writes the static mNotifCount and rebuilds the options menu.
			        setNotifCount(newtask);
			      
			      }else{
			    	  linlaHeaderProgress.setVisibility(View.GONE);
			      }
			      
			    			}

			 }
	 
	 /**
	  * Same request as adminstuff2 but on the admin-task endpoint. On failure it cancels admintask
	  * instead of othertask.
	  */
	 public String adminstuff(){
		 	StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		 	StrictMode.setThreadPolicy(policy); 
		 	String ausgabe = null;
		 	try {
		 		HttpParams httpParams = new BasicHttpParams();
		 		ConnManagerParams.setTimeout(httpParams, 10000L);
		 		HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
		 		HttpConnectionParams.setSoTimeout(httpParams, 50000);
		 		HttpClient httpclient = new DefaultHttpClient(httpParams);

		 		// The text again comes from a second execute through BasicResponseHandler, as in
		 		// getallfarmen.
		 		HttpPost httppost = new HttpPost("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_admintask.php");
		 		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
		 		String googleid = globalsp.getString("gid", "false");
		 		nameValuePairs.add(new BasicNameValuePair("gid", googleid));
		 		nameValuePairs.add(new BasicNameValuePair("keycode", "KEYCODE_PLACEHOLDER"));
		 		nameValuePairs.add(new BasicNameValuePair("userid", googleid));
		 		String dbkey = globalsp.getString("userkey", "failed");
		 		nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
		 		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		 		HttpResponse response = httpclient.execute(httppost);
		 		StatusLine statusLine = response.getStatusLine();
		 		Log.w("HTTP276:", " " + statusLine);
		 		if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
		 			ByteArrayOutputStream out = new ByteArrayOutputStream();
		 			response.getEntity().writeTo(out);
		 			out.close();
		 			ResponseHandler<String> responseHandler = new BasicResponseHandler();
		 			String response2 = httpclient.execute(httppost,
		 					responseHandler);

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
		 		Log.w("HTTP2567:", e);
		 		ausgabe = "none";
		 		// Cancelling admintask here means onPostExecute is skipped for this failure.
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
	  * Prepares the level choice for one row. It resets the pending level and reso count to 0,
	  * records the row in isposition, and re-wires the cancel, push and save buttons.
	  */
	 private void updategoon(final LinearLayout lButtons2, final LinearLayout updateframe, final View view, final int position){
		 // Reset on every call, so changing the faction discards any level picked before.
		 islevel=0;
		 isresos=0;
		 isposition=position;
		 boolean way=false;
		
		final Button savefarm = (Button) view.findViewById(R.id.savefarm);
		final Button pushup = (Button) view.findViewById(R.id.pushup);
		final LinearLayout levelframe = (LinearLayout) view.findViewById(R.id.levelframe);
		levelframe.setVisibility(View.VISIBLE);
		final Button cancel = (Button) view.findViewById(R.id.abbrechen);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v1) {
					updateframe.setVisibility(View.GONE);
					lButtons2.setVisibility(View.VISIBLE);
					levelframe.setVisibility(View.GONE);
					cancel.setVisibility(View.GONE);
					pushup.setVisibility(View.GONE);
					savefarm.setVisibility(View.GONE);
			   		}
		});
		TextView farmlevelheadline = ((TextView) view.findViewById(R.id.textzeile2));
		// Shows the farm name from the same position index, for example "Level: # A #".
		farmlevelheadline.setText("Level: # " +nnamenfarm[position]+" #");
		
		// With faction "none" no level can be picked: save shows at once and a save sends level 0
		// and reso 0. An empty selection shows neither path.
		if(!radioButtonSelected.isEmpty()){
			if(radioButtonSelected != "none"){
				way=true;
			}else{
				way=false;
				savefarm.setVisibility(View.VISIBLE);
				levelframe.setVisibility(View.GONE);
			}
		}
		// The three level groups act as one choice: picking in one clears the other two, whose
		// listeners then only log the -1 clear.
		if(way){
		RadioGroup radioGroup2 = (RadioGroup) view.findViewById(R.id.set_radiogroup2);
		RadioGroup radioGroup3 = (RadioGroup) view.findViewById(R.id.set_radiogroup3);
		RadioGroup radioGroup4 = (RadioGroup) view.findViewById(R.id.set_radiogroup4);
		// Cleared on each call so the row never shows a level that the reset fields no longer
		// hold.
		radioGroup2.clearCheck();
		radioGroup3.clearCheck();
		radioGroup4.clearCheck();
		pushup.setVisibility(View.GONE);
		savefarm.setVisibility(View.GONE);
		 // Each button sets a level and reso count. l8 gives 8/8, l71 gives 7/7 and l72 gives 7/6.
		 // Push replaces save only when the level is above 6 and the faction is 1; for example l72
		 // with faction 1 shows push, and with faction 2 shows save.
		 radioGroup2.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		      public void onCheckedChanged(RadioGroup arg0, int id) {
		        switch(id) {
		          case -1:
		            Log.v("RADIO", "Choices cleared!");
		            break;
		          case R.id.l8:
		        	  islevel=8;
		        	  isresos=8;
		        	  radioGroup3.clearCheck();
		        	  radioGroup4.clearCheck();
		        	  arg0.check(id);
		        	  // Level 8 always exceeds 6, so here only the faction decides between push
		        	  // and save.
		        	  if(islevel > 6 && isfaction==1){
		        		  pushup.setVisibility(View.VISIBLE);
		        		  savefarm.setVisibility(View.GONE);
			      		}else{
			      			pushup.setVisibility(View.GONE);
			    			savefarm.setVisibility(View.VISIBLE);
			      		}
		              break;
		          case R.id.l71:
		        	  islevel=7;
		        	  isresos=7;
		        	  radioGroup3.clearCheck();
		        	  radioGroup4.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
		        		  pushup.setVisibility(View.VISIBLE);
		        		  savefarm.setVisibility(View.GONE);
			      		}else{
			      			pushup.setVisibility(View.GONE);
			    			savefarm.setVisibility(View.VISIBLE);
			      		}
		              break;
		          case R.id.l72:
		        	  islevel=7;
		        	  isresos=6;
		        	  radioGroup3.clearCheck();
		        	  radioGroup4.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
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
		 // l7 gives 7/3, l73 gives 7/5 and l74 gives 7/4. All are level 7, so push shows only for
		 // faction 1.
		 radioGroup3.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		      public void onCheckedChanged(RadioGroup arg0, int id) {
		        switch(id) {
		          case -1:
		            Log.v("RADIO", "Choices cleared!");
		            break;
		          case R.id.l7:
		        	  islevel=7;
		        	  isresos=3;
		        	  radioGroup2.clearCheck();
		        	  radioGroup4.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
		        		  pushup.setVisibility(View.VISIBLE);
		        		  savefarm.setVisibility(View.GONE);
			      		}else{
			      			pushup.setVisibility(View.GONE);
			    			savefarm.setVisibility(View.VISIBLE);
			      		}
		              break;
		          case R.id.l73:
		        	  islevel=7;
		        	  isresos=5;
		        	  radioGroup2.clearCheck();
		        	  radioGroup4.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
		        		  pushup.setVisibility(View.VISIBLE);
		        		  savefarm.setVisibility(View.GONE);
			      		}else{
			      			pushup.setVisibility(View.GONE);
			    			savefarm.setVisibility(View.VISIBLE);
			      		}
		              break;
		          case R.id.l74:
		        	  islevel=7;
		        	  isresos=4;
		        	  radioGroup2.clearCheck();
		        	  radioGroup4.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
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
		 // l6 gives 6/2, l5 gives 5/1 and l4 gives 4/1. None is above 6, so these always show
		 // save.
		 radioGroup4.setOnCheckedChangeListener(new OnCheckedChangeListener() {
		      public void onCheckedChanged(RadioGroup arg0, int id) {
		        switch(id) {
		          case -1:
		            Log.v("RADIO", "Choices cleared!");
		            break;
		          case R.id.l6:
		        	  islevel=6;
		        	  isresos=2;
		        	  radioGroup3.clearCheck();
		        	  radioGroup2.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
		        		  pushup.setVisibility(View.VISIBLE);
		        		  savefarm.setVisibility(View.GONE);
			      		}else{
			      			pushup.setVisibility(View.GONE);
			    			savefarm.setVisibility(View.VISIBLE);
			      		}
		              break;
		          case R.id.l5:
		        	  islevel=5;
		        	  isresos=1;
		        	  radioGroup3.clearCheck();
		        	  radioGroup2.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
		        		  pushup.setVisibility(View.VISIBLE);
		        		  savefarm.setVisibility(View.GONE);
			      		}else{
			      			pushup.setVisibility(View.GONE);
			    			savefarm.setVisibility(View.VISIBLE);
			      		}
		              break;
		          case R.id.l4:
		        	  islevel=4;
		        	  isresos=1;
		        	  radioGroup3.clearCheck();
		        	  radioGroup2.clearCheck();
		        	  arg0.check(id);
		        	  if(islevel > 6 && isfaction==1){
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
		}
		 // The push and save listeners are replaced on each updategoon call. They read islevel,
		 // isresos, isfaction and isposition at click time, not when they are set up.
		 pushup.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					Toast.makeText(getActivity(), "Level: "+islevel+" Resos: "+isresos+"Farmid: "+nfarmid[isposition]+"Faction: "+isfaction , Toast.LENGTH_LONG).show();
					updatetask=new updatethefarm().execute();
				}
		 });
		 // Save posts the same update as push, without the toast.
		 savefarm.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					updatetask=new updatethefarm().execute();
				}
			});
	 }
	 
	 /**
	  * Posts the farm at isposition with the current level, reso count and faction. Returns true
	  * for an HTTP 200 whose reply is not "false". Returns false otherwise or for any exception.
	  */
	 private boolean updatediefarm(){
		 boolean ausgabe = false;
		 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); 
		 StrictMode.setThreadPolicy(policy); 
		 String validuser		= globalsp.getString("gid", "anonymus");
		 String ingame		= globalsp.getString("ingame", "anonymus");
		 // Unlike the other request methods, this client has none of their timeout parameters set.
		 HttpClient httpclient = new DefaultHttpClient();
		 HttpPost httppost = new HttpPost("https://farmdb.example/_apis/_ingress/_api/_3lev8/3_update_farm.php");
		 	try {
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
						nameValuePairs.add(new BasicNameValuePair("gid", validuser));
						// isposition indexes the arrays from the latest fetch. An index beyond
						// them throws, the generic catch below turns that into false, and the task
						// is cancelled.
						nameValuePairs.add(new BasicNameValuePair("farmid", nfarmid[isposition]));
						nameValuePairs.add(new BasicNameValuePair("farmname", nnamenfarm[isposition]));
						nameValuePairs.add(new BasicNameValuePair("level", String.valueOf(islevel)));
						nameValuePairs.add(new BasicNameValuePair("anzahlachter", String.valueOf(isresos)));
						nameValuePairs.add(new BasicNameValuePair("ingame", ingame));
						nameValuePairs.add(new BasicNameValuePair("faction", String.valueOf(isfaction)));
						String dbkey = globalsp.getString("userkey", "failed");
						nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						// Execute HTTP Post Request
						 String ausgabe2 = "none";
						HttpResponse response = httpclient.execute(httppost);
						StatusLine statusLine = response.getStatusLine();
						Log.w("HTTP247:", " " + statusLine);
						if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
							ByteArrayOutputStream out = new ByteArrayOutputStream();
							response.getEntity().writeTo(out);
							out.close();
							// The body is read once with the platform default charset, and any
							// reply other than "false" counts as success.
							ausgabe2 = out.toString();
							if (ausgabe2.equalsIgnoreCase("false")) {
								ausgabe =  false;
							} else {
								ausgabe =  true;
							}
							
						} else {
							Log.w("HTTP1:", statusLine.getReasonPhrase());
							response.getEntity().getContent().close();
							throw new IOException(statusLine.getReasonPhrase());
						}
					


				} catch (ClientProtocolException e) {
					Log.w("HTTP255:", e);
					ausgabe = false;
					// Cancelling from inside the task means updatethefarm.onCancelled runs; its
					// onPostExecute, and the "failed" log, only follow a plain "false" reply.
					updatetask.cancel(true);
				} catch (IOException e) {
					Log.w("HTTP3:", e);
					ausgabe = false;
					updatetask.cancel(true);
				}
		 	catch (Exception e) {
					Log.w("HTTP4:", e);
					ausgabe = false;
					updatetask.cancel(true);
				}
		 	return ausgabe;
	 }
	 /**
	  * Runs updatediefarm off the main thread and, on success, reloads the list.
	  */
	 public class updatethefarm extends AsyncTask<String, Integer, Boolean> {
		 HttpResponse response;
		 
		    @Override
		    protected void onPreExecute() {
		      super.onPreExecute();
		    }

		    @Override
		    protected Boolean doInBackground(String... params) {
		    	boolean result = false;
		    	  if(!isCancelled()){
		    	    result = updatediefarm();		    	    
		    	  }
				return result;
		    }
		    	

		    @Override
		    protected void onCancelled(){
		    	Log.i("Update", "onDestroy Ecode");
		    }
		    @Override
		    protected void onPostExecute(Boolean result) {
		      super.onPostExecute(result);
		      	
		      	// On success the adapter is notified and onResume fetches the current filter
		      	// again. For rights above 3 it also restarts both badge tasks.
		      	if(result){
		      		Log.i("Key", "done");
		      		adapter.notifyDataSetChanged();
		      		// A direct call, so it runs the same reload that a real resume would,
		      		// including the "filter positions 0 to 3 only" rule.
		      		onResume();
		      	  }else{
		      		  Log.i("Key", "failed");
		      	  }
		      
		    			}

		 }	
	/**
	 * Cancels the stored task of each kind with interruption. AsyncTask then calls onCancelled
	 * instead of onPostExecute, so those tasks no longer touch the destroyed views.
	 */
	@Override
	public void onDestroy() {
	  // Only the last started fetch is reachable here, since every new fetch replaces this
	  // reference.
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
	 * Draws the two badges for rights above 3 from the static counts; setNotifCount and
	 * setNotifCount2 trigger this through invalidateOptionsMenu.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(rechteint > 3){
			// findItem results are used without a null check, so the menu must contain both items
			// with their action views.
			View count = menu.findItem(R.id.admintask).getActionView();
			onotifCount = (Button) menu.findItem(R.id.othertask).getActionView().findViewById(R.id.onotif_count);
			notifCount = (Button) count.findViewById(R.id.notif_count);
			onotifCount.setText(String.valueOf(omNotifCount));
			notifCount.setText(String.valueOf(mNotifCount));
			if(mNotifCount == 0){
				notifCount.setText("0");
			// remove the ability to see the button
				if(rechteint < 4){
					menu.removeItem(R.id.admintask);
				}
				notifCount.setText("0");
			}
			// A zero count removes the second item from the menu. Counts of 10 or more show "9+",
			// so 12 shows "9+", while the first badge shows any count as a plain number.
			if(omNotifCount == 0){
				onotifCount.setText("0");

			// remove the ability to see the button
				menu.removeItem(R.id.othertask);
			}else if(omNotifCount >=10){
				// Only the second badge is capped; the first keeps the full number set above.
				onotifCount.setText("9+");
			}
		}
	}
	
	/**
	 * The static count is set before the menu is invalidated, so the rebuilt menu shows it.
	 * getActivity must be non-null, meaning the fragment is still attached.
	 */
	private void setNotifCount(int count){
		mNotifCount = count;
		getActivity().invalidateOptionsMenu();
	}
	/**
	 * Same as setNotifCount, but for the second badge count.
	 */
	private void setNotifCount2(int count){
		omNotifCount = count;
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * Default SharedPreferences, assigned in onCreateView. Every request method reads the gid and
	 * keys from it, and the update flow reads the rights from it.
	 */
	public SharedPreferences globalsp;
  	public SharedPreferences.Editor globaleditor;

}
