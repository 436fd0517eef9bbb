/*
 * Home-screen widget provider that shows three status texts and a push line fetched from a web
 * endpoint. Broadcasts arrive in onReceive: the framework update (through super.onReceive), a
 * user-present event or the widget's own button can lead to onUpdate. onUpdate loads cached texts
 * from default shared preferences and starts one getstatus task per widget id. Each task posts a
 * form field through getallfarmen on a background thread, then in onPostExecute splits the
 * semicolon-separated reply, gates it on the stored tos value and pushes a RemoteViews to its
 * widget. Instance fields carry the context, preferences and widget manager between these steps.
 */
package widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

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
import org.json.JSONException;
import org.json.JSONObject;

import px.achter.doodle.R;

public class StatusWidget extends AppWidgetProvider {
	
	/**
	 * Fresh copy of the ids passed to onUpdate, rebuilt on every loop pass and handed to each
	 * task.
	 */
	int[] mAppWidgetIds;
	static Timer timeris=null;
	/**
	 * Read from the "tos" preference in onPostExecute; any value above zero lets the fetched texts
	 * be shown.
	 */
	int tos;
	/**
	 * Action string used both to build the button's PendingIntent and to recognise the click in
	 * onReceive.
	 */
	public static String WETTER_BUTTON ="px.achter.WETTER_BUTTON";
	
	/**
	 * Set in onUpdate; onPostExecute reads preferences through globaly, so it relies on onUpdate
	 * having run first on this instance.
	 */
	public SharedPreferences.Editor globaleditor;
	SharedPreferences globaly;
	RemoteViews views;
	AppWidgetManager widgetManager;
	
	/**
	 * Current display values, seeded from preferences in onUpdate and overwritten by each finished
	 * task.
	 */
	private String countres;  
	private String countenl;
	private String times;
	private String pushs;
	/**
	 * Assigned after super.onReceive may already have started tasks; onPostExecute still sees it,
	 * because it runs on the main thread only after onReceive returns.
	 */
	Context thecontext;
	
	CountDownTimer mCountDownTimer;
	int portalnummer;
	
	/**
	 * Broadcast back to this provider class with the given action; request code 0 and flags 0 mean
	 * repeated calls with the same action refer to one matching PendingIntent.
	 */
	private PendingIntent getPendingSelfIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        PendingIntent pintent=PendingIntent.getBroadcast(context, 0, intent, 0);
        return pintent;
    }
	
	/**
	 * Rebuilds the views field with the three texts; it does not call updateAppWidget itself.
	 */
	public void update(Context context,String countres,String countenl,String times) {
		 
	    // Build the widget update
	    views = new RemoteViews(context.getPackageName(),R.layout.widget_base);
	    views.setTextViewText(R.id.countres, countres);
	    views.setTextViewText(R.id.countenl, countenl);
	    views.setTextViewText(R.id.time, times);
	}
	
	/**
	 * Looks up every id placed for this provider and runs the normal onUpdate over them, so button
	 * and user-present events refresh all widgets.
	 */
	private void onUpdate2(Context context){
 	  AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( context );
 	  ComponentName thisAppWidgetComponentName = new ComponentName(context.getPackageName(), getClass().getName() );
 	  int[] appWidgetIds = appWidgetManager.getAppWidgetIds( thisAppWidgetComponentName );
 	  onUpdate(context, appWidgetManager, appWidgetIds);
 	 }
	
	public void onReceive(Context context, Intent intent) {
 	    super.onReceive(context, intent);
 	    
        AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        thecontext=context;
        views = new RemoteViews(context.getPackageName(),R.layout.widget_base);
        
        // Zero means no widget of this provider is placed, and the user-present and UPDATE_STATUS
        // branches are skipped.
        int hasinstalled=widgetsInstalled(context);
        
        if(hasinstalled!=0){
        if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
        	
        	onUpdate2(context);
                       	    
        }}
        
        // The button branch is not gated on hasinstalled; it puts "laden..." placeholders into
        // views and then starts a refresh.
        if (WETTER_BUTTON.equals(intent.getAction())) {
     	   
     	    views = new RemoteViews(context.getPackageName(), R.layout.widget_base);
     	   
     	  views.setTextViewText(R.id.countres, "laden...");
     	  views.setTextViewText(R.id.countenl, "laden...");
     	  views.setTextViewText(R.id.time, "...");
     	     
     	    onUpdate2(context);
            }
       
        if(hasinstalled!=0){
        // Parses the "com.parse.Data" extra as JSON; unreadable JSON is caught and ignored.
        if(intent.getAction().equalsIgnoreCase(
            	   "px.achter.UPDATE_STATUS"
            	   ))  {
        	try {
                      String action = intent.getAction();
                      String channel = intent.getExtras().getString("com.parse.Channel");
                      JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));
             }
                  catch (JSONException e) {
                  // Json was not readable..
              }
 	    }
        }
        
	
	}
	
	private int widgetsInstalled(Context context) {

	    ComponentName thisWidget = new ComponentName(context, StatusWidget.class);

	    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
	    // Count of placed widgets for this provider, used only as a zero/non-zero check.
	    return mgr.getAppWidgetIds(thisWidget).length;
}

	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	
    	globaly=PreferenceManager.getDefaultSharedPreferences(
    			context);
    	globaleditor=globaly.edit();
    	
    	 // Defaults "0", "0" and "-" apply until a value has been stored under these keys.
    	 countres=globaly.getString("countres", "0"); 
		 countenl=globaly.getString("countenl", "0"); 
		 times=globaly.getString("times", "-"); 
        // Update each of the widgets
        for (int i = 0; i < appWidgetIds.length; ++i) {

            int currentWidgetId = appWidgetIds[i];
			
			 String url = "http://status.example/_apis/_ingress/_api/_3lev8/3_widgetstatus.php";  
			 mAppWidgetIds = new int[appWidgetIds.length];
			 	             
			// Copies every id into the new array, so each task receives the full id list plus its
			// own widget id.
			for (int a=0;a<appWidgetIds.length;a++){
				 mAppWidgetIds[a]=appWidgetIds[a];
			 }
		
			 widgetManager=appWidgetManager;
			 	
			 try {                        
           	  
					// One task per widget, so three widgets mean three separate POST requests;
					// getfarmentask ends up pointing at the last one started.
					getfarmentask = new getstatus(url,mAppWidgetIds,currentWidgetId).execute();
					
				} catch (Exception e) {                   
					Log.e("refresh", e.toString());
				} 
   }}
   
	/**
	 * Holds only the most recently started task; the cancel calls in getallfarmen refer to this
	 * one.
	 */
	public AsyncTask<String, Integer, String> getfarmentask=null;
	
	public class getstatus extends AsyncTask<String, Integer, String> {

		String farmurl;
		HttpResponse response;
		int[] mAppWidgetIdsxx;
		int currentWidgetIdxx;
		
		public getstatus(String xfarm,int[] mAppWidgetIdsx,int currentWidgetIdx){
			
			farmurl=xfarm;   
			mAppWidgetIdsxx=mAppWidgetIdsx;
			currentWidgetIdxx=currentWidgetIdx;
		}

		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected String doInBackground(String... params) {
			String result=null;
			try {
				// Skips the request when this task was already cancelled.
				if(!isCancelled()){               
					result=getallfarmen(farmurl);
				}				
		
			} catch (Exception e) {  
				}
		return result; 	
		}
		
		
		
		
		protected void onPostExecute(String result) {
			
			try {
				if(result!="none"){
			
			
					  // Expects at least three fields, e.g. "12; 5; 10:30" gives countres "12",
					  // countenl "5" and times "10:30" after trimming; a shorter reply throws and
					  // the catch below leaves the widget unchanged.
					  String[] separated =result.split("[;]");
					  
					  System.out.println(result);
					  String namefarm=separated[0];
					  if(!namefarm.isEmpty()){
						  
						  // A non-numeric "tos" value throws here and the update is skipped.
						  tos=Integer.parseInt(globaly.getString("tos", "0"));
						  
						  if(tos>0){
						  countres=separated[0].trim();
						  countenl=separated[1].trim(); 
						  times=separated[2].trim(); 
						  pushs=globaly.getString("thepushs", "");
						  }else{
							  
							  countres="not allowed"; 
							  countenl="not allowed"; 
							  times="-";
							  pushs="-";
							  
						  }
						  
						  // Build the widget update
						    views = new RemoteViews(thecontext.getPackageName(),R.layout.widget_base);
						    views.setTextViewText(R.id.countres, countres);
						    views.setTextViewText(R.id.countenl, countenl);
						    views.setTextViewText(R.id.time, times);
						    // Register an onClickListener
						    views.setOnClickPendingIntent(R.id.wetterupdate,getPendingSelfIntent(thecontext, WETTER_BUTTON));
						    
						   
						    if(pushs.contains(";")){
						    
						    	String[]pushsline= pushs.split(";");
						    	
						    	
						    	List<String> slots =  Arrays.asList(pushsline);

						    	// Reverses the backing array as well
						    	Collections.reverse(slots);
						    	
						    	// Each pass overwrites the same TextView, so only the last one
						    	// stays; with "a;b;c" the reversed order is c, b, a and the widget
						    	// ends up showing "a".
						    	for(int ipushs=0;ipushs<pushsline.length;ipushs++){
						    		
						    		views.setTextViewText(R.id.pushsline, pushsline[ipushs].toString().trim());
						    		
						    	}
						    }else{
						    	views.setTextViewText(R.id.pushsline, pushs.trim());
						    }
						    
						    // Only this task's own widget id is updated, although the full id
						    // array was passed in.
						    widgetManager.updateAppWidget(currentWidgetIdxx, views);
						    
						    update(thecontext, countres, countenl,times);
					  
					  
								  
							  }
				  
				  
				  }
			} catch (Exception e) {
			}
		}

}
	
	public String getallfarmen(String farmurl)  {
		String ausgabe; 
		
		// Lifts StrictMode limits on the calling thread, so a network call is allowed even if this
		// method runs on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy); 
		
		try{
			
		
	  HttpParams httpParams = new BasicHttpParams();  
		// 10000 ms to obtain a pooled connection, 50000 ms to connect and 50000 ms to wait for
		// data.
		ConnManagerParams.setTimeout(httpParams, 10000); 
		int timeoutConnection = 50000; 
		HttpConnectionParams.setConnectionTimeout(httpParams,
				timeoutConnection); 
		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 50000;
		HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
	  
		
		HttpClient httpclient = new DefaultHttpClient(httpParams);
		
	    HttpPost httppost = new HttpPost(farmurl);  
	    
	    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
	    // Sends one form field, string=4, URL-encoded in the POST body.
	    nameValuePairs.add(new BasicNameValuePair("string","4"));   
	    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs)); 
	     
	    HttpResponse response = httpclient.execute(httppost);                
	    
	    StatusLine statuszeile = response.getStatusLine();
	  
	    Log.w("HTTP2:", " "+statuszeile);
	    // On 200 the entity is read into a buffer; on any other status the stream is closed and an
	    // IOException goes to the catch below.
	    if (statuszeile.getStatusCode() == HttpStatus.SC_OK) {
	      ByteArrayOutputStream out = new ByteArrayOutputStream();
	     
	      response.getEntity().writeTo(out);
	      out.close();
	    } else{
	      //Closes the connection.
	      Log.w("HTTP1:", statuszeile.getReasonPhrase());
	      response.getEntity().getContent().close();
	      throw new IOException(statuszeile.getReasonPhrase());
	    }
	    
	    
	    ResponseHandler<String> responseHandler = new BasicResponseHandler();  
	    
	    // The body is obtained by executing the same POST again through BasicResponseHandler.
	    String responseBody = httpclient.execute(httppost, responseHandler); 
	      
	    // Any case of "none" from the server is returned as lowercase "none", matching the value
	    // used for failures.
	    if (responseBody.equalsIgnoreCase("none")) {
			
	    	ausgabe ="none";
	       
		}else{        
			ausgabe =responseBody;
			
			
		}
	    
	} catch (ClientProtocolException e) {
	    Log.w("HTTP2:", e);
	    ausgabe ="none";
	    // Cancelling the current task means AsyncTask calls onCancelled instead of onPostExecute,
	    // so a failed fetch leaves the widget as it was.
	    getfarmentask.cancel(true);
	} catch (IOException e) {
	    Log.w("HTTP3:", e);
	    ausgabe ="none";
	    getfarmentask.cancel(true);
	}
	
	 catch (Exception e){
		
		 Log.w("HTTP4:", e);
		   ausgabe ="none";
		   getfarmentask.cancel(true);
	}      
	    return ausgabe;
	}

}
