/*
 * Turns Parse push broadcasts with the farm-alarm action into one status-bar notification per
 * alarm id, unless the "pushstatus" preference is false. onReceive reads the JSON payload, settles
 * the static NOTIFICATION_ID from its "alarmid" field, and then calls generateNotification2, which
 * uses that id for the notification, its tap intent and its delete intent. The static numMessages
 * counter is shared by all farm alarms: each new alarm raises it, and the nested dismiss receiver
 * or CancelNotification sets it back to zero.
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
import android.widget.Toast;

import com.parse.PushService;

import java.text.NumberFormat;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import px.achter.doodle.Home;
import px.achter.doodle.R;


public class FarmPush extends BroadcastReceiver {

    private static final String TAG = "FarmAlarmPush";

    public static SharedPreferences.Editor globaleditor;
    /**
     * Static and rewritten on every accepted push, so generateNotification2 must run right after
     * onReceive sets it; it is the notify id and the request code of both PendingIntents built
     * there.
     */
    private static int NOTIFICATION_ID = 505;
    /**
     * One count across all farm alarms, not per alarm id, so dismissing any single alarm resets
     * the badge number for the others too.
     */
    public static int numMessages = 0;

    public SharedPreferences globalsp;
    private boolean pushstatus;

    @Override
    public void onReceive(Context context, Intent intent) {

        PushService.startServiceIfRequired(context);



        try
        {
            String action = intent.getAction();
            String channel = intent.getExtras().getString("com.parse.Channel");
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            Log.i("Push Global News", "got action " + action + " on channel " + channel + " with:");

            globalsp = PreferenceManager.getDefaultSharedPreferences(context);
            globaleditor = globalsp.edit();

            // A missing preference counts as enabled, so pushes are shown until the user turns
            // them off.
            pushstatus = globalsp.getBoolean("pushstatus",true);


            // Any other action, or a disabled preference, returns without touching the counter or
            // the notification id.
            if (action.equalsIgnoreCase("px.achter.FARMALARMPUSH") && pushstatus)
            {

                // Reset first so that an unparsable "alarmid" falls back to 505 instead of keeping
                // the previous alarm's id.
                NOTIFICATION_ID = 505;

                String thetext = json.getString("thetext");
                String titel = json.getString("titel");
                String datum = json.getString("datum");
                String art = json.getString("art");
                String zusatz = json.getString("zusatz");

                // each alarm gets its own notification id
                try {
                    // NumberFormat parses from the start of the string, so "42" gives 42 and "42x"
                    // also gives 42. A missing "alarmid" key throws JSONException instead, which
                    // skips the notification entirely.
                    NOTIFICATION_ID = NumberFormat.getInstance().parse(json.getString("alarmid")).intValue();

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Runs only after all five string fields were read, since any missing one throws
                // and ends onReceive in the catch below.
                generateNotification2(context, thetext,titel,datum,art, zusatz, json);

            }
        }
        catch(JSONException e)
        {
            // Any missing key in the payload ends here, so that push produces no notification and
            // leaves numMessages unchanged.
            Log.d("FarmAlarmPush", "JSONException: " + e.getMessage());

        }

    }


    private void generateNotification2(Context context, String thetext,String titel,String datum,String art, String zusatz, JSONObject json) {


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


        Intent intentDiss = new Intent(context, NotificationDismissedReceiver.class);
        intentDiss.putExtra("notificationIdx", NOTIFICATION_ID);
        // The alarm id is used as the request code, so each alarm id gets its own delete
        // PendingIntent. With flags 0, a later alarm with the same id reuses the existing one,
        // whose extra holds that same id.
        PendingIntent dismissIntent = PendingIntent.getBroadcast(context.getApplicationContext(), NOTIFICATION_ID, intentDiss, 0);







        // Construct the notification view and set the status bar notification fields
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final Resources res = context.getResources();
        Notification notification = null;

        NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context);


        // The number shown is the shared count. Example: alarms 7 and 9 arrive in turn, so alarm
        // 9's notification shows 2.
        notificationbuilder
                // set the pending intent
                .setContentIntent(contentIntent)
                        // set the icon
                .setSmallIcon(R.drawable.icon_elev8)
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

                .setSound(sound)
                .setDeleteIntent(dismissIntent);

        notificationbuilder.setSubText("#Region: " + datum);
        notificationbuilder.setContentTitle(titel);
        notificationbuilder.setContentText(thetext);


        // inbox style is created but not attached to the notification
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

        // add title
        inboxStyle.setBigContentTitle("Farmalarm");

        // Notifying under the alarm id means a second push with id 7 replaces notification 7,
        // while a push with id 9 adds a separate one.
        notification = notificationbuilder.build();

        // send the notification (based on notification id)
        nm.notify(NOTIFICATION_ID, notification);


    }

    /**
     * Resets the shared counter and cancels only the given id. Unlike the dismiss receiver, it
     * needs no preferences.
     */
    public static void CancelNotification(Context ctx, int notifyId) {

        String ns = Context.NOTIFICATION_SERVICE;

        numMessages=0;
        Log.d(TAG, "################## DISSMISSED2 FARM ALARM " +  notifyId);
        Toast.makeText(ctx, "ID3: "+notifyId, Toast.LENGTH_LONG).show();

        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);

    }

    // fwd intents to NotificationDismissedReceiver
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {

        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        // Same extra key that NotificationDismissedReceiver reads, so the two must change
        // together.
        intent.putExtra("notificationIdx", notificationId);

        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                notificationId,
                intent,
                0);

        Log.d(TAG, "################## DISSMISSED FARM ALARM " +  notificationId);
        Toast.makeText(context, "ID: "+notificationId, Toast.LENGTH_LONG).show();

        return resultPendingIntent;
    }

    // receiver that resets the counter on dismiss
    public static class NotificationDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            // getInt returns 0 if the extra is absent; the id is only logged and shown, never used
            // to cancel anything.
            int notificationId =  intent.getExtras().getInt("notificationIdx");

            // Resets regardless of which alarm was dismissed, so the next farm alarm starts again
            // at 1.
            FarmPush.numMessages=0;
            Log.d(TAG, "################## DISSMISSED2 FARM ALARM " +  notificationId);
            Toast.makeText(context, "ID2: "+notificationId, Toast.LENGTH_LONG).show();

        }
    }


}
