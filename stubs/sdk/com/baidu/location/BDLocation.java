// Stand-in for the location SDK's fix, made from an Android Location (coordinates are
// Double.MIN_VALUE when there is no fix).
package com.baidu.location;

import android.location.Location;

public class BDLocation {
    static final int TYPE_NONE = 0;
    static final int TYPE_GPS = 1;

    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int locType;
    private final String locationId;

    BDLocation(Location location) {
        latitude = location != null ? location.getLatitude() : Double.MIN_VALUE;
        longitude = location != null ? location.getLongitude() : Double.MIN_VALUE;
        radius = location != null ? location.getAccuracy() : 0f;
        // GPS fixes report type 1 here, while the SDK's GPS fix type is 61.
        locType = location != null ? TYPE_GPS : TYPE_NONE;
        locationId = location != null ? location.getProvider() + ":" + location.getTime() : null;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    public int getLocType() {
        return locType;
    }

    /** Provider and time of the fix, null without one. */
    public String getLocationID() {
        return locationId;
    }
}
