package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.flap.ResultObserver
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Tells the server what the user doesn't want to see, as negative preferences in the context of
 * the section the item was shown in; the observer is told the server's answer.
 */
object FeedbackHelper {
    /** The user hid [item]: its link is not to be shown again. */
    @JvmStatic
    fun sendHide(section: Section, item: FeedItem, observer: ResultObserver) {
        send("url", item.sourceURL ?: item.id, section, observer)
    }

    /** The user wants less like [item]: its source is shown less. */
    @JvmStatic
    fun sendLessLikeThis(section: Section, item: FeedItem, observer: ResultObserver) {
        send("domain", item.sourceDomain ?: item.sourceURL, section, observer)
    }

    private fun send(type: String, entity: String?, section: Section, observer: ResultObserver) {
        FlipboardManager.instance.flapClient.network
            .negativePreferences(type, entity, section.remoteId, System.currentTimeMillis(), false)
            .subscribeOn(Schedulers.io())
            .subscribe({ result ->
                if (result.success) {
                    observer.notifySuccess(mapOf("type" to type, "entity" to (entity ?: "")))
                } else {
                    observer.notifyFailure(result.errormessage ?: type)
                }
            }, { observer.notifyFailure(it.message ?: it.toString()) })
    }
}
