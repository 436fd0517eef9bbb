/*
 * Fills each list row with one player, taken from parallel string arrays indexed by position, and
 * the row count comes from dbid. When playerart is "mod", a row also shows the permission level,
 * four role toggles, the last login and the mail field; otherwise it shows registration and code.
 * Two inner AsyncTasks each check one of the static updatetask and adresstask fields for
 * cancellation. updatefav posts a farm id through updatesend and then shows a toast. getadresse
 * turns an XML address response into a one-line address for a TextView.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import helper.ImageLoader;
import helper.XMLParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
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

public class Player extends ArrayAdapter<String>{

	private final Activity context;
	String[] dbid;
	String[] dbhometown;
	String[] dbgmail;
	String[] dblevel;
	String[] dbcode;
	String[] dbregister;
	String[] dbimgurl;
	String[] dbingame;
	String playerart;
	String[] dblastlogin;
	String[] dbrechte;
	String[] dbfarmer;
	String[] dbplaner;
	String[] dbtos;
	String[] dbscreener;
	
	ImageLoader imgLoader;
	
	public AsyncTask<String, Integer, String> getfarmentask;
	public static AsyncTask<String, Void, String> updatetask=null; //AsynTask
	public static AsyncTask<String, Void, String> adresstask=null; //AsynTask
	
	/**
	 * Keeps the caller's arrays by reference, so changes the caller makes to them show up on the
	 * next getView.
	 */
	public Player(Activity context, String[] dbid, String[] dbhometown, String[] dbgmail,
			String[] dblevel, String[] dbcode, String[] dbregister,
			String[] dbimgurl, String[] dbingame, String playera, String[] dblastlogin, String[] dbrechte, 
			String[] dbfarmer, String[] dbplaner, String[] dbtos, String[] dbscreener) {
		// Passing dbid makes the adapter's count equal dbid.length. Every other array is read with
		// the same position and must be at least that long, or the row ends up in the catch block.
		super(context, R.layout.list_player, dbid);
		this.context = context;
		this.dbid = dbid;
		this.dbhometown = dbhometown;
		this.dbgmail = dbgmail;
		this.dblevel = dblevel;
		this.dbcode = dbcode;
		this.dbregister = dbregister;
		this.dbimgurl = dbimgurl;
		this.dbingame = dbingame;
		this.playerart = playera;
		this.dblastlogin  = dblastlogin;
		this.dbrechte = dbrechte;
		this.dbfarmer = dbfarmer;
		this.dbplaner = dbplaner;
		this.dbtos = dbtos;
		this.dbscreener = dbscreener;
	}
	
	/**
	 * Sorts integers in descending order by swapping the operands: sorting 1, 3, 2 gives 3, 2, 1.
	 */
	public class IntegerComparator implements Comparator<Integer>{
	    @Override
	    public int compare(Integer o1, Integer o2) {
	        return o2.compareTo(o1);
	    }
	}	
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {

		// If an exception is thrown before inflation, this recycled view (possibly null) is what
		// getView returns.
		View rowView = view;
		
			try{
				imgLoader = new ImageLoader(context); 
			
				LayoutInflater inflater = context.getLayoutInflater();
		        Typeface type = Typeface.createFromAsset(context.getAssets(),"fonts/Coda.ttf");
		        // A new row is inflated on every call, so toggle states and visibility never carry
		        // over from an earlier row.
		        rowView = inflater.inflate(R.layout.list_player, null, true);

		        RelativeLayout layout = (RelativeLayout)rowView.findViewById(R.id.thelist);
                LinearLayout extrechte = (LinearLayout)rowView.findViewById(R.id.brow3);
                TextView xplayer = (TextView) rowView.findViewById(R.id.playername);
                TextView xplayercode = (TextView) rowView.findViewById(R.id.playercode);
                ImageView xplayericon = (ImageView) rowView.findViewById(R.id.playericon);
                TextView xplayerregister = (TextView) rowView.findViewById(R.id.playerregister);

                TextView rechtestufe = (TextView) rowView.findViewById(R.id.rechtestufe);
                TextView textline1 = (TextView) rowView.findViewById(R.id.textline1);
                TextView textline2 = (TextView) rowView.findViewById(R.id.textline2);
                ToggleButton screener = (ToggleButton) rowView.findViewById(R.id.canscreen);
                ToggleButton farmer = (ToggleButton) rowView.findViewById(R.id.isfarmer);
                ToggleButton planer = (ToggleButton) rowView.findViewById(R.id.isplaner);
                ToggleButton tos = (ToggleButton) rowView.findViewById(R.id.istos);

                // Both extra text lines are hidden on every row, and nothing below makes them
                // visible again.
                textline1.setVisibility(View.GONE);
                textline2.setVisibility(View.GONE);

                RelativeLayout layout1 = (RelativeLayout)rowView.findViewById(R.id.thelist);

                xplayer.setTypeface(type);
                xplayercode.setTypeface(type);
                xplayerregister.setTypeface(type);

                SharedPreferences globalsp = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor gloabalsped = globalsp.edit();

                xplayer.setText(dbingame[position]);

                // Only this branch makes the permission block visible. A toggle is checked only
                // when its value is "1"; any other value leaves it as inflated.
                if (playerart == "mod"){
                    extrechte.setVisibility(View.VISIBLE);
                    rechtestufe.setVisibility(View.VISIBLE);

                    // Only "2" and "3" have their own labels, and any other level reads as
                    // unknown.
                    if (dbrechte[position].equalsIgnoreCase("2")){
                        rechtestufe.setText("LowLevel (Rechte2)");
                    }
                    else if (dbrechte[position].equalsIgnoreCase("3")){
                        rechtestufe.setText("{elev8} HL Player");
                    }
                    else{
                        rechtestufe.setText("Status Unbekannt");
                    }
                    if (dbscreener[position].equalsIgnoreCase("1")){
                        screener.setChecked(true);
                    }
                    if (dbtos[position].equalsIgnoreCase("1")){
                        tos.setChecked(true);
                    }
                    if (dbplaner[position].equalsIgnoreCase("1")){
                        planer.setChecked(true);
                    }
                    if (dbfarmer[position].equalsIgnoreCase("1")){
                        farmer.setChecked(true);
                    }

                    // Mod rows put the last login and the mail in the two fields that other rows
                    // use for registration and code.
                    xplayerregister.setText(dblastlogin[position]);
                    xplayercode.setText(dbgmail[position]);
                }
                else{
                    xplayerregister.setText(dbregister[position]);
                    xplayercode.setText(dbcode[position]);
                }
                // Replaces the last two characters of the image URL with the size, so "abc12"
                // becomes "abc300". A URL shorter than two characters throws, and the catch leaves
                // the icon unset.
                int playerimgsize = 300;
                String playerimg = dbimgurl[position].substring(0, dbimgurl[position].length()-2)+playerimgsize;
                imgLoader.DisplayImage(playerimg, xplayericon);


            } catch (Exception e) {

		    } 
		return rowView;
	}
	
	/**
	 * Sends one form POST with the stored gid, keycode (as userkey), userkey (as dbkey) and the
	 * trimmed farm id. Returns the response body, or "none" when the body is none in any case, the
	 * status is not 200, or any exception occurs. Missing preferences are sent as the literal
	 * "failed".
	 */
	private String updatesend (String farmid, int posit){
		
		String returnvalue = "none";
		
             // Gives the calling thread a policy that permits everything, so the network I/O below
             // is not flagged. The change stays in effect on that thread after the call returns.
             StrictMode.ThreadPolicy gpolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
             StrictMode.setThreadPolicy(gpolicy);
         try{		
        	// HTTP POST
             HttpParams httpParams = new BasicHttpParams();
     		// Waits 10 s to get a managed connection, and 50 s each to connect and to receive
     		// data.
     		ConnManagerParams.setTimeout(httpParams, 10000);
     		HttpConnectionParams.setConnectionTimeout(httpParams, 50000);
     		HttpConnectionParams.setSoTimeout(httpParams, 50000);
     	    HttpClient httpclient = new DefaultHttpClient(httpParams);  
     	    HttpPost httppost = new HttpPost("https://server.example/_apis/_ingress/_api/_3lev8/3_update_favs.php"); 
     	    
     		// Parameter "hier wie in PHP"
     		 List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
     		 SharedPreferences globalsp = PreferenceManager.getDefaultSharedPreferences(context);
     		 String gid = globalsp.getString("gid", "failed");
     		 String userkey = globalsp.getString("keycode", "failed");
     		 nameValuePairs.add(new BasicNameValuePair("gid", gid));	
     		 nameValuePairs.add(new BasicNameValuePair("userkey", userkey));	
     		 // Only the farm id is trimmed; the stored keys are sent exactly as read.
     		 nameValuePairs.add(new BasicNameValuePair("farmid", farmid.trim()));	
     		String dbkey = globalsp.getString("userkey", "failed");	
     		 nameValuePairs.add(new BasicNameValuePair("dbkey", dbkey));		

             httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

 			// Blocks until the response arrives or one of the timeouts above expires, which throws
 			// into the catch blocks below.
 			HttpResponse response = httpclient.execute(httppost);
 			StatusLine statusLine = response.getStatusLine();

 			Log.w("HTTP2:", " " + statusLine);
 			if(statusLine.getStatusCode() == HttpStatus.SC_OK){				
 				// Keeps the body in memory, so both writeTo below and the response handler can
 				// read the same content.
 				response.setEntity(new BufferedHttpEntity(response.getEntity()));
 				ByteArrayOutputStream out = new ByteArrayOutputStream();
 				response.getEntity().writeTo(out);
 				out.close();

 	              ResponseHandler<String> responseHandler = new BasicResponseHandler();
 	              // The body of this one response is read again as a string, so the server
 	              // receives this POST once per call.
 	              final String response1 = responseHandler.handleResponse(response);
 	              
 	              // A body of none maps to the same "none" that failures return, so callers cannot
 	              // tell that reply from an error.
 	              if (response1.equalsIgnoreCase("none")){
 				 
	 	              returnvalue = "none";           	
	                  
 	              }
 	            else{ returnvalue = response1; System.out.println("Exception wrp: "+ returnvalue);  }
 			
 			}
 			else{Log.w("HTTP1:", statusLine.getReasonPhrase()); HttpEntity entity = response.getEntity();
 		      // On a non-200 status the body stream is closed, and the IOException thrown next is
 		      // caught below, which turns the result into "none".
 		      InputStream content = entity.getContent();
 		      content.close();
 				throw new IOException(statusLine.getReasonPhrase());
 			}

     	} catch (ClientProtocolException e) {
 	      Log.w("HTTP2:", e);
 	      returnvalue = "none";
 	      return returnvalue;
     	} catch (IOException e) {
 	      Log.w("HTTP3:", e);
 	     returnvalue = "none";
 	    return returnvalue;
     	} catch (Exception e) {
 	      Log.w("HTTP4:", e);
 	     returnvalue = "none";
 	     return returnvalue;
     	}
		return returnvalue;	
	}	

	/**
	 * Background wrapper around updatesend. The constructor looks up the ismyfav button in the
	 * given view, so that view must contain it, and onPreExecute switches the button's icon to the
	 * updating drawable.
	 */
	public class updatefav extends AsyncTask<String, Void, String> {

		  int posit;
		  Button ismy ;	  
		  HttpResponse response;
		  View newv;
		  String newfav;
		  boolean prestatis;
		  
		  public updatefav(int position, View v, boolean prestat) {  
		      this.posit = position;
		      this.newv = v;   
		      this.ismy = (Button) newv.findViewById(R.id.ismyfav);
		      this.prestatis = prestat;
		  }
		  
		     @Override
		    protected void onPreExecute() {
		         ismy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_farm_updateing, 0, 0, 0);        	 
		  	 super.onPreExecute(); }  
		     
			@Override
			protected String doInBackground(String... params) { 
			try{
				String stuff = null;
	            String farmid = params[0];
	            // Reads the static updatetask, so the caller must store this task there before
	            // calling execute. If the field is null, the exception is caught and null is
	            // returned. A cancelled task returns null without sending a request.
	            if ( updatetask.isCancelled() ) stuff = null;
	            else {
	            	// The farm id is the first argument to execute, and the position from the
	            	// constructor is passed along with it.
	            	stuff  = updatesend(farmid, posit);	            		            
		            }	              
	            return stuff;		            
	        	}
	        	 catch (Exception e) {
	        	 System.out.println("Exception : " + e);
	             }
	        	return null;
	        }		  	     
		     
	    @Override
	    protected void onPostExecute(String result) {
	        super.onPostExecute(result);
	        try{
		        // Every failure path in updatesend returns the literal "none", and this check
		        // skips the toast for it. A null result, from an exception or a cancelled task,
		        // still shows the toast.
		        if (result!="none") {  
			        Toast toast = Toast.makeText(context, "Farmstatus wurde geändert. Farmübersicht neu laden um die Änderungen zu sehen.", Toast.LENGTH_LONG);	        	       	        
			        toast.show();	        	  
		            }
		      }catch (Exception e) {
		 		System.out.println("Exception to FAVORIT: " + e.getMessage());
		 		}
		    }  
	}	
	/**
	 * Downloads an XML document from the given URL through XMLParser and builds a one-line address
	 * for the TextView passed in.
	 */
	class getadresse extends AsyncTask<String, Void, String> {

		TextView bmImage;
		XMLParser parser = new XMLParser();
		static final String KEY_ITEM = "addressparts"; // parent node
		static final String KEY_DISTRICT = "city_district";
		static final String KEY_TOWN = "city";
		static final String KEY_TOWN2 = "town";
		static final String KEY_NAME = "postcode";
		static final String KEY_ROAD = "road";
		static final String KEY_NUMBER = "house_number";
		

	  public getadresse(TextView bmImage) {
	      this.bmImage = bmImage;
	  }
	  @Override
	  protected void onPreExecute() {
	  	super.onPreExecute();
	  }
	  
		@Override
		protected String doInBackground(String... urls) { 
		try{
        	String stuff = null;
            // Reads the static adresstask, so it must hold this task before execute. If it is
            // null, the exception is caught and null is returned.
            if ( adresstask.isCancelled() ) stuff = null;
            else {
            String url_select = urls[0];                
            String xml = parser.getXmlFromUrl(url_select); // getting  XML     
            Document doc = parser.getDomElement(xml); // getting DOM element
            NodeList nl = doc.getElementsByTagName(KEY_ITEM); //.. gesamte Liste
            // Each addressparts element overwrites stuff, so only the last element's address is
            // returned. With no such element the result is null.
            for (int i = 0; i < nl.getLength(); i++) { // looping through all address parts
                Element e = (Element) nl.item(i);
                // An empty city falls back to town, an empty city_district uses city, and
                // otherwise the district is used. For example, road A, number 5, postcode 123,
                // city B and district C give "A 5 123 C". Empty parts still keep their separating
                // spaces.
                if (parser.getValue(e, KEY_TOWN).isEmpty() ) {                	            		
            		stuff = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_TOWN2);
            	} else if (parser.getValue(e, KEY_DISTRICT).isEmpty() ) {        		
            		stuff = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_TOWN);
            	} else{        		
            		stuff = parser.getValue(e, KEY_ROAD)+" "+parser.getValue(e, KEY_NUMBER)+" "+parser.getValue(e, KEY_NAME)+" "+parser.getValue(e, KEY_DISTRICT);
            	}  	
            }
            
            }   
            return stuff; 
        	}      
			 
        	 catch (Exception e) {
        	 System.out.println("Adresstask Farmen : " + e);
             }			
				return null;
			}

	    @Override
		protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	// Runs on the UI thread. After a failure result is null, which TextView shows as empty
	    	// text.
	    	bmImage.setText(result);
	    	
		}  
	}		
	
}
