// Stand-in for Google Mobile Ads' com.google.android.gms.ads.MobileAds (the SDK is not served here):
// start-up of the ad service and its debug menu for an ad unit, which this stand-in only records.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static void openDebugMenu(Context context, String adUnitId) {
        Log.i("MobileAds", "debug menu for " + adUnitId + (initialized ? "" : " (not initialized)"));
    }
}
