/*
 * Shows Parse push broadcasts with either the news action or the farm action as a single
 * notification, provided the "pushstatus" preference is not false. onReceive reads the JSON
 * payload's text fields and passes them to generateNotification. generateNotification builds an
 * expandable big-text notification that opens Home when tapped. All pushes share the fixed
 * NOTIFICATION_ID, so each new one replaces the previous notification while the static numMessages
 * counter keeps growing.
 */
package gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.parse.PushService;

import org.json.JSONException;
import org.json.JSONObject;

import px.achter.doodle.Home;
import px.achter.doodle.R;

public class NewsPush extends BroadcastReceiver {

    private static final String TAG = "NewsPush";

    public static SharedPreferences.Editor globaleditor;

    /**
     * Never changed, so every news or farm push here overwrites the same notification instead of
     * stacking.
     */
    private static int NOTIFICATION_ID = 1007;
    /**
     * Raised once per shown notification and never reset in this class, so the badge number counts
     * every push since the process started.
     */
    public static int numMessages = 0;

    public SharedPreferences globalsp;
    private boolean pushstatus;
    
    @Override
    public void onReceive(Context context, Intent intent) {

        PushService.startServiceIfRequired(context);



        try
        {
            globalsp = PreferenceManager.getDefaultSharedPreferences(context);
            globaleditor = globalsp.edit();

            // Read before the action check; a missing preference counts as enabled.
            pushstatus = globalsp.getBoolean("pushstatus",true);
            String action = intent.getAction();
            String channel = intent.getExtras().getString("com.parse.Channel");
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            Log.i("Push Global News", "got action " + action + " on channel " + channel + " with:");


            // Two separate checks rather than else-if; an action can match only one, so each push
            // yields at most one notification.
            if (action.equalsIgnoreCase("px.achter.NEWSPUSH") && pushstatus)
            {

                String thetext = json.getString("thetext");
                String titel = json.getString("titel");
                String datum = json.getString("datum");
                String art = json.getString("art");
                String zusatz = json.getString("zusatz");



                generateNotification(context, thetext, titel, datum, art, zusatz, json);

            }
            // Handled exactly like the news action: same fields, same id and same layout.
            if (action.equalsIgnoreCase("px.achter.FARM") && pushstatus)
            {

                String thetext = json.getString("thetext");
                String titel = json.getString("titel");
                String datum = json.getString("datum");
                String art = json.getString("art");
                String zusatz = json.getString("zusatz");

                generateNotification(context, thetext, titel, datum, art, zusatz, json);

            }

        }
        catch(JSONException e)
        {
            Log.d("NewsPush", "JSONException: " + e.getMessage());

        }

    }

    /**
     * Uses NOTIFICATION_ID as both the notify id and the tap intent's request code.
     * FLAG_CANCEL_CURRENT replaces the previous tap intent for that code, so taps always use the
     * latest intent.
     */
    private void generateNotification(Context context, String thetext,String titel,String datum,String art, String zusatz, JSONObject json) {


        Intent notificationIntent = new Intent(context, Home.class);

        // build a back stack for the Home activity
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

        // Set our default parent to Home
        stackBuilder.addParentStack(Home.class);

        // Append relaunch intent onto TaskStackBuilder
        stackBuilder.addNextIntent(notificationIntent);

        stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Manually add the new flags to the relaunch
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        // PendingIntent that opens Home when the notification is tapped
        PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        // set the sound for new notification
        Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // count received messages
        numMessages++;


        // Construct the notification view and set the status bar notification fields
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Resources res = context.getResources();
        Notification notification = null;

        NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context);




        notificationbuilder
                // set the pending intent
                .setContentIntent(contentIntent)
                        // set the icon
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
                        // set the ticker

                .setTicker(thetext)
                        // set the time for the notification
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                        // set the the ongoing state
                .setOngoing(false)
                        // set the number of messages
                .setNumber(numMessages)

                .setSound(sound);



        notificationbuilder.setSubText("#Zeit: " + datum);
        // Expanded view adds the sender line from "zusatz", for example "Alarm" with zusatz
        // "Admin" shows "Alarm" and then " Push von: Admin".
        notificationbuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(thetext + "\n"+ " Push von: "+zusatz));
        notificationbuilder.setContentTitle(titel);
        notificationbuilder.setContentText(thetext);

        // Built only after style, title and text are set, because the builder reads them at build
        // time.
        notification = notificationbuilder.build();

        // send the notification (based on notification id)
        nm.notify(NOTIFICATION_ID, notification);




    }



    /**
     * Only removes the notification. It leaves numMessages as it is, so the next push continues
     * the old count.
     */
    public static void CancelNotification(Context ctx, int notifyId) {

        String ns = Context.NOTIFICATION_SERVICE;
        
        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);

    }




}
