package app.ads.video

import com.iab.omid.library.flipboard.adsession.AdEvents
import com.iab.omid.library.flipboard.adsession.AdSession

/**
 * Base class for OMID ad sessions that provides the common session API.
 */
sealed class AdSessionBase {
    abstract fun getAdSession(): AdSession

    /**
     * Guards the single loaded event; reset only by making a new session.
     */
    protected var isImpressionRecorded = false

    /**
     * Lazy so getAdSession is not called during base construction, before the subclass has
     * assigned its session.
     */
    protected val adEvents: AdEvents by lazy { AdEvents.createAdEvents(getAdSession()) }

    /**
     * Starts the ad session.
     */
    fun startSession(): Unit? {
        // Returns null when the SDK throws, after reporting through the error logger.
        return try {
            getAdSession().start()
        } catch (e: Exception) {
            OmidManager.errorLogger.invoke(e, null)
            null
        }
    }

    /**
     * Finishes the ad session.
     */
    open fun finishSession(): Unit? {
        return try {
            getAdSession().finish()
        } catch (e: Exception) {
            OmidManager.errorLogger.invoke(e, null)
            null
        }
    }

    /**
     * Records an impression, signalling the loaded event first if it has not been sent yet.
     */
    fun recordImpression(): Unit? {
        return try {
            // Repeat calls send impressionOccurred again but loaded only once.
            if (!isImpressionRecorded) {
                // This indicates that the ad is constructed and ready to render.
                adEvents.loaded()
                // Set after loaded succeeds, so a throw from loaded lets the next call retry it.
                isImpressionRecorded = true
            }

            // This indicates that the impression has occurred which starts verification measurement.
            adEvents.impressionOccurred()
        } catch (e: Exception) {
            OmidManager.errorLogger.invoke(e, null)
            null
        }
    }
}
