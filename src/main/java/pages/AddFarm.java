/*
 * Creates, edits or deletes a farm record on a remote server from a form. onCreateView reads role
 * values from the default shared preferences and, if the fragment has arguments, fills the form
 * from a semicolon-separated "transdata" string. It then wires toggles and focus listeners that
 * set the validity flags pname, pport and ppos. A location comes from the GPS button, from typed
 * address text or from an autocomplete pick, and feeds a chain of tasks: getadresse turns
 * coordinates into an address, getref turns address text into coordinates, and getrefportal asks
 * the server for a reference portal near them. Save or delete runs startinsertfarm, which calls
 * insertfarm off the UI thread and pops the back stack on success; the static task handles let
 * onDestroy cancel pending work.
 */
package pages;

import adapter.Farmen;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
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
import java.util.List;

import org.apache.http.HttpEntity;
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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import px.achter.doodle.R;

public class AddFarm extends Fragment implements AdapterView.OnItemClickListener {
	/**
	 * Handle of the most recently started getadresse task; getadresse.doInBackground checks this
	 * shared handle for cancellation, and onDestroy cancels it.
	 */
	public static AsyncTask<String, Void, String> adresstask = null;
	public static AsyncTask<String, Integer, String> reffportal = null;
	Farmen adapter;
	EditText namefarm;
	EditText anzahlportale;
	Button savefarm;
	String transdata;
	private TextView subline;
	Geocoder gc;
	/**
	 * latitude and longitude are set by the GPS button, by a successful getref lookup or from the
	 * edit data, and insertfarm posts them as "latlon"; left unset they stay 0.0.
	 */
	double latitude;
	double longitude;
	int paw;
	private TextView navtitel;
	private String ingame;
	String rechte;
	private int farmer;
	TextView loading;
	private int planer;
	ProgressBar pbHeaderProgress;
	LinearLayout linlaHeaderProgress;
	private ToggleButton autofarm;
	private ToggleButton walkfarm;
	private ToggleButton isperm;
	/**
	 * auto and walk are posted as "auto" and "fuss" (1 on, 0 off); perm is posted as "art", 1 when
	 * the private toggle is checked and 2 otherwise.
	 */
	private int auto;
	private int walk;
	private int perm;
	/**
	 * Validity flags, each 0 or 1, for name, position and portal count; saving a new farm needs
	 * all three to be 1.
	 */
	int pname;
	int ppos;
	int pport;
	ImageView imageview1;
	private int hasname;
	private int hasaddress;
	private int hasportal;
	private TabActivity mClass;
	/**
	 * Handle of the most recently started getref task, cancelled in onDestroy.
	 */
	public static AsyncTask<String, Void, String> refftask = null;
	private AsyncTask<String, Integer, Boolean> farminserttask;
	FloatingActionButton mFab;
	String gastturf;
	String lat1;
	String lng1;
	Spinner spinner;
	AutoCompleteTextView autoCompView;
	Typeface type;
	/**
	 * Returns a fragment without arguments, so it opens in create mode; editing needs a
	 * "transdata" argument set on the fragment.
	 */
	public static Fragment newInstance(Context context) {
		AddFarm f = new AddFarm();
		return f;
	}

	// pruefe ob online

	public boolean isOnline() {
		// Returns true only when an active network exists and is both connected and available.
		ConnectivityManager conMgr = (ConnectivityManager) getActivity()
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			return true;
		}
		return false;
	}

	Animation animFadein;

	Button edit;
	Button delfarm;
	ListView listView1;
	public SharedPreferences.Editor globaleditor;

	public SharedPreferences globalsp;
	Context thiscontext;
	/**
	 * True when the fragment has arguments; selects the edit or delete endpoint and skips the
	 * validity check on save.
	 */
	boolean editfarm;
	
	/**
	 * Posted as "farmid"; stays "0" for a new farm.
	 */
	String upid;
	String upname;
	String upportale;
	String upgps;
	String upart;
	String radioButtonSelected;
	/**
	 * Set to true only by the delete confirmation; with editfarm it makes insertfarm use the
	 * delete endpoint.
	 */
	boolean farmdel;
	/**
	 * Set from a getrefportal result and cleared when the address field is too short; reffportalid
	 * is posted as is, even when null.
	 */
	private String reffportalid;
	private String reffportalname;
	TextView refportal;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		thiscontext = getActivity().getApplicationContext();
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.add_farm, null);

		// Keeps this fragment instance, and so its fields, across configuration changes; the
		// defaults below are still reset each time the view is built.
		setRetainInstance(true);
		setHasOptionsMenu(false);
		lat1="";
		lng1="";
		auto=0;
		walk=1;
		perm=2;
		upid="0";
		farmdel=false;
		editfarm=false;

		Bundle bundle = this.getArguments();
		reffportalid=null;
		reffportalname=null;

		 type = Typeface.createFromAsset(thiscontext.getAssets(),
				"fonts/Coda.ttf");
		pbHeaderProgress = (ProgressBar) root
				.findViewById(R.id.pbHeaderProgress);

		linlaHeaderProgress = (LinearLayout) root
				.findViewById(R.id.linlaHeaderProgress);
		loading = (TextView) root.findViewById(R.id.loading);
		refportal =(TextView) root.findViewById(R.id.refportal);
		imageview1 = (ImageView) root.findViewById(R.id.refresh);

		getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
		getActivity().getActionBar().setHomeButtonEnabled(true);
		
		transdata=null;
		if (bundle != null) {
			transdata = bundle.getString("transdata");
			editfarm=true;
		}

		// Read GLOBAL Preferences from Settings
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();
		// Screentitel und Subltitel update
		ActionBar ab = getActivity().getActionBar();
		ab.setTitle("Farmverwaltung");
		ab.setSubtitle("eine neue Farm anlegen");
		savefarm = (Button) root.findViewById(R.id.savefarm);
		delfarm = (Button) root.findViewById(R.id.delfarm);
		// hier pruefe rechte!!!
		rechte = globalsp.getString("rechte", "-1");
		// The role is stored as a string; the default "-1" parses to -1, which together with a
		// farmer value of -1 falls through to the final else branch further down.
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));
		farmer = globalsp.getInt("farmer", -1);
		planer = globalsp.getInt("planer", -1);
		ingame = globalsp.getString("ingame", "anonymus");
		gastturf = globalsp.getString("gastturf", "-1");
		
		error = "keiner";
		autofarm = (ToggleButton) root.findViewById(R.id.autofarm);
		walkfarm = (ToggleButton) root.findViewById(R.id.walk);
		isperm = (ToggleButton) root.findViewById(R.id.isperm);
		autoCompView = (AutoCompleteTextView) root
				.findViewById(R.id.s_name3);
		autoCompView.setAdapter(new PlacesAutoCompleteAdapter(getActivity(),
				R.layout.list_autotextort));
		autoCompView.setOnItemClickListener(this);
		autoCompView.setSingleLine(false);
		autoCompView.setSelected(false);
		if(editfarm){
			// transdata: id;name;portale;gps;art;auto;walk
			String[] separated = transdata.split("[;]");
			upid = separated[0];
			upname =separated[1];
			upportale =separated[2].replace("+","");
			upgps =separated[3];
			upart =separated[4].trim();
			// auto and walk take the loaded values directly; the setChecked calls below run before
			// the listeners are attached, so they do not trigger them.
			int uauto=auto=Integer.parseInt(separated[5].trim());
			int uwalk=walk=Integer.parseInt(separated[6].trim());
			int upartint=Integer.parseInt(upart);
			Toast.makeText(getActivity(),upart, Toast.LENGTH_SHORT).show();
			if(upartint==1){
				isperm.setChecked(true);
				perm=1;
			}else{
				isperm.setChecked(false);
				perm=2;
			}
			if(uauto==1){
				autofarm.setChecked(true);
			}else{
				autofarm.setChecked(false);
			}
			if(uwalk==1){
				walkfarm.setChecked(true);
			}else{
				walkfarm.setChecked(false);
			}
		}
		// Keeps auto and walk exclusive. Checking auto sets auto to 1 before unchecking walk, so
		// the walk listener sees auto==1 and accepts walk=0. Unchecking auto forces walk back on.
		autofarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton toggleButton,
					boolean isChecked) {
				if (isChecked) {
					auto = 1;
					walkfarm.setChecked(false);
					walk = 0;

				} else {
					auto = 0;
					walkfarm.setChecked(true);
					walk = 1;
				}
			}
		});

		// Refuses to turn walk off while auto is 0, re-checking it and showing a toast, so at
		// least one of the two modes stays on.
		walkfarm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton toggleButton,
					boolean isChecked) {
				if (isChecked) {
					walkfarm.setChecked(true);
					walk =1;

				} else {
					if (auto == 0) {
						walkfarm.setChecked(true);
						walk = 1;
						Toast.makeText(getActivity(),
								"Walkfarm kann nicht deaktiviert werden, wenn Autofarm deaktiviert.",
								Toast.LENGTH_SHORT).show();
					} else {
						walkfarm.setChecked(false);
						walk = 0;

					}
				}
			}
		});
		namefarm = (EditText) root.findViewById(R.id.s_name);
		anzahlportale = (EditText) root.findViewById(R.id.s_anzahlportale);
		// Sichtbarkeit von Loeschen und Privat-Schalter nach Rechten
		if (farmer == 0 && rechteint < 3) {
			delfarm.setVisibility(View.GONE);
			isperm.setVisibility(View.GONE);
			perm=2;

		} else if (farmer == 0 && rechteint == 3) {
			delfarm.setVisibility(View.GONE);
			isperm.setVisibility(View.GONE);
		} else if (farmer == 1 && rechteint == 3) {
			delfarm.setVisibility(View.GONE);
			isperm.setVisibility(View.VISIBLE);
			perm=2;
		} else if (farmer >= 1 && rechteint >= 3) {

			if(editfarm){
				delfarm.setVisibility(View.VISIBLE);
			}else{
				delfarm.setVisibility(View.GONE);
			}
			isperm.setVisibility(View.VISIBLE);
		} else if ((farmer == 0 || farmer >= 1) && rechteint == 4) {
			if(editfarm){
				delfarm.setVisibility(View.VISIBLE);
			}else{
				delfarm.setVisibility(View.GONE);
			}
			isperm.setVisibility(View.VISIBLE);
		} else if ((farmer == 0 || farmer >= 1) && rechteint == 5) {
			if(editfarm){
				delfarm.setVisibility(View.VISIBLE);
			}else{
				delfarm.setVisibility(View.GONE);
			}
			isperm.setVisibility(View.VISIBLE);

		} else if ((farmer == 0 || farmer >= 1) && rechteint >= 6) {
			if(editfarm){
				delfarm.setVisibility(View.VISIBLE);
			}else{
				delfarm.setVisibility(View.GONE);
			}
			isperm.setVisibility(View.VISIBLE);

		} else {
			delfarm.setVisibility(View.GONE);
			isperm.setVisibility(View.GONE);
			perm=2;
		}
		// Maps the private toggle to perm: checked gives 1, unchecked gives 2.
		isperm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton toggleButton,
					boolean isChecked) {
				if (isChecked) {
					isperm.setChecked(true);
					perm = 1;

				} else {
					isperm.setChecked(false);
					perm = 2;
				}
			}
		});
		// Validation runs only when the field loses focus: fewer than 4 characters sets pname to 0
		// with an error, so "Hof" is too short while "Park" sets pname to 1.
		namefarm.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					namefarm.setSingleLine(true);
					namefarm.setSelected(true);
				} else {
					namefarm.setSingleLine(false);
					namefarm.setSelected(false);
					if (namefarm.getText().toString().length() < 4) {
						if (namefarm.getText().toString().length() == 0) {
							// Set error message for field

							namefarm.setError("Farmnamen eingeben");
							pname = 0;
						} else {
							// Set error message for field
							namefarm.setError("Name ist zu kurz");

							pname = 0;
						}
					} else {

						namefarm.setSingleLine(false);
						namefarm.setSelected(false);
						pname = 1;

					}
				}
			}
		});

		// On focus the last character is dropped, which after a valid blur is the appended "+". On
		// blur an empty value or a number below 10 is rejected and cleared; otherwise "+" is
		// appended, for example "15" becomes "15+", and pport is set to 1. insertfarm posts this
		// text including the "+".
		anzahlportale
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View view, boolean focused) {

						int anzx = anzahlportale.getText().toString().trim()
								.length();
						String anz;
						if (anzx > 0) {
							anz = anzahlportale.getText().toString().trim();
							
						} else {
							anzx = 0;
							anz = "";
						}

						if (focused) {
							// angehaengtes "+" zum Bearbeiten entfernen
							if (anzx > 0) {
								
								anz = anz.substring(0, anz.length() - 1);
								anzahlportale.setText(anz);

							}
							anzahlportale.setSingleLine(true);
							anzahlportale.setSelected(true);

						} else {
							anzahlportale.setSingleLine(false);
							anzahlportale.setSelected(false);
							if (anzahlportale.getText().toString().trim()
									.length() == 0) {
								// Set error message for field

								anzahlportale
										.setError("Anzahl der Portale eingeben");
								anzahlportale.setText("");
								pport = 0;
							} else if (Integer.parseInt(anzahlportale.getText()
									.toString().trim()) < 10) 
							 {
								if (anzahlportale.getText().toString().trim()
										.length() == 0) {
									// Set error message for field

									anzahlportale
											.setError("Anzahl der Portale eingeben");
									anzahlportale.setText("0");
									pport = 0;
								} else {

									// Set error message for field
									anzahlportale
											.setError("mindesgröße einer Farm ist 10+");
									anzahlportale.setText("");
									pport = 0;
								}

							} else {
								anzahlportale
										.setText(anzahlportale.getText()
												.toString().trim() + "+");
								anzahlportale.setSingleLine(false);
								anzahlportale.setSelected(false);
								pport = 1;

							}

						}
					}
				});

		// The flags change only on focus loss, so a field still being edited has not yet counted.
		// Example: valid name and count but no location gives a sum of 2 and the "incomplete"
		// toast. Edit mode sends without this check.
		savefarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				int proofsum = ppos + pname + pport;
				if(editfarm){
					farminserttask = new startinsertfarm().execute();	
				}else{
					if (proofsum == 3) {
						farminserttask = new startinsertfarm().execute();
	
					} else {
	
						Toast.makeText(getActivity(), "Eingaben unvollständig",
								Toast.LENGTH_SHORT).show();
					}
				}

			}
		});
		
		// The delete button is only made visible in edit mode, so when confirmed, editfarm and
		// farmdel together make insertfarm use the delete endpoint.
		delfarm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				new AlertDialog.Builder(getActivity())
				.setTitle("Farm löschen")
				.setMessage("Farm wirklich löschen?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				    	farmdel=true;
						farminserttask = new startinsertfarm().execute();
				    }
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
				      
				    }
				})
				.setIcon(android.R.drawable.ic_dialog_alert)
				.show();


			}
		});

		// On blur, text shorter than 5 characters clears the field and the reference portal and
		// sets ppos to 0. Longer text has its spaces replaced by %20 and is geocoded by getref,
		// which sets ppos to 1 on success.
		autoCompView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View view, boolean focused) {
				if (focused) {
					autoCompView.setSingleLine(true);
					autoCompView.setSelected(true);
				} else {
					autoCompView.setSingleLine(false);
					autoCompView.setSelected(false);
					
					if (autoCompView.length() < 5) {

					    autoCompView.setText("");
						refportal.setText("ohne Refferenzportal");
						reffportalid=null;
						reffportalname=null;
						ppos=0;
					} else {
						String str = autoCompView.getText().toString().trim()
								.replace(" ", "%20");
						refftask = new getref(refportal)
								.execute(str);
					}

					
				}
			}
		});

		Button locate = (Button) root.findViewById(R.id.b_locateme);
		locate.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Moving focus to the count field fires that field's focus listener, which drops
				// its last character for editing.
				anzahlportale.requestFocus();
				refportal.setText("Refferenzportal wird gesucht");
				try {
					// Create class object
					GPSTracker mGPS = new GPSTracker(getActivity());

					// Check if GPS enabled
					if (mGPS.canGetLocation) {

						mGPS.getLocation();

						double lat = mGPS.getLatitude();
						double lng = mGPS.getLongitude();
						latitude =lat;
						longitude = lng;
						ppos = 1;

						// The field first shows the raw "lat, lng". getadresse later replaces it
						// with a street address and then starts getref, so a second reference
						// lookup follows the one started just below from the raw GPS coordinates.
						autoCompView.setText(lat + ", " + lng);
						autoCompView.setSelected(true);
						autoCompView.setSingleLine(false);
						reffportal = new getrefportal(lat + ";" + lng)
								.execute();
						

						String urltoparse = "http://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&json_callback=renderExampleThreeResults&lat="
								+ lat + "&lon=" + lng;

						// Spaces and any "&z" sequence are removed from the request URL before it
						// is sent.
						urltoparse = urltoparse.replace(" ", "");
						urltoparse = urltoparse.replace("&z", "");
						
						adresstask = new getadresse(autoCompView)
								.execute(urltoparse);
					} else {
						// Without a GPS fix the field shows a placeholder and the position flag
						// stays invalid.
						autoCompView.setText("ORT NUCHT GEFUNDEN!");
						ppos =0;

					}
				} catch (Exception e) {
					Log.e("refresh", e.toString());

				}

			}
		});
		// Name, count and address are filled only when upgps has the form "lat,lng", e.g.
		// "52.5,13.4" gives latitude 52.5 and longitude 13.4. Setting text here does not fire the
		// focus listeners, so the flags stay 0, which is allowed because save in edit mode skips
		// the check.
		if(editfarm){
			savefarm.setText("Farmdaten updaten");
			if(upgps.contains(",")){
				String[] separated2 = upgps.split("[,]");
				latitude = Double.parseDouble(separated2[0]);
				longitude = Double.parseDouble(separated2[1]);
				namefarm.setText(upname);
				anzahlportale.setText(upportale+"+");
				autoCompView.setText(upgps);
				reffportal = new getrefportal(latitude + ";" + longitude)
						.execute();
				String urltoparse = "http://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&json_callback=renderExampleThreeResults&lat="
						+ latitude + "&lon=" + longitude;
				urltoparse = urltoparse.replace(" ", "");
				urltoparse = urltoparse.replace("&z", "");
				adresstask = new getadresse(autoCompView).execute(urltoparse);
				adresstask = new getadresse(autoCompView).execute(urltoparse);
				
			}else{
				autoCompView.setText("KEINE ADRESSE");
			}
		}

		return root;
	}

	private String error;
	
	/**
	 * Numeric form of the "rechte" preference, parsed in onCreateView and used only for the
	 * visibility rules.
	 */
	private int rechteint;

	ProgressDialog preload = null;

	/**
	 * Reverse-geocodes a coordinate URL. XMLParser fetches and parses the XML, and each
	 * "addressparts" element gives "road number postcode place" for the target field;
	 * onPostExecute then geocodes that text with getref.
	 */
	class getadresse extends AsyncTask<String, Void, String> {
		static final String KEY_ITEM = "addressparts"; // parent node
		static final String KEY_NAME = "postcode";
		static final String KEY_DISTRICT = "city_district";
		static final String KEY_ROAD = "road";
		static final String KEY_NUMBER = "house_number";
		static final String KEY_TOWN = "city";
		static final String KEY_TOWN2 = "town";
		AutoCompleteTextView bmImage;

		XMLParser parser = new XMLParser();

		public getadresse(AutoCompleteTextView bmImage) {
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... urls) {
			try {
				// Checks the shared static handle, that is the latest address task started, rather
				// than this task's own flag.
				if (adresstask.isCancelled()) {
					return null;
				} else {
					String url_select = urls[0];
					String rueckgabe = null;
					String xml = parser.getXmlFromUrl(url_select);

					// getting DOM element
					NodeList nl = parser.getDomElement(xml).getElementsByTagName(KEY_ITEM);

					// der letzte Eintrag bestimmt die Adresse
					for (int i = 0; i < nl.getLength(); i++) {
						Element e1 = (Element) nl.item(i);

						// Place choice: town when city is empty, else city when district is empty,
						// else district. Example: empty city and town "X" give "Main 5 12345 X".
						if (parser.getValue(e1, KEY_TOWN).isEmpty() == true) {
							rueckgabe = parser.getValue(e1, KEY_ROAD) + " "
									+ parser.getValue(e1, KEY_NUMBER) + " "
									+ parser.getValue(e1, KEY_NAME) + " "
									+ parser.getValue(e1, KEY_TOWN2);
						} else if (parser.getValue(e1, KEY_DISTRICT).isEmpty() == true) {
							rueckgabe = parser.getValue(e1, KEY_ROAD) + " "
									+ parser.getValue(e1, KEY_NUMBER) + " "
									+ parser.getValue(e1, KEY_NAME) + " "
									+ parser.getValue(e1, KEY_TOWN);
						} else {
							rueckgabe = parser.getValue(e1, KEY_ROAD) + " "
									+ parser.getValue(e1, KEY_NUMBER) + " "
									+ parser.getValue(e1, KEY_NAME) + " "
									+ parser.getValue(e1, KEY_DISTRICT);
						}
					}

					return rueckgabe;
				}

			} catch (Exception e) {
				System.out.println("Adresstask Farmen : " + e);
				return null;
			}
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// On null the field text is cleared and an error hint is shown; otherwise the address
			// is shown and, with spaces encoded as %20, passed to getref.
			if (result == null) {

				bmImage.setText(result);
				bmImage.setHint("ERROR FEHLER MIT DER ADRESSE");
				
			} else {
				bmImage.setText(result);
				
				String str = result.replace(" ", "%20");
				
				refftask = new getref(refportal)
						.execute(str);
				

			}

		}
	}

	/**
	 * Geocodes address text through a JSON geocoding service. It reads
	 * results[0].geometry.location and, from the background thread, sets latitude, longitude and
	 * ppos=1, returning "lat;lng" for getrefportal.
	 */
	class getref extends AsyncTask<String, Void, String> {
		TextView bmImage;

		public getref(TextView bmImage) {
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			refportal.setText("Refferenzportal wird gesucht");
		}

		protected String doInBackground(String... urls) {
			String address = urls[0];
			String coords = null;

			StringBuilder stringBuilder = new StringBuilder();

			try {
				// Network errors are swallowed and leave the builder empty. The JSON parse below
				// then fails and leaves an empty object, and reading "results" throws, so the task
				// returns null.
				if (isCancelled()) {

					return null;
				} else {

					HttpPost httppost = new HttpPost(
							"http://maps.google.com/maps/api/geocode/json?address="
									+ address + "&sensor=false");

					HttpClient client = new DefaultHttpClient();
					HttpResponse response;
					stringBuilder = new StringBuilder();

					response = client.execute(httppost);
					HttpEntity entity = response.getEntity();
					InputStream stream = entity.getContent();
					int b;
					while ((b = stream.read()) != -1) {
						stringBuilder.append((char) b);
					}
				}
			} catch (ClientProtocolException e) {

			} catch (IOException e) {

			}

			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject = new JSONObject(stringBuilder.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				double lng = ((JSONArray) jsonObject.get("results"))
						.getJSONObject(0).getJSONObject("geometry")
						.getJSONObject("location").getDouble("lng");

				double lat = ((JSONArray) jsonObject.get("results"))
						.getJSONObject(0).getJSONObject("geometry")
						.getJSONObject("location").getDouble("lat");

				latitude = lat;
				longitude = lng;
				ppos = 1;
				coords = lat + ";" + lng;
				return coords;

			} catch (JSONException e) {
				
				return null;

			}
		}

		/**
		 * A null result clears the reference text and shows a hint; a result such as "52.5;13.4"
		 * starts getrefportal with those coordinates.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if (result == null) {
				
				bmImage.setText(result);
				bmImage.setHint("Fehler, kein Refferenzportal zu dieser Adresse");
			} else {
				reffportal = new getrefportal(result)
						.execute();

			}

		}
	}
 
	/**
	 * Runs getthereff off the UI thread; the server reply is expected as "id;name", or "none" when
	 * nothing was found.
	 */
	public class getrefportal extends AsyncTask<String, Integer, String> {
		HttpResponse response;
		String coords;
		
		public getrefportal(String result) {
			coords = result;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			if (isCancelled()) {

				return null;
			} else {
				return getthereff(coords);

			}

		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result!="none"){
				// Example: "17;Fountain" gives id "17" and name "Fountain", which insertfarm later
				// posts as reffportalid.
				String[] separated = result.split(";");
				refportal.setText("Refferenzportal: "+separated[1]);
				reffportalid=separated[0];
				reffportalname=separated[1];
			}else{
				refportal.setText("Kein Portal gefunden");
			}
		}
	}

	/**
	 * Posts the coordinates with keycode and the stored "userkey" to the reference endpoint and
	 * returns the reply text. Timeouts are 10 s to get a pooled connection and 50 s each to
	 * connect and read. Any exception, including a non-200 status turned into an IOException,
	 * yields "none".
	 */
	public String getthereff(String coords) {
		// permitAll lifts the StrictMode checks for the calling thread, here the AsyncTask worker.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		// coords must contain ";"; without it, separated[1] throws, and the general catch returns
		// "none".
		String[] separated = coords.split(";");
		try {
			

			HttpParams httpParams = new BasicHttpParams();
			ConnManagerParams.setTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);

			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(
					"https://farmapi.example/_apis/_ingress/_api/_3lev8/3_getfarmen_ref.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
			nameValuePairs.add(new BasicNameValuePair("lat1", separated[0]));
			nameValuePairs.add(new BasicNameValuePair("lng1", separated[1]));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey",dbkey));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// execute HTTP post request
			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response2 = httpclient.execute(httppost, responseHandler);
				// A reply of "none" in any letter case is reduced to lower-case "none".
				if(response2.equalsIgnoreCase("none")){
					response2="none";
				}
				return response2;
			} else {
				// Closes the connection.
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			return "none";
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			return "none";
		}catch (Exception e) {
			Log.w("HTTP4:", e);
			return  "none";
		}
	}

	
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {

		// Reloads the default preferences, which insertfarm and getthereff read for the user key,
		// id and turf.
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());

	}

	/**
	 * Chooses the delete endpoint (edit plus farmdel), the edit endpoint (edit only) or the add
	 * endpoint, then posts the form values. The reply body is not read: BasicResponseHandler
	 * raises an IOException subclass for statuses of 300 or more, which returns false, and every
	 * other completed request returns true.
	 */
	Boolean insertfarm() {
		String validuser = "";

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		validuser = globalsp.getString("gid", "anonymus");
		globalsp.getString("hometown", "1");
		globalsp.getString("imgurl", "fail");

		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		if(editfarm){
			if(farmdel){
				httppost = new HttpPost(
						"https://farmapi.example/_apis/_ingress/_api/_3lev8/3_delfarm.php");
			}else{
				httppost = new HttpPost(
						"https://farmapi.example/_apis/_ingress/_api/_3lev8/3_editfarm.php");
			}
		}else{
			httppost = new HttpPost(
					"https://farmapi.example/_apis/_ingress/_api/_3lev8/3_addfarm.php");
		}

		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(13);
			nameValuePairs.add(new BasicNameValuePair("farmname", namefarm
					.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("reffportalid",reffportalid));
			
			nameValuePairs.add(new BasicNameValuePair("farmid", upid));
			
			nameValuePairs.add(new BasicNameValuePair("gid", validuser));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey",dbkey));
			// Sent as "lat,lng" from the doubles, e.g. "52.5,13.4"; it is "0.0,0.0" if no location
			// was ever set.
			nameValuePairs.add(new BasicNameValuePair("latlon", latitude+","+longitude));
			nameValuePairs.add(new BasicNameValuePair("portale", anzahlportale
					.getText().toString().trim()));
			
			nameValuePairs
			.add(new BasicNameValuePair("auto", String.valueOf(auto)));
			nameValuePairs.add(new BasicNameValuePair("fuss", String.valueOf(walk)));

			nameValuePairs.add(new BasicNameValuePair("art", String.valueOf(perm)));
			
			nameValuePairs.add(new BasicNameValuePair("turf", globalsp.getString("gastturf", "-1")));
			nameValuePairs.add(new BasicNameValuePair("ingame", ingame));
		
			// The key code comes from a string resource, unlike getthereff, which sends a literal.
			nameValuePairs.add(new BasicNameValuePair("keycode", getResources().getString(R.string.keycode)));

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			

			httpclient.execute(httppost, new BasicResponseHandler());
		} catch (IOException e) {
			return false;
		}
		return true;

	}

	/**
	 * cancel(true) marks each task cancelled and interrupts its thread; the tasks check
	 * isCancelled only at the start of doInBackground, and a cancelled task gets onCancelled
	 * instead of onPostExecute.
	 */
	public void onDestroy() {

		if (adresstask != null) {
			this.adresstask.cancel(true);
			Log.i("getfarmentask", "onDestroy");
		}

		if (refftask != null) {
			this.refftask.cancel(true);
			Log.i("getfarmentask", "onDestroy");
		}
		
		if (farminserttask != null) {
			this.farminserttask.cancel(true);
			Log.i("farminserttask", "onDestroy");
		}

		super.onDestroy();
	}

	/**
	 * Picking an autocomplete suggestion shows it in a toast and geocodes it at once with spaces
	 * encoded as %20, without waiting for the field to lose focus.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		String str = (String) adapterView.getItemAtPosition(position);
		Toast.makeText(getActivity(), str, Toast.LENGTH_SHORT).show();
		str = str.replace(" ", "%20");

		refftask = new getref(refportal)
				.execute(str);

	}
	/**
	 * The progress dialog created in onPreExecute is kept in the outer field dialog and dismissed
	 * in onPostExecute; the editfarm check comes before the farmdel check.
	 */
	public class startinsertfarm extends AsyncTask<String, Integer, Boolean> {
		HttpResponse response;

		@Override
		protected void onPreExecute() {
			if(editfarm){
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Farm wird aktualisiert");
				dialog.show();
			}else if(farmdel){
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Farm wird gelöscht");
				dialog.show();
			}else{
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage("Farm wird gespeichert");
				dialog.show();
			}
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// Cancellation is only checked here before the request starts; once insertfarm is
			// running it completes.
			if (isCancelled()) {
				return false;
			} else {
				
				return insertfarm();
				

			}

		}

		@Override
		protected void onCancelled() {

			Log.i("insertfarm", "onDestroy Ecode");

		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On success the dialog closes and the back stack is popped, returning to the previous
			// screen. On failure only a log entry is written, and the form stays open for another
			// try.
			FragmentManager fm = getFragmentManager();
			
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
	/**
	 * Progress dialog shared with startinsertfarm; set in onPreExecute and dismissed in
	 * onPostExecute.
	 */
	ProgressDialog dialog;

}
