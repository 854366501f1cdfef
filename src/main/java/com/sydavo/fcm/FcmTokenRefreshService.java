/*
 * Saves the current push token under the RegistrationId key of the default shared preferences each
 * time the SDK reports a refresh, and reads it back for other code. getRegistrationId returns an
 * empty string until a token has been saved.
 */
package com.sydavo.fcm;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Keeps the push registration token that the push SDK hands over, for the beacon messages.
 */
public class FcmTokenRefreshService extends FirebaseInstanceIdService {
    private static final String TAG = FcmTokenRefreshService.class.getSimpleName();
    private static final String REGISTRATION_ID = "RegistrationId";

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Log.e(TAG, "onTokenRefresh: " + token);
        // apply writes in the background, so a read straight after this in the same process still
        // sees the new value.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                .putString(REGISTRATION_ID, token).apply();
    }

    public static String getRegistrationId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(REGISTRATION_ID, "");
    }
}
