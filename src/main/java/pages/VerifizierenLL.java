/*
 * Collects a contact's in-game name and a six-character key, checks them locally, and sends them
 * with stored profile fields to a verification endpoint. The click listener set in onCreateView
 * validates both inputs, marks errors on the EditTexts, and on success starts updatetheplayer.
 * That task shows the progress header, calls updatedenplayer on a worker thread, and clears the
 * key field when the server did not answer "false". geturlturf and gettheturfs repeat StartLL's
 * map-URL request, and onDestroy cancels whichever of the two tasks has been started.
 */
package pages;

import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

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

public class VerifizierenLL extends Fragment {

	public SharedPreferences globalsp;

	// private function global editor
	public SharedPreferences.Editor globaleditor;

	Context thiscontext;

	private TabActivity mClass;

	// verschiedene inits
	ScrollView mainscroll;

	LinearLayout linlaHeaderProgress;
	private AsyncTask<String, Integer, String> turftask;
	private AsyncTask<String, Integer, Boolean> reactivetask;

	// Funktiosvariablen
	private int rechteint;

	int newhometown;

	boolean validhometown;

	// Anzeige einfärben
	ProgressBar loadhome;
	ProgressBar loadaway;

	ImageView hometeamicon;
	ImageView awayteamicon;

	//Eingabe
	EditText partner;
	EditText keycode;

	//Senden
	Button verifysend;

	public static Fragment newInstance(Context context) {

		VerifizierenLL f = new VerifizierenLL();

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		// Kontext holen
		thiscontext = getActivity().getApplicationContext();

		// dynamic layout erstellen
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_verifizierenll, null);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		// Handle auf Sharedinstances
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		globaleditor = globalsp.edit();

		// Benutzerrechte
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));

		// Hauptcontainerholen
		mainscroll = (ScrollView) root.findViewById(R.id.mainscroll);

		//Eingabefelder und Senden-Button
		partner = (EditText) root.findViewById(R.id.ingamecontact);
		keycode = (EditText) root.findViewById(R.id.kennwort);
		verifysend = (Button) root.findViewById(R.id.verifysend);

		// Progress bar
		linlaHeaderProgress = (LinearLayout) root
				.findViewById(R.id.linlaHeaderProgress);

		StrictMode.setThreadPolicy(policy);

		// Keeps this fragment instance, and its task references, across activity re-creation; the
		// view and the click listener are rebuilt each time onCreateView runs.
		setRetainInstance(true);

		//Action Sender
		verifysend.setOnClickListener(new View.OnClickListener() {
			// Both fields are checked on every click, so both error markers can appear at once.
			public void onClick(View v) {

				//Strings holen und prüfen

				String ppartner = partner.getText().toString().trim();
				String pkeycode = keycode.getText().toString().trim();
				// Rules on the trimmed contact name: fewer than 3 characters fails, and any inner
				// space fails. For example "ab" fails on length, "ab cd" fails on the space, and
				// "abc" passes and clears its error.
				boolean partnertrue, keytrue;

				//Kontaktperson prüfen, er darf keine Leerzeichen haben
				if (ppartner.length() < 3){

					partner.setError("Ingamename des Kontakts eingeben");
					partnertrue = false;

				}else{

					if (ppartner.contains(" ")) {
						partner.setError("Ingamename ist falsch");
						partnertrue = false;
					}else{
						partnertrue = true;
						partner.setError(null);
					}

				}

				//Den Key per Kennwort prüfen
				if (pkeycode.length() != 6){

					// The key must be exactly 6 characters after trimming, with any characters
					// allowed; "12345" and "1234567" are both rejected.
					keycode.setError("Key ist ungültig");
					keytrue = false;

				}else{

					keytrue = true;
					keycode.setError(null);
				}

				if (keytrue && partnertrue ) {
					keycode.setError(null);
					partner.setError(null);

					// Beginnen etwas zu tun und zwar mittels asynchrem Task
					// anzurufen
					try {
						// Each valid click creates and starts a new task and overwrites
						// reactivetask, so onDestroy can cancel only the most recent one.
						reactivetask = new updatetheplayer(ppartner, pkeycode).execute();
					} catch (Exception e) {
						Log.e("verify", e.toString());
					}
				}else{
					// Shown whenever at least one field failed, next to the field error markers
					// set above.
					Toast.makeText(getActivity(), "Eingaben prüfen", Toast.LENGTH_LONG).show();

				}

			}
		});

		return root;
	}

	// Turf-URL vom Server holen
	public String geturlturf() {

		// Same request and sentinel handling as StartLL.geturlturf: timeouts, four form fields, a
		// second POST for the body, and "none" on "false" or on any failure.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);

		HttpParams myParams = new BasicHttpParams();
		HttpClient httpclient;
		String ausgabe = "none";

		try {
			HttpConnectionParams.setConnectionTimeout(myParams, 50000);
			HttpConnectionParams.setSoTimeout(myParams, 50000);
			ConnManagerParams.setTimeout(myParams, 10000);

			httpclient = new DefaultHttpClient(myParams);
			final HttpPost httppost = new HttpPost(
					"https://api.example/_apis/_ingress/_api/_3lev8/3_getturfurl.php");

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			String googleid = globalsp.getString("gid", "false");

			nameValuePairs.add(new BasicNameValuePair("gid", googleid));
			nameValuePairs.add(new BasicNameValuePair("keycode",
					"API_KEYCHECK_CODE_PLACEHOLDER"));
			nameValuePairs.add(new BasicNameValuePair("userid", googleid));

			String dbkey = globalsp.getString("userkey", "failed");

			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				String responseBody = httpclient.execute(httppost,
						responseHandler);

				if (responseBody.equalsIgnoreCase("false")) {
					ausgabe = "none";
				} else {

					ausgabe = responseBody;
				}
			} else {
				// Closes the connection.
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe = "none";
			turftask.cancel(true);
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe = "none";
			turftask.cancel(true);
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			ausgabe = "none";
			turftask.cancel(true);
		}

		return ausgabe;

	}

	// Update meines Users
	private boolean updatedenplayer(String partnern, String coden) {

		// Builds five form fields from the inputs and from stored preferences, using the literal
		// defaults "anonymus" and "null" when keys are missing. The client is created with default
		// parameters, so the timeouts set in geturlturf do not apply here.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);
		String validuser = null;
		HttpClient httpclient;
		//Pflichtangaben der Function
		String ingame = null;
		String pgturf = null;
		String ausgabe = "none";
		boolean ausgabe1 = false;

		// Felder aus den Preferences lesen
		validuser = globalsp.getString("gid", "anonymus");
		ingame = globalsp.getString("ingame", "anonymus");
		pgturf = globalsp.getString("gastturf", "null");

		httpclient = new DefaultHttpClient();
		final HttpPost httppost;
		httppost = new HttpPost(
				"https://api.example/_apis/_ingress/_api/_3lev8/3_request_verify_player.php");

		try {

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
					5);

			nameValuePairs.add(new BasicNameValuePair("gid", validuser));
			nameValuePairs.add(new BasicNameValuePair("buergen", partnern));
			nameValuePairs.add(new BasicNameValuePair("verifykey", coden));
			nameValuePairs.add(new BasicNameValuePair("ingame", ingame));
			nameValuePairs.add(new BasicNameValuePair("turf", pgturf));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);

			StatusLine statusLine = response.getStatusLine();

			Log.w("HTTP2:", " " + statusLine);
			// On 200 the body is read once and decoded with the platform default charset through
			// ByteArrayOutputStream.toString.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();
				ausgabe = out.toString();

				// Only the body "false", in any letter case, counts as failure; any other body,
				// including an empty one, returns true. Example: "FALSE" gives false and "ok"
				// gives true.
				if(ausgabe.equalsIgnoreCase("false")){
					ausgabe1 = false;

				}else {

					ausgabe1 = true;
					// Rückmeldung im Logcat
					System.out.println("Exception : " + ausgabe);
				}

			} else {
				// Closes the connection.
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				// Non-200 responses release the connection and are turned into an IOException, so
				// they end as false through the catch blocks.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			Log.w("HTTP2:", e);
			ausgabe1 = false;
		} catch (IOException e) {
			Log.w("HTTP3:", e);
			ausgabe1 = false;
		} catch (Exception e) {
			Log.w("HTTP4:", e);
			ausgabe1 = false;
		}

		return ausgabe1;

	}

	// Extending Async Task
	public class gettheturfs extends AsyncTask<String, Integer, String> {

		HttpResponse response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			// As in StartLL, cancellation is checked once before the request begins.
			if (!isCancelled()) {

				return geturlturf();

			}
			return null;
		}

		@Override
		protected void onCancelled() {
			Log.i("Admintask", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result == "false") {
				linlaHeaderProgress.setVisibility(View.GONE);
			}

		}

	}

	// Extending Async Task
	public class updatetheplayer extends AsyncTask<String, Integer, Boolean> {

		HttpResponse response;

		String partnern;
		String coden;

		/**
		 * The trimmed inputs are captured when the click happens, so editing the fields afterwards
		 * does not change the request; execute() passes no params.
		 */
		public updatetheplayer(String ppartner, String pkeycode) {
			//Ausführender Construktor, welcher Übergebene Daten in globale Variable speichert
			partnern = ppartner;
			coden = pkeycode;

		}

		@Override
		protected void onPreExecute() {

			// Runs on the UI thread before the background work; onPostExecute hides the header
			// again whatever the result.
			linlaHeaderProgress.setVisibility(View.VISIBLE);
			super.onPreExecute();

		}

		@Override
		protected Boolean doInBackground(String... params) {

			// Returns false without contacting the server when the task was cancelled before it
			// started.
			if (!isCancelled()) {

				//Die Daten werden nun einfach übergeben am Update
				return updatedenplayer(partnern, coden);

			}
			return false;
		}

		@Override
		protected void onCancelled() {
			Log.i("Update", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			//Bei Erfolg das Eingabefeld für den Key zurücksetzen
			if (result) {
				// Only the key field is cleared on success; the contact name stays so the user can
				// see what was sent.
				keycode.setText("");

			}
			linlaHeaderProgress.setVisibility(View.GONE);

		}

	}


	@Override
	public void onDestroy() {

		// cancel AsyncTask
		if (turftask != null) {

			// cancel(true) interrupts the worker thread, and a cancelled task skips onPostExecute,
			// so no views are updated after destruction.
			turftask.cancel(true);
			Log.i("turftask", "onDestroy");

		}

		// cancel AsyncTask
		if (reactivetask != null) {

			reactivetask.cancel(true);
			Log.i("reactivetask", "onDestroy");

		}

		super.onDestroy();
	}

}
