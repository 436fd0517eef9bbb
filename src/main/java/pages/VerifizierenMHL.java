/*
 * Runs a fragment form where the user enters a contact's in-game name and a six-character key, and
 * sends them to a backend for verification. The click handler validates both fields. If both pass,
 * it starts an updatetheplayer task, which calls updatedenplayer off the UI thread to POST the
 * entries together with the gid, ingame and gastturf values from default shared preferences. The
 * progress layout stays visible from task start to completion, and the key field is cleared on
 * success. A second task class and geturlturf post stored ids in the same way, and onDestroy
 * cancels whichever task fields are set.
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

public class VerifizierenMHL extends Fragment {

    public SharedPreferences globalsp;
    public SharedPreferences.Editor globaleditor;

    LinearLayout linlaHeaderProgress;

    Context thiscontext;

    Button verifysend;
    EditText partner, keycode;


    private int rechteint;


    /**
     * The context argument is ignored; each call returns a new fragment with no arguments bundle.
     */
    public static Fragment newInstance(Context context)
    {
        VerifizierenMHL f = new VerifizierenMHL();
        return f;
    }

    ProgressBar loadhome,loadaway;
    ImageView hometeamicon,awayteamicon;

    int newhometown;
    boolean validhometown;
    ScrollView mainscroll;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        thiscontext = this.getActivity().getApplicationContext();
        View root = inflater.inflate(R.layout.fragment_verifizierenmhl, null);

        // A permitAll policy is built here and installed below for the calling thread, so network
        // work on that thread raises no StrictMode violation.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();

        globalsp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        globaleditor = globalsp.edit();

        // The stored "rechte" value is a string; it becomes -1 when absent, and parseInt throws
        // NumberFormatException if a non-numeric value was stored.
        rechteint = Integer.parseInt(globalsp.getString("rechte", "-1"));


        mainscroll = (ScrollView) root.findViewById(R.id.mainscroll);
        partner = (EditText) root.findViewById(R.id.ingamecontact);
        keycode = (EditText) root.findViewById(R.id.kennwort);

        verifysend = (Button) root.findViewById(R.id.verifysend);
        linlaHeaderProgress = (LinearLayout) root.findViewById(R.id.linlaHeaderProgress);


        StrictMode.setThreadPolicy(policy);

        // Keeps this fragment instance across configuration changes, so the task fields and the
        // running task's references to the views outlive a rotation.
        setRetainInstance(true);

        verifysend.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) {

                boolean partnertrue = false;
                boolean keytrue = false;
                // Trimming first means surrounding spaces neither count toward the length rules
                // nor trip the space check.
                String ppartner = partner.getText().toString().trim();
                String pkeycode = keycode.getText().toString().trim();
                // Partner rule: at least three characters and no inner space, so "ab" fails on
                // length, "a bc" fails on the space, and "abc" passes.
                if (ppartner.length() < 3)
                {
                        partner.setError("Ingamename des Kontakts eingeben");
                        partnertrue = false;
                }
                else if (ppartner.contains(" "))
                {
                    partner.setError("Ingamename ist falsch");
                    partnertrue = false;
                }
                else
                {
                    partnertrue = true;
                    partner.setError(null);
                }

                // The key only has to be exactly six characters of any kind; "12345" and "1234567"
                // are rejected while "ab12cd" passes.
                if (pkeycode.length() != 6)
                {
                    keycode.setError("Key ist ungültig");
                    keytrue = false;
                }
                else
                {
                    keytrue = true;
                    keycode.setError(null);
                }


                // Both fields were checked before this point, so the user sees both errors at once
                // instead of one after the other.
                if (keytrue && partnertrue)
                {
                    keycode.setError(null);
                    partner.setError(null);
                    // AsyncTask Calling
                    try {
                        // Each valid click starts a new task and overwrites reactivetask, so
                        // onDestroy can cancel only the most recent one.
                        reactivetask = new updatetheplayer(ppartner,pkeycode).execute();
                    } catch(Exception e) {
                        Log.e("verify", e.toString());
                    }
                }
                else
                {
                    Toast.makeText(getActivity(),"Eingaben prüfen",Toast.LENGTH_LONG).show();
                }


            }});

        return root;
    }


    // AsyncTask Checktheturfs / Get turfs
    private AsyncTask<String, Integer, String> turftask;
    /**
     * Runs geturlturf in the background. The cancel check reads the outer turftask field rather
     * than this task's own isCancelled flag.
     */
    public class gettheturfs extends AsyncTask<String, Integer, String>
    {
        HttpResponse response;


        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();


        }

        protected String doInBackground(String... params)
        {

            if (!turftask.isCancelled())
            {
                return geturlturf();
            }
            else
            {
                return null;
            }
        }
        @Override
        protected void onCancelled() {
            Log.i("Admintask", "onDestroy Ecode");
        }

        @Override
        protected void onPostExecute(String result)
        {

            super.onPostExecute(result);


            if (result == "false")
            {
                linlaHeaderProgress.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Posts the stored gid (sent as both gid and userid), a fixed keycode and the stored userkey
     * as dbkey. It returns the response body, or "none" when the body equals "false" in any case,
     * on a non-200 status, or on any exception.
     */
    public String geturlturf()
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        String ausgabe;
        HttpResponse response;
        try {
            HttpParams httpParams = new BasicHttpParams();
            // The timeouts are in milliseconds: 10 s to obtain a pooled connection, and 50 s each
            // to connect and to wait for data.
            ConnManagerParams.setTimeout(httpParams, 10000);
            HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
            HttpConnectionParams.setSoTimeout(httpParams, 50000);
            HttpClient httpclient = new DefaultHttpClient(httpParams);
            HttpPost httppost = new HttpPost("https://backend.example/_apis/_ingress/_api/_3lev8/3_getturfurl.php");
            // Add your data

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
            String googleid = globalsp.getString("gid", "false");
            nameValuePairs.add(new BasicNameValuePair("gid", googleid));
            nameValuePairs.add(new BasicNameValuePair("keycode", "YOUR_API_KEYCODE"));
            nameValuePairs.add(new BasicNameValuePair("userid", googleid));
            String dbkey = globalsp.getString("userkey", "failed");
            nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            Log.w("HTTP2:", " "+statusLine);
            // A non-200 status closes the entity stream and throws IOException, which the catch
            // below turns into "none".
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // The body compared below comes from executing the same POST again through
                // BasicResponseHandler, which returns the entity as a String; the first response's
                // bytes went only into out.
                String responseBody = httpclient.execute(httppost, responseHandler);
                if (responseBody.equalsIgnoreCase("false"))
                {
                    ausgabe = "none";
                }
                else
                {
                    ausgabe = responseBody;

                }
            } else{
                Log.w("HTTP1:",statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            // Every failure path returns "none" and also cancels turftask.
            Log.w("HTTP2:",e);
            ausgabe = "none";
            turftask.cancel(true);
        } catch (IOException e) {
            Log.w("HTTP3:",e);
            ausgabe = "none";
            turftask.cancel(true);
        } catch (Exception e) {
            Log.w("HTTP4:",e);
            ausgabe = "none";
            turftask.cancel(true);
        }

        return ausgabe;
    }

    // AsyncTask UPDATER
    private AsyncTask<String, Integer, Boolean> reactivetask;
    /**
     * Carries the partner name and key captured at click time in its fields; the varargs passed to
     * execute are not read.
     */
    public class updatetheplayer extends AsyncTask<String, Integer, Boolean>
    {
        HttpResponse response;

        String partnern;
        String coden;

        public updatetheplayer(String ppartner, String pkeycode){
            partnern = ppartner;
            coden = pkeycode;
        }

        @Override
        protected void onPreExecute()
        {
            // onPreExecute runs on the UI thread, so the progress layout appears before the
            // request begins.
            linlaHeaderProgress.setVisibility(View.VISIBLE);
            super.onPreExecute();

        }

        protected Boolean doInBackground(String... params)
        {

            // When onDestroy cancelled the task before it started, no request is sent and false is
            // returned.
            if (!isCancelled())
            {
                return updatedenplayer(partnern,coden);
            }
            else
            {
                return false;
            }
        }
        @Override
        protected void onCancelled() {
            Log.i("Update", "onDestroy Ecode");
        }

        @Override
        protected void onPostExecute(Boolean result)
        {

            super.onPostExecute(result);


            // onPostExecute is skipped for a cancelled task (onCancelled runs instead), so the
            // progress layout is hidden only on normal completion.
            if (result)
            {
                // Wenn es klappt, Key-Feld leeren
                keycode.setText("");
            }

            linlaHeaderProgress.setVisibility(View.GONE);


        }
    }


    /**
     * Posts gid, buergen (the partner), verifykey, ingame and turf, falling back to "anonymus" or
     * "null" for missing preferences. It returns true only for HTTP 200 with a body other than
     * "false" ignoring case, so a 200 with "FALSE" gives false, a 200 with "ok" gives true, and a
     * 500 gives false via the IOException path.
     */
    private boolean updatedenplayer(String partnern, String coden)
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        boolean success;
        HttpResponse response;

        String validuser = globalsp.getString("gid", "anonymus");
        String ingame = globalsp.getString("ingame", "anonymus");
        String pgturf = globalsp.getString("gastturf", "null");


        // This client uses DefaultHttpClient's default parameters; unlike geturlturf, no timeouts
        // are set here.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://backend.example/_apis/_ingress/_api/_3lev8/3_request_verifyL8_player.php");
        // Add your data

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(5);
            nameValuePairs.add(new BasicNameValuePair("gid", validuser));
            nameValuePairs.add(new BasicNameValuePair("buergen", partnern));
            nameValuePairs.add(new BasicNameValuePair("verifykey", coden));
            nameValuePairs.add(new BasicNameValuePair("ingame", ingame));
            nameValuePairs.add(new BasicNameValuePair("turf", pgturf));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            response = httpclient.execute(httppost);
            StatusLine statusLine = response.getStatusLine();
            String responseBody = "none";
            Log.w("HTTP2:", " "+statusLine);
            if(statusLine.getStatusCode() == HttpStatus.SC_OK){
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                response.getEntity().writeTo(out);
                out.close();
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                responseBody = out.toString();
                if (responseBody.equalsIgnoreCase("false"))
                {
                    success = false;
                }
                else
                {
                    success = true;

                    // On success the body is written to standard output under an "Exception"
                    // prefix.
                    System.out.println("Exception : " + responseBody);
                }
            } else{
                Log.w("HTTP1:",statusLine.getReasonPhrase());
                response.getEntity().getContent().close();
                throw new IOException(statusLine.getReasonPhrase());
            }
        } catch (ClientProtocolException e) {
            Log.w("HTTP2:",e);
            success = false;
        } catch (IOException e) {
            Log.w("HTTP3:",e);
            success = false;
        } catch (Exception e) {
            Log.w("HTTP4:",e);
            success = false;
        }

        return success;
    }

    /**
     * cancel(true) may interrupt a running background thread, and a cancelled task delivers
     * onCancelled instead of onPostExecute.
     */
    @Override
    public void onDestroy() {

        if(turftask != null ) {
            turftask.cancel(true);
            Log.i("turftask", "onDestroy");
        }

        if(reactivetask != null ) {
            reactivetask.cancel(true);
            Log.i("reactivetask", "onDestroy");
        }
        super.onDestroy();
    }

    private TabActivity mClass;
}
