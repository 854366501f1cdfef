// Stand-in for the BlueCats beacon SDK's BCBeaconManager (not served by any registry here).
// rangeBeacons is where the radio's ranged beacons come in: each registered callback gets them.
package com.bluecats.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BCBeaconManager {
    private static final List<BCBeaconManagerCallback> callbacks = new CopyOnWriteArrayList<>();

    public void registerCallback(BCBeaconManagerCallback callback) {
        callbacks.add(callback);
    }

    public void unregisterCallback(BCBeaconManagerCallback callback) {
        callbacks.remove(callback);
    }

    public static void rangeBeacons(List<BCBeacon> beacons) {
        for (BCBeaconManagerCallback callback : callbacks) {
            callback.didRangeBlueCatsBeacons(beacons);
        }
    }
}
