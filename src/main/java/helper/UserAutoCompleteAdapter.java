/*
 * Supplies player-name suggestions to the base autocomplete adapter by POSTing the search text,
 * with credentials from the default preferences, to a search script and splitting the reply on
 * semicolons. params builds the form, so a subclass can add fields before autocomplete sends it.
 * readPost gives the reply body, or "false" on any failure, and autocomplete turns "false" or an
 * empty reply into no suggestions.
 */
package helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.message.BasicNameValuePair;

import adapter.JsonParser;

/**
 * Player name suggestions: the typed text is sent to 3_search_player.php, which answers the
 * matching ingame names joined by ";" (or "false").
 */
public class UserAutoCompleteAdapter extends AutoCompleteAdapter {
	/**
	 * Read at each request, so values that the sign-in screen stores after construction are used.
	 */
	protected final SharedPreferences globalsp;

	public UserAutoCompleteAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
		globalsp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	protected List<NameValuePair> params(String suche) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
		// One stored id fills both gid and userid; "false" is sent when none has been stored.
		String googleid = globalsp.getString("gid", "false");
		nameValuePairs.add(new BasicNameValuePair("gid", googleid));
		nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_KEYCODE"));
		nameValuePairs.add(new BasicNameValuePair("userid", googleid));
		nameValuePairs.add(new BasicNameValuePair("dbkey", globalsp.getString("userkey", "failed")));
		nameValuePairs.add(new BasicNameValuePair("suche", suche));
		return nameValuePairs;
	}

	@Override
	protected ArrayList<String> autocomplete(String suche) {
		String result = readPost("http://api.example/_apis/_ingress/_api/_3lev8/3_search_player.php", params(suche));
		ArrayList<String> list = new ArrayList<String>();
		// Example: "a;b" gives [a, b]; the check ignores case, so "FALSE" also gives no
		// suggestions.
		if (!result.equalsIgnoreCase("false") && !result.isEmpty()) {
			list.addAll(Arrays.asList(result.split("[;]")));
		}
		return list;
	}

	/**
	 * POSTs the form twice like the other read calls and returns the second body, "false" on error.
	 */
	static String readPost(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpClient httpclient = JsonParser.client();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StatusLine statusLine = response.getStatusLine();
			// A status other than 200 closes the body stream and becomes an IOException, which the
			// catch below turns into "false".
			if (statusLine.getStatusCode() != 200) {
				response.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);
			out.close();
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			return httpclient.execute(httppost, responseHandler);
		} catch (Exception e) {
			Log.w("HTTP suche:", e);
			return "false";
		}
	}
}
