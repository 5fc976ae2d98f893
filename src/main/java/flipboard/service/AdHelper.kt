package flipboard.service

import flipboard.activities.FlipboardActivity
import flipboard.model.Ad

/**
 * AdManager2's ad click handling and logging, in the form Kotlin callers call them (named
 * arguments, the section by its remote id).
 */
object AdHelper {
    /** The ad events AdManager2 logs. */
    object AdEvent {
        val IMPRESSION = AdManager2.AdEvent2.IMPRESSION
    }

    fun handleAdClick(context: FlipboardActivity, sectionRemoteId: String?, flintAd: Ad?, clickValue: String?) {
        AdManager2.handleAdClick(context, FlipboardManager.instance.user.findSection(sectionRemoteId), flintAd, clickValue)
    }

    fun logAdClick(clickValue: String?, clickTrackingUrls: List<String>?, flintAd: Ad?, isBriefing: Boolean) {
        AdManager2.logAdClick(clickValue, clickTrackingUrls, flintAd, isBriefing)
    }
}
