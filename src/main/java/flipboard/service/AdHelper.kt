package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad

/**
 * FLAdManager's ad click handling and logging, in the form Kotlin callers call them (named
 * arguments, the section by its remote id).
 */
object AdHelper {
    /** The ad events FLAdManager logs. */
    object AdEvent {
        val IMPRESSION = FLAdManager.AdEvent.IMPRESSION
    }

    fun handleAdClick(context: FlipboardActivity, sectionRemoteId: String?, flintAd: Ad?, clickValue: String?) {
        FLAdManager.handleAdClick(context, FlipboardManager.instance.user.findSection(sectionRemoteId), flintAd, clickValue)
    }

    fun logAdClick(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, isBriefing: Boolean) {
        FLAdManager.logAdClick(clickValue, clickTrackingUrls, flintAd, isBriefing)
    }
}
