/*
 * Reports how YouTube video can be played on this device and creates player fragments.
 * getAvailability first checks whether the YouTube API service works, then whether the YouTube app
 * package is installed, and keeps the answer in a static field for the rest of the process.
 */
package flipboard.util;

import android.content.pm.PackageManager;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

import flipboard.service.FlipboardManager;

public class YouTubeHelper {
    public static final FlipLog log = FlipLog.getLogger("youtube");
    // -1 = not checked yet, 0 = YouTube app not installed, 1 = YouTube app installed, 2 = YouTube API service available
    private static int cachedAvailability = -1;

    /**
     * The check runs only while the value is -1, so it happens once per process; installing or
     * removing YouTube afterwards is not seen until the process restarts.
     */
    private static void refreshAvailability() {
        if (cachedAvailability == -1) {
            if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(FlipboardManager.getInstance().getAppContext())
                                 .equals(YouTubeInitializationResult.SUCCESS)) {
                cachedAvailability = 2;
            } else {
                PackageManager mgr = FlipboardManager.getInstance().getAppContext().getPackageManager();
                try {
                    // getPackageInfo throws NameNotFoundException when the package is absent, and
                    // that exception is how absence is detected.
                    mgr.getPackageInfo("com.google.android.youtube", PackageManager.GET_ACTIVITIES);
                    cachedAvailability = 1;
                } catch (PackageManager.NameNotFoundException e) {
                    cachedAvailability = 0;
                }

            }
        }
    }

    /**
     * Returns a new fragment whose initialization result goes to listener.
     */
    public static YouTubePlayerSupportFragment createPlayerInitializer(YouTubePlayer.OnInitializedListener listener) {
        YouTubePlayerSupportFragment targetFragment = YouTubePlayerSupportFragment.newInstance();
        targetFragment.initialize("YOUR_YOUTUBE_API_KEY", listener);
        return targetFragment;
    }

    public static int getAvailability() {
        refreshAvailability();
        return cachedAvailability;
    }
}
