// Stand-in for the YouTube Android Player API's com.google.android.youtube.player.YouTubePlayerSupportFragment
// (the library is not served here). Once its view is made, initializing hands the listener a player when the
// device has the player service (YouTubeApiServiceUtil), else reports SERVICE_MISSING. The player's picture is
// the id of the video it was asked to load.
package com.google.android.youtube.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private YouTubePlayer.OnInitializedListener listener;

    public static YouTubePlayerSupportFragment newInstance() {
        return new YouTubePlayerSupportFragment();
    }

    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.listener = listener;
        if (getView() != null) {
            deliver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TextView(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (listener != null) {
            deliver();
        }
    }

    private void deliver() {
        YouTubePlayer.OnInitializedListener initialized = listener;
        listener = null;
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(requireContext());
        if (result == YouTubeInitializationResult.SUCCESS) {
            initialized.onInitializationSuccess(this, new Player((TextView) getView()), false);
        } else {
            initialized.onInitializationFailure(this, result);
        }
    }

    /** The embedded player: shows the id of the video it loads, plays it until paused or released. */
    private static final class Player implements YouTubePlayer {
        private final TextView view;
        private PlaybackEventListener events;
        private boolean playing;

        Player(TextView view) {
            this.view = view;
        }

        @Override
        public void addFullscreenControlFlag(int controlFlag) {
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            events = listener;
        }

        @Override
        public void loadVideo(String videoId) {
            view.setText(videoId);
            playing = true;
            if (events != null) {
                events.onPlaying();
            }
        }

        @Override
        public boolean isPlaying() {
            return playing;
        }

        @Override
        public void play() {
            playing = true;
            if (events != null) {
                events.onPlaying();
            }
        }

        @Override
        public void pause() {
            playing = false;
            if (events != null) {
                events.onPaused();
            }
        }

        @Override
        public void release() {
            playing = false;
            view.setText(null);
        }
    }
}
