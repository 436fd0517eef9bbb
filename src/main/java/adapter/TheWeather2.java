/*
 * Array adapter for a list whose rows are filled from parallel arrays indexed by position: title,
 * "lat,lng" text, time stamp and an optional fifth column. The ids array passed to super sets the
 * row count, and the other arrays are read at the same index. For each row with a comma in its
 * coordinates, a getadresse task reverse-geocodes them through a Nominatim XML lookup and writes
 * the address into the row when it finishes. Rows without a comma hide the address and both
 * buttons. The buttons open an Intel map or Maps directions URL built from the coordinates.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import helper.XMLParser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import px.achter.doodle.R;

/**
 * Rows of the Farmalarm list in Weather (filter 2), in the row layout of TheWeather: title,
 * address of the position, alarm time and the fifth column of the reply, with Intel and Maps
 * buttons in the details part.
 */
public class TheWeather2 extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] dbtitle;
	/**
	 * Coordinates as "lat,lng" text; spaces are stripped before use.
	 */
	private final String[] dblatlon;
	private final String[] dbstamp;
	/**
	 * Fifth column; it may be shorter than the ids, so each read is bounds-checked.
	 */
	private final String[] dblats;

	public TheWeather2(Activity context, String[] dbid, String[] dbtitle, String[] dblatlon, String[] dbstamp, String[] dblats) {
		// dbid decides the row count, so dbtitle, dblatlon and dbstamp need at least that many
		// entries.
		super(context, R.layout.list_weather, dbid);
		this.context = context;
		this.dbtitle = dbtitle;
		this.dblatlon = dblatlon;
		this.dbstamp = dbstamp;
		this.dblats = dblats;
	}

	/**
	 * Inflates a new row on every call instead of reusing view, so each row starts with fresh
	 * visibilities and gets its own address task.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		// Any exception here is swallowed, and the method returns whatever rowView holds at that
		// point: the passed-in view or the partly bound new row.
		try {
			LayoutInflater inflater = context.getLayoutInflater();
			Typeface type = Typeface.createFromAsset(context.getAssets(), "fonts/Coda.ttf");
			rowView = inflater.inflate(R.layout.list_weather, null, true);

			TextView xtitel = (TextView) rowView.findViewById(R.id.farmtitel_n);
			TextView xadresse = (TextView) rowView.findViewById(R.id.adresse_n);
			TextView xentfernung = (TextView) rowView.findViewById(R.id.entfernung);
			TextView xportale = (TextView) rowView.findViewById(R.id.portalanzahl_n);
			TextView xfarmupdate = (TextView) rowView.findViewById(R.id.farmupdate_n);
			Button intellinko = (Button) rowView.findViewById(R.id.intellinkopen);
			Button map = (Button) rowView.findViewById(R.id.map);
			// Row parts that this list does not use.
			rowView.findViewById(R.id.destroyed).setVisibility(View.GONE);
			rowView.findViewById(R.id.ismyfav).setVisibility(View.GONE);
			rowView.findViewById(R.id.update).setVisibility(View.GONE);
			rowView.findViewById(R.id.edit).setVisibility(View.GONE);

			xtitel.setTypeface(type);
			xadresse.setTypeface(type);
			xportale.setTypeface(type);
			xfarmupdate.setTypeface(type);
			xentfernung.setTypeface(type);

			xtitel.setText(dbtitle[position]);
			xtitel.setSelected(true);
			xfarmupdate.setText(dbstamp[position]);
			xportale.setText(position < dblats.length ? dblats[position] : "");
			// No distance is computed here, so a dash fills that field.
			xentfernung.setText("-");

			// With spaces removed, "52.5, 13.4" becomes "52.5,13.4". That text goes into the
			// lookup query and both button URLs.
			final String navgps = dblatlon[position].replace(" ", "");
			if (navgps.contains(",")) {
				// A limit of -1 keeps empty trailing parts, so "52.5," gives ["52.5", ""] and an
				// empty lon value.
				String[] separated2 = navgps.split("[,]", -1);
				String urltoparse = "http://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&lat=" + separated2[0] + "&lon=" + separated2[1];
				// One task per bound row, holding the address view it will write to.
				new getadresse(xadresse).execute(urltoparse);
			} else {
				xadresse.setVisibility(View.GONE);
				intellinko.setVisibility(View.GONE);
				map.setVisibility(View.GONE);
			}

			intellinko.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// navgps is final so the listener can capture it; rows without a comma have
					// these buttons hidden.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.ingress.com/intel?ll=" + navgps + "&z=14"));
					intent.addCategory(Intent.CATEGORY_BROWSABLE);
					context.startActivity(intent);
				}
			});
			map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=" + navgps));
					context.startActivity(intent);
				}
			});
		} catch (Exception e) {
		}
		return rowView;
	}

	/**
	 * Reverse geocoding off the main thread: it fetches and parses the XML in doInBackground, then
	 * sets the text in onPostExecute.
	 */
	class getadresse extends AsyncTask<String, Void, String> {
		TextView bmImage;
		XMLParser parser = new XMLParser();

		public getadresse(TextView bmImage) {
			this.bmImage = bmImage;
		}

		protected String doInBackground(String... urls) {
			// Stays null when the fetch or parse fails or no addressparts element exists; a
			// TextView shows null text as empty.
			String adresse = null;
			try {
				Document doc = parser.getDomElement(parser.getXmlFromUrl(urls[0]));
				NodeList nl = doc.getElementsByTagName("addressparts");
				// When there are several addressparts elements, the last one wins.
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					// The locality falls back from city_district to city to town, keeping the
					// first one that is not empty.
					String town = parser.getValue(e, "city_district");
					if (town.isEmpty()) {
						town = parser.getValue(e, "city");
					}
					if (town.isEmpty()) {
						town = parser.getValue(e, "town");
					}
					// Road, house number, postcode and locality are joined by single spaces, for
					// example "Hauptstr 5 10115 Mitte".
					adresse = parser.getValue(e, "road") + " " + parser.getValue(e, "house_number") + " " + parser.getValue(e, "postcode") + " " + town;
				}
			} catch (Exception e) {
				System.out.println("Adresstask Farmalarm : " + e);
			}
			return adresse;
		}

		protected void onPostExecute(String result) {
			// Runs on the main thread and writes the result, or null, into the captured view.
			bmImage.setText(result);
		}
	}
}
