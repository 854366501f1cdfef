// Stand-in for the BlueCats beacon SDK's BCBeaconManagerCallback (not served by any registry here).
package com.bluecats.sdk;

import java.util.List;

public class BCBeaconManagerCallback {
    public void didRangeBlueCatsBeacons(List<BCBeacon> beacons) {
    }
}
