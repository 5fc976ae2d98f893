/*
 * Confirmation dialog for flagging a feed item. A positive answer may hide the item's source, then
 * posts a mute event. It then sends a flag request, for a magazine cover or a plain item, on the
 * io scheduler and logs the outcome. Last, it calls the positive listener. A negative answer or a
 * cancel calls the negative listener.
 */
package flipboard.util

import android.view.View
import androidx.fragment.app.DialogFragment
import app.events.AdSubscriber
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import io.reactivex.rxjava3.schedulers.Schedulers

class FlagItemDialogAction internal constructor(
        private val hideSource: Boolean,
        private val item: FeedItem,
        private val section: Section,
        private val navSource: String,
        private val positiveListener: View.OnClickListener?,
        private val negativeListener: View.OnClickListener?) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {

        if (hideSource) {
            FlipboardManager.instance.user.hideSourceUrl(item)
        }
        FlipboardManager.instance.user.muteBus.post(UserSession.MuteReasonEvent(UserSession.MuteReason.FLAGGED_ITEM, item))
        // Falls back to the section's remote id when the item names no section to report.
        var sectionIdToReportWhenFlagged: String? = item.getSectionIdToReportWhenFlagged()
        if (sectionIdToReportWhenFlagged == null) {
            sectionIdToReportWhenFlagged = section.remoteId
        }
        val socialId = item.socialId
        val observable = if (item.isSectionCover()) {
            FlipboardManager.instance.flapClient.network.flagMagazine(sectionIdToReportWhenFlagged, navSource)
        } else {
            // Posts in a community section are reported with the fixed nav source reportGroupPost
            // instead of the caller's.
            val navSourceAfterGroupChange = if (section.isCommunity) "reportGroupPost" else navSource
            FlipboardManager.instance.flapClient.network.flagItem(socialId, sectionIdToReportWhenFlagged, item.sourceURL, navSourceAfterGroupChange)
        }
        observable
                .subscribeOn(Schedulers.io())
                .doOnNext(FlagSuccessConsumer(socialId))
                .doOnError(FlagErrorConsumer(socialId))
                .subscribe(AdSubscriber())
        // Runs right after subscribing, so the listener does not wait for the network result.
        positiveListener?.onClick(null)
    }

    override fun onNegative(dialog: DialogFragment) {
        negativeListener?.onClick(null)
    }

    override fun onCancel(dialog: DialogFragment) {
        negativeListener?.onClick(null)
    }
}
