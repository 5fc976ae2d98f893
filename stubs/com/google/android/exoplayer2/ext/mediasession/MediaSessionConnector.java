// Stand-in for ExoPlayer's media session extension (com.google.android.exoplayer:extension-mediasession
// 2.14), which no registry here serves. Only what the app calls: it routes the session's transport
// controls to the player and the preparer, and publishes the player's state and the provider's metadata.
package com.google.android.exoplayer2.ext.mediasession;

import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.google.android.exoplayer2.ControlDispatcher;
import com.google.android.exoplayer2.Player;

/**
 * Forwards the session's transport controls straight to the player or the preparer. After each
 * player event or setter, it publishes the playback state, the actions and the provider's metadata
 * to the session again.
 */
public final class MediaSessionConnector {
    public interface CommandReceiver {
        boolean onCommand(Player player, ControlDispatcher controlDispatcher, String command, Bundle extras, ResultReceiver cb);
    }

    public interface PlaybackPreparer extends CommandReceiver {
        long getSupportedPrepareActions();
        void onPrepare(boolean playWhenReady);
        void onPrepareFromMediaId(String mediaId, boolean playWhenReady, Bundle extras);
        void onPrepareFromSearch(String query, boolean playWhenReady, Bundle extras);
        void onPrepareFromUri(Uri uri, boolean playWhenReady, Bundle extras);
    }

    public interface MediaMetadataProvider {
        MediaMetadataCompat getMetadata(Player player);
    }

    private final MediaSessionCompat mediaSession;
    private Player player;
    private PlaybackPreparer playbackPreparer;
    private MediaMetadataProvider metadataProvider;
    private final Player.EventListener listener = new Player.EventListener() {
        @Override
        public void onEvents(Player p, Player.Events events) {
            invalidate();
        }
    };

    public MediaSessionConnector(MediaSessionCompat mediaSession) {
        this.mediaSession = mediaSession;
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            // Unlike the extension, play does not first call the preparer for an idle player or
            // seek an ended one back; it only calls play.
            @Override public void onPlay() { if (player != null) player.play(); }
            @Override public void onPause() { if (player != null) player.pause(); }
            @Override public void onStop() { if (player != null) player.stop(); }
            @Override public void onSeekTo(long pos) { if (player != null) player.seekTo(pos); }
            @Override public void onPrepare() { if (playbackPreparer != null) playbackPreparer.onPrepare(false); }
            @Override public void onPrepareFromUri(Uri uri, Bundle extras) { if (playbackPreparer != null) playbackPreparer.onPrepareFromUri(uri, false, extras); }
            @Override public void onPlayFromUri(Uri uri, Bundle extras) { if (playbackPreparer != null) playbackPreparer.onPrepareFromUri(uri, true, extras); }
            @Override public void onPrepareFromMediaId(String id, Bundle extras) { if (playbackPreparer != null) playbackPreparer.onPrepareFromMediaId(id, false, extras); }
            @Override public void onPlayFromMediaId(String id, Bundle extras) { if (playbackPreparer != null) playbackPreparer.onPrepareFromMediaId(id, true, extras); }
            @Override public void onPrepareFromSearch(String query, Bundle extras) { if (playbackPreparer != null) playbackPreparer.onPrepareFromSearch(query, false, extras); }
            @Override public void onPlayFromSearch(String query, Bundle extras) { if (playbackPreparer != null) playbackPreparer.onPrepareFromSearch(query, true, extras); }
            @Override public void onCommand(String command, Bundle extras, ResultReceiver cb) {
                // The extension passes its control dispatcher here; the preparer gets null
                // instead.
                if (player != null && playbackPreparer != null) playbackPreparer.onCommand(player, null, command, extras, cb);
            }
        });
    }

    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(listener);
        this.player = player;
        if (player != null) player.addListener(listener);
        invalidate();
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
        invalidate();
    }

    public void setMediaMetadataProvider(MediaMetadataProvider provider) {
        this.metadataProvider = provider;
        invalidate();
    }

    private void invalidate() {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SEEK_TO | (playbackPreparer != null ? playbackPreparer.getSupportedPrepareActions() : 0);
        int state = PlaybackStateCompat.STATE_NONE;
        long position = 0;
        if (player != null) {
            position = player.getCurrentPosition();
            // Unlike the extension, a player error is not published as an error state.
            int playbackState = player.getPlaybackState();
            // a paused player is paused for the session, also while it buffers
            state = !player.getPlayWhenReady() && (playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_READY) ? PlaybackStateCompat.STATE_PAUSED
                    : playbackState == Player.STATE_BUFFERING ? PlaybackStateCompat.STATE_BUFFERING
                    : playbackState == Player.STATE_READY ? PlaybackStateCompat.STATE_PLAYING
                    : playbackState == Player.STATE_ENDED ? PlaybackStateCompat.STATE_STOPPED : PlaybackStateCompat.STATE_NONE;
        }
        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, position, player != null ? player.getPlaybackParameters().speed : 1f).build());
        if (player != null && metadataProvider != null) {
            mediaSession.setMetadata(metadataProvider.getMetadata(player));
        }
    }
}
