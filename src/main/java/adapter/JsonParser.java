package adapter;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * POSTs to a URL and parses the reply as a JSON object. On any error the result is an empty
 * JSONObject, never null, so callers only see a JSONException when they read a missing key.
 */
public class JsonParser {

	public JSONObject getJSONFromUrl(String url) {
		return post(url, new ArrayList<NameValuePair>());
	}

	public JSONObject getJSONFromUrl2(String url, String lat, String lng) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		nameValuePairs.add(new BasicNameValuePair("lat1", lat));
		nameValuePairs.add(new BasicNameValuePair("lng1", lng));
		return post(url, nameValuePairs);
	}

	/** An HttpClient with the timeouts that the sign-in, upload, search and map calls use. */
	public static HttpClient client() {
		HttpParams httpParams = new BasicHttpParams();
		ConnManagerParams.setTimeout(httpParams, 10000);
		HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
		HttpConnectionParams.setSoTimeout(httpParams, 50000);
		return new DefaultHttpClient(httpParams);
	}

	private JSONObject post(String url, List<NameValuePair> nameValuePairs) {
		try {
			HttpClient httpclient = client();
			HttpPost httppost = new HttpPost(url);
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			String json = EntityUtils.toString(response.getEntity(), "UTF-8");
			if (response.getStatusLine().getStatusCode() == 200) {
				return new JSONObject(json);
			}
			Log.w("JSON Parser", response.getStatusLine().toString());
		} catch (Exception e) {
			Log.e("JSON Parser", "Error parsing data " + e.toString());
		}
		return new JSONObject();
	}
}
