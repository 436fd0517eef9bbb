/*
 * Stand-in for Parse 1.x PushService: the channel subscriptions the app makes. Parse's push
 * connection (GCM) is gone, so nothing arrives by itself; a push is delivered by broadcasting its
 * action with the extras "com.parse.Channel" and "com.parse.Data" (a JSON string), as Parse did.
 * The subscriptions are kept for real in the app's own preferences file "com.parse.push" (a string
 * set under "channels"), so they survive a restart as Parse's did.
 */
package com.parse;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

public class PushService {

    private static final String PREFS = "com.parse.push";
    private static final String CHANNELS = "channels";

    /** Subscribes to the channel; Parse used the activity as the target of plain notifications. */
    public static synchronized void subscribe(Context context, String channel,
            Class<? extends Activity> cls) {
        if (channel == null) {
            throw new IllegalArgumentException("Can't subscribe to null channel.");
        }
        Set<String> channels = getSubscriptions(context);
        if (channels.add(channel)) {
            save(context, channels);
        }
    }

    public static synchronized void unsubscribe(Context context, String channel) {
        Set<String> channels = getSubscriptions(context);
        if (channels.remove(channel)) {
            save(context, channels);
        }
    }

    /** Parse started its push connection here; there is none to start. */
    public static void startServiceIfRequired(Context context) {
    }

    /** The channels subscribed to now (a copy). */
    public static synchronized Set<String> getSubscriptions(Context context) {
        return new HashSet<String>(prefs(context).getStringSet(CHANNELS, new HashSet<String>()));
    }

    private static void save(Context context, Set<String> channels) {
        prefs(context).edit().putStringSet(CHANNELS, channels).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
