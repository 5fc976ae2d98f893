// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayer
// (the library is not served here): the embedded player and its initialization callback.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
