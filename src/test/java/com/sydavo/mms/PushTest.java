/*
 * Robolectric tests that call FcmReceiverService's onMessageReceived directly with data messages
 * and check the app's response. With MainActivity in front, a push shows a dialog with sound and
 * vibration whose negative button loads JavaScript into the page; a message arriving while a
 * messages page is showing goes straight to the page instead. With no activity started, each push
 * becomes a notification whose tap starts MainActivity with the sender id and a visit target. The
 * last test starts the token service the way the push SDK would and checks that the registration
 * id is kept.
 */
package com.sydavo.mms;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.sydavo.fcm.FcmReceiverService;
import com.sydavo.fcm.FcmTokenRefreshService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Push messages and the push token, with the test doing the push SDK's part. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void registerSoundsAndForgetEarlierActivities() {
        // Every data source gets default media info, so the shadow player accepts whatever sound
        // the activity loads and can report it playing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // the broadcast manager is a process-wide singleton: drop the receivers of earlier tests
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Tests edit this text with replace: "42" is the only uID text and 3 the only badge digit, so
     * each replace changes just that field.
     */
    private static String aps(String action) {
        return "{\"action\":\"" + action + "\",\"uID\":\"42\",\"mID\":\"9\",\"title\":\"T\",\"alert\":\"A\",\"badge\":3}";
    }

    /**
     * A null aps leaves the data map empty, which models a message without an aps field.
     */
    private static void push(String aps) {
        Map<String, String> data = new HashMap<>();
        if (aps != null) {
            data.put("aps", aps);
        }
        Robolectric.setupService(FcmReceiverService.class).onMessageReceived(new RemoteMessage(data));
        // Runs the work the service posted to the main thread, so the asserts see the resulting
        // dialog, page load or notification.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void inFrontDialogsSoundAndTheirButtonsReachThePage() {
        MainActivity activity = MainActivityTest.start();
        push(aps("request"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("T", shadowOf(dialog).getTitle());
        assertEquals("A", shadowOf(dialog).getMessage());
        assertTrue(activity.mPlayer.isPlaying());
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // The negative button carries the action; for a request it calls native.accept with the
        // uID.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript: native.accept(\"42\");", MainActivityTest.lastLoaded(activity));

        // For a visit the uID field holds the URL, which the page is then sent to.
        push(aps("visit").replace("42", "https://events.example/app/client/mms/7/news"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript: window.location.href = 'https://events.example/app/client/mms/7/news'",
                MainActivityTest.lastLoaded(activity));
        // Nothing reaches the notification shade while the activity is in front.
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void inFrontAMessageOnAMessagesPageGoesToThePageInstead() {
        MainActivity activity = MainActivityTest.start();
        // The newest history entry becomes the web view's current URL, so the activity sees a
        // messages page.
        shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "mms/7/messages");
        push(aps("message"));
        assertEquals("javascript: native.coming_message(42, 9);", MainActivityTest.lastLoaded(activity));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // On a page that isn't a messages page, the same push falls back to the dialog.
        shadowOf(activity.mWebView).pushEntryToHistory(MainActivity.SITE + "mms/7/events");
        push(aps("message"));
        assertEquals("A", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void behindEachNotificationOpensMainActivityWithItsOwnVisit() throws Exception {
        String[] actions = {"request", "accept", "message"};
        for (String action : actions) {
            // Each notification's text is set to its action name so it can be matched back to that
            // action below.
            push(aps(action).replace("\"A\"", "\"" + action + "\""));
            // The clock moves one second before the next push arrives.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Three pushes give three notifications, so none of them replaced an earlier one.
        assertEquals(actions.length, shown.size());
        for (Notification notification : shown) {
            assertEquals("com.sydavo.mms", notification.getChannelId());
            String action = shadowOf(notification).getContentText().toString();
            // Sending one intent while the others stay pending checks that each one keeps its own
            // extras.
            notification.contentIntent.send(); // tapped, with the others still untapped
            Intent open = shadowOf(app).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("42", open.getStringExtra(action));
            // A message opens the messages page; request and accept both open contacts.
            assertEquals(action.equals("message") ? "messages" : "contacts", open.getStringExtra("visit"));
        }
    }

    @Test
    public void messageWithoutApsOrNumericBadgeIsDropped() {
        push(null);
        // A badge sent as the string "many" instead of a number drops the message, just like a
        // missing aps.
        push(aps("message").replace("3", "\"many\""));
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void tokenServiceStartedBySdkKeepsTheToken() {
        // Before the token service has run, the stored registration id is empty.
        assertEquals("", FcmTokenRefreshService.getRegistrationId(app));
        // The stub service's onStartCommand calls onTokenRefresh, which stores the SDK's current
        // token.
        Robolectric.buildService(FcmTokenRefreshService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertNotEquals("", token);
        assertEquals(token, FcmTokenRefreshService.getRegistrationId(app));
    }
}
