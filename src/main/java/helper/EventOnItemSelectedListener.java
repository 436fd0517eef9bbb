/*
 * Shows a short toast naming each spinner item the user picks and keeps its text in a static field
 * that getart returns to code in the same package.
 */
package helper;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

public class EventOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
	static String add_art;
	    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	      Toast.makeText(parent.getContext(), "Event Art: " +parent.getItemAtPosition(pos).toString(), Toast.LENGTH_SHORT).show();
	      // Stays null until the first pick.
	      add_art = parent.getItemAtPosition(pos).toString();
	    }
	    static String getart (){
	    	return add_art;
	    }

	    public void onNothingSelected(AdapterView<?> parent) {
	      // Do nothing.
	    }
}
