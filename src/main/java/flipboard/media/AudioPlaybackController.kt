/*
 * Lets callers play, pause and watch audio items through a media browser connection to
 * MediaPlaybackService, opening the connection only when play() first needs it. play() logs a
 * usage event once per newly played item, then either hands the item to the session controller or
 * stores it as pending and connects. onConnected builds the controller, hooks its state callback
 * and plays the pending item. Each session state change runs through updatePlaybackState, which
 * tells every listener the current media id and whether it is playing. mediaController exists only
 * after a connection, so public calls check mediaBrowser.isConnected before touching it.
 */
package flipboard.media

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.PlaybackStateCompat
import app.AppResources.StringRes
import app.usage.UsageLogger
import app.util.StringFormatter
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

class AudioPlaybackController(private val context: Context) {
    companion object PlaybackHelper {
        /**
         * Buffering counts as playing, so the UI shows the playing state while audio loads; a null
         * state gives false.
         */
        private fun isPlayingState(state: PlaybackStateCompat?): Boolean {
            return state != null && (state.state == PlaybackStateCompat.STATE_PLAYING || state.state == PlaybackStateCompat.STATE_BUFFERING)
        }

        /**
         * Only non-null fields are put; the subtitle prefers artist, else postedBy formatted into
         * the posted_by_format string, else none, and the art URL is the best fit for 500x500 at
         * the screen's density.
         */
        private fun buildMetadata(item: AudioItem<FeedItem>, context: Context): MediaMetadataCompat {
            return MediaMetadataCompat.Builder().apply {
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, item.id)
                putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, item.mediaUrl)
                item.title?.let { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, it) }
                val subtitle = item.artist ?: item.postedBy?.let {
                    StringFormatter.format(context.getString(StringRes.posted_by_format), it)
                }
                subtitle?.let {
                    putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, it)
                }
                item.description?.let { putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, it) }
                item.albumArtImage?.let { image ->
                    with(context.resources.displayMetrics) {
                        putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, image.getBestFitUrl(500, 500, xdpi, ydpi))
                    }
                }
            }.build()
        }
    }

    private inner class MediaConnectionCallback : MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            // The controller can only be built from the session token once connected; its callback
            // sends each state change through updatePlaybackState.
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(object : MediaControllerCompat.Callback() {
                    override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
                        updatePlaybackState()
                    }
                })
            }
            // If play() ran several times while connecting, only the last item stored is played
            // here; clearing it afterwards lets a later play() start a fresh connect().
            pendingAudioItem?.let(this@AudioPlaybackController::playItem)
            pendingAudioItem = null
        }

        override fun onConnectionFailed() {
            // Dropping the pending item means the next play() sees no connection in progress and
            // calls connect() again.
            pendingAudioItem = null
        }
    }

    /**
     * Assigned only in onConnected; reading it before the first connection throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat

    private val mediaBrowser = MediaBrowserCompat(context, ComponentName(context, MediaPlaybackService::class.java), MediaConnectionCallback(), null)
    private var pendingAudioItem: AudioItem<FeedItem>? = null
    /**
     * Id of the last item logged, so pressing play again on the same item does not log a second
     * event.
     */
    private var lastUsageItemId: String? = null
    private var currentMediaId: String? = null
    private val playbackStateListeners = mutableListOf<((mediaId: String?, isPlaying: Boolean) -> Unit)>()

    private fun updatePlaybackState() {
        val metadata = mediaController.metadata
        val mediaId = metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)
        // Only a change from having a current item to having none, with the session in STATE_NONE,
        // closes the connection; a later play() then reconnects.
        if (currentMediaId != null && mediaId == null) {
            val state = mediaController.playbackState
            if (state != null && state.state == PlaybackStateCompat.STATE_NONE) {
                // The current item is gone and the session is idle: disconnect the browser
                mediaBrowser.disconnect()
            }
        }
        currentMediaId = mediaId
        val isPlaying = isPlayingState(mediaController.playbackState)
        for (listener in playbackStateListeners) {
            listener(currentMediaId, isPlaying)
        }
    }

    /**
     * The id match resumes the session's own item with play(); any other item is sent by URI with
     * its metadata under the extras key that ExoPlayerSessionCallback.onPrepareFromUri reads back.
     */
    private fun playItem(item: AudioItem<FeedItem>) {
        if (item.id == currentMediaId) {
            mediaController.transportControls.play()
        } else {
            val metadata = buildMetadata(item, context)
            val extras = Bundle().apply {
                putParcelable("flipboard.media.EXTRA_MEDIA_METADATA", metadata)
            }
            mediaController.transportControls.playFromUri(Uri.parse(item.mediaUrl), extras)
        }
    }

    fun isPlaying(audioItem: AudioItem<FeedItem>): Boolean {
        return mediaBrowser.isConnected && audioItem.id == currentMediaId && isPlayingState(mediaController.playbackState)
    }

    fun pause() {
        if (mediaBrowser.isConnected) {
            mediaController.transportControls.pause()
        }
    }

    fun play(audioItem: AudioItem<FeedItem>, section: Section) {
        if (audioItem.id != lastUsageItemId) {
            UsageLogger
                .buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section, audioItem.legacyItem, audioItem.service)
                .submit()
            lastUsageItemId = audioItem.id
        }
        if (mediaBrowser.isConnected) {
            playItem(audioItem)
        } else {
            // A non-null pending item means connect() was already called and onConnected has not
            // yet run; play(A) then play(B) before it arrives calls connect() once and plays only
            // B.
            val connecting = pendingAudioItem != null
            pendingAudioItem = audioItem
            if (!connecting) {
                mediaBrowser.connect()
            }
        }
    }

    fun addPlaybackStateListener(onPlaybackStateChanged: ((mediaId: String?, isPlaying: Boolean) -> Unit)) {
        playbackStateListeners.add(onPlaybackStateChanged)
        // New listeners get the current state at once; while not connected this reports not
        // playing, without touching the possibly unset controller.
        val isPlaying = mediaBrowser.isConnected && isPlayingState(mediaController.playbackState)
        onPlaybackStateChanged(currentMediaId, isPlaying)
    }

    fun removePlaybackStateListener(onPlaybackStateChanged: ((mediaId: String?, isPlaying: Boolean) -> Unit)) {
        // Removal matches by equality, so pass the same function object that was added.
        playbackStateListeners.remove(onPlaybackStateChanged)
    }
}
