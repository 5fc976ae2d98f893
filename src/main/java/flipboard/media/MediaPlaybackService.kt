/*
 * Plays audio in a media browser service. onCreate builds an ExoPlayer, exposes it through a media
 * session via MediaSessionConnector, and hands it to a PlayerNotificationManager that posts the
 * playback notification. A MediaControllerCompat on the same session supplies the notification's
 * title, subtitle, artwork and tap intent. The notification listener moves the service to the
 * foreground on the first post, and it stops the service when the notification is cancelled.
 * onDestroy detaches the notification manager, then releases the session and the player.
 */
package flipboard.media

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import app.AppResources
import app.events.AdSubscriber
import app.util.getColorCompat
import app.util.observeOnMainThread
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.util.ImageManager
import io.reactivex.rxjava3.functions.Consumer

internal class MediaPlaybackService : MediaBrowserServiceCompat() {
    /**
     * The lateinit fields are assigned in onCreate, and onDestroy reads them on the assumption
     * that onCreate finished.
     */
    private lateinit var mediaSession: MediaSessionCompat
    private var player: ExoPlayer? = null
    private lateinit var mediaController: MediaControllerCompat
    private lateinit var playerNotificationManager: PlayerNotificationManager

    /**
     * Only this app's own package gets a root; a null return refuses any other caller.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): MediaBrowserServiceCompat.BrowserRoot? {
        if (clientPackageName == packageName) {
            return MediaBrowserServiceCompat.BrowserRoot("empty_root", null)
        }
        return null // null => reject the connection attempt.
    }

    override fun onLoadChildren(parentMediaId: String, result: MediaBrowserServiceCompat.Result<MutableList<MediaBrowserCompat.MediaItem>>) {
        // The browse tree is empty: every parent gets a null result, meaning no children.
        result.sendResult(null)
    }

    override fun onCreate() {
        super.onCreate()

        // The service may be started before any activity, so make sure the app core is initialized
        CoreInitializer.initialize(this)

        // Passing true to setAudioAttributes makes the player manage audio focus itself.
        val exoPlayer = SimpleExoPlayer.Builder(this).build().also { player ->
            player.setAudioAttributes(
                    AudioAttributes.Builder()
                            .setContentType(C.CONTENT_TYPE_MUSIC)
                            .setUsage(C.USAGE_MEDIA)
                            .build(),
                    true
            )
            // The player pauses when audio becomes noisy, for example when headphones are
            // unplugged.
            player.setHandleAudioBecomingNoisy(true)
        }
        // The player is kept so that onDestroy can release it.
        player = exoPlayer
        mediaSession = MediaSessionCompat(this, "MediaPlaybackSession").also { mediaSession ->
            val flLaunchIntent = packageManager?.getLaunchIntentForPackage(packageName)
                    ?: LaunchActivity.createIntent(this@MediaPlaybackService, "media_notification")
            mediaSession.setSessionActivity(PendingIntent.getActivity(this, 0, flLaunchIntent, PendingIntent.FLAG_IMMUTABLE))
            // Publishing the token lets browser clients connect to this session.
            sessionToken = mediaSession.sessionToken
        }

        // The controller reads the session's current metadata for the notification adapter below.
        mediaController = MediaControllerCompat(this, mediaSession)

        MediaSessionConnector(mediaSession).also { mediaSessionConnector: MediaSessionConnector ->
            mediaSessionConnector.setPlayer(exoPlayer)
            // One callback object prepares playback and also supplies the session metadata that
            // the controller later reads.
            ExoPlayerSessionCallback(this, exoPlayer).also { callback: ExoPlayerSessionCallback ->
                mediaSessionConnector.setPlaybackPreparer(callback)
                mediaSessionConnector.setMediaMetadataProvider(callback)
            }
        }

        val mediaDescriptionAdapter = object : PlayerNotificationManager.MediaDescriptionAdapter {

            override fun createCurrentContentIntent(player: Player): PendingIntent? = mediaController.sessionActivity

            // Returns null at once. When metadata has an icon URI, a 500x500 bitmap loads
            // asynchronously and reaches callback.onBitmap on the main thread, which refreshes the
            // notification. Without a URI there is no large icon.
            override fun getCurrentLargeIcon(player: Player, callback: PlayerNotificationManager.BitmapCallback): Bitmap? {
                mediaController.metadata?.description?.iconUri?.toString()?.let { uri ->
                    ImageManager.createBuilder(this@MediaPlaybackService).load(uri).getBitmap(500, 500)
                            .observeOnMainThread()
                            .doOnNext(object : Consumer<Bitmap> {
                                override fun accept(bitmap: Bitmap) {
                                    callback.onBitmap(bitmap)
                                }
                            })
                            .subscribe(AdSubscriber())
                }
                return null
            }

            override fun getCurrentContentText(player: Player): String? = mediaController.metadata?.description?.subtitle?.toString()

            // The title must be non-null, so missing metadata yields an empty string.
            override fun getCurrentContentTitle(player: Player): String = mediaController.metadata?.description?.title?.toString() ?: ""
        }

        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist only from API 26 on. The check creates the channel once, and its id must
        // match the one given to PlayerNotificationManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel("flipboard_media_playback") == null) {
            // Create the channel used by the playback notification
            val channelName: String = getString(AppResources.StringRes.mediaPlaybackChannelName)
            val channel = NotificationChannel("flipboard_media_playback", channelName, NotificationManager.IMPORTANCE_LOW)
            notificationManager.createNotificationChannel(channel)
        }

        // The notification id 3 is the one that startForeground uses when the first notification
        // is posted.
        playerNotificationManager = PlayerNotificationManager(
                this,
                "flipboard_media_playback",
                3,
                mediaDescriptionAdapter,
                object : PlayerNotificationManager.NotificationListener {
                    // The flag makes startForeground run only once per foreground period; later
                    // posts are updates and skip it.
                    private var isForegroundStarted = false
                    override fun onNotificationPosted(notificationId: Int, notification: Notification, ongoing: Boolean) {
                        if (!isForegroundStarted) {
                            isForegroundStarted = true
                            startForeground(notificationId, notification)
                        }
                    }

                    // Acts only if foreground was entered. It removes the notification, leaves the
                    // foreground and stops the service, which leads to onDestroy.
                    override fun onNotificationCancelled(notificationId: Int, dismissedByUser: Boolean) {
                        if (isForegroundStarted) {
                            isForegroundStarted = false
                            stopForeground(true)
                            stopSelf()
                        }
                    }
                }
        ).also { playerNotificationManager ->
            playerNotificationManager.setPlayer(exoPlayer)
            playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken)
            playerNotificationManager.setSmallIcon(AppResources.DrawableResIds.mediaNotificationIcon)
            playerNotificationManager.setColor(this.getColorCompat(AppResources.ColorRes.mediaNotificationColor))
            // No colourised background; the elapsed time shows as a chronometer.
            playerNotificationManager.setColorized(false)
            playerNotificationManager.setUseChronometer(true)

        }
    }

    override fun onDestroy() {
        // The player is detached from the notification manager first, so it no longer drives the
        // notification once it is released.
        playerNotificationManager.setPlayer(null)

        mediaSession.release()
        // Nulling the player after release leaves no reference to a released player.
        player?.release()
        player = null

        super.onDestroy()
    }
}
