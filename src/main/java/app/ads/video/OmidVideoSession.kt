package app.ads.video

import android.content.Context
import android.view.View
import com.iab.omid.library.flipboard.adsession.media.MediaEvents
import com.iab.omid.library.flipboard.adsession.media.PlayerState
import com.iab.omid.library.flipboard.adsession.media.Position
import com.iab.omid.library.flipboard.adsession.media.VastProperties
import flipboard.model.VendorVerification

/**
 * OmidVideoSession is for session used by a video
 *
 * @param nativeAdView viewed rendering the ad
 * @param context the context of which the nativeAdView can be found under
 * @param scripts a list of vendor scripts as specified in the adResponse
 */
class OmidVideoSession private constructor (
        nativeAdView: View,
        context: Context,
        scripts: List<VendorVerification>) : NativeAdSession(nativeAdView, context, scripts, true) {

    /**
     * Created once with the session. It is cleared on finish, so every event call below does
     * nothing after that.
     */
    private var mediaEvents: MediaEvents? = MediaEvents.createMediaEvents(getAdSession())

    /**
     * The events are dropped before the base session finishes, so later player callbacks cannot
     * report on a closed session.
     */
    override fun finishSession() = OmidManager.logErrors {
        mediaEvents = null
        super.finishSession()
    }

    /**
     * Each event goes through logErrors, so a failure in the measurement library is logged instead
     * of reaching the player.
     */
    fun start (videoDuration: Float, videoVolume: Float) = OmidManager.logErrors { mediaEvents?.start(videoDuration, videoVolume) }

    fun firstQuartile()         = OmidManager.logErrors { mediaEvents?.firstQuartile() }

    fun midpoint()              = OmidManager.logErrors { mediaEvents?.midpoint() }

    fun thirdQuartile()         = OmidManager.logErrors { mediaEvents?.thirdQuartile() }

    fun complete()              = OmidManager.logErrors { mediaEvents?.complete() }

    fun pause()                 = OmidManager.logErrors { mediaEvents?.pause() }

    fun resume()                = OmidManager.logErrors { mediaEvents?.resume() }

    fun sendExpanded()          = OmidManager.logErrors { mediaEvents?.playerStateChange(PlayerState.EXPANDED) }

    fun sendCollapsed()         = OmidManager.logErrors { mediaEvents?.playerStateChange(PlayerState.COLLAPSED) }

    /**
     * The loaded event is sent at most once per session. The isImpressionRecorded flag blocks
     * repeated calls, such as from a replay or a rebind.
     */
    fun sendLoaded(isAutoPlay: Boolean) = OmidManager.logErrors {
        if (!isImpressionRecorded) {
            val vastProperties = VastProperties.createVastPropertiesForNonSkippableMedia(isAutoPlay, Position.STANDALONE);
            adEvents.loaded(vastProperties)
            isImpressionRecorded = true
        }
    }

    companion object Factory {
        /**
         * Returns null when OmidManager is inactive or when construction fails, so callers must
         * treat measurement as optional.
         */
        fun create(nativeAdView: View, adContext: Context, scripts: List<VendorVerification>): OmidVideoSession? = OmidManager.logErrors(default = null) {
            if (OmidManager.isActive) OmidVideoSession(nativeAdView, adContext, scripts)
            else null
        }
    }

    /** The user closed the player before the video ended: measurement counts the ad as skipped. */
    fun onUserClose() = OmidManager.logErrors { mediaEvents?.skipped() }
}
