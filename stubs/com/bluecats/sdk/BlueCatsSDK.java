// Stand-in for the BlueCats beacon SDK (not served by any registry here; the beacons are a device).
// Purring switches the radio on; ranged beacons then reach BCBeaconManager.rangeBeacons.
package com.bluecats.sdk;

import android.content.Context;

public class BlueCatsSDK {
    public static void startPurringWithAppToken(Context context, String appToken) {
    }
}
