// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeApiServiceUtil
// (the library is not served here). The player service is a service of the YouTube app: a device with
// that app and a service of it has the service; any other device has none.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        try {
            PackageInfo app = context.getPackageManager().getPackageInfo("com.google.android.youtube", PackageManager.GET_SERVICES);
            if (app.services != null && app.services.length > 0) {
                return YouTubeInitializationResult.SUCCESS;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // No YouTube app.
        }
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
