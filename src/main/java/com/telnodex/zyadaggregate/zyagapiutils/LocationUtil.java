/*
 * initLocation scans the last known fix of every enabled provider and copies the newest into the
 * static fields. When no fix is found, the fields keep their earlier values.
 */
package com.telnodex.zyadaggregate.zyagapiutils;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * 最近一次已知的地理位置，没有时为 0
 */
public class LocationUtil {
    public static double latitude = 0;
    public static double longitude = 0;

    public static void initLocation(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location last = null;
        // Without location permission the scan stops here and the coordinates are left unchanged.
        try {
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                // Example: a fix from one provider at time 1000 and another at 2000 keeps the one
                // at 2000.
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
        } catch (SecurityException e) {
            //未获得定位权限
            e.printStackTrace();
        }
        if (last != null) {
            latitude = last.getLatitude();
            longitude = last.getLongitude();
        }
    }
}
