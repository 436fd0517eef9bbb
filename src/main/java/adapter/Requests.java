/*
 * Renders a list of account requests and sends a farm-status update to a web API. The constructor
 * takes parallel string arrays, one per field, all indexed by list position. getView reads one
 * index across every array to fill a row and picks the message text from the code and verify
 * flags. updatefav runs updatesend off the UI thread, and that method posts credentials from the
 * default shared preferences. getadresse turns reverse-geocoding XML into a one-line address for a
 * TextView, and stops early when the static adresstask is cancelled.
 */
package adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.StrictMode;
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

import helper.ImageLoader;
import helper.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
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

import px.achter.doodle.R;

public class Requests extends ArrayAdapter<String> {
	/**
	 * Static, so it is shared by every adapter instance; updatefav checks it for cancellation
	 * before sending, so it must hold the running task.
	 */
	public static AsyncTask<String, Void, String> updatetask = null;
	public AsyncTask<String, Integer, String> getfarmentask;
	/**
	 * Static and read by getadresse.doInBackground; if it is still null there, the cancellation
	 * check throws, the exception is caught and the task yields null.
	 */
	public static AsyncTask<String, Void, String> adresstask = null;
	/**
	 * Replaced on every getView call, so each row gets its own loader instance.
	 */
	ImageLoader imgLoader;

	private final Activity context;
	/**
	 * The arrays from dbid onward are parallel: the element at one position in each describes the
	 * same request, so they all need at least as many entries as dbid.
	 */
	String[] dbid;
	String[] dbgmail;
	String[] dbingame;
	String[] dblevel;
	String[] dbcode;
	String[] dbregister;
	String[] dbimgurl;
	String[] dbhometown;
	String[] dbverify;
	String[] dbby;


	/**
	 * The list size comes from dbid alone, which is passed to ArrayAdapter; every other array is
	 * only read by index.
	 */
	public Requests(Activity context, String[] dbid, String[] dbhometown, String[] dbgmail,  String[] dblevel,  String[] dbcode, String[] dbregister, String[] dbimgurl, String[] dbingame, String[] dbverify, String[] dbby) {
		super(context, R.layout.list_requests, dbid);

		this.context = context;
		this.dbid = dbid;
		this.dbhometown = dbhometown;
		this.dbgmail = dbgmail;
		this.dblevel = dblevel;
		this.dbcode = dbcode;
		this.dbregister = dbregister;
		this.dbimgurl = dbimgurl;
		this.dbingame = dbingame;
		this.dbverify = dbverify;
		this.dbby = dbby;

	}

	/**
	 * Inflates a new row on every call, even when a recycled view is passed in, so rows never
	 * carry state from an earlier position.
	 */
	public View getView(final int position, View view, ViewGroup parent) {
		View rowView = view;
		try{
			imgLoader = new ImageLoader(context);


			LayoutInflater inflater = context.getLayoutInflater();
			Typeface type = Typeface.createFromAsset(context.getAssets(),"fonts/Coda.ttf");
			rowView = inflater.inflate(R.layout.list_requests, null, true);
			RelativeLayout layout = (RelativeLayout) rowView.findViewById(R.id.thelist);

			final TextView xplayer = (TextView) rowView.findViewById(R.id.playername);
			TextView xplayercode = (TextView) rowView.findViewById(R.id.playercode);
			ImageView xplayericon = (ImageView) rowView.findViewById(R.id.playericon);

			TextView xplayerregister = (TextView) rowView.findViewById(R.id.playerregister);
			TextView view1 = (TextView) rowView.findViewById(R.id.textline1);
			TextView view2 = (TextView) rowView.findViewById(R.id.textline2);


			RelativeLayout layout1= (RelativeLayout) rowView.findViewById(R.id.thelist);

			xplayer.setTypeface(type);
			xplayercode.setTypeface(type);
			xplayerregister.setTypeface(type);


			SharedPreferences globalsp = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor globaleditor = globalsp.edit();

			xplayer.setText(dbingame[position]);
			xplayerregister.setText(dbregister[position]);
			// Code "1" takes priority over the verify flag. Otherwise verify "1" shows a
			// verification request, "3" shows an unlock request, and any other value falls back to
			// the unknown-request text.
			if(dbcode[position].equalsIgnoreCase("1")) {
				xplayercode.setText(dbingame[position]+" hat eine Reaktivierung seines Kontos beantragt");
			} else {
				if(dbverify[position].equalsIgnoreCase("1")) {
					xplayercode.setText(dbingame[position]+" hat eine Verifizierung beantragt. Genannter Bürge ist: "+dbby[position]);
				} else if(dbverify[position].equalsIgnoreCase("3")) {
					xplayercode.setText(dbingame[position]+" ist jetzt Level8 und möchte freigeschaltet werden. Genannter Bürge ist: "+dbby[position]);
				} else {
					xplayercode.setText(dbingame[position]+" Unbekannte Anfrage");
				}
			}


			// Drops the last two characters of the image URL and appends 300; for example, "abc12"
			// becomes "abc300". A URL shorter than two characters throws here, and the catch below
			// swallows it.
			String playerimg = dbimgurl[position].substring(0, dbimgurl[position].length() - 2)+(300);
			imgLoader.DisplayImage(playerimg, xplayericon);
		}
		catch (Exception e){

		}
		// If anything above throws, the row is returned as far as it got, or the passed-in view if
		// inflation itself failed.
		return rowView;
	}


	/**
	 * Returns the response body on HTTP 200. It returns "none" for a "none" body, for any other
	 * status and for any exception, so callers only ever compare against "none" or use the text.
	 */
	private String updatesend(String farmid, int posit) {
		String ausgabe = null;
		// Allows network access on whatever thread calls this, so StrictMode does not reject the
		// request on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		try {
			HttpParams httpParams = new BasicHttpParams();
			// The connection-manager wait is 10 s, while connect and socket read each allow 50 s,
			// so a slow server can hold the caller for close to two minutes.
			ConnManagerParams.setTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);
			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost httppost = new HttpPost("https://farmapi.example/_apis/_ingress/_api/_3lev8/3_update_favs.php");
			// Add your data
			List<NameValuePair> nameValuePairs2 = new ArrayList<NameValuePair>(4);
			SharedPreferences globalsp = PreferenceManager.getDefaultSharedPreferences(context);
			// Missing preferences are sent as the literal "failed" rather than left out, so the
			// server always receives all four fields.
			String gid = globalsp.getString("gid", "failed");
			String userkey = globalsp.getString("keycode", "failed");

			nameValuePairs2.add(new BasicNameValuePair("gid", gid));
			nameValuePairs2.add(new BasicNameValuePair("userkey", userkey));
			nameValuePairs2.add(new BasicNameValuePair("farmid", farmid.trim()));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs2.add(new BasicNameValuePair("dbkey", dbkey));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs2));

			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP2:", " "+statusLine);
			if(statusLine.getStatusCode() == HttpStatus.SC_OK){
				// The body is buffered because it is read twice, first into the throwaway stream
				// and then by BasicResponseHandler; an unbuffered stream would be empty on the
				// second read.
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response2 = responseHandler.handleResponse(response);
				if(response2.equalsIgnoreCase("none")) {
					// Assigning the literal makes the returned string the same interned object
					// that updatefav.onPostExecute compares with !=.
					ausgabe = "none";
				} else {
					ausgabe = response2;
					System.out.println("Exception wrp: " + ausgabe);
				}
			} else {
				//Closes the connection.
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				// A non-200 status is turned into an IOException so that it reaches the catch
				// below and yields "none".
				throw new IOException(statusLine.getReasonPhrase());
			}
		} catch (ClientProtocolException e) {
			Log.w("HTTP2:",e);
			ausgabe = "none";

		} catch (IOException e) {
			Log.w("HTTP3:",e);
			ausgabe = "none";
		}
		catch (Exception e) {
			Log.w("HTTP4:",e);
			ausgabe = "none";
		}
		return ausgabe;
	}

	/**
	 * Fetches reverse-geocoding XML from the given URL and writes the resulting address into the
	 * TextView passed to the constructor.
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

		/**
		 * Only urls[0] is used. Any parse or network exception is printed and ends in null.
		 */
		protected String doInBackground(String... urls) {
			String xml = null;
			String adresse = null;
			try {
				if (adresstask.isCancelled()) {
					return null;
				}

				String url_select = urls[0];
				xml = parser.getXmlFromUrl(url_select);
				Document doc = parser.getDomElement(xml);
				NodeList nl = doc.getElementsByTagName(KEY_ITEM);
				// Each addressparts element overwrites adresse, so only the last one in the
				// document counts.
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					// The last part is chosen in order: town when city is empty, city when
					// city_district is empty, otherwise city_district. For example, road "Main",
					// number "5", postcode "123" and city "X" with no district give "Main 5 123
					// X".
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

		/**
		 * Runs on the UI thread, so the TextView can be updated safely here.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			bmImage.setText(result);
		}
	}

	/**
	 * Reverses natural order: compare(3, 5) returns a positive number, so 5 sorts before 3.
	 */
	public class IntegerComparator implements Comparator<Integer> {
		public int compare(Integer o1, Integer o2) {
			return o2.compareTo(o1);
		}
	}

	/**
	 * Shows an updating icon on the row's favourite button, sends the farm id through updatesend,
	 * and shows a toast unless the result is the "none" literal.
	 */
	public class updatefav extends AsyncTask<String, Void,  String> {
		int posit;
		Button ismy;
		HttpResponse response;
		String newfav;
		View newv;

		boolean prestatis;

		/**
		 * The view passed in must contain R.id.ismyfav, or the later icon change fails with a null
		 * button.
		 */
		public updatefav(int position, View v, boolean prestat) {
			this.posit = position;
			this.newv = v;
			this.ismy = (Button)newv.findViewById(R.id.ismyfav);
			this.prestatis = prestat;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request, so the updating icon appears before the
			// network call starts.
			this.ismy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_farm_updateing, 0, 0, 0);
			super.onPreExecute();
		}


		@Override
		protected String doInBackground(String... params) {
			String result = null;
			try {
				String farmid = params[0];
				// Reads the static updatetask, so the caller has to assign this task to that field
				// before it runs.
				if(updatetask.isCancelled()){
					return null;
				}
				result = updatesend(farmid, this.posit);
			} catch (Exception e) {
				System.out.println("Exception : " + e);
			}
			return result;

		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try{
				// This is a reference comparison; it relies on updatesend returning the interned
				// "none" literal for every failure case.
				if (result != "none") {
					Toast.makeText(context, "Farmstatus wurde geändert. Farmübersicht neu laden um die Änderungen zu sehen.", Toast.LENGTH_LONG).show();
				}
			} catch (Exception e){
				System.out.println("Exception to FAVORIT: "+e.getMessage());
			}
		}
	}


}
