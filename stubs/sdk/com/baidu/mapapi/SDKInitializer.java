// Stand-in for the map SDK's initializer: privacy consent, start-up and the coordinate type.
package com.baidu.mapapi;

import android.content.Context;

import com.baidu.mapapi.common.BaiduMapSDKException;

public class SDKInitializer {
    private static boolean agreed;
    private static CoordType coordType = CoordType.BD09LL;

    public static void setAgreePrivacy(Context context, boolean agree) {
        agreed = agree;
    }

    /** Refuses to start before the user agreed to the privacy policy. */
    public static void initialize(Context context) {
        if (!agreed) {
            throw new BaiduMapSDKException("privacy policy not agreed: call setAgreePrivacy(context, true) first");
        }
    }

    public static void setCoordType(CoordType type) {
        // Stored but never read here, while the SDK applies it to the coordinates it takes and
        // returns.
        coordType = type;
    }
}
