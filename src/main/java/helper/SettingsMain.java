/*
 * Shows the stored push and farm flags as text: onCreate and any return with request code 1 read
 * ten booleans from the default preferences and write them into one TextView.
 */
package helper;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import px.achter.doodle.R;

public class SettingsMain extends Activity {
    /**
     * Request code matched in onActivityResult; the result code and data are not looked at.
     */
    private static final int RESULT_SETTINGS = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_main);
        showUserSettings();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RESULT_SETTINGS:
                showUserSettings();
                break;
        }
    }

    /**
     * Each flag becomes a line with the same label in front and false when unset; e.g. pushnews
     * true gives a line ending in true. The order of concatenation sets the order on screen, with
     * prefNotification last.
     */
    private void showUserSettings() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String farmFavSet = "\n Send report:" + sharedPrefs.getBoolean("farmfavset",
                false);
        String pushNews = "\n Send report:" + sharedPrefs.getBoolean("pushnews",
                false);
        String turfNews = "\n Send report:" + sharedPrefs.getBoolean("turfnews",
                false);
        String favIs8 = "\n Send report:" + sharedPrefs.getBoolean("favis8",
                false);
        String favIs7 = "\n Send report:" + sharedPrefs.getBoolean("favis7",
                false);
        String farmIs8 = "\n Send report:" + sharedPrefs.getBoolean("farmis8",
                false);
        String requestion = "\n Send report:" + sharedPrefs.getBoolean("requestion",
                false);
        String alarmOn = "\n Send report:" + sharedPrefs.getBoolean("alarm",
                false);
        String farmAlarmOn = "\n Send report:" + sharedPrefs.getBoolean("farmalarm",
                false);

        String prefNotification = "\n Send report:" + sharedPrefs.getBoolean("prefNotification",
                false);

        TextView settingsTextView = (TextView) findViewById(R.id.textUserSettings);
        settingsTextView.setText(farmFavSet + pushNews + turfNews + favIs8
                        + favIs7
                        + farmIs8
                        + requestion
                        + alarmOn
                        + farmAlarmOn
                        + prefNotification
        );
    }
}
