/*
 * Binds a set of parallel per-farm string arrays to list rows, one row per entry of farmid. Each
 * row shows the farm's title, portal count, last update time, faction icon, level badge, distance
 * from the user's position and an address fetched in the background by reverse-geocoding the
 * coordinates taken from the farm's intel link. Row buttons open the intel link, start navigation
 * to the coordinates, open an AddFarm fragment with the farm's fields packed into one
 * semicolon-separated string, or toggle the farm as a favorite. A toggle changes the Parse push
 * subscriptions at once, then posts to a server in an AsyncTask. The favorites are a
 * comma-separated id string kept in favs; a server reply other than "none" replaces it, and
 * getView writes it to the "myfavs" preference each time a row is bound.
 */
package adapter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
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

import com.parse.PushService;

import helper.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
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
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pages.AddFarm;

import px.achter.doodle.GooglePlus;
import px.achter.doodle.R;

/**
 * Every array passed in must have at least as many elements as farmid, because getView indexes
 * each of them by the same list position.
 */
public class Farmen extends ArrayAdapter<String> {
	private final Activity context;
	private final String[] farmlevel_n;
	private final String[] farmtitel_n;
	private final String[] farmid_n;
	private final String[] farmupdate_n;
	private final String[] portalanzahl_n;
	private final String[] portalmelder_n;
	private final String[] lastupdate_n;
	private final String[] faction_n;
	private final String filter;
	private final String[] intel_n;
	private final double lat;
	private final double lng;
	/**
	 * Not final because updatesend overwrites it with the favorites list the server returns, so
	 * later rows and clicks see the new list.
	 */
	private String favs;
	private final String[] farmart;
	private final String[] walk;
	private final String[] auto;
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	/**
	 * Static, so it holds the most recently started favorite update from any instance;
	 * updatefav.doInBackground checks cancellation through this field rather than through itself.
	 */
	public static AsyncTask<String, Void, String> updatetask = null;
	public AsyncTask<String, Integer, String> getfarmentask;
	/**
	 * Static and replaced each time a row with coordinates is bound, so it refers only to the
	 * latest address lookup; getadresse.doInBackground checks cancellation through it.
	 */
	public static AsyncTask<String, Void, String> adresstask = null;

	public Farmen(Activity context, String[] farmlevel, String[] farmtitel,
			String[] farmid, String[] farmupdate, String[] portalanzahl,
			String[] portalmelder, String[] lastupdate, String[] faction,
			String filter, String[] intel, double lat, double lng,
			String myfavorits, String[] ort, String[] walk, String[] auto) {
		// farmid is the backing list, so the row count is farmid.length and position always
		// indexes that array.
		super(context, R.layout.list_farmen, farmid);
		this.context = context;
		this.farmlevel_n = farmlevel;
		this.farmtitel_n = farmtitel;
		this.farmid_n = farmid;
		this.farmupdate_n = farmupdate;
		this.portalanzahl_n = portalanzahl;
		this.portalmelder_n = portalmelder;
		this.lastupdate_n = lastupdate;
		this.faction_n = faction;
		this.filter = filter;
		this.intel_n = intel;
		this.lat = lat;
		this.lng = lng;
		this.favs = myfavorits;
		this.farmart = ort;
		this.walk = walk;
		this.auto = auto;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		try {
			globalsp = PreferenceManager.getDefaultSharedPreferences(context);
			globaleditor = globalsp.edit();
			LayoutInflater inflater = context.getLayoutInflater();
			Typeface type = Typeface.createFromAsset(context.getAssets(),
					"fonts/Coda.ttf");
			rowView = inflater.inflate(R.layout.list_farmen, null, true);
			RelativeLayout layout = (RelativeLayout) rowView
					.findViewById(R.id.thelist);
			TextView xtitel = (TextView) rowView
					.findViewById(R.id.farmtitel_n);
			TextView xadresse = (TextView) rowView
					.findViewById(R.id.adresse_n);
			TextView xentfernung = (TextView) rowView
					.findViewById(R.id.entfernung);
			TextView xportale = (TextView) rowView
					.findViewById(R.id.portalanzahl_n);
			ImageView xlevel = (ImageView) rowView
					.findViewById(R.id.farmlevel_n);
			ImageView xfaction = (ImageView) rowView
					.findViewById(R.id.factionicon);
			final Button intellinko = (Button) rowView
					.findViewById(R.id.intellinkopen);
			final Button ismyfav = (Button) rowView.findViewById(R.id.ismyfav);

			// A missing "rechte" preference yields -1 and hides the favorite button; a non-numeric
			// value throws NumberFormatException, which the catch below turns into returning the
			// partly filled row.
			int rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));

			if (rechteint < 3) {
				ismyfav.setVisibility(View.GONE);
			}
			Button map = (Button) rowView.findViewById(R.id.map);
			final Button button = (Button) rowView.findViewById(R.id.update);
			Button edit = (Button) rowView.findViewById(R.id.edit);

			TextView xfarmupdate = (TextView) rowView
					.findViewById(R.id.farmupdate_n);
			RelativeLayout xlist = (RelativeLayout) rowView
					.findViewById(R.id.thelist);
			xtitel.setTypeface(type);
			xadresse.setTypeface(type);
			xportale.setTypeface(type);
			xfarmupdate.setTypeface(type);
			xentfernung.setTypeface(type);

			favs.split(",");
			final SharedPreferences globalsp = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor globaleditor = globalsp.edit();
			// The current favorites string is persisted on every bind, so a list received from the
			// server in updatesend reaches the preference the next time any row is drawn.
			globaleditor.putString("myfavs", favs).commit();

			// The id is trimmed but the entries of favs are not, so the list must hold ids without
			// spaces around the commas to match; for example "12,13" matches id " 13 ", but "12,
			// 13" does not.
			if ((Arrays.asList(favs.split(","))).contains(farmid_n[position]
					.trim())) {
				ismyfav.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.icon_farm_myfav, 0, 0, 0);
			}

			xtitel.setText(farmtitel_n[position]);

			xportale.setText("Portale: " + "ca. " + portalanzahl_n[position]);
			// Expects lastupdate in the layout YYYY-MM-DD hh:mm..., at least 16 characters, and
			// reorders it to "hh:mm Uhr am DD.MM.YYYY"; a shorter value throws
			// StringIndexOutOfBoundsException, which the catch below handles.
			xfarmupdate
					.setText(lastupdate_n[position].substring(11, 16)
							+ " Uhr am "
							+ lastupdate_n[position].substring(8, 10) + "."
							+ lastupdate_n[position].substring(5, 7) + "."
							+ lastupdate_n[position].substring(0, 4));

			String intellinkx = intel_n[position];
			// The limit -1 keeps trailing empty strings, and separated[1] is the text between the
			// first and second '='; a link with no '=' gives a one-element array and fails at the
			// gps extraction below.
			String[] separated = intellinkx.split("[=]", -1);

			// Faction "1" selects one icon and any other value selects the other; either one is
			// decoded at full size and then scaled to half its width and height.
			if (faction_n[position].equalsIgnoreCase("1")) {

				Bitmap bMap = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_enl);

				Bitmap bMapScaled = Bitmap.createScaledBitmap(bMap,
						bMap.getWidth() / 2, bMap.getHeight() / 2, true);

				xfaction.setImageBitmap(bMapScaled);
			} else {

				Bitmap bMap2 = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_res);

				Bitmap bMapScaled2 = Bitmap.createScaledBitmap(bMap2,
						bMap2.getWidth() / 2, bMap2.getHeight() / 2, true);

				xfaction.setImageBitmap(bMapScaled2);
			}

			// The level branches for "0" to "8" differ only in the drawable. Each draws a grey
			// rounded rectangle inset 10 px on a transparent canvas, then draws the badge with
			// SRC_IN so only the badge pixels inside that shape remain. For a 100 px wide badge
			// the rect is 10..90 and the corner radius is 50. Any other level leaves the ImageView
			// as the layout set it.
			if (farmlevel_n[position].equalsIgnoreCase("0")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_blank);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();
				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);
				final RectF rectF = new RectF(rect);
				// Integer division happens before the float conversion, so a 101 px wide bitmap
				// gives a radius of 50, not 50.5.
				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				// Clears the new bitmap to fully transparent, so everything outside the rounded
				// shape stays see-through after compositing.
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);
				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				// SRC_IN keeps source pixels only where the destination already has alpha, so the
				// grey shape acts purely as a mask and its colour does not show.
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("1")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_1);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("2")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_2);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("3")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_3);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("4")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_4);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("5")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_5);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("6")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_6);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("7")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_7);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			} else if (farmlevel_n[position].equalsIgnoreCase("8")) {

				Bitmap b = BitmapFactory.decodeResource(
						context.getResources(), R.drawable.icon_level_8);

				Bitmap output = Bitmap.createBitmap(b.getWidth(),
						b.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);

				final Paint paint = new Paint();

				final Rect rect = new Rect(10, 10, b.getWidth() - 10,
						b.getHeight() - 10);

				final RectF rectF = new RectF(rect);

				final float roundPx = b.getWidth() / 2;

				paint.setAntiAlias(true);
				canvas.drawARGB(0, 0, 0, 0);
				paint.setColor(0xff424242);

				canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(b, rect, rect, paint);

				xlevel.setImageBitmap(output);
			}

			// The row is inflated fresh on every call, so this highlight for level 8 with faction
			// "1" never carries over to another row and needs no reset.
			if (farmlevel_n[position].equalsIgnoreCase("8")
					&& faction_n[position].equalsIgnoreCase("1")) {
				xlist.setBackgroundColor(Color.parseColor("#eef6e4"));
			}

			xtitel.setSelected(true);

			// Removing spaces and "&z" isolates the coordinates; for example a link ending in
			// "ll=52.5,13.4&z=17" gives separated[1] "52.5,13.4&z" and then "52.5,13.4".
			String gps = separated[1];
			gps = gps.replace(" ", "");
			gps = gps.replace("&z", "");
			final String navgps = gps;
			// Without coordinates the address line and the intel button are hidden, and no
			// distance is computed, so the distance view keeps its layout text.
			if (gps.length() > 0) {
				// The first element is read as latitude and the second as longitude; a value with
				// no comma throws ArrayIndexOutOfBoundsException, which the outer catch handles.
				String[] sepgps = gps.split("[,]", -1);
				// Builds a reverse-geocoding request that asks for XML for these coordinates;
				// getadresse reads its addressparts element.
				String urltoparse = "https://open.mapquestapi.com/nominatim/v1/reverse.php?key=YOUR_MAPQUEST_KEY&format=xml&json_callback=renderExampleThreeResults"
						+ "&lat=" + sepgps[0] + "&lon=" + sepgps[1];
				urltoparse = urltoparse.replace(" ", "");
				urltoparse = urltoparse.replace("&z", "");
				// mean earth radius in km
				double ER = 6371.0;
				// Double.valueOf throws NumberFormatException on text that is not a number, which
				// ends binding through the outer catch.
				double latx = Double.valueOf(sepgps[0].trim());
				double lngx = Double.valueOf(sepgps[1].trim());

			    // haversine distance between the user and the farm
			    double dlong = Math.toRadians(lngx - lng);
			    double dlat = Math.toRadians(latx - lat);

			    double a = Math.sin(dlat / 2) * Math.sin(dlat / 2) + Math.cos(Math.toRadians(lat)) *
			            Math.cos(Math.toRadians(latx)) * Math.sin(dlong / 2) * Math.sin(dlong / 2);

			    // c is the central angle in radians, so multiplying by the radius gives
			    // kilometres; a central angle of 0.01 rad is about 63.7 km.
			    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
			    double dist = ER * c;
			    // Under 1 km the value is shown in whole metres, otherwise in km with one decimal;
			    // 0.4567 km becomes "457 m" and 12.34 km becomes "12.3 km".
			    if (dist < 1){
			    	dist = dist * 1000;
					DecimalFormat df = new DecimalFormat("####0");
					xentfernung.setText(df.format(dist) + " m");	
			    }else{
					DecimalFormat df = new DecimalFormat("####0.0");
					xentfernung.setText(df.format(dist) + " km");
			    }
				
				// One lookup starts per bound row, and the result is written to this row's address
				// view when it finishes.
				adresstask = new getadresse(xadresse);
				adresstask.execute(urltoparse);
			} else {
				xadresse.setVisibility(View.GONE);
				intellinko.setVisibility(View.GONE);
			}

			// position is captured as final, so the click reads the intel link of this row at
			// click time.
			intellinko.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent();
					i.setAction(Intent.ACTION_VIEW);
					i.addCategory(Intent.CATEGORY_BROWSABLE);
					i.setData(Uri.parse(intel_n[position]));
					context.startActivity(i);
				}
			});

			map.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// navgps holds the cleaned "lat,lng" text and is sent as the destination; the
					// map button stays visible even when the coordinates are empty.
					Intent navi = new Intent(Intent.ACTION_VIEW,
							Uri.parse("http://maps.google.com/maps?" + "daddr="
									+ navgps));
					context.startActivity(navi);
				}
			});

			edit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Repeats the coordinate extraction from getView, because only navgps and not
					// the raw pieces is kept for listeners.
					String xintel = intel_n[position];
					String[] separated = xintel.split("[=]", -1);
					String gps = separated[1];
					gps = gps.replace(" ", "");
					gps = gps.replace("&z", "");

					// The field order is id;title;portals;gps;farmart;auto;walk, and AddFarm must
					// read it in that order; a semicolon inside the title would shift every later
					// field.
					String xtrans = farmid_n[position].trim() + ";"
							+ farmtitel_n[position].trim() + ";"
							+ portalanzahl_n[position].trim() + ";" + gps + ";"
							+ farmart[position] + ";" + auto[position] + ";"
							+ walk[position];
					
					// The cast needs the hosting Activity to be a FragmentActivity; otherwise this
					// click throws ClassCastException, which is not caught here.
					android.support.v4.app.FragmentManager fm = ((FragmentActivity) context)
							.getSupportFragmentManager();
					FragmentTransaction t = fm
							.beginTransaction();

					Fragment mFrag = new AddFarm();
					Bundle data = new Bundle();
					data.putString("transdata", xtrans);
					mFrag.setArguments(data);
					// add, rather than replace, keeps the current screen under the form, and
					// addToBackStack lets Back remove the form again.
					t.add(R.id.container, mFrag);

					t.addToBackStack(null);

					t.commit();
				}
			});

			ismyfav.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String gastturfwas = globalsp.getString("gastturf", "-1");
					
					// Farms with farmart "2" are refused as favorites with a toast, and no
					// subscription or server call happens.
					if(farmart[position].equals("2")){
						Toast.makeText(context, "Dies ist eine Tempor\u00e4re Farm und kann nicht als Favorit gew\u00e4hlt werden." , Toast.LENGTH_LONG).show();
					}else{
						boolean prestatx;
						// prestatx records whether the farm was a favorite before the click. An
						// existing favorite is unsubscribed from both its "f8_" and "f7_"
						// channels. A new favorite is subscribed only to the channels whose
						// "favis8" or "favis7" preference is on. The subscriptions change before
						// the server confirms anything.
						if ((Arrays.asList(favs.split(",")))
								.contains(farmid_n[position].trim())) {
							prestatx = true;
							PushService.unsubscribe(context, "f8_" + farmid_n[position].trim());
							PushService.unsubscribe(context, "f7_" + farmid_n[position].trim());
						}else{
							prestatx = false;
							if(globalsp.getBoolean("favis8", false)){
								PushService.subscribe(context, "f8_" + farmid_n[position].trim(),
										GooglePlus.class);
							}
							if(globalsp.getBoolean("favis7", false)){
								PushService.subscribe(context, "f7_" + farmid_n[position].trim(),
										GooglePlus.class);
							}
						}

						System.out.println("Exception wrp: " + prestatx);
						// The clicked view is passed so the task can swap its icon; the task posts
						// the farm id to the server.
						updatetask = new updatefav(position, v, prestatx);
						updatetask.execute(farmid_n[position]);
					}

				}
			});
			return rowView;

		} catch (Exception e) {
			// The log line names the row's intel link.
			System.out.println("Exception Farmlist:" + intel_n[position] + "  " + farmtitel_n[position] + e.getMessage());
			// rowView is the freshly inflated row if inflation succeeded, so a failure shows a
			// partly filled row rather than none.
			return rowView;
		}

	}

	/**
	 * Runs one favorite toggle: shows a progress icon on the button, posts through updatesend off
	 * the UI thread, then shows a toast.
	 */
	public class updatefav extends AsyncTask<String, Void, String> {
		HttpResponse response;
		int posit;
		View newv;
		Button ismy;
		String newfav;
		boolean prestatis;

		public updatefav(int position, View v, boolean prestat) {
			posit = position;
			newv = v;
			// v is the clicked favorite button itself, and findViewById checks the view's own id
			// first, so ismy is that same button.
			ismy = (Button) newv.findViewById(R.id.ismyfav);
			prestatis = prestat;
		}

		@Override
		protected void onPreExecute() {

			// onPostExecute does not change this icon, so the row keeps the progress icon until
			// the list is rebuilt, which the toast asks the user to do.
			ismy.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_farm_updateing, 0, 0, 0);
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String farmid = params[0];
				// Checks the static field, so it reflects cancellation of the latest started
				// update task.
				if (!updatetask.isCancelled()) {
					result = updatesend(farmid, posit);
				}
			} catch (Exception e) {
				System.out.println("Exception : " + e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != "none") {
					Toast.makeText(
							context,
							"Farmstatus wurde ge\u00e4ndert. Farm\u00fcbersicht neu laden um die \u00c4nderungen zu sehen.",
							Toast.LENGTH_LONG).show();
				}
			} catch (Exception e) {
				System.out.println("Exception to FAVORIT: " + e.getMessage());
			}
		}
	}

	/**
	 * Posts the farm id, the current favorites and three stored credentials as form fields, and
	 * returns the response body on HTTP 200. It returns "none" on a "none" reply, a non-200 status
	 * or any exception. A body other than "none" also replaces favs.
	 */
	private String updatesend(String farmid, int posit) {
		String ausgabe = null;
		// Allows network access on whichever thread calls this; it is called from doInBackground,
		// off the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		try {
			HttpParams httpParams = new BasicHttpParams();
			// Waits at most 10 s for a pooled connection, then 50 s each for connecting and for
			// socket reads.
			ConnManagerParams.setTimeout(httpParams, 10000);

			int timeoutConnection = 50000;
			HttpConnectionParams.setConnectionTimeout(httpParams,
					timeoutConnection);

			int timeoutSocket = 50000;
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);

			HttpClient httpclient = new DefaultHttpClient(httpParams);
			HttpPost httppost = new HttpPost(
					"https://farmapi.example/_apis/_ingress/_api/_3lev8/3_update_favs.php");
			// The capacity of 5 matches the five form fields added below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);

			SharedPreferences globalsp = PreferenceManager
					.getDefaultSharedPreferences(context);

			// A missing preference sends the literal "failed" instead of a value, so the request
			// is still made.
			String gid = globalsp.getString("gid", "failed");
			String userkey = globalsp.getString("keycode", "failed");
			nameValuePairs.add(new BasicNameValuePair("gid", gid));
			nameValuePairs.add(new BasicNameValuePair("userkey", userkey));
			nameValuePairs.add(new BasicNameValuePair("farmid", farmid.trim()));
			nameValuePairs.add(new BasicNameValuePair("cufavs", favs.trim()));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();

			Log.w("HTTP2:", " " + statusLine);
			// A non-200 status closes the body and throws IOException, which the IOException catch
			// below turns into "none".
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// The body is buffered, so it can be written out here and read again below.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				response.getEntity().writeTo(out);
				out.close();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// The reply of this one POST is read as text.
				String response2 = responseHandler.handleResponse(response);
				// The literal reply "none", compared ignoring case, leaves favs unchanged.
				if (response2.equalsIgnoreCase("none")) {

					ausgabe = "none";
				} else {
					ausgabe = response2;
					// From here on every bound row and every favorite click uses the server's
					// list, and the next getView stores it under "myfavs".
					favs = ausgabe;
					System.out.println("Exception wrp: " + ausgabe);
				}
			} else {
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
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
	 * Orders integers in descending order: compare(1, 2) returns a positive value, so 2 sorts
	 * before 1.
	 */
	public class IntegerComparator implements Comparator<Integer> {

		@Override
		public int compare(Integer obj1, Integer obj2) {

			return obj2.compareTo(obj1);
		}
	}



	/**
	 * Fetches the reverse-geocoding XML for one URL off the UI thread, builds a one-line address
	 * from the addressparts element, and writes it into the TextView given at construction.
	 */
	class getadresse extends AsyncTask<String, Void, String> {
		XMLParser parser = new XMLParser();
		TextView bmImage;
		static final String KEY_ROAD = "road";
		static final String KEY_NUMBER = "house_number";
		static final String KEY_NAME = "postcode";
		static final String KEY_TOWN = "city";
		static final String KEY_TOWN2 = "town";
		static final String KEY_DISTRICT = "city_district";
		static final String KEY_ITEM = "addressparts";

		public getadresse(TextView bmImage) {
			this.bmImage = bmImage;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			try {
				String url_select = null;
				// Reads the static adresstask, so only cancellation of the most recently started
				// lookup is seen here.
				if (adresstask.isCancelled()) {
					return null;
				} else {
					url_select = args[0];
					String xml = parser.getXmlFromUrl(url_select); // getting
																	// XML from
																	// URL
					Document doc = parser.getDomElement(xml);
					String address = null;
					// If the reply holds several addressparts elements the last one wins; with
					// none, address stays null and the view is cleared.
					NodeList nl = doc.getElementsByTagName(KEY_ITEM);
					// looping through all item nodes <addressparts>
					for (int i = 0; i < nl.getLength(); i++) {
						Element e = (Element) nl.item(i);
						// Each branch gives road, house number and postcode, followed by a place
						// name. If there is no city, town is used. If there is a city but no
						// district, city is used. If both are present, the district is used
						// instead of the city.
						if (parser.getValue(e, KEY_TOWN).isEmpty()) {
							address = parser.getValue(e, KEY_ROAD) + " "
									+ parser.getValue(e, KEY_NUMBER) + " "
									+ parser.getValue(e, KEY_NAME) + " "
									+ parser.getValue(e, KEY_TOWN2);
						} else if (parser.getValue(e, KEY_DISTRICT).isEmpty()) {
							address = parser.getValue(e, KEY_ROAD) + " "
									+ parser.getValue(e, KEY_NUMBER) + " "
									+ parser.getValue(e, KEY_NAME) + " "
									+ parser.getValue(e, KEY_TOWN);
						} else {
							address = parser.getValue(e, KEY_ROAD) + " "
									+ parser.getValue(e, KEY_NUMBER) + " "
									+ parser.getValue(e, KEY_NAME) + " "
									+ parser.getValue(e, KEY_DISTRICT);
						}
					}

					return address;
				}
			} catch (Exception e) {
				System.out.println("Adresstask Farmen : " + e);
			}
			// Any failure returns null, which onPostExecute passes to setText, leaving the address
			// line empty.
			return null;
		}

		@Override
		protected void onPostExecute(String results) {
			super.onPostExecute(results);
			// Runs on the UI thread and writes to the TextView captured when the row was bound.
			bmImage.setText(results);
		}
	}
}
