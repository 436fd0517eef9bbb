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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import px.achter.doodle.Home;
import px.achter.doodle.R;

/**
 * Handles alarm pushes with one summary notification under the fixed id 501. Each alarm is
 * appended to the "thepushs" preference, so the inbox view lists every alarm since the last cancel
 * or dismiss.
 */
public class AlarmPush extends BroadcastReceiver {

    private static final String TAG = "NewsPush";

    /**
     * Static so CancelNotification and the dismiss receiver can clear the stored list. Only
     * onReceive and the dismiss receiver assign it, so CancelNotification finds it null until one
     * of them has run in this process.
     */
    public static SharedPreferences.Editor globaleditor;
    private static int NOTIFICATION_ID = 501;
    /**
     * Counts alarms shown since the last cancel or dismiss, which both set it back to 0.
     */
    public static int numMessages = 0;

    private String pushsfarmen,pushs,pdatum;
    public SharedPreferences globalsp;
    private boolean pushstatus;


    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs before the payload is parsed, so it happens even when the payload is malformed.
        PushService.startServiceIfRequired(context);


        try
        {
            String action = intent.getAction();
            String channel = intent.getExtras().getString("com.parse.Channel");
            // A payload that is not JSON throws JSONException. That is caught below, and then
            // nothing is stored or shown.
            JSONObject json = new JSONObject(intent.getExtras().getString("com.parse.Data"));

            Log.i("Push Global News", "got action " + action + " on channel " + channel + " with:");

            globalsp = PreferenceManager.getDefaultSharedPreferences(context);
            globaleditor = globalsp.edit();

            pushs= globalsp.getString("thepushs", "");
            // Pushes stay on unless the user has stored false.
            pushstatus = globalsp.getBoolean("pushstatus",true);


            // Other actions, or pushes switched off, return without touching the stored list.
            if (action.equalsIgnoreCase("px.achter.ALARMPUSH") && pushstatus)
            {


                // If any of these five keys is missing, JSONException is thrown and the alarm is
                // neither stored nor shown.
                String thetext = json.getString("thetext");
                String titel = json.getString("titel");
                String datum = json.getString("datum");
                String art = json.getString("art");
                String zusatz = json.getString("zusatz");

                // A stored list always ends in ";", so an unset or empty value starts a new list.
                // For example, "A--> x;" followed by titel B and datum y gives "A--> x;B-->y;".
                if (pushs.contains(";")) {

                    pushs = pushs + titel+ "-->" +datum +";";
                }
                else{
                    pushs = titel + "--> " +datum +";";

                }

                // Persisted so later pushes, which may reach a new receiver instance, append to
                // the same list. generateNotification reads the in-memory field, not the
                // preference.
                globaleditor.putString("thepushs", pushs).commit();

                generateNotification(context, thetext,titel,datum,art, zusatz, json);

            }

        }
        catch(JSONException e)
        {
            Log.d("NewsPush", "JSONException: " + e.getMessage());

        }

    }

    /**
     * Builds the single summary notification from the pushs field, so it must run after onReceive
     * has appended the new alarm.
     */
    private void generateNotification(Context context, String thetext,String titel,String datum,String art, String zusatz, JSONObject json) {


            Intent notificationIntent = new Intent(context, Home.class);

            notificationIntent.putExtra("menuFragment", "favoritesMenuItem");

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




            // Construct the notification view and set the status bar notification fields
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final Resources res = context.getResources();
            Notification notification = null;

            NotificationCompat.Builder notificationbuilder = new NotificationCompat.Builder(context);




            // The delete intent fires when the user clears the notification, so the counter and
            // list start over. Pre-increment makes the first alarm show 1.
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

                    .setNumber(++numMessages)

                    .setSound(sound)
                    .setDeleteIntent(createOnDismissedIntent(context, NOTIFICATION_ID));




            notificationbuilder.setContentTitle(titel);

            // Create inbox style notification

            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();

            // add title
            inboxStyle.setBigContentTitle("aktuelle 8er (Alarm)");

            // create array
            String[] messages = new String[numMessages];

            // split the stored pushes into single lines
            String pushsarray[] = pushs.split(";");

            // reverse the array order
            List<String> reverse = Arrays.asList(pushsarray);
            // Arrays.asList is backed by the array, so this also reverses pushsarray and puts the
            // newest alarm first. For example, "A;B;C" lists C, B, A.
            Collections.reverse(reverse);

            for (int i = 0; i < pushsarray.length; i++) {

                // Strips quotes and the "8er ALARM:" prefix from each stored entry before it is
                // shown.
                pushsarray[i] = pushsarray[i].replace("'", "");
                pushsarray[i] = pushsarray[i].replace("8er ALARM:", "");
            }

            // insert all lines from pushsarray var
            for (int i = 0; i < pushsarray.length; i++) {

                // Trim drops the spaces left at either end after the prefix is removed.
                inboxStyle.addLine(pushsarray[i].toString().trim());

            }

            notificationbuilder.setStyle(inboxStyle);




            // The counter was already incremented above, so 2 or more means an earlier alarm is
            // still listed.
            if(numMessages>=2){
                notificationbuilder.setSubText("#Region: " + datum + "     | gesamt Alarmmeldungen -->");
            }

            else {notificationbuilder.setSubText("#Region: " + datum );   }

            notificationbuilder.setContentText(thetext);

            // The fixed id 501 makes each push replace the previous summary instead of adding a
            // notification.
            notification = notificationbuilder.build();

            // send the notification (based on notification id)
            nm.notify(NOTIFICATION_ID, notification);


    }



    /**
     * Clears the counter and stored list, then cancels. It needs globaleditor, which is set only
     * once onReceive has run in this process.
     */
    public static void CancelNotification(Context ctx, int notifyId) {

        String ns = Context.NOTIFICATION_SERVICE;

        numMessages=0;

        globaleditor.remove("thepushs").commit();
        globaleditor.remove("pdatum").commit();

        NotificationManager nMgr = (NotificationManager) ctx.getSystemService(ns);
        nMgr.cancel(notifyId);

    }

    // fwd intents to NotificationDismissedReceiver
    private PendingIntent createOnDismissedIntent(Context context, int notificationId) {

        // Request code is the notification id and flags are 0, so a matching existing
        // PendingIntent is returned instead of a new one.
        Intent intent = new Intent(context, NotificationDismissedReceiver.class);
        intent.putExtra("notificationId", notificationId);

        PendingIntent resultPendingIntent = PendingIntent.getBroadcast(
                context.getApplicationContext(),
                notificationId,
                intent,
                0);
        return resultPendingIntent;
    }

    // receiver that resets the counter and the stored pushes on dismiss
    public static class NotificationDismissedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {


            // Same reset as CancelNotification but without cancelling, since the user already
            // cleared the notification.
            AlarmPush.numMessages=0;

                globaleditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                globaleditor.remove("thepushs").commit();
                globaleditor.remove("pdatum").commit();

        }
    }



}
