/*
 * Shows a map page in a WebView to users whose stored rights value is 1 or 2 and whose stored
 * hometown parses as an integer, and reveals the newturf layout to everyone else. onCreateView
 * reads the default SharedPreferences, picks the case and starts gettheturfs. That task's
 * background step calls geturlturf, which POSTs stored identifiers and returns either a URL or the
 * sentinel "none". onPostExecute passes a real URL to notconfirmed, which installs a WebViewClient
 * and loads it, and for "none" it only hides the progress header. onDestroy cancels the task held
 * in turftask.
 */
package pages;

import android.annotation.SuppressLint;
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
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

public class StartLL extends Fragment {

	public SharedPreferences globalsp;

	// private function global editor
	public SharedPreferences.Editor globaleditor;

	Context thiscontext;

	private TabActivity mClass;

	// Browseransicht
	private WebView webview;

	// verschiedene inits

	ScrollView mainscroll;

	RelativeLayout newturf;

	LinearLayout linlaHeaderProgress;

	private AsyncTask<String, Integer, String> turftask;

	// Funktiosvariablen
	private int rechteint;

	int newhometown;

	boolean validhometown;

	// Anzeige einfärben
	ProgressBar loadhome;
	ProgressBar loadaway;

	ImageView hometeamicon;
	ImageView awayteamicon;

	public static Fragment newInstance(Context context) {

		StartLL f = new StartLL();

		return f;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		// Kontext holen
		thiscontext = getActivity().getApplicationContext();

		// dynamic layout erstellen
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_startll, null);

		// permitAll lifts StrictMode's thread checks, including network and disk detection, on the
		// thread it is applied to; it takes effect only at setThreadPolicy further down.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		// Handle auf Sharedinstances
		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Unlike hometown below, the rights string is parsed outside any try block, so a
		// non-numeric "rechte" value ends onCreateView with NumberFormatException, while a missing
		// key yields -1, which the check at the end treats as no access.
		globaleditor = globalsp.edit();

		// Benutzerrechte
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));

		webview = (WebView) root.findViewById(R.id.webView1);

		// Hauptcontainerholen
		mainscroll = (ScrollView) root.findViewById(R.id.mainscroll);

		newturf = (RelativeLayout) root.findViewById(R.id.newturf);

		// Progress bar
		linlaHeaderProgress = (LinearLayout) root
				.findViewById(R.id.linlaHeaderProgress);

		// WebView initialisieren

		WebSettings settings = webview.getSettings();
		settings.setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		StrictMode.setThreadPolicy(policy);

		// The fragment object, and with it the turftask reference, is kept when the activity is
		// re-created, for example on rotation, but onCreateView still runs again and builds a
		// fresh view.
		setRetainInstance(true);

		// Heimatstadt aus den Preferences lesen
		try {
			// The default "-1" parses cleanly, so validhometown is true even when the key is
			// absent; only a non-numeric stored string makes it false.
			newhometown = Integer.parseInt(globalsp.getString("hometown", "-1"));
			validhometown = true;
		} catch (java.lang.NumberFormatException e) {
			validhometown = false;

		}

		// Example: rechte "2" with hometown "5" takes the else branch and loads the map; rechte
		// "0" or "3", or hometown "abc", shows the newturf layout instead.
		if (rechteint < 1 || rechteint > 2 || !validhometown) {
			newturf.setVisibility(View.VISIBLE);
		} else {
			// Beginnen etwas zu tun und zwar mittels asynchrem Task
			// anzurufen
			mainscroll.setVisibility(View.GONE);

			// Die URL der Turfkarte holen
			try {
				// The task is started without arguments, and its doInBackground ignores params.
				turftask = new gettheturfs().execute();
			} catch (Exception e) {
				Log.e("refresh", e.toString());
			}
		}

		return root;
	}

	// Turf-URL vom Server holen
	public String geturlturf() {

		// Runs on the AsyncTask worker thread, so the permissive policy is set again there.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		StrictMode.setThreadPolicy(policy);

		HttpParams myParams = new BasicHttpParams();
		HttpClient httpclient;
		String ausgabe = "none";

		try {
			// Waits up to 50 s to connect and 50 s between read packets, and up to 10 s for a
			// connection from the client's pool.
			HttpConnectionParams.setConnectionTimeout(myParams, 50000);
			HttpConnectionParams.setSoTimeout(myParams, 50000);
			ConnManagerParams.setTimeout(myParams, 10000);

			httpclient = new DefaultHttpClient(myParams);
			final HttpPost httppost = new HttpPost(
					"https://api.example/_apis/_ingress/_api/_3lev8/3_getturfurl.php");

			// Both gid and userid carry the stored "gid" value; when keys are missing, the literal
			// defaults "false" and "failed" are sent.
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
			// On 200 the first body is read into out and not used further; the same POST is then
			// sent again, and BasicResponseHandler returns that second body as a String.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();

				ResponseHandler<String> responseHandler = new BasicResponseHandler();

				String responseBody = httpclient.execute(httppost,
						responseHandler);

				// A body of "false", in any letter case, becomes the sentinel "none"; any other
				// text is returned as it is and treated as the map URL.
				if (responseBody.equalsIgnoreCase("false")) {
					ausgabe = "none";
				} else {

					ausgabe = responseBody;
				}
			} else {
				// Closes the connection.
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				// Closing the content stream releases the connection before the IOException is
				// thrown, and that exception is caught below.
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			// Every failure path collapses to "none", which onPostExecute reads as nothing to
			// show.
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
	 * Called from onPostExecute, so it runs on the UI thread, where WebView calls are made.
	 */
	private void notconfirmed(String result) {

		webview.setWebViewClient(new WebViewClient() {

			// Returning true after loadUrl keeps followed links inside this WebView.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// The isShown check makes the swap from progress header to WebView happen once;
				// later page loads leave the views as they are.
				if (linlaHeaderProgress.isShown()) {
					linlaHeaderProgress.setVisibility(View.GONE);

					webview.setVisibility(View.VISIBLE);
				}
			}

			public void onReceivedError(WebView v, int errorCode,
					String description, String url) {
				Toast.makeText(getActivity(), "Oh no! " + description,
						Toast.LENGTH_SHORT).show();
			}

		});

		// Karte über webview laden
		webview.loadUrl(result);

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

			// Cancellation is checked only before the request starts; a cancel during the HTTP
			// call does not stop it, but AsyncTask then calls onCancelled instead of
			// onPostExecute.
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

			if (!result.equals("none")) {

				notconfirmed(result);

			} else {
				linlaHeaderProgress.setVisibility(View.GONE);
			}

		}

	}

	@Override
	public void onDestroy() {

		// cancel AsyncTask
		if (turftask != null) {

			// cancel(true) also interrupts the worker thread, and because a cancelled task skips
			// onPostExecute, no views are touched after destruction.
			turftask.cancel(true);
			Log.i("turftask", "onDestroy");

		}

		super.onDestroy();
	}

}
