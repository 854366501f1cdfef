/*
 * Ranges beacons through the BlueCats SDK and, for each beacon found at immediate or near
 * proximity that has not triggered a post in the last 15 seconds, sends a JSON request over HTTPS
 * to MainActivity.MODEL. The request body combines a job segment taken from the stored BaseURL,
 * this device's push registration ID, the beacon's minor value and the stored PostToken.
 * onStartCommand starts the SDK and registers the ranging callback once, guarded by isRunning, and
 * onDestroy unregisters it. The beaconIDs map, shared across callback invocations, holds when each
 * beacon ID last triggered a post.
 */
package com.sydavo.bluecats;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.bluecats.sdk.BCBeacon;
import com.bluecats.sdk.BCBeaconManager;
import com.bluecats.sdk.BCBeaconManagerCallback;
import com.bluecats.sdk.BlueCatsSDK;
import com.sydavo.fcm.FcmTokenRefreshService;
import com.sydavo.mms.MainActivity;

import java.io.OutputStream;
import java.net.URL;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

public class BeaconsDetectorService extends Service {
    /**
     * Shared guard so repeated starts of the service register the callback only once; onDestroy
     * resets it so that a later start registers it again.
     */
    public static boolean isRunning = false;
    private static final String TAG = BeaconsDetectorService.class.getSimpleName();
    private final BCBeaconManager mBeaconManager = new BCBeaconManager();
    /**
     * Maps a beacon ID to the time of its last post; entries are only added or overwritten, in the
     * callback below.
     */
    private Map<String, Timestamp> beaconIDs = new ConcurrentHashMap<>();
    private final BCBeaconManagerCallback mBeaconManagerCallback = new BCBeaconManagerCallback() {
        @Override
        public void didRangeBlueCatsBeacons(List<BCBeacon> beacons) {
            super.didRangeBlueCatsBeacons(beacons);
            Calendar calendar = Calendar.getInstance();
            Timestamp mNow = new Timestamp(calendar.getTime().getTime());
            String mUid;
            int mProximity;
            boolean isNear;
            for (BCBeacon beacon : beacons) {
                // Reset on every beacon so that a proximity matching no branch ranks as 0:
                // immediate is 1, near is 2, far is 3, unknown is 0.
                mProximity = 0;
                BCBeacon.BCProximity proximity = beacon.getProximity();
                if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_IMMEDIATE) {
                    mProximity = 1;
                } else if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_NEAR) {
                    mProximity = 2;
                } else if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_FAR) {
                    mProximity = 3;
                } else if (proximity == BCBeacon.BCProximity.BC_PROXIMITY_UNKNOWN) {
                    mProximity = 0;
                }
                // Only immediate and near beacons lead to a post; far and unknown are skipped.
                isNear = mProximity == 1 || mProximity == 2;
                if (isNear) {
                    //ignore messages from the same beacon for 15 seconds
                    if (!beaconIDs.containsKey(beacon.getBeaconID()) ||
                            (mNow.getTime() - beaconIDs.get(beacon.getBeaconID()).getTime()) > 15000L) {
                        // The time is stored before the request runs, so a failed post still
                        // blocks that beacon for 15 seconds. With a post at 0 ms, a sighting at
                        // 15000 ms gives a difference of exactly 15000, which is not greater, so
                        // it is skipped; at 15001 ms it posts again.
                        beaconIDs.put(beacon.getBeaconID(), mNow);
                        mUid = String.valueOf(beacon.getMinor());
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        String[] base = sp.getString("BaseURL", "").split("/");
                        final String token = sp.getString("PostToken", "");
                        if (base.length == 6 && !token.equals("")) {
                            final String job = base[4];
                            final String vendor = FcmTokenRefreshService.getRegistrationId(getApplicationContext());
                            // The minor value goes in as a bare number, while vendor, job and
                            // token are placed inside quotes.
                            final String message = "{\"job\":\"" + job + "\",\"action\":\"runFuncs\",\"args\":{\"models\":[{\"notifications\":{\"pushBeaconMessage\":[\"" + vendor +"\"," + mUid + ",0]}}]},\"token\":\"" + token + "\"}";
                            // Runs on the thread pool executor, so the network call leaves the
                            // main thread and posts for several beacons can run at the same time.
                            new AsyncTask<Void, Void, Void>(){
                                @Override
                                protected Void doInBackground(Void... voids) {
                                    try{
                                        URL url = new URL(MainActivity.MODEL);
                                        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                                        connection.setRequestProperty("User-Agent", "Android");
                                        connection.setRequestProperty("Content-Type","application/json; charset=UTF-8");
                                        connection.setRequestMethod("POST");
                                        connection.setDoOutput(true);
                                        OutputStream out = connection.getOutputStream();
                                        out.write(message.getBytes("UTF-8"));
                                        out.close();
                                        // Reading the response code makes the request complete;
                                        // the code itself is not used.
                                        connection.getResponseCode();
                                    }
                                    catch(Exception e){
                                        // Failures are only logged and the request is not retried.
                                        Log.e(TAG, e.getMessage());
                                    }
                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Locking on the shared TAG string makes the check and set of isRunning one step for
        // concurrent start calls.
        synchronized (TAG) {
            if (!isRunning) {
                isRunning = true;
                BlueCatsSDK.startPurringWithAppToken(this, "YOUR_BLUECATS_APP_TOKEN");
                mBeaconManager.registerCallback(mBeaconManagerCallback);
                Log.e(TAG, "BlueCats is ON");
            }
            // START_STICKY asks Android to restart the service if its process is killed.
            return START_STICKY;
        }
    }

    @Override
    public void onDestroy() {
        // Unregistering here and clearing the flag lets the next onStartCommand register the
        // callback again.
        mBeaconManager.unregisterCallback(mBeaconManagerCallback);
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returns null because the service is only started, never bound.
        return null;
    }
}
