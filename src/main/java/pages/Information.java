/*
 * When the stored hometown preference parses as an integer, fetches a turf URL from the backend in
 * a background task. If the lookup yields nothing, it hides the header progress view. onCreateView
 * reads the settings, sets up the views and starts gettheturfs. Its doInBackground calls
 * geturlturf, which posts the stored Google id and keys as form fields and returns the response
 * body or "none". The running task is kept in turftask so onDestroy can cancel it.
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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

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

public class Information extends Fragment {

	Context thiscontext;
	ImageView hometeamicon, awayteamicon;
	private int rechteint;
	/**
	 * Set by the hometown parse in onCreateView; only when it is true is the fetch started.
	 */
	boolean validhometown;

	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;
	int newhometown;

	LinearLayout linlaHeaderProgress;
	ScrollView mainscroll;

	private AsyncTask<String, Integer, String> turftask;
	private TabActivity mClass;

	public Information() {
	}

	public static Fragment newInstance(Context context) {
		Information f = new Information();

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		thiscontext = getActivity().getApplicationContext();

		// Inflate the layout for this fragment
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_information, null);

		// A policy that allows every operation, including network access; it is applied to the UI
		// thread further down.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();

		globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		globaleditor = globalsp.edit();

		// The stored "rechte" value must be an integer string; the default "-1" gives -1.
		rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));

		setRetainInstance(true);
		setHasOptionsMenu(true);

		// Each call resets the static counter and asks the activity to rebuild its options menu,
		// so the fragment must already be attached.
		setNotifCount(0);
		setNotifCount(0);
		mainscroll = (ScrollView) root.findViewById(R.id.mainscroll);

		linlaHeaderProgress = (LinearLayout) root
				.findViewById(R.id.linlaHeaderProgress);

		StrictMode.setThreadPolicy(policy);

		setRetainInstance(true);
		// Check Preferencen for Hometown

		try {
			// A stored value that isn't an integer, such as "abc", makes validhometown false and
			// skips the fetch. The default "-1" parses, so it counts as valid.
			newhometown = Integer.parseInt(globalsp
					.getString("hometown", "-1"));
			validhometown = true;
		} catch (NumberFormatException e) {
			validhometown = false;
		}

		if (validhometown) {
			try {
				// Kept in a field so onDestroy can cancel it.
				turftask = new gettheturfs().execute();
			} catch (Exception e) {
				Log.e("refresh", e.toString());
			}
		}

		return root;
	}

	public String geturlturf() {

		// Applies to whichever thread calls this method; when run from gettheturfs, that is the
		// background thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		String ausgabe;

		try {

			HttpParams httpParams = new BasicHttpParams();

			// Waits up to 10 s for a connection from the manager, and up to 50 s each for
			// connecting and for socket reads.
			ConnManagerParams.setTimeout(httpParams, 10000);
			HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
			HttpConnectionParams.setSoTimeout(httpParams, 50000);

			HttpClient httpclient = new DefaultHttpClient(httpParams);

			HttpPost httppost = new HttpPost(
					"https://api.backend.example/_apis/_ingress/_api/_3lev8/3_getturfurl.php");

			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

			// The Google id, with default "false", is sent both as "gid" and as "userid".
			String googleid = globalsp.getString("gid", "false");
			nameValuePairs.add(new BasicNameValuePair("gid", googleid));
			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
			nameValuePairs.add(new BasicNameValuePair("userid", googleid));
			String dbkey = globalsp.getString("userkey", "failed");
			nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			Log.w("HTTP2:", " " + statusLine);
			// Only a 200 status treats the body as the result; any other status goes to the branch
			// below.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				out.close();

				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body as a string and throws for a status of 300
				// or above, which ends up as "none" in the catches below.
				String response2 = httpclient.execute(httppost, responseHandler);

				// A server answer of "false", in any letter case, becomes the same "none" sentinel
				// as a failure.
				if (response2.equalsIgnoreCase("false")) {
					ausgabe = "none";

				} else {

					ausgabe = response2;

				}

			} else {
				// Closes the connection.
				Log.w("HTTP1:", statusLine.getReasonPhrase());
				// Closing the content releases the connection. The IOException thrown next is
				// caught below and gives "none".
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

		} catch (ClientProtocolException e) {
			// Every failure path maps to "none", so callers only need to check that one value.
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

	public class gettheturfs extends AsyncTask<String, Integer, String> {
		HttpResponse response;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected String doInBackground(String... params) {

			// A task cancelled before it starts returns null without making the request.
			if (isCancelled()) {
				return null;
			} else {

				return geturlturf();
			}

		}

		@Override
		protected void onCancelled() {
			// Once the task is cancelled, this runs instead of onPostExecute.
			Log.i("Admintask", "onDestroy Ecode");
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Putting the constant first means a null result does not throw; it only skips hiding
			// the view.
			if ("none".equals(result)) {

				linlaHeaderProgress.setVisibility(View.GONE);

			}

		}
	}
	
	
	/**
	 * Stores the count in the static field and makes the activity rebuild its options menu;
	 * getActivity() must be non-null.
	 */
	private void setNotifCount(int count) {
	    mNotifCount = count;
	    
	    getActivity().invalidateOptionsMenu();
	}

	private void setNotifCount2(int count) {
	    omNotifCount = count;
	    
	    getActivity().invalidateOptionsMenu();
	}
	
	/**
	 * Static counters are shared by every instance of this fragment class.
	 */
	static int mNotifCount = 0;
	static int omNotifCount = 0;
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Hides these two activity menu items while this page is shown.
		menu.removeItem(R.id.admintask);
		menu.removeItem(R.id.othertask);

	}
	
	/** Called when the fragment is destroyed */
	@Override
	public void onDestroy() {

		// Cancel turf task
		if (turftask != null) {
			// Interrupts a running request. After cancellation onPostExecute does not run, so the
			// progress view isn't touched after destruction.
			turftask.cancel(true);
			Log.i("turftask", "onDestroy");
		}

	super.onDestroy();
	}

}
