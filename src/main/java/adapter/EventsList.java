/*
 * Fills each list row with one event, taken from parallel string arrays in which every event sits
 * at the same index, and the row count comes from the id array. getView inflates a fresh row on
 * every call and reads the shared preferences. It then shows either the event's title, creator,
 * formatted date, place, details and type label, or a placeholder message when the events flag is
 * "0". ImageLoader loads the creator picture, and a separate background task fetches the header
 * picture and puts the bitmap into the row's ImageView when it finishes. Any exception while
 * building a row is swallowed, and the row is returned as far as it got.
 */
package adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import helper.ImageLoader;

import java.io.InputStream;
import java.net.URL;
import java.util.Comparator;

import px.achter.doodle.R;

public class EventsList extends ArrayAdapter<String>{

	public static AsyncTask<String, Void, String> updatetask=null;
	public static AsyncTask<String, Void, String> adresstask=null;
	public AsyncTask<String, Integer, String> getfarmentask;

	private final Activity context;
	private final String[] id_n;
	private final String[] art_n;
	private final String[] titel_n;
	private final String[] datum_n;
	private final String[] ort_n;
	private final String[] treffpunkt_n;
	private final String[] ersteller_n;
	private final String[] gplink_n;
	private final String[] icon_n;
	private final String[] uicon_n;
	private final String hasevents_n;	
	
	private ImageLoader imgLoader; // .. für die profilfotos einzeln
	private ImageView invitorpic ;	
	private ImageView headerimgevent ;	
	
	private final String[] details_n;
	
	public SharedPreferences globalsp;
	public SharedPreferences.Editor globaleditor;

	
	public EventsList(Activity context, String[] id, String[] art, String[] titel, String[] datum, String[] ort, String[] treffpunkt, String[] ersteller,String[] gplink ,String[] icon, String[] dbuicon,String hasevents, String[] dbdetails) {
		// Passing id makes the adapter's count equal id.length. Every other array is read with the
		// same position, so each must be at least that long, or the row ends up in the catch
		// block.
		super(context, R.layout.list_events, id);
		this.context = context;
		
		this.id_n = id;
		this.art_n = art;
		this.titel_n = titel;
		this.datum_n = datum;
		this.ort_n = ort;
		this.treffpunkt_n = treffpunkt;
		this.ersteller_n = ersteller;
		this.gplink_n = gplink;
		this.icon_n = icon;
		this.uicon_n = dbuicon;
		this.hasevents_n = hasevents;
		this.details_n = dbdetails;
		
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

		// Starts as the recycled view. If an exception is thrown before inflation, that view
		// (possibly null) is what getView returns.
		View rowView = view;	
		try{
		  this.globalsp = PreferenceManager.getDefaultSharedPreferences(context);
		  globaleditor = globalsp.edit();

		imgLoader = new ImageLoader(context);  
		LayoutInflater inflater = context.getLayoutInflater();
		Typeface type = Typeface.createFromAsset(context.getAssets(),"fonts/Coda.ttf");
		// A new row is inflated on every call, so the header download started below writes into
		// this row's own ImageView.
		rowView = inflater.inflate(R.layout.list_events, null, true);
		RelativeLayout layout = (RelativeLayout)rowView.findViewById(R.id.thelist);
		TextView xtitel = (TextView) rowView.findViewById(R.id.eventtitel);		
		TextView ersteller = (TextView) rowView.findViewById(R.id.ersteller);
		TextView eventart = (TextView) rowView.findViewById(R.id.eventart);
		TextView ort = (TextView) rowView.findViewById(R.id.ort);
		TextView beschreibung = (TextView) rowView.findViewById(R.id.beschreibung);
		invitorpic = (ImageView) rowView.findViewById(R.id.invitorpic);
		headerimgevent = (ImageView) rowView.findViewById(R.id.headerimgevent);
		// A missing "rechte" preference gives -1. A non-numeric value throws NumberFormatException
		// here, before any text is set, so the row is returned with only its inflated layout.
		Integer rechtestufe = Integer.parseInt(globalsp.getString("rechte", "-1"));
		String picurl = uicon_n[position];
		TextView xfarmupdate = (TextView) rowView.findViewById(R.id.eventdate);
		RelativeLayout layout1 = (RelativeLayout)rowView.findViewById(R.id.thelist);
		xtitel.setTypeface(type);
		ersteller.setTypeface(type);
		xtitel.setSelected(true);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		
		
		// Trimmed and compared without regard to case, so " 0 " also selects the placeholder
		// branch, and any other value shows the event.
		String hase = hasevents_n.trim();
		
		if (!hase.equalsIgnoreCase("0")){
		xtitel.setText(titel_n[position]);		
		ersteller.setText(ersteller_n[position]);
		// Expects datum laid out as yyyy-MM-dd HH:mm with at least 16 characters. Characters 8-10
		// give the day, 5-7 the month, 0-4 the year and 11-16 the time, producing "dd.MM.yyyy um
		// HH:mm Uhr.". A shorter string throws StringIndexOutOfBoundsException and leaves the rest
		// of the row unset.
		xfarmupdate.setText(datum_n[position].substring(8,10)+"."+datum_n[position].substring(5,7)+"."+datum_n[position].substring(0, 4)+" um "+datum_n[position].substring(11, 16)+" Uhr.");		
		imgLoader.DisplayImage(picurl, invitorpic);
		ort.setText(ort_n[position]);
		beschreibung.setText(details_n[position]);	
		// Runs as a new AsyncTask for each call, so the bitmap arrives after getView has returned.
		// A failed download sets a null bitmap.
		new DownloadImageTask(headerimgevent).execute(icon_n[position]); //Loading Bild von der API	
		}
		else{
			// The type lookup below still runs after this branch and replaces this eventart text
			// whenever art_n has an entry at this position.
			xtitel.setText("Aktuell keine Events");
			xfarmupdate.setText("erstell doch einfach ein neues Event...");
			eventart.setText("3lev8 - EventModul");
			ersteller.setText("");
		}
		
		
		        //Dropdown für Eventart: 1 farmevent, 2 walkevent, 3 abrissevent, 4 levelevent, 5X-Fakeevent, 6 Nianticincident
				 if (art_n[position].equalsIgnoreCase("1")){
					 eventart.setText("Farm Event");	
				 }
				 else if (art_n[position].equalsIgnoreCase("2")){
					 eventart.setText("Walk Event");	
				 }
				 else if (art_n[position].equalsIgnoreCase("3")){
					 eventart.setText("Abriss Event");	
				 }
				 else if (art_n[position].equalsIgnoreCase("4")){
					 eventart.setText("Level Event");	
				 }
				 else if (art_n[position].equalsIgnoreCase("5")){
					 eventart.setText("X-Faction");	
				 }
				 else if (art_n[position].equalsIgnoreCase("6")){
					 eventart.setText("Niantic");	
				 }
				 else{
					 // Any code other than 1 to 6, compared without regard to case, lands on this
					 // generic label.
					 eventart.setText("Sonstiges Event");	
				 }	
				 
		 } catch (Exception e) {
						 
		    } 
		// Reached on both paths. After a caught exception, the row holds whatever was set before
		// the failing step.
		return rowView;
	}
	
	// Gebe uns Bild..
	class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;

	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	    @Override
	    protected void onPreExecute() {
	    	super.onPreExecute();
	    }
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String urldisplay = urls[0];
	        Bitmap mIcon11 = null;
	        try {
	            InputStream in = new URL(urldisplay).openStream();
	            mIcon11 = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e("Error", e.toString());
	            e.printStackTrace();
	        }
	        return mIcon11;
	    }

	    @Override
	    protected void onPostExecute(Bitmap result) {
	    	super.onPostExecute(result);
	        // Runs on the UI thread, and a null result clears the ImageView.
	        bmImage.setImageBitmap(result);
	    }
	}	
	
}
