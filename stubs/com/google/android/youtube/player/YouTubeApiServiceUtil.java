// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubeApiServiceUtil
// (the library is not served here). Without the library there is no player service on the device.
package com.google.android.youtube.player;

import android.content.Context;

public final class YouTubeApiServiceUtil {
    private YouTubeApiServiceUtil() {
    }

    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SERVICE_MISSING;
    }
}
