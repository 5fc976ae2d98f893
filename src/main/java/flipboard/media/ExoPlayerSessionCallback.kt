/*
 * Serves a MediaSessionConnector around an ExoPlayer as both its prepare handler and its metadata
 * source. Only preparing from a URI does anything: it keeps the metadata sent in the request's
 * extras, builds a progressive media source with a user agent based on the app name, and prepares
 * the player. getMetadata hands that kept metadata back to the session, or an empty object while
 * the player's timeline is empty or nothing was kept. Search, media id and plain prepare requests
 * and custom commands are ignored.
 */
package flipboard.media

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.media.MediaMetadataCompat
import app.AppResources.StringRes
import com.google.android.exoplayer2.ControlDispatcher
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector

/**
 * Prepares [player] with the media at a given URI and provides the metadata passed along with it.
 */
class ExoPlayerSessionCallback(context: Context, private val player: ExoPlayer) :
        MediaSessionConnector.PlaybackPreparer, MediaSessionConnector.MediaMetadataProvider {
    companion object {
        /**
         * A non-null getMetadata result is required, so this one empty instance stands in when
         * there is no item.
         */
        private val EMPTY_METADATA = MediaMetadataCompat.Builder().build()
    }

    private val dataSourceFactory = DefaultDataSourceFactory(context, Util.getUserAgent(context, context.getString(StringRes.app_name)))
    private var currentMetadata: MediaMetadataCompat? = null

    override fun onPrepareFromUri(uri: Uri, playWhenReady: Boolean, extras: Bundle?) {
        // Missing extras or key leave this null, and getMetadata then returns EMPTY_METADATA.
        currentMetadata = extras?.getParcelable("flipboard.media.EXTRA_MEDIA_METADATA")
        val mediaItem = MediaItem.Builder().apply { setUri(uri) }.build()
        val mediaSource = ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(mediaItem)
        player.setMediaSource(mediaSource)
        player.prepare()
        // The source is set and prepared before playWhenReady, so playback begins as soon as the
        // player is ready when the request asked for it.
        player.playWhenReady = playWhenReady
    }

    override fun onPrepareFromSearch(query: String, playWhenReady: Boolean, extras: Bundle?) {
    }

    override fun onPrepare(shuffleModeEnabled: Boolean) {
    }

    override fun onPrepareFromMediaId(mediaId: String, playWhenReady: Boolean, extras: Bundle?) {
    }

    override fun onCommand(player: Player, controlDispatcher: ControlDispatcher, command: String, extras: Bundle?, cb: ResultReceiver?): Boolean {
        // False tells the connector the command was not handled here.
        return false
    }

    override fun getSupportedPrepareActions(): Long {
        // Bit mask of the supported prepare actions
        return 139264L
    }

    override fun getMetadata(player: Player): MediaMetadataCompat {
        // With one item loaded and metadata stored, that metadata is returned; once the timeline
        // is empty, say after the player is stopped and cleared, the empty object is returned even
        // though currentMetadata is still set.
        var metadata = currentMetadata
        if (player.currentTimeline.isEmpty || metadata == null) {
            metadata = EMPTY_METADATA
        }
        return metadata
    }
}
