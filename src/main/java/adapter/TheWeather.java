/*
 * Lists reported portals in rows showing a title, a timestamp, a reverse-geocoded address and a
 * distance, with buttons to open a map view, navigate or report the portal destroyed. The
 * constructor takes parallel arrays indexed by list position. getView builds each row and starts
 * one getadresse task per row that has coordinates; that task fills the row's address field
 * asynchronously. Clicking the destroyed button opens a dialog whose confirm button sends the
 * row's alarm id to the server.
 */
package adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import helper.XMLParser;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import px.achter.doodle.R;

public class TheWeather extends ArrayAdapter<String> {
	/**
	 * Static and overwritten by each row's getView, so it only holds the most recently started
	 * address lookup.
	 */
	public static AsyncTask<String, Void, String> adresstask = null;
	StringBuffer buffer2;
	HttpClient httpclient2;
	HttpPost httppost3;
	HttpResponse response2;
	List<NameValuePair> nameValuePairs2;
	public AsyncTask<String, Integer, String> getfarmentask;

	private final Activity context;
	private final String[] dbid;
	private final String[] dbtitle;
	private final String[] dblatlon;
	private final String[] dbstamp;
	private final String[] dbdis;
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;

	/**
	 * Parallel arrays, where the list length comes from dbid; dblatlon entries are "lat,lon" or
	 * empty, and dbdis is a distance in metres or the same string as dbstamp.
	 */
	public TheWeather(Activity context, String[] dbid, String[] dbtitle, String[] dblatlon, String[] dbstamp, String[] dbdis) {
		super(context, R.layout.list_weather, dbid);

		this.context = context;
		this.dbid = dbid;
		this.dbtitle = dbtitle;
		this.dblatlon = dblatlon;
		this.dbstamp = dbstamp;
		this.dbdis = dbdis;
	}

	/**
	 * Inflates a fresh row for every position and wires all listeners inside the row, so nothing
	 * depends on recycled views. Any exception leaves the row partly built.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		try{
			this.globalsp = PreferenceManager.getDefaultSharedPreferences(this.context);
			this.globaleditor = this.globalsp.edit();
			LayoutInflater inflater = context.getLayoutInflater();
			Typeface type = Typeface.createFromAsset(context.getAssets(),"fonts/Coda.ttf");
			rowView = inflater.inflate(R.layout.list_weather, null, true);
			RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.thelist);

			final TextView xtitel = (TextView) rowView.findViewById(R.id.farmtitel_n);
			final TextView xadresse = (TextView) rowView.findViewById(R.id.adresse_n);
			final TextView xentfernung = (TextView) rowView.findViewById(R.id.entfernung);
			TextView xportale = (TextView) rowView.findViewById(R.id.portalanzahl_n);
			ImageView xlevel = (ImageView) rowView.findViewById(R.id.levelimg);
			ImageView view1 = (ImageView) rowView.findViewById(R.id.factionicon);
			Button intellinko = (Button) rowView.findViewById(R.id.intellinkopen);
			Button destroyedx = (Button) rowView.findViewById(R.id.destroyed);
			Button ismyfav = (Button) rowView.findViewById(R.id.ismyfav);
			// The favourite button is hidden unconditionally; the rights check below only hides it
			// again. A non-numeric "rechte" value throws and ends the row setup early.
			ismyfav.setVisibility(View.GONE);

			int rechteint = Integer.parseInt(this.globalsp.getString("rechte", "-1"));
			if (rechteint < 3) {
				ismyfav.setVisibility(View.GONE);
			}

			destroyedx.setVisibility(View.VISIBLE);
			Button map = (Button) rowView.findViewById(R.id.map);
			Button edit;
			Button update = (Button) rowView.findViewById(R.id.update);
			update.setVisibility(View.GONE);
			edit = (Button) rowView.findViewById(R.id.edit);
			edit.setVisibility(View.GONE);

			TextView xfarmupdate = (TextView) rowView.findViewById(R.id.farmupdate_n);

			RelativeLayout layout1= (RelativeLayout) rowView.findViewById(R.id.thelist);

			xtitel.setTypeface(type);
			xadresse.setTypeface(type);
			xportale.setTypeface(type);
			xfarmupdate.setTypeface(type);
			xentfernung.setTypeface(type);

			SharedPreferences globalsp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor globaleditor = globalsp.edit();

			xtitel.setText(dbtitle[position]);
			xportale.setText("RES");
			xfarmupdate.setText(dbstamp[position]);
			xlevel.setBackgroundResource(R.drawable.icon_level_8);
			xtitel.setSelected(true);

			final String gps = dblatlon[position];
			final String navgps = gps;
			final String alarmidx = dbid[position];

			// With coordinates present, the address is filled later by the background task;
			// without them, the address field and the map button are hidden.
			if(gps.length() > 0) {
				// The limit -1 keeps empty trailing parts. A value without a comma throws on
				// separated2[1], and the outer catch leaves the row unfinished.
				String[] separated2 = gps.split("[,]",-1);
				String urltoparse = "http://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&json_callback=renderExampleThreeResults&lat="+separated2[0]+"&lon="+separated2[1];
				// Removes spaces so "52.1, 13.4" still forms a valid query, and removes any "&z"
				// fragment carried in from the coordinate text.
				urltoparse = urltoparse.replace(" ", "");
				urltoparse = urltoparse.replace("&z", "");

				Double latitdbl = Double.valueOf(separated2[0].trim());
				Double longdbl = Double.valueOf(separated2[1].trim());

				xentfernung.setText("-");

				try {
					// Each row starts its own lookup, passing its own address view, so results
					// land in the row that asked even though adresstask is shared.
					adresstask = new getadresse(xadresse).execute(new String[]{urltoparse});
				}
				catch(Exception e) {
					Log.e("refresh",e.toString());
				}
			} else {
				Log.e("refresh",navgps);
				xadresse.setVisibility(View.GONE);
				intellinko.setVisibility(View.GONE);
			}
			// Distance is shown only when dbdis differs from dbstamp. For example, 1500 gives "1.5
			// km" and 850 gives "850 m"; otherwise the "-" placeholder set above stays.
			if(!dbdis[position].equals(dbstamp[position])) {
				double d = Integer.parseInt(dbdis[position]);
				if(d >= 1000) {
					d = (d/1000);
					DecimalFormat df = new DecimalFormat("####0.0");
					xentfernung.setText(df.format(d)+" km");
				} else {
					DecimalFormat df = new DecimalFormat("####0");
					xentfernung.setText(df.format(d)+" m");
				}
			}
			// Opens the coordinates as a browsable view at zoom 14; navgps is captured as a final
			// copy for use inside the listener.
			intellinko.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent myIntent2 = new Intent();
					myIntent2.setAction(Intent.ACTION_VIEW);
					myIntent2.addCategory(Intent.CATEGORY_BROWSABLE);
					myIntent2.setData(Uri.parse("https://www.ingress.com/intel?ll="+navgps+"&z=14"));
					context.startActivity(myIntent2);
				}
			});

			// Asks for confirmation before reporting, so a stray tap does not send the report.
			destroyedx.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TheWeather.this.getContext());
					alertDialogBuilder.setTitle("Action wählen");
					alertDialogBuilder.setMessage("Portal als zerstört melden");
					alertDialogBuilder.setCancelable(true)
							.setPositiveButton("Dieses Portal", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									httpclient2 = new DefaultHttpClient();
									// The alarm id travels in the query string. The request runs
									// inside the click handler, and only an IOException is
									// reported to the user.
									httppost3 = new HttpPost("http://farmapi.example/_apis/_ingress/_api/delalarm.php?alarmid="+alarmidx);
									try {
										nameValuePairs2 = new ArrayList<NameValuePair>(1);
										nameValuePairs2.add(new BasicNameValuePair("alarmid", alarmidx));
										response2 = httpclient2.execute(httppost3);
									} catch (IOException e) {
										Toast.makeText(context, "Fehler beim Melden des Portals", Toast.LENGTH_LONG).show();
									}
								}
							})
							.setNegativeButton("Ups, falsch.",new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();

								}
							});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});

			// Hands the coordinates to a maps intent as the navigation destination.
			map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?daddr="+navgps));
					context.startActivity(intent);
				}
			});
		}
		catch (Exception e){

		}
		return rowView;
	}

	/**
	 * Same address assembly as the request adapter's version, but it checks its own isCancelled()
	 * instead of a static field, so it never depends on adresstask having been set.
	 */
	class getadresse extends AsyncTask<String, Void,  String> {
		TextView bmImage;
		static final String KEY_ITEM = "addressparts"; // parent node
		static final String KEY_NUMBER = "house_number";
		static final String KEY_ROAD = "road";
		static final String KEY_TOWN = "city";
		static final String KEY_TOWN2 = "town";
		static final String KEY_DISTRICT = "city_district";
		static final String KEY_NAME = "postcode";
		XMLParser parser = new XMLParser();

		public getadresse(TextView bmImage) {
			this.bmImage = bmImage;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... urls) {
			String adresse = null;
			try {
				if (isCancelled()) {
					return null;
				}

				String url_select = urls[0];
				String xml = parser.getXmlFromUrl(url_select);
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				// Later addressparts elements overwrite earlier ones, so the result comes from the
				// last element.
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					// The last part falls back in order: town when city is empty, city when
					// city_district is empty, otherwise city_district.
					if(parser.getValue(e, KEY_TOWN).isEmpty()) {
						adresse = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_TOWN2);
					} else {
						if(parser.getValue(e, KEY_DISTRICT).isEmpty()) {
							adresse = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_TOWN);
						} else {
							adresse = parser.getValue(e, KEY_ROAD) + " " + parser.getValue(e, KEY_NUMBER) + " " + parser.getValue(e, KEY_NAME) + " " + parser.getValue(e, KEY_DISTRICT);
						}
					}
				}
				return adresse;
			} catch (Exception e) {
				System.out.println("Adresstask Farmen : " + e);
			}
			return null;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bmImage.setText(result);
		}
	}

	/**
	 * Sorts descending: compare(2, 7) is positive, so 7 comes first.
	 */
	public class IntegerComparator implements Comparator<Integer> {
		public int compare(Integer o1, Integer o2) {
			return o2.compareTo(o1);
		}
	}
}
