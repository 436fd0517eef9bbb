/*
 * Shows a target location on a map and offers actions for a tapped marker's info window. The
 * target comes from the ll query parameter of the launching intent's data URI. onCreate checks
 * Play services, then gets the map, reads the last known location and subscribes to updates that
 * onLocationChanged stores; onDestroy unsubscribes. The info window dialog leads to navigation by
 * a geo intent or a transit app (after reverse geocoding the marker and copying its address to the
 * clipboard), to the intel map in a browser, or to sharing a text with title, address and link. An
 * expandable filter list is built by prepareListData and answered by onChildClick.
 */
package helper;

import adapter.NavDrawerItem;
import adapter.NavDrawerListAdapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import px.achter.doodle.R;

/**
 * Registered as LocationListener in onCreate and removed in onDestroy; the child-click interface
 * pairs with the group and child lists built by prepareListData.
 */
public class PortalLink extends FragmentActivity implements LocationListener, ExpandableListView.OnChildClickListener {
	protected GoogleMap mapB;
	AutoCompleteTextView acTextView;
	Polyline polyline;
		
	private  static String EVENT2;
	private static String SERVICE_URL2;
	private static String EVENT;
	private static String SERVICE_URL;
	/**
	 * latitude and longitude hold the latest fix set by onLocationChanged; latitude2 and
	 * longitude2 hold the last known location read in onCreate or getGPS.
	 */
	Double latitude;
	Double longitude;
	Double longitude2;
	Double latitude2;
	Double lx;
	Double ly;
	int rechtedraw;
	LatLng latLng;
	private LatLng allLatLng;
	private static final int PROGRESS_DIALOG_ID = 0;	
    private DrawerLayout mDrawerLayout;
	static ProgressDialog dialog = null;
	private static Context context;
	private Marker marker;
	private Marker marker2;
	static String plugin1;
	static String plugin2;
	static String plugin3;
    private List<Marker> markers;	
    private List<Marker> markers2;	
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private static ArrayList<NavDrawerItem> navDrawerItems;
	private NavDrawerListAdapter adapter;
	private  ArrayAdapter<String> adapter2;
	private ArrayList<LatLng> posit;
	private ArrayList<Integer> linksx;
	private ArrayList<LatLng> posit3;
	private ArrayList<String> mStringList2;
	private ArrayList<String> mStringList;
    private CharSequence mTitle;
    private CharSequence mDrawerTitle;
    private String[] navMenuTitles;
    private static TypedArray navMenuIcons;
    String xx;
    String yy;
    String my;
    String radius;
    String[] mStringArray;
    String[] mStringArray2;
    String achter;
	ExpandableListView expListView;
    ExpandableListAdapter listAdapter;
    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;

	public static final String KEY_TEAM = "latitude";
	static final String URL = "http://portals.example/_apis/_ingress/_api/xml_get_position.php";
	public static final String KEY_LEVEL = "longitude";
    public static final String KEY_TITEL = "ingame";
	private static final String LOG_TAG = "JsOn ErRoR";
	public static final String KEY_ITEM = "player"; 

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_portals);
		
		// The map fragment can only return a map when Play services are available; on any other
		// status an error dialog is shown and onCreate returns early, before the intent data is
		// read.
		int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getBaseContext());
		
		if(status!=ConnectionResult.SUCCESS){ 
 	       int requestCode = 10;
 	       Dialog dialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
 	       dialog.show();
 	       return;

 	   }else 
 	   { 
 	       // The map comes from the fragment declared in the layout under R.id.map; enabling
 	       // my-location turns on the device position layer.
 	       mapB = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();  
 	       mapB.setMyLocationEnabled(true);
 	       mapB = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();  
 	            
 	       LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
 	       Criteria criteria = new Criteria();
 	       // With enabledOnly true, getBestProvider returns null when no enabled provider fits the
 	       // default criteria; then no location is read and no updates are requested.
 	       String provider = lm.getBestProvider(criteria, true);
 	       if (provider != null) {
 	       Location myLocation = lm.getLastKnownLocation(provider);
 	            
 	       // The last known fix is copied into latitude2 and longitude2 and also passed to
 	       // onLocationChanged, so latitude, longitude and latLng are filled before the first
 	       // update arrives.
 	       if (myLocation != null){
 	       latitude2 = myLocation.getLatitude();
 	       longitude2 = myLocation.getLongitude();
 	       onLocationChanged(myLocation);		            
 	       }
 	            
			// Updates arrive at most every 20000 ms with no minimum distance and go to
			// onLocationChanged until onDestroy removes this listener.
			lm.requestLocationUpdates(provider, 20000, 0, this);
 	       }
 		
 	   }
 			      // The activity expects a data URI with an ll parameter of the form lat,lng;
 			      // without data, without ll or without a comma these lines throw. For example
 			      // ll=12.5,34.25 splits into 12.5 and 34.25, and the azure target marker is
 			      // placed there.
 			      final Uri data = this.getIntent().getData();
 			      data.getEncodedQuery();
 			      String ll = data.getQueryParameter("ll");
 			      String[] items = ll.split(",");
 			     Double ziel  = Double.valueOf(items[0]);
 			     Double ziel2 = Double.valueOf(items[1]);
 			    LatLng zielpoint = new LatLng(ziel,ziel2);
 			   mapB.addMarker(new MarkerOptions()
				.title("Zielportal")
		          .position(new LatLng(ziel, ziel2))
		          .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));

			  // The camera first centres on the target, then animates to zoom level 15.
			  mapB.moveCamera(CameraUpdateFactory.newLatLng(zielpoint));
		      mapB.animateCamera(CameraUpdateFactory.zoomTo(15));
 			 
 			// Offer navigation, intel and sharing for the tapped marker
 			     mapB.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
 						@Override
 								public void onInfoWindowClick(Marker marker) {
 									// The outer dialog offers three buttons: positive opens the
 									// navigation choice, negative opens the intel map and neutral
 									// shares a text. Each of them reads the position from the
 									// tapped marker passed to this callback.
 									AlertDialog.Builder builder = new AlertDialog.Builder(PortalLink.this);
 									
				            		builder.setMessage("Portal auf Intel anzeigen, oder Navigation starten.")
				        			       .setTitle("Aktion wählen")
				        			       .setCancelable(true)
				        			       .setPositiveButton("Navigation", new DialogInterface.OnClickListener() {
				        			           public void onClick(DialogInterface dialog, int id) {
				        			        	   
				        			        	   // A second dialog chooses between a maps geo intent
				        			        	   // and the transit app.
				        			        	   AlertDialog.Builder builder = new AlertDialog.Builder(PortalLink.this);

				        			        		builder.setMessage("Zum Portal mit dem Auto (Maps) oder mit dem HVV fahren.")
				        			        			       .setTitle("Navigation zum Portal")
				        			        			       .setCancelable(true)
				        			        			       .setPositiveButton("mit Maps", new DialogInterface.OnClickListener() {
				        			        			           public void onClick(DialogInterface dialog, int id) {
				        			        			        	    Toast.makeText(PortalLink.this,marker.getTitle(), 1000).show();
				        			        			                double dlat = marker.getPosition().latitude;
				        			        						    double dlon = marker.getPosition().longitude;	
				        				        			            // The geo URI puts the marker title in parentheses
				        				        			            // after the coordinates as a label; for 12.5, 34.25
				        				        			            // and title X it becomes geo:0,0?q=12.5,34.25&z=16
				        				        			            // (X).
				        				        			            Intent i = new Intent(android.content.Intent.ACTION_VIEW,
				        										        Uri.parse("geo:0,0?q="+dlat+","+dlon+"&z=16"+" ("+marker.getTitle()+")"));
				        		        		            			startActivity(i); 
				        			        			           }
				        			        			       });
				        			        			// The negative button of the second dialog takes the
				        			        			// transit route, which copies an address instead of
				        			        			// passing coordinates.
				        			        			builder.setNegativeButton("HVV", new DialogInterface.OnClickListener() {
				        			        			           public void onClick(DialogInterface dialog, int id) {
				        			        			        	  
				        			        			        	   ///// wegsuche über HVV 
				        			        			        	   String post= null;
				        			        			        	   double dlat =marker.getPosition().latitude;
				        			        						    double dlon = marker.getPosition().longitude;	
				        			      				          // Reverse geocoding asks for at most one result; any
				        			      				          // exception is logged and leaves post null, as does
				        			      				          // an empty result.
				        			      				          Geocoder code = new Geocoder(PortalLink.this);
				        			      				       
				        			      				           List<Address> addresses;
				        			      				          try {
				        			      				            
				        			      				              addresses = code.getFromLocation(
				        			      				            		  dlat,
				        			      				            		  dlon, 1);
				        			      				              // Only the first address is used, and only its first
				        			      				              // line.
				        			      				              if (addresses.size() > 0) {
				        			      				                Address address = addresses.get(0);
				        			      				                new Address(Locale.getDefault());
				        			      				                  post = address.getAddressLine(0);//street address
				        			      				              }
				        			      				            } catch (Exception e) {
				        			      				              Log.d("Error", e.toString());
				        			      				            }
				        			      				       // The first address line, or null when none was
				        			      				       // found, is put on the clipboard so it can be pasted
				        			      				       // once the app is launched by its package name.
				        			      				       ClipboardManager clipboard = (ClipboardManager) PortalLink.this
	        					       				                    .getSystemService(Context.CLIPBOARD_SERVICE);
	        					       				            ClipData clip = ClipData.newPlainText( "Copied",post);
	        					       				            clipboard.setPrimaryClip(clip);
				       				          			 
				       				          				Toast.makeText(PortalLink.this,"Adresse wurde in die Zwischenablage kopiert", 5000).show();
				       				         			 Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("de.eos.uptrade.android.fahrinfo.hamburg");
				       				         			 // the HVV app may not be installed
				       				         			 if (LaunchIntent != null) {
	    		        		            			 startActivity(LaunchIntent); 	        			        			        	   
				       				         			 }
				        			        			           }
				        			        			       });
				        			        			AlertDialog alert = builder.create();
				        			        			alert.show();
					        			        	   
 		        		            		
 											         }
 											       })
				        			    .setNegativeButton("Intel", new DialogInterface.OnClickListener() {
				        			           public void onClick(DialogInterface dialog, int id) {

			        			        	   double dlat =marker.getPosition().latitude;
			        						    double dlon = marker.getPosition().longitude;	

 		        		            			// Opens the intel map in a browser, centred on the
 		        		            			// marker at zoom 17 and passing the same coordinates
 		        		            			// as both ll and pll.
 		        		            			Intent i = new Intent(android.content.Intent.ACTION_VIEW);
									            		     i.setData(Uri.parse("https://ingress.com/intel?ll="+dlat+","+dlon+"&z=17&pll="+dlat+","+dlon));
									            		     startActivity(i); 	        			        			        	   
									}
				        			       })
				        			    .setNeutralButton("Link Teilen", new DialogInterface.OnClickListener() {
							           public void onClick(DialogInterface dialog, int id) {

						        	   double dlat =marker.getPosition().latitude;
						        	   double dlon = marker.getPosition().longitude;	
						        	   String post = null;
						        	   // Same reverse geocoding as the transit branch; with no
						        	   // result, string concatenation writes the word null into
						        	   // the address line.
						        	   Geocoder code = new Geocoder(PortalLink.this);
						        	   
						  		          List<Address> addresses;
						  		          try {
						  		            
						  		              addresses = code.getFromLocation(
						  		            		  dlat,
						  		            		  dlon, 1);
						  		              if (addresses.size() > 0) {
						  		                Address address = addresses.get(0);
						  		                new Address(Locale.getDefault());
						  		                  post = address.getAddressLine(0);//street address
						  		              }
						  		            } catch (Exception e) {
						  		              Log.d("Error", e.toString());
						  		            }
                                            String ptitel = "Portal: "+ marker.getTitle()+"\n";
                                            String paddresse = "Adresse: "+ post +"\n";
						  		            String purl = "Intel: https://www.ingress.com/intel?ll="+marker.getPosition().latitude+","+marker.getPosition().longitude+"&z=17";
						        	   // post is reused to hold the whole message: the title line,
						        	   // the address line and the intel link, each of the first
						        	   // two ending in a newline.
						        	   post = ptitel+paddresse+purl;
					        	   // ACTION_SEND with text/plain, wrapped in a chooser, lets the
					        	   // user pick any app that accepts shared text.
					        	   Intent intent = new Intent(android.content.Intent.ACTION_SEND);
					        	   intent.setType("text/plain");	            	            
					        	   intent.putExtra(android.content.Intent.EXTRA_TEXT, post);	            	            
						    	   startActivity(Intent.createChooser(intent, "Teilen über..."));   
					
							}
		       });
				        			       // The outer dialog is built and shown inside the info
				        			       // window click, so each tap makes a fresh dialog bound
				        			       // to that marker.
				        			       AlertDialog alert = builder.create();
				        			       alert.show();
 											     }
 											     });
 		}
 		
	  /**
	   * Returns {latitude, longitude} of the first last-known fix found among the enabled
	   * providers and copies it into latitude2 and longitude2. For providers [a, b, c] it tries c,
	   * then b, then a. When none has a fix, the array keeps Java's default {0.0, 0.0} and the
	   * fields are left unchanged.
	   */
	  private double[] getGPS() {
		  LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		  List<String> providers = lm.getProviders(true);

		  /* Walk the enabled providers backwards and stop at the first known location */
		  Location l = null;

		  for (int i=providers.size()-1; i>=0; i--) {
		          l = lm.getLastKnownLocation(providers.get(i));
		          if (l != null) break;
		  }

		  double[] gps = new double[2];
		  if (l != null) {
		          gps[0] = l.getLatitude();
		          gps[1] = l.getLongitude();
		          latitude2 =  gps[0];
		          longitude2 =  gps[1];
		  }

		  return gps;
		 }

@Override
public void onLocationChanged(Location location) {
    // Called by the location manager for each update and once directly from onCreate; only the
    // newest fix is kept, and latLng is rebuilt from the same values so the three fields agree.
    latitude = location.getLatitude();
	longitude = location.getLongitude();
	latLng = new LatLng(latitude, longitude);

}
/**
 * Removes every marker in the list from the map, then empties the list so the same markers are not
 * removed twice; markers must be non-null here.
 */
private void removeMarkers(){
	for (Marker marker : markers) {
	      marker.remove();
	  }
	  markers.clear();	
}

@Override
protected void onDestroy() {
	((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
	super.onDestroy();
}

@Override
public void onProviderDisabled(String provider) {
	
}

@Override
public void onProviderEnabled(String provider) {
	
}

@Override
public void onStatusChanged(String provider, int status, Bundle extras) {
	
}
@Override
public boolean onPrepareOptionsMenu (Menu menu) {
	 // The rechte preference is stored as a string with default "1" and parsed with
	 // Integer.valueOf; a non-numeric stored value throws NumberFormatException each time the menu
	 // is prepared.
	 SharedPreferences sf = PreferenceManager.getDefaultSharedPreferences(this);
    Integer.valueOf(sf.getString("rechte", "1")).intValue();
    return super.onPrepareOptionsMenu(menu);

}

public static Context getAppContext() {
    return context;
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
getMenuInflater();
	return super.onCreateOptionsMenu(menu);
}

@Override
public boolean onMenuItemSelected(int featureId, MenuItem item) {
	// the drawer toggle is never set up in this activity
	if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
		return true;
	}
	item.getItemId();
	return super.onOptionsItemSelected(item);
}
/**
 * Builds four group headers and maps each header string to its child list. The order of
 * listDataHeader sets the group positions that onChildClick tests, so group 1 is the radius list
 * with alle Portale at child 0. Headers are HashMap keys, so two equal header strings would share
 * one entry.
 */
private void prepareListData() {
	    listDataHeader = new ArrayList<String>();
	    listDataChild = new HashMap<String, List<String>>();

	    // Adding header data
	    listDataHeader.add("Portale ausblenden");
	    listDataHeader.add("Radius ändern");
	    listDataHeader.add("Overlay");
	    listDataHeader.add("Can't stop the signal");

	    // Adding child data

	    
	    List<String> ausblenden = new ArrayList<String>();
	    ausblenden.add("< L8");


	    List<String> filter = new ArrayList<String>();
	    filter.add("alle Portale");
	    filter.add("1 km");
	    filter.add("5 km");
	    filter.add("10 km");
	    filter.add("20 km");
	    
	    List<String> faction = new ArrayList<String>();
	    faction.add("8er Portale");
	    
	    List<String> event = new ArrayList<String>();
	    event.add("Cluster 1");
	    event.add("Cluster 1 steht");
	    listDataChild.put(listDataHeader.get(0), ausblenden); // Header, Child data
	    listDataChild.put(listDataHeader.get(1), filter);
	    listDataChild.put(listDataHeader.get(2), faction);
	    listDataChild.put(listDataHeader.get(3), event);
	}

@Override
public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
        int childPosition, long id) {
	 // Every other child shows a toast with its child index; for example group 1, child 2 (5 km)
	 // shows "2 noch im Aufbau". Returning true marks the click as handled.
	 if (groupPosition == 1 && childPosition == 0) {
       // first radius entry: no action
	}else{
		 Toast.makeText(getApplicationContext(),childPosition+" noch im Aufbau", Toast.LENGTH_LONG).show(); 
	 }

   return true;
}	
}
