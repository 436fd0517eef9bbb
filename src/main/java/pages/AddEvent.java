/*
 * Provides a screen for creating a new event, or for editing or deleting an existing one when a
 * semicolon-separated "transdata" string arrives in the arguments. Input listeners set six 0/1
 * completeness flags (title, type, date, time, meeting point, description), and the save button
 * sums them before a new event is sent. A meeting point that is typed, picked from suggestions or
 * taken from GPS starts a chain of background tasks: getadresse turns coordinates into an address,
 * getref geocodes an address to "lat;lng", and getrefportal asks the backend for a nearby
 * reference portal as "id;name". startinsertevent posts the collected fields to an add, edit or
 * delete endpoint and pops the back stack on success. These tasks write straight into the
 * fragment's fields, so the values sent are whatever the last finished task left there.
 */
package pages;

import adapter.Farmen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ToggleButton;

import helper.FloatingActionButton;
import helper.GPSTracker;
import helper.PlacesAutoCompleteAdapter;
import helper.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import px.achter.doodle.R;

/**
 * Also serves as the click listener for the meeting-point suggestion list; see onItemClick.
 */
public class AddEvent extends Fragment implements 
AdapterView.OnItemClickListener{

	PopupWindow popupWindow;

	TextView loading;
	LinearLayout linlaHeaderProgress;
	ProgressBar pbHeaderProgress;
	@SuppressWarnings("unused")
	private Calendar calendar;
	@SuppressWarnings("unused")
	private TextView dateView;
	@SuppressWarnings("unused")
	private DatePicker datePicker;
	@SuppressWarnings("unused")
	private int year,syear,sday,shour,sminute;
	private int  month,smonth,day;
	ProgressDialog dialog;

	private int hourxx,minutexx;
	
	/**
	 * hort and htime are two of the six completeness flags. Each is 0 until its input is valid and
	 * 1 after, and save only checks their sum.
	 */
	private int hasname,hasaddress,hasportal,hort,htime;

	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	
	/**
	 * htitel, hart, hdate and hdes are the other four completeness flags, with the same 0/1
	 * meaning as hort and htime.
	 */
	private int auto,perm,htitel,hart,hdate,hdes;

	Animation animFadein;

	Button edit,delfarm;
	TextView headline;

	Button saveevent;



	ListView listView1;

	private ToggleButton autofarm,canll_b;
	private ToggleButton isperm;
	

	/**
	 * Filled from the "id;name" answer in getrefportal; reffportalname is sent as the refportal
	 * field and reset to null when the meeting point is cleared.
	 */
	@SuppressWarnings("unused")
	private String reffportalid,reffportalname;

	Context thiscontext;
	private String isdatum,isart,istitel,isdes,isort;
	@SuppressWarnings("unused")
	private String isll;
	/**
	 * 1 when low-level players are invited, else 0; copied into isll and sent as canll.
	 */
	private int isforll;

	Spinner spinner;

	/**
	 * These fields are static, so they hold the latest task started by any instance. onDestroy
	 * cancels adresstask and refftask when they are set.
	 */
	public static AsyncTask<String, Void, String> adresstask = null;
	public static AsyncTask<String, Void, String> refftask = null;
	public static AsyncTask<String, Integer, String> reffportal = null;

	Farmen adapter;
	int paw, pport, ppos, pname;
	ImageView imageview1;
	AutoCompleteTextView autoCompView;


	private TabActivity mClass;
	/**
	 * Last known meeting-point coordinates, written by the GPS button, by edit-mode parsing of
	 * upgps and by getref on its background thread.
	 */
	double latitude;
	double longitude;

	String radioButtonSelected;
	String myfavs;
	TextView refportal;

	ProgressDialog preload = null;


	private LruCache<String, Bitmap> mMemoryCache;

	
	
	private TextView navtitel,subline;

	FloatingActionButton mFab ;
	
	/**
	 * upid stays "0" for a new event; in edit mode it holds the event id from transdata and is
	 * sent as eventid.
	 */
	String upid,upname,upportale,upgps,upart;boolean editevent;
	String lat1,lng1,latup,lngup;
	ImageButton changeDate,bausteine,settime;
	TextView settimetxt;
	EditText nameevent,eventdes;
	String gastturf;
	private String ingame;
	/**
	 * Set only by the confirmed delete dialog; with editevent also true it makes insertevent pick
	 * the delete endpoint.
	 */
	boolean farmdel;
	
	String rechte;
	private int rechteint,farmer,planer,walk;
    Typeface type;
	private String error;

	Geocoder gc ;


	/**
	 * The context argument is not used; the new instance has no arguments bundle, so it opens in
	 * create mode.
	 */
	public static Fragment newInstance(Context context) 
	{
		AddEvent f = new AddEvent();
		return f;
	}

	public AddEvent(){}

	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	public boolean isOnline()
	{
		ConnectivityManager conMgr = (ConnectivityManager) getActivity().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected() && netInfo.isAvailable();
	}


	@SuppressWarnings("static-access")
	@Override public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		// The application context is kept for asset loading. setRetainInstance keeps this instance
		// across configuration changes, while the view is rebuilt each time.
		thiscontext =getActivity().getApplicationContext();
		final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.add_event, null);
		setRetainInstance(true);		
		//Menu options
		setHasOptionsMenu(false);
		lat1="";lng1="";
		// Resets the flags and mode each time the view is created, because a retained instance
		// would otherwise keep the previous values.
		auto=0;perm=2;htitel=0;hart=0;hdate=0;htime=0;hort=0;hdes=0;upid="0";
		isforll=0;farmdel=false;editevent=false;
		dateView = (TextView) root.findViewById(R.id.thedateis);
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to get 1..12; the date pickers below
		// subtract it again.
		month = 1 + calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hourxx = calendar.get(calendar.HOUR_OF_DAY);							
		minutexx = calendar.get(calendar.MINUTE);
		// showDate sets hdate to 1 and fills the date from today, so a new event passes the date
		// check without opening the picker.
		showDate(year,month,day);

		Bundle bundle =getArguments();

		reffportalid = null;
		reffportalname = null;

		type = Typeface.createFromAsset(thiscontext.getAssets(),"fonts/Coda.ttf"); 

		pbHeaderProgress = (ProgressBar) root.findViewById(R.id.pbHeaderProgress);
		linlaHeaderProgress = (LinearLayout) root.findViewById(R.id.linlaHeaderProgress);
		loading = (TextView) root.findViewById(R.id.loading);
		refportal = (TextView) root.findViewById(R.id.refportal);
		settimetxt = (TextView) root.findViewById(R.id.settimetxt);
		imageview1= (ImageView) root.findViewById(R.id.refresh);
		changeDate = (ImageButton) root.findViewById(R.id.setdate);
		bausteine = (ImageButton) root.findViewById(R.id.bausteine);
		settime= (ImageButton) root.findViewById(R.id.settime);

		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setHomeButtonEnabled(true);

		transdata=null;
		// Any arguments bundle switches the screen to edit mode and supplies the transdata string
		// parsed below.
		if(bundle!=null) {
			transdata = bundle.getString("transdata");
			editevent= true;
		}
		final ActionBar ab = getActivity().getActionBar();
		ab.setTitle("Eventverwaltung");
		ab.setSubtitle("eine neues Event erstellen");
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();



		saveevent= (Button) root.findViewById(R.id.savefarm);
		delfarm = (Button) root.findViewById(R.id.delfarm);		


		// Rights are stored as a string; the int form drives the delete-button rules, and -1 is
		// used when nothing is stored.
		rechte=globalsp.getString("rechte", "-1");


		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
		farmer=globalsp.getInt("farmer", -1);
		planer=globalsp.getInt("planer", -1);
		ingame=globalsp.getString("ingame", "anonymus");
		gastturf=globalsp.getString("gastturf", "-1");
		error="keiner";

		autofarm = (ToggleButton) root.findViewById(R.id.autofarm);	
		canll_b = (ToggleButton) root.findViewById(R.id.canll);
		isperm = (ToggleButton) root.findViewById(R.id.isperm);

		autoCompView = (AutoCompleteTextView) root.findViewById(R.id.s_name3);
		eventdes =  (EditText) root.findViewById(R.id.eventdes);

		autoCompView.setAdapter(new PlacesAutoCompleteAdapter(getActivity(), R.layout.list_autotextort));
		autoCompView.setOnItemClickListener(this);
		autoCompView.setSingleLine(false);
		autoCompView.setSelected(false);


		// Position 0 is a placeholder that keeps hart at 0, so a real event type must be picked
		// before a new event can be saved.
		spinner = (Spinner) root.findViewById(R.id.farmart);
		List<String> categories = new ArrayList<String>();
		categories.add("- Event Art wählen -");
		categories.add("Farm Event");
		categories.add("Walk Event");
		categories.add("Abriss Event");
		categories.add("Level Event");
		categories.add("X-Faction");
		categories.add("Niantic");
		categories.add("Sonstiges");
		// Creating adapter for spinner
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, categories);
		// Drop down layout style - list view with radio button
		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(dataAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos,
					long id) {
				((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
				((TextView) parent.getChildAt(0)).setTypeface(type);
				spinner.setBackgroundColor(Color.parseColor("#ffffff"));
				// Picking "Level Event" (4) or "Niantic" (6) also checks the low-level toggle.
				// Because its listener is already registered, that triggers its toast and sets
				// isforll to 1.
				if(pos == 0)
				{

					hart=0;
				} else
				{
					if(pos == 4) {
						canll_b.setChecked(true);
						hart=1;
					}
					else {
						if(pos == 6) {
							canll_b.setChecked(true);
							hart=1;
						} else {
							hart=1;
							try
							{
								// Any exception from the floating button call is only logged, so
								// the type is still counted as chosen.
								mFab.listenTo(listView1);
							} catch(Exception ex){
								Log.e("refresh", ex.toString());
							}
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});

		if(editevent)
		{
			// Fields are read by index: 0 id, 1 name, 2 portals, 3 "lat,lng", 4 type, 6 low-level
			// flag. Index 5 is not used here.
			String[] separated = transdata.split("[;]");
			upid = separated[0];
			upname = separated[1];
			// Plus signs are removed from the portal text, e.g. "a+b" becomes "ab".
			upportale = separated[2].replace("+", "");
			upgps = separated[3];
			upart = separated[4].trim();
			// The assignment inside the condition stores the parsed flag in isforll and sets the
			// toggle to match.
			if((isforll=Integer.parseInt(separated[6].trim()))==1) canll_b.setChecked(true);
			else canll_b.setChecked(false);		
		}

		// Registered after the edit-mode restore above, so restoring the toggle shows no toast,
		// but later changes, including those made by the spinner, do.
		canll_b.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton toggleButton,boolean isChecked) {
				if(isChecked) {
					canll_b.setChecked(true);
					isforll=1;
					Toast.makeText(getActivity(), "LowLevel Spieler werden auch für das Event eingeladen", Toast.LENGTH_SHORT).show();
				} else {
					canll_b.setChecked(false);
					isforll=0;
					Toast.makeText(getActivity(), "LowLevel Spieler werden nicht für das Event eingeladen", Toast.LENGTH_SHORT).show();

				}
			}
		}
				);



		
		nameevent = (EditText) root.findViewById(R.id.s_name);
		// The permanent toggle is hidden in every mode, so perm keeps its initial value.
		isperm.setVisibility(View.GONE);
		// show or hide the delete button depending on planer status, rights and edit mode
	    if((planer == 0) && (rechteint < 3))
	    {	
            	delfarm.setVisibility(View.GONE);
	    }
      	else if((planer == 0) && (rechteint == 3))
  	    {		    	
      		delfarm.setVisibility(View.GONE);
  	    }
      	else if((planer == 1) && (rechteint == 3))
  	    {		    	
	          	delfarm.setVisibility(View.GONE);
  	    }
      	else if((planer >=1) && (rechteint >= 3))
        {		    
	    	// Reached for planer of at least 1 with rechte of at least 3. In edit mode the button
	    	// keeps its layout visibility, and this branch catches those users before the rank 4,
	    	// 5 and 6 branches below.
	    	if(!editevent) {
            	delfarm.setVisibility(View.GONE);
	    	}
        }
    	else if(((planer == 0) || (planer >= 1)) && (rechteint == 4))
  	    {
			// Only planer 0 reaches this branch with rank 4, since planer of at least 1 with rank
			// 4 is caught above.
			if(editevent) {
	          	delfarm.setVisibility(View.VISIBLE);
			} else {
				delfarm.setVisibility(View.GONE);		    	
			}
  	    } 
      	else if(((planer >= 1) || (planer == 0)) && (rechteint == 5))
  	    {
    		if(editevent) 
    		{
              	delfarm.setVisibility(View.VISIBLE);    		
    		} 
    		else 
    		{
              	delfarm.setVisibility(View.GONE);
    		}
  	    }
        else if(((planer >= 1) || (planer == 0)) && (rechteint >= 6))
        {
        	if(editevent)
        	{
            	delfarm.setVisibility(View.VISIBLE);
        	}
        	else
        	{
            	delfarm.setVisibility(View.GONE);
        	}	
        } else {
        	// Only reached when planer is negative, such as the stored default -1; every planer
        	// value of 0 or more is caught by an earlier branch.
        	delfarm.setVisibility(View.GONE);
        }		    	



		nameevent.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					nameevent.setSingleLine(true);
					nameevent.setSelected(true);
				}
				else
				{
					nameevent.setSingleLine(false);
					nameevent.setSelected(false);
					// A title needs at least 4 characters: "Ab" gets the too-short error, and an
					// empty field gets the enter-title error.
					if(nameevent.getText().toString().length()<4)
					{
						if(nameevent.getText().toString().length()==0)
						{
							nameevent.setError("Event Titel eingeben");
							htitel = 0;
						} 
						else 
						{
							nameevent.setError("Event Titel ist zu kurz");						
							htitel = 0;
						}
					}
					else
					{
						nameevent.setSingleLine(false);
						nameevent.setSelected(false);
						nameevent.setError(null);					
						htitel = 1;

					} 
				}
			}
		});



		eventdes.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					nameevent.setSingleLine(true);
					nameevent.setSelected(true);
				}
				else
				{
					// A description needs more than 10 characters: "Treffen 18h" has 11 and
					// passes, while "Treffen" has 7 and fails.
					if(eventdes.getText().toString().length()<=10)
					{
						if(eventdes.getText().toString().length()==0)
						{
							eventdes.setError("Beschreibung eingeben");
							hdes = 0;
						} 
						else 
						{
							eventdes.setError("Beschreibung ist zu kurz... (10 Zeichen min.)");						
							hdes = 0;
						}
					}
					else
					{
						eventdes.setError(null);
						hdes = 1;
					}				
				}
			}
		});



		saveevent.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The description is checked again here because the user may press save while
				// still in that field, before its focus-loss check runs.
				if(eventdes.getText().toString().length()<=10)
				{
					if(eventdes.getText().toString().length()==0)
					{
						eventdes.setError("Beschreibung eingeben");
						hdes = 0;
					} 
					else 
					{
						eventdes.setError("Beschreibung ist zu kurz... (10 Zeichen min.)");						
						hdes = 0;
					}
				}
				else
				{
					eventdes.setError(null);
					hdes = 1;
				}		
												
				int proofsum;
				// All six flags must be 1 for a new event. Example: title 1, type 1, date 1 (set
				// at start), time 0, place 1, description 1 gives 5, so the event is rejected and
				// the time button turns red.
				proofsum= (htitel+hart+hdate+htime+hort+hdes);
				// Edit mode skips the sum check and sends the current field contents as they are.
				if(editevent)
				{
					istitel = nameevent.getText().toString().trim();
					isart = spinner.getSelectedItem().toString();
					isort = autoCompView.getText().toString();
					isll=String.valueOf(isforll);
					isdes=eventdes.getText().toString();
					// The inputs are copied into the is* fields because insertevent reads them on
					// the task's background thread rather than reading the views.
					eventinserttask = new startinsertevent().execute();				
				} 
				else
				{
					if(proofsum==6)
					{
						istitel = nameevent.getText().toString().trim();
						isart = spinner.getSelectedItem().toString();
						isort = autoCompView.getText().toString();
						isll=String.valueOf(isforll);
						isdes=eventdes.getText().toString();
						eventinserttask = new startinsertevent().execute();
					}	else
					{
						Toast.makeText(getActivity(), "Eventeingaben unvollständig", Toast.LENGTH_SHORT).show();
						// Each missing input is marked: red background for time and type, error
						// text for title, meeting point and description.
						if (htime == 0) {
							settime.setBackgroundColor(Color.parseColor("#fa3a43"));
						} 
						else 
						{
							settime.setBackgroundColor(Color.parseColor("#f4f4f4"));						
						}						
						if (hart == 0) {
							spinner.setBackgroundColor(Color.parseColor("#fa3a43"));
						} 
						else 
						{
							spinner.setBackgroundColor(Color.parseColor("#ffffff"));						
						}
						if (htitel == 0) {
							nameevent.setError("Event Titel eingeben");
						} 
						else 
						{
							nameevent.setError(null);						
						}	
						if (hort == 0) {
							autoCompView.setError("Treffpunkt eingeben");
						} 
						else 
						{
							autoCompView.setError(null);						
						}
						if (hdes == 0) {
							eventdes.setError("Beschreibung prüfen. (min. 10 Zeichen)");
						} 
						else 
						{
							eventdes.setError(null);						
						}
					}
				}
			}
	});



		bausteine.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			Toast.makeText(getActivity(), "Textbausteine noch nicht freigeschaltet", Toast.LENGTH_SHORT).show();
			}
		});






		delfarm.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog only sets farmdel and starts the same task used for saving;
				// insertevent then chooses the delete endpoint.
				new AlertDialog.Builder(getActivity())
				.setTitle("Farm löschen")
				.setMessage("Farm wirklich löschen?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// continue with delete

						farmdel=true;
						eventinserttask = new startinsertevent().execute();

					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { 
						// do nothing
					}
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();
			}
		});

		autoCompView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
				{
					autoCompView.setError(null);
					autoCompView.setSingleLine(true);
					autoCompView.setSelected(true);					
				}
				else
				{
					autoCompView.setSingleLine(false);
					autoCompView.setSelected(false);
					// A meeting point under 5 characters, e.g. "Park", is cleared, and the
					// reference portal, ppos and hort are reset.
					if(autoCompView.length()<5)
					{
						autoCompView.setText("");
						refportal.setText("kein Portal am Treffpunkt gefunden");
						reffportalid=null;reffportalname=null;ppos=0;
						hort=0;
						autoCompView.setError(null);
					}
					else
					{		

						String trimmed = autoCompView.getText().toString().trim();
						// Spaces become %20 so the address can go into the geocoding query string
						// unchanged.
						String address = trimmed.replace(" ", "%20");

						hort=1;
						// hort is set before the lookup finishes, so a typed address counts as
						// complete even if no portal is found.
						refftask = new getref(refportal).execute(address);					

					}
				}
			}
		});




		Button locate = (Button) root.findViewById(R.id.b_locateme);
		locate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoCompView.setError(null);
				refportal.setText("Portal wird gesucht...");
				try
				{	
					// With a location, the portal lookup starts right away from the coordinates,
					// and a reverse-geocoding task fills in the address in parallel. When that
					// task finishes, it starts getref on the address, which runs the portal lookup
					// a second time.
					final GPSTracker mGPS = new GPSTracker(getActivity());				
					if(mGPS.canGetLocation ){

						mGPS.getLocation();
						double lat =  mGPS.getLatitude();														
						double lng =  mGPS.getLongitude();							
						
						latitude=lat;
						longitude=lng;								
						ppos=1;
						autoCompView.setText(lat + ", " + lng);
						autoCompView.setSelected(true);
						autoCompView.setSingleLine(false);
						reffportal = new getrefportal(lat + ";" + lng).execute();
						hort=1;
						String urltoparse = "http://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&json_callback=renderExampleThreeResults&lat="+lat+"&lon="+lng;
						// Spaces, which can appear in the coordinate text, and any "&z" sequence
						// are removed before the URL is requested.
						urltoparse=urltoparse.replace(" ", "");
						urltoparse=urltoparse.replace("&z", "");
						adresstask = new getadresse(autoCompView).execute(urltoparse);
					} else {
						autoCompView.setText("ADRESSE NICHT GEFUNDEN!");
						ppos=0;
						hort=0;
					}	

				}catch(Exception ex){
					Log.e("refresh", ex.toString());
				}    
			}
		});
 





		if(editevent) {
			saveevent.setText("Event updaten");
			// upgps is expected as "lat,lng"; without a comma the coordinates are left as they are
			// and only a placeholder text is shown.
			if(upgps.contains(","))
			{
				String[] separated = upgps.split("[,]");
				latitude = Double.parseDouble(separated[0]);
				longitude = Double.parseDouble(separated[1]);
				nameevent.setText(upname);
				autoCompView.setText(upgps);
				String urltoparse = "http://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&json_callback=renderExampleThreeResults&lat="+latitude+"&lon="+longitude;
				urltoparse=urltoparse.replace(" ", "");
				urltoparse=urltoparse.replace("&z", "");
				adresstask = new getadresse(autoCompView).execute(urltoparse);
			} else
			{
				autoCompView.setText("KEINE ADRESSE");
			}
		}

		dateView.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// The picker takes a zero-based month, so the stored 1..12 month is lowered by
				// one.
				new DatePickerDialog(getActivity(), myDateListener, syear, smonth-1,sday).show();
			}
		});

		changeDate.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				new DatePickerDialog(getActivity(), myDateListener, syear, smonth-1,sday).show();
			}
		});



		settime.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int hour = shour;
				int minute = sminute;

				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
						// The time picker runs in 24-hour mode. Setting a time marks htime and
						// rebuilds isdatum from the stored date plus the new hour and minute.
						htime=1;
						shour=selectedHour;
						sminute=selectedMinute;
						isdatum = syear + "/" + smonth + "/" + sday + " " + shour + ":" + sminute;
						settimetxt.setText(pad(selectedHour) + ":" + pad(selectedMinute) + " Uhr");	
					}
				}, hour, minute, true);
				mTimePicker.setTitle("Startzeit");
				mTimePicker.show();
			}
		});

		settimetxt.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int hour = shour;
				int minute = sminute;


				TimePickerDialog mTimePicker;
				mTimePicker = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
						htime=1;
						shour=selectedHour;
						sminute=selectedMinute;
						isdatum = syear + "/" + smonth + "/" + sday + " " + shour + ":" + sminute;
						settimetxt.setText(pad(selectedHour) + ":" + pad(selectedMinute) + " Uhr");
					}
				}, hour, minute, true);
				mTimePicker.setTitle("Startzeit");
				mTimePicker.show();
			}
		});

		return root; //using root as the root view.
	}

	/**
	 * Zero-pads to two digits for the time label: 7 gives "07", 12 gives "12".
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	

	/**
	 * The raw semicolon-separated event record from the arguments; null in create mode.
	 */
	String transdata;

	/**
	 * The year, month and day fields are copied first, and then showDate overwrites syear, smonth
	 * and sday with the picked values, adding 1 to the zero-based month (e.g. arg2 2 becomes month
	 * 3).
	 */
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(android.widget.DatePicker arg0,
				int arg1, int arg2, int arg3) {
			syear = year;
			smonth = month;
			sday = day;
			hdate=1;
			isdatum = syear + "/" + smonth + "/" + sday;

			showDate(arg1, arg2+1, arg3);
		}
	};

	/**
	 * The time stays at the current hour and minute until the user picks one (htime 1), so
	 * changing the date keeps a chosen time. isdatum is built without zero padding, e.g. month 3,
	 * day 7, 9:05 gives ".../3/7 9:5", and the label shows "7.3.<year>".
	 */
	private void showDate(int year, int month, int day) {
		syear = year;
		smonth = month;
		sday = day;
		if(htime!=1)
		{
			shour = hourxx;
			sminute = minutexx;
		}
		hdate=1;
		isdatum = syear + "/" + smonth + "/" + sday + " "+shour+":"+sminute;
		dateView.setText(new StringBuilder().append(day).append(".")
				.append(month).append(".").append(year));
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Picking a suggestion counts as a valid meeting point and geocodes it to find a reference
		// portal.
		String str = (String) adapterView.getItemAtPosition(position);
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
		hort=1;
		String address = str.replace(" ", "%20");
		refftask = new getref(refportal).execute(address);

	}


	/**
	 * Posts "lat;lng" coordinates to the backend and returns its answer, which getrefportal reads
	 * as "id;name", or "none" on any failure.
	 */
	public String getthereff(String coords)
	{

		int TIMEOUT_MILLISEC = 10000;  // = 10 seconds
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
		.permitAll().build();
		// Lifts StrictMode limits for the calling thread so the network calls on it are not
		// flagged.
		StrictMode.setThreadPolicy(policy);
		String[] separated = coords.split(";");
		String response2,lng,lat;


		try {
			HttpParams httpParams = new BasicHttpParams();
			// The connection-manager wait is 10 s, while the connect and socket timeouts are 50 s
			// each.
			ConnManagerParams.setTimeout(httpParams, TIMEOUT_MILLISEC);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost("https://backend.example/_apis/_ingress/_api/_3lev8/3_getfarmen_ref.php");
			HttpResponse response;
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			lat = separated[0];
			lng = separated[1];

			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
			nameValuePairs.add(new BasicNameValuePair("lat1", lat));
			nameValuePairs.add(new BasicNameValuePair("lng1", lng));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			// On status 200 the first body is read and discarded; the returned string is the body
			// of the request executed with BasicResponseHandler.
			if(statusLine.getStatusCode() == 200){
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				response2 = httpclient.execute(httppost, responseHandler);
				// Any capitalisation of "none" is normalised to lowercase "none".
				if (response2.equalsIgnoreCase("none"))
				{
					response2 = "none";
				}
			} else{
				Log.w("HTTP1:",statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				// Non-200 answers are turned into an IOException so they end in the same catch
				// path as network errors.
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			Log.w("HTTP2:",e);  
			// Each failure cancels the task held in reffportal, which is the task running this
			// method when getrefportal calls it, and returns "none".
			reffportal.cancel(true);
			response2="none";
		} catch (IOException e) {
			Log.w("HTTP3:",e);   
			reffportal.cancel(true);
			response2="none";
		}
		catch (Exception e) 
		{
			Log.w("HTTP4:",e);
			reffportal.cancel(true);
			response2="none";
		}

		return response2;

	}


	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only the reference is reloaded; the key is ignored and globaleditor is not refreshed.
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());

	}




	/**
	 * Sends the event fields as a form post and returns false when the server answers "false" (any
	 * case) or an IOException occurs; any other answer counts as success.
	 */
	Boolean insertevent() 
	{
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		String validuser,hometown,imgurl;

		validuser = globalsp.getString("gid", "anonymus");
		hometown = globalsp.getString("hometown", "1");
		imgurl = globalsp.getString("imgurl", "fail");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;


		// Edit mode with farmdel goes to the delete endpoint, edit mode without it to the edit
		// endpoint, and create mode to the add endpoint.
		if (editevent)
		{
			if(farmdel)
			{
				httppost = new HttpPost("https://backend.example/_apis/_ingress/_api/_3lev8/3_delfarm.php");   
			} else
			{
				httppost = new HttpPost("https://backend.example/_apis/_ingress/_api/_3lev8/3_editevent.php");   
			}
		} else
		{
			httppost = new HttpPost("https://backend.example/_apis/_ingress/_api/_3lev8/3_addevent.php");   			
		}

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(12);
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("eventid", upid));
			nameValuePairs.add(new BasicNameValuePair("eventname", istitel));
			nameValuePairs.add(new BasicNameValuePair("eventart", isart));
			nameValuePairs.add(new BasicNameValuePair("gid", validuser));
			nameValuePairs.add(new BasicNameValuePair("eventdatum", isdatum));			
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			nameValuePairs.add(new BasicNameValuePair("canll", isll));
			nameValuePairs.add(new BasicNameValuePair("ort", isort));
			nameValuePairs.add(new BasicNameValuePair("refportal", reffportalname));
			nameValuePairs.add(new BasicNameValuePair("turf", globalsp.getString("gastturf", "-1")));
			nameValuePairs.add(new BasicNameValuePair("desc", isdes));
			nameValuePairs.add(new BasicNameValuePair("ingame", ingame));
			// The keycode comes from string resources here, whereas getthereff sends a fixed
			// value.
			nameValuePairs.add(new BasicNameValuePair("keycode", getResources().getString(R.string.keycode)));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			if (new BasicResponseHandler().handleResponse(response).equalsIgnoreCase("false")) return false;
		}
		catch (IOException e)
		{	
			return false;
		}
		return true;
	} 



	/**
	 * Cancels the address, geocoding and save tasks that are still referenced, so their callbacks
	 * do not touch a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		if(adresstask!=null) 
		{     
			adresstask.cancel(true);
			Log.i("getfarmentask", "onDestroy");
		}
		if(refftask!=null) 
		{     
			refftask.cancel(true);
			Log.i("getfarmentask", "onDestroy");
		}		
		if(eventinserttask!=null) 
		{     
			eventinserttask.cancel(true);
			Log.i("eventinserttask", "onDestroy");
		}		
		super.onDestroy() ;
	}




	/**
	 * Reverse-geocodes a URL's XML answer into a one-line address, writes it into the given field
	 * and then starts the portal lookup for it.
	 */
	class getadresse extends AsyncTask<String, Void, String> 
	{
		AutoCompleteTextView bmImage;
		XMLParser parser = new XMLParser();
		static final String KEY_ITEM = "addressparts";
		static final String KEY_NUMBER = "house_number"; 
		static final String KEY_ROAD = "road";
		static final String KEY_TOWN = "city"; 
		static final String KEY_TOWN2 = "town";
		static final String KEY_NAME = "postcode";
		static final String KEY_DISTRICT = "city_district";


		public getadresse(AutoCompleteTextView bmImage) 
		{
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... urls) 
		{
			String home = null;
			try 
			{
				if (isCancelled()) return null;
				String url_select = urls[0];
				String xml = parser.getXmlFromUrl(url_select); // getting XML from URL
				NodeList nl = parser.getDomElement(xml).getElementsByTagName(KEY_ITEM); // getting DOM element
				// Every "addressparts" element overwrites home, so the last one wins; if there are
				// none, null is returned.
				for (int i = 0; i < nl.getLength(); i++) 
				{
					Element e = (Element) nl.item(i);
					// The place part is town when city is empty, city when there is no district,
					// and otherwise the district. Example: road "Hauptstr", number "5", postcode
					// "10115", city "Berlin", no district gives "Hauptstr 5 10115 Berlin".
					if(parser.getValue(e, KEY_TOWN).isEmpty())
					{
						home = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_TOWN2);
					} 
					else
						if(parser.getValue(e, KEY_DISTRICT).isEmpty())
						{
							home = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_TOWN);
						} 
						else
						{
							home = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_DISTRICT);
						}

				}
			} 

			catch (Exception  e) 
			{
				System.out.println("Adresstask Farmen : " + e);
				return null;
			}
			return home;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			// A found address also starts the portal lookup; on failure the field is emptied and
			// shows an error hint.
			if(result!=null)
			{
				bmImage.setText(result);
				String address =result.replace(" ", "%20");
				refftask = new getref(refportal).execute(address);
				
				
			}
			else
			{
				bmImage.setText(result);
				bmImage.setHint("ERROR FEHLER MIT DER ADRESSE");
			}
		}
	}

	/**
	 * Geocodes an address to "lat;lng", stores the coordinates in the fragment, then hands them to
	 * getrefportal.
	 */
	class getref extends AsyncTask<String, Void, String> 
	{
		TextView bmImage;

		public getref(TextView bmImage) {
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			refportal.setText("Refferenzportal wird gesucht");

		}

		@Override
		protected String doInBackground(String... urls) {
			String adress = urls[0];
			HttpPost httppost;
			StringBuilder stringBuilder = new StringBuilder();

			try {
				if (isCancelled()) return null;
				// The address must already have spaces encoded as %20, which every caller in this
				// class does.
				httppost = new HttpPost("http://maps.google.com/maps/api/geocode/json?address="+adress+"&sensor=false");
				HttpClient client = new DefaultHttpClient();
				HttpResponse response;
				stringBuilder = new StringBuilder();


				response = client.execute(httppost);
				HttpEntity entity = response.getEntity();
				InputStream stream = entity.getContent();
				int b;
				// The body is read one byte at a time and each byte becomes one char, so
				// multi-byte characters are not decoded as text.
				while ((b = stream.read()) != -1) {
					stringBuilder.append((char) b);
				}
			} catch (ClientProtocolException e) {
			} catch (IOException e) {}

			// A network error leaves the builder empty, so parsing fails, the object stays empty,
			// reading "results" throws, and null is returned.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String coords = null;
			try {
				double lng = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location")
						.getDouble("lng");

				double lat = ((JSONArray)jsonObject.get("results")).getJSONObject(0)
						.getJSONObject("geometry").getJSONObject("location")
						.getDouble("lat");
				// The coordinates are written from the background thread and ppos is set to 1 once
				// a location is found.
				latitude=lat;
				longitude=lng;
				ppos=1;
				coords= lat+";"+lng;
			} catch (JSONException e) {

			}
			return coords;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only a found location starts the portal lookup; otherwise the label is emptied and
			// shows an error hint.
			if(result!=null)
			{
				reffportal = new getrefportal(result).execute();
			}
			else
			{
				bmImage.setText(result);
				bmImage.setHint("Fehler, kein Refferenzportal zu dieser Adresse");
			}
		}
	}

	/**
	 * Looks up the reference portal for "lat;lng" coordinates via getthereff and shows its name.
	 */
	public class getrefportal extends AsyncTask<String, Integer, String>  
	{
		String coords;
		HttpResponse response; 

		public getrefportal(String result) {
			this.coords = result;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... arg0) {
			if (isCancelled()) return null;
			return getthereff(coords);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			// A successful answer is split on ";" into portal id and name, e.g. "42;Brunnen" gives
			// id "42" and name "Brunnen".
			if(result!="none")
			{
				String[] separated = result.split(";");
				refportal.setText("Treffpunktportal: "+ separated[1]);
				reffportalid =  separated[0];
				reffportalname = separated[1]; 
			} else
			{
				refportal.setText("Kein Portal in der Datenbank gefunden");
			}
		}

	}


	/**
	 * Runs insertevent in the background behind a progress dialog and closes the screen when the
	 * server accepts.
	 */
	public class startinsertevent extends AsyncTask<String, Integer, Boolean>  
	{
		HttpResponse response; 

		protected void onPreExecute() 
		{	
			// editevent is checked before farmdel, so the message is chosen in that order; the
			// dialog is stored in the shared field that onPostExecute dismisses.
			if (editevent)
			{
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Event wird aktualisiert");
				dialog.show();			
			} else
			{
				if(farmdel)
				{
					dialog = new ProgressDialog(getActivity());
					dialog.setMessage("Event wird gelöscht");
					dialog.show();			
				} else
				{
					dialog = new ProgressDialog(getActivity());
					dialog.setMessage("Event wird gespeichert");
					dialog.show();			
				}
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			if(isCancelled()) return false;

			return insertevent();					

		}

		@Override
		protected void onCancelled() {
			Log.i("insertfarm", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			final FragmentManager fm = getFragmentManager();
			// On success the dialog closes and the back stack is popped to leave this screen; on
			// failure only the dialog closes, so the user can retry.
			if (result) {
				dialog.dismiss();
				fm.popBackStack();
				Log.i("Key", "done");
				return;
			} else {
				dialog.dismiss();
				Log.i("Key", "failed");
			}
		}

	}


	/**
	 * Latest save or delete task, held so onDestroy can cancel it.
	 */
	private AsyncTask<String, Integer, Boolean> eventinserttask;





}
