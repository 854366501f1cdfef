// Stand-in for the BlueCats beacon SDK's BCBeacon (not served by any registry here): a ranged beacon.
package com.bluecats.sdk;

public class BCBeacon {
    public enum BCProximity {
        BC_PROXIMITY_IMMEDIATE, BC_PROXIMITY_NEAR, BC_PROXIMITY_FAR, BC_PROXIMITY_UNKNOWN
    }

    private final String beaconID;
    private final Integer minor;
    private final BCProximity proximity;

    public BCBeacon(String beaconID, Integer minor, BCProximity proximity) {
        this.beaconID = beaconID;
        this.minor = minor;
        this.proximity = proximity;
    }

    public String getBeaconID() {
        return beaconID;
    }

    public Integer getMinor() {
        return minor;
    }

    public BCProximity getProximity() {
        return proximity;
    }
}
