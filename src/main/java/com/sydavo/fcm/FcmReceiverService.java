/*
 * Handles Firebase data messages by parsing the JSON string under the "aps" data key and copying
 * every field into a Bundle as a string. It then sets the launcher badge count from "badge". If
 * the app is in the foreground, the Bundle is sent as a local broadcast with the action
 * "Sydavo:Alert Dialog"; otherwise a system notification is posted. sendNotification reads the
 * apsBundle field that onMessageReceived fills in, so it must run only after that field is set.
 */
package com.sydavo.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sydavo.application.ForegroundApplication;
import com.sydavo.mms.MainActivity;
import com.sydavo.mms.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Iterator;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class FcmReceiverService extends FirebaseMessagingService {
    private static final String TAG = FcmReceiverService.class.getSimpleName();
    private static final String CHANNEL_ID = "com.sydavo.mms";
    private static final String CHANNEL_NAME = "mms";
    JSONObject aps = null;
    Bundle apsBundle = null;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.e(TAG, "onMessageReceived");

        Map<String, String> data = message.getData();

        try {
            // If "aps" is not valid JSON, an exception is thrown here and the message is dropped
            // after logging.
            aps = new JSONObject(data.get("aps"));

            apsBundle = new Bundle();
            Iterator<String> keys = aps.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns numbers and booleans into text, so a badge of 3 is stored in the
                // Bundle as "3".
                apsBundle.putString(key, aps.getString(key));
            }
            // If "badge" is missing or not numeric, getInt throws, and neither the broadcast nor
            // the notification happens.
            ShortcutBadger.applyCount(getApplicationContext(), aps.getInt("badge"));

            if (ForegroundApplication.isForeground()) {
                Intent intent = new Intent();
                intent.setAction("Sydavo:Alert Dialog");
                intent.putExtras(apsBundle);
                // A local broadcast is delivered only to receivers inside this app's process.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            } else {
                sendNotification();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private void sendNotification() {
        Log.e(TAG, "sendNotification");
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The extra's name is the action value and its value is the uID; for example, action
        // "message" with uID "42" adds the extra message = "42".
        intent.putExtra(apsBundle.getString("action"), apsBundle.getString("uID"));
        // "request" and "accept" both open contacts and "message" opens messages; any other
        // action, or a missing one (read as ""), adds no "visit" extra.
        switch (apsBundle.getString("action", "")) {
            case "request":
            case "accept": {
                intent.putExtra("visit", "contacts");
                break;
            }
            case "message": {
                intent.putExtra("visit", "messages");
                break;
            }
        }
        // A request code of its own keeps each notification's extras; FLAG_ONE_SHOT means the
        // intent can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {

            NotificationCompat.Builder mNotificationBuilder;

            // Android O and later need a channel, which carries the lights, vibration and sound;
            // creating it again with the same ID on each message does not override settings the
            // user has already changed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
                channel.setShowBadge(true);
                channel.enableLights(true);
                channel.setLightColor(Color.BLUE);
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[]{0, 100, 200, 300});
                channel.setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.story), null);
                mNotificationManager.createNotificationChannel(channel);
                mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(apsBundle.getString("alert")))
                        .setContentTitle(apsBundle.getString("title"))
                        .setContentText(apsBundle.getString("alert"))
                        .setSmallIcon(R.mipmap.notification)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);
            }
            else {
                // Below Android O there are no channels, so lights, vibration and sound are set on
                // each notification instead.
                mNotificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(apsBundle.getString("alert")))
                        .setContentTitle(apsBundle.getString("title"))
                        .setContentText(apsBundle.getString("alert"))
                        .setSmallIcon(R.mipmap.notification)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 3000, 3000)
                        .setVibrate(new long[]{0, 100, 200, 300})
                        .setSound(Uri.parse("android.resource://" + getApplicationContext().getPackageName() + "/" + R.raw.story))
                        .setContentIntent(pendingIntent);
            }
            // Using the current time as the ID, cast down to an int, makes each notification
            // separate rather than replacing the previous one.
            mNotificationManager.notify((int) System.currentTimeMillis(), mNotificationBuilder.build());
        }
    }
}
