/*
 * Runs an activity with a form for naming a new region. onCreate loads the layout, styles the
 * action bar's title and subtitle with a bundled font and colours, hides the web view, and wires
 * the save button and a live validator on the name field. The validator accepts only ASCII
 * letters, with at least three of them. A save click reads the name and the stored gid and
 * ingame_tmp preferences and shows the name and in-game value in a toast. The Up button returns to
 * the parent activity.
 */
package px.achter.doodle;

import android.app.ActionBar;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import helper.TextValidator;

public class NewTurf extends Activity implements View.OnClickListener{



    /**
     * The home item goes to the parent activity declared for this one; any other item falls
     * through to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This ID represents the Home or Up button. Use NavUtils to
                // navigate up one level in the application structure.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

	private static int RC_SIGN_IN = 0;
	// Logcat tag
	private static final String TAG = "elev8";






		RelativeLayout newturf;
		EditText newturfname;
		Button saveturf;
		CheckBox binmod;
		ScrollView mainscroll;
		private WebView webview;


		SharedPreferences prefs = null;
		public SharedPreferences globalsp;
		public SharedPreferences.Editor globaleditor;
		Context thiscontext;

		private TextView textstep1,textstep2,textstep3,notactive,navtitel;
		LinearLayout linlaHeaderProgress;
		ProgressBar loadhome,loadaway;
		ImageView hometeamicon,awayteamicon;

		int newhometown;
		boolean validhometown;
		private int rechteint;
		private TabActivity mClass;
		private AsyncTask<String, Integer, String> turftask;

		
		/**
		 * Returns true only when an active network exists and reports itself both connected and
		 * available; with no active network, getActiveNetworkInfo gives null and the result is
		 * false.
		 */
		public boolean isOnline()
		{
			ConnectivityManager conMgr = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
			if (netInfo != null && netInfo.isConnected() && netInfo.isAvailable()) {
			    return true;
			}
			return false;
		}
		
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fragment_startll);



			Log.e("elev8", "Start 1");


			// Two preference stores are opened: a private named file in prefs, and the default
			// store, which later code reads for gid and ingame_tmp.
			prefs = getSharedPreferences(
					"px.achter.doodle", Context.MODE_PRIVATE);

	        globalsp = PreferenceManager.getDefaultSharedPreferences(this);
	        globaleditor = globalsp.edit();
			
			getWindow().setFeatureInt(Window.FEATURE_PROGRESS,
                    Window.PROGRESS_VISIBILITY_ON);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
	        
	        // getIdentifier looks up the framework's action bar title and subtitle view ids by
	        // name; it returns 0 when they are not found, findViewById then yields null, and the
	        // styling block is skipped.
	        int titleId = getResources().getIdentifier("action_bar_title", "id", "android");
	        int actionBarSubTitleId = getResources().getIdentifier("action_bar_subtitle", "id", "android");
	        navtitel = (TextView) findViewById(titleId);
	        TextView subline = (TextView) findViewById(actionBarSubTitleId);
	      
	        Typeface type = Typeface.createFromAsset(getAssets(),"fonts/Coda.ttf");  
	        if (navtitel != null && subline != null) {
	        navtitel.setTypeface(type);  
	        navtitel.setSingleLine(false);
	        navtitel.setMaxLines(2);

            navtitel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
            subline.setTextColor(Color.parseColor("#f7f7f7"));
	        subline.setTypeface(type);
	        }




			newturf = (RelativeLayout)findViewById(R.id.newturf);
			newturf.setVisibility(View.VISIBLE);
			mainscroll = (ScrollView)findViewById(R.id.mainscroll);

		  webview = (WebView)findViewById(R.id.webView1);
		  newturfname = (EditText)findViewById(R.id.newturfname);
	      
	      saveturf = (Button)findViewById(R.id.newturfsenden);
		saveturf.setOnClickListener(this);

		binmod = (CheckBox)findViewById(R.id.binmod);

		  // Only the scrollable form is shown at start; the web view stays hidden.
		  webview.setVisibility(View.GONE);
		  mainscroll.setVisibility(View.VISIBLE);
	      
	      
	      ActionBar actionBar = getActionBar();
	      actionBar.setBackgroundDrawable(new ColorDrawable(Color. parseColor("#3e3e3e")));
	       
	        getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		getActionBar().setTitle("3lev8 - Neue Region");
	  getActionBar().setSubtitle("Informationen");
	 
	
	// helper.TextValidator supplies validate with the field and its current text.
	newturfname.addTextChangedListener(new TextValidator(newturfname) {
	@Override
	public void validate(TextView textView, String text) {

        // The regex must match the whole text, so "Berlin" passes, "Köln" fails on the umlaut,
        // "Rom1" fails on the digit, and "ab" fails the length test.
        boolean stringfit = text.matches("[A-Za-z]+");
        boolean numberfit = text.length() >= 3;
        if (stringfit && numberfit)
        {
            newturfname.setError(null);
        }
        else
        {
            if (text.length() > 3 && text.length() < 3)
            {
                newturfname.setError(null);
            }

            // A failed check on empty text shows the empty-name message; any other failure shows
            // the generic invalid-name message.
            if (text.length() < 1)
            {
                newturfname.setError("Regionname darf nicht leer sein.");
            }
            else
            {
                newturfname.setError("Name der Region ungültig");
            }
        }


	}
	});

		}


		  /**
		   * Only the save button's id is handled; clicks from any other view do nothing here.
		   */
		  public void onClick(View v) {
			switch (v.getId()) 
			{
				case R.id.newturfsenden:
					{
					String turfname = newturfname.getText().toString();
					String userid = globalsp.getString("gid", "false");
					String ingame = globalsp.getString("ingame_tmp", "false");

					Toast.makeText(this,turfname+" Ingame: "+ingame,Toast.LENGTH_LONG).show();
					}
					break;


			} 
		}

}
