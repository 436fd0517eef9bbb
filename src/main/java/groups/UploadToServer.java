/*
 * Activity that posts five form fields taken from its launching Intent to an upload endpoint and
 * shows the reply. onCreate builds the pairs, sending absent extras as empty strings, and starts
 * an upload task. The task posts on a worker thread using the shared JsonParser client and returns
 * the body, or null on any error. onPostExecute hides the progress bar and turns the result into a
 * status message.
 */
package groups;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

import adapter.JsonParser;

import px.achter.doodle.R;

/**
 * Sends the extras Home passes (code, mail, g+id, imgpath, nick) to 3_upload.php and shows the
 * server's answer.
 */
public class UploadToServer extends Activity {
	private TextView uploadstatus;
	private ProgressBar uploadprogress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload);
		uploadstatus = (TextView) findViewById(R.id.uploadstatus);
		uploadprogress = (ProgressBar) findViewById(R.id.uploadprogress);
		uploadstatus.setText("Daten werden hochgeladen ...");

		Intent intent = getIntent();
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		nameValuePairs.add(new BasicNameValuePair("code", extra(intent, "code")));
		nameValuePairs.add(new BasicNameValuePair("mail", extra(intent, "mail")));
		// The extra key "g+id" is sent under the form name gid.
		nameValuePairs.add(new BasicNameValuePair("gid", extra(intent, "g+id")));
		nameValuePairs.add(new BasicNameValuePair("imgpath", extra(intent, "imgpath")));
		nameValuePairs.add(new BasicNameValuePair("nick", extra(intent, "nick")));
		// Runs in each onCreate, so a recreated activity posts again.
		new upload(nameValuePairs).execute();
	}

	/**
	 * A missing extra becomes "", so all five pairs are always sent.
	 */
	private static String extra(Intent intent, String key) {
		String value = intent.getStringExtra(key);
		return value == null ? "" : value;
	}

	/**
	 * Takes its pairs at construction; execute() passes no params.
	 */
	public class upload extends AsyncTask<String, Integer, String> {
		final List<NameValuePair> nameValuePairs;

		upload(List<NameValuePair> nameValuePairs) {
			this.nameValuePairs = nameValuePairs;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				HttpClient httpclient = JsonParser.client();
				HttpPost httppost = new HttpPost(
						"https://api.example/_apis/_ingress/_api/_3lev8/3_upload.php");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				// BasicResponseHandler returns the body for 2xx replies and throws for other
				// statuses, so those statuses reach the catch and become null.
				return httpclient.execute(httppost, responseHandler);
			} catch (Exception e) {
				Log.w("HTTP upload:", e);
				// null is the failure signal that onPostExecute checks.
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			// The progress bar is hidden for every outcome.
			uploadprogress.setVisibility(View.GONE);
			if (result == null) {
				uploadstatus.setText("Fehler beim Hochladen. Bitte später erneut versuchen.");
			} else if (result.equalsIgnoreCase("false")) {
				uploadstatus.setText("Upload abgelehnt: Spieler unbekannt.");
			} else {
				uploadstatus.setText(result);
			}
		}
	}
}
