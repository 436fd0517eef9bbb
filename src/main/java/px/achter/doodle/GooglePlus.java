/*
 * Moves sign-in from a Google API client connection to the server login and then to Home. onStart
 * connects the client, and onConnected starts a login task; the task writes the reply fields into
 * the default preferences and two TinyDB lists, then starts Home and finishes this screen. A
 * failed connection shows either a no-account message or the account-choice button, and the
 * account picked there rebuilds and reconnects the client.
 */
package px.achter.doodle;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;

import adapter.JsonParser;
import helper.TinyDB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sign-in screen: signs in with the Google account of the device, logs in at the server with
 * its mail, stores the profile the server answers and opens Home. When the sign-in fails although
 * the device holds a Google account (e.g. after logging out), the user chooses the account again.
 */
public class GooglePlus extends Activity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	/**
	 * Request code that onActivityResult matches against the account picker's result.
	 */
	private static final int KONTOWAHL = 1;
	private GoogleApiClient mGoogleApiClient;
	public SharedPreferences globalsp;
	private TextView loginstatus;
	private ProgressBar loginprogress;
	private Button chooseaccount;
	/**
	 * Non-null while a login runs or after one succeeded; it is set back to null only on failure,
	 * so a later connection can try again.
	 */
	private AsyncTask<String, Integer, String> logintask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_googleplus);
		globalsp = PreferenceManager.getDefaultSharedPreferences(this);
		loginstatus = (TextView) findViewById(R.id.loginstatus);
		loginprogress = (ProgressBar) findViewById(R.id.loginprogress);
		loginstatus.setText("Anmeldung mit Google-Konto ...");
		chooseaccount = (Button) findViewById(R.id.chooseaccount);
		chooseaccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only Google accounts are listed; the true flag shows the picker even when just
				// one account exists.
				startActivityForResult(AccountManager.newChooseAccountIntent(null, null,
						new String[] { "com.google" }, true, null, null, null, null), KONTOWAHL);
			}
		});
		// Built with no account name; onStart makes the first connection.
		mGoogleApiClient = client(null);
	}

	/** A sign-in client; with an account name it signs in with that account. */
	private GoogleApiClient client(String account) {
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(Plus.SCOPE_PLUS_PROFILE);
		if (account != null) {
			builder.setAccountName(account);
		}
		return builder.build();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == KONTOWAHL && resultCode == RESULT_OK) {
			chooseaccount.setVisibility(View.GONE);
			loginprogress.setVisibility(View.VISIBLE);
			loginstatus.setText("Anmeldung mit Google-Konto ...");
			// The account name is fixed when a client is built, so the old client is disconnected
			// and replaced by one for the picked account.
			mGoogleApiClient.disconnect();
			mGoogleApiClient = client(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
			mGoogleApiClient.connect();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mGoogleApiClient.connect();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mGoogleApiClient.disconnect();
	}

	@Override
	public void onConnected(Bundle bundle) {
		String mail = Plus.AccountApi.getAccountName(mGoogleApiClient);
		// Only the first connection starts a login; reconnects, such as after
		// onConnectionSuspended, leave a running or finished task alone.
		if (logintask == null) {
			loginstatus.setText("Anmeldung als " + mail + " ...");
			logintask = new login(mail == null ? "" : mail).execute();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// With no Google account on the device the user has to add one; otherwise the picker
		// button is offered.
		if (AccountManager.get(this).getAccountsByType("com.google").length == 0) {
			fehler("Kein Google-Konto gefunden. Bitte ein Google-Konto auf dem Gerät einrichten.");
		} else {
			fehler("Bitte das Google-Konto für die Anmeldung wählen.");
			chooseaccount.setVisibility(View.VISIBLE);
		}
	}

	private void fehler(String text) {
		loginprogress.setVisibility(View.GONE);
		loginstatus.setText(text);
	}

	/**
	 * One POST (the login may create a new player); the reply, or "none" on any error.
	 */
	public String serverlogin(String mail) {
		try {
			// BasicResponseHandler throws for a status of 300 or more, which ends in "none" like
			// any other failure.
			HttpClient httpclient = JsonParser.client();
			HttpPost httppost = new HttpPost(
					"https://api.example/_apis/_ingress/_api/_3lev8/3_login.php");
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("mail", mail));
			nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			return httpclient.execute(httppost, responseHandler);
		} catch (Exception e) {
			Log.w("HTTP login:", e);
			return "none";
		}
	}

	/**
	 * Limit -1 keeps empty entries, so "a;;b" gives three items and "a;" gives two; an empty value
	 * gives an empty list rather than one empty item.
	 */
	private static ArrayList<String> liste(String value) {
		ArrayList<String> list = new ArrayList<String>();
		if (!value.isEmpty()) {
			list.addAll(Arrays.asList(value.split("[;]", -1)));
		}
		return list;
	}

	/**
	 * Parses the trimmed text as a whole number and gives 0 when that fails; e.g. " 2 " gives 2
	 * and "" gives 0.
	 */
	private static int zahl(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public class login extends AsyncTask<String, Integer, String> {
		final String mail;

		login(String mail) {
			this.mail = mail;
		}

		@Override
		protected String doInBackground(String... params) {
			return serverlogin(mail);
		}

		@Override
		protected void onPostExecute(String result) {
			// gid|ingame|mail|imgurl|rechte|hometown|gastturf|userkey|keycode|tos|farmer|planer|canscreen|turfnamen|turfnamenid
			if ("none".equals(result)) {
				logintask = null;
				fehler("Keine Verbindung zum Server. Bitte später erneut versuchen.");
				return;
			}
			// Limit -1 keeps empty trailing fields, so a reply with blank lists still has 15
			// fields; a reply with fewer fields counts as refused.
			String[] p = result.split("[|]", -1);
			if (p.length < 15) {
				logintask = null;
				fehler("Anmeldung fehlgeschlagen. Das Konto " + mail + " wurde nicht angenommen.");
				return;
			}
			// Fields 0 to 9 are stored as strings and fields 10 to 12 as ints; validuser and login
			// mark a completed sign-in.
			SharedPreferences.Editor editor = globalsp.edit();
			editor.putString("gid", p[0]);
			editor.putString("ingame", p[1]);
			editor.putString("mail", p[2]);
			editor.putString("imgurl", p[3]);
			editor.putString("rechte", p[4]);
			editor.putString("hometown", p[5]);
			editor.putString("gastturf", p[6]);
			editor.putString("userkey", p[7]);
			editor.putString("keycode", p[8]);
			editor.putString("tos", p[9]);
			editor.putInt("farmer", zahl(p[10]));
			editor.putInt("planer", zahl(p[11]));
			editor.putInt("canscreen", zahl(p[12]));
			editor.putBoolean("validuser", true);
			editor.putBoolean("login", true);
			// commit stores synchronously, so the values are written before Home is started.
			editor.commit();
			TinyDB tinydb = new TinyDB(GooglePlus.this);
			tinydb.putList("turfnamen", liste(p[13]));
			tinydb.putList("turfnamenid", liste(p[14]));

			startActivity(new Intent(GooglePlus.this, Home.class));
			// finish removes the sign-in screen, so going back from Home does not return to it.
			finish();
		}
	}
}
