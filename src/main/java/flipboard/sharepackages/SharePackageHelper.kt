package flipboard.sharepackages

import android.content.Intent
import app.usage.UsageLogger
import app.util.observeOnMainThread
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Fills a share intent that the user picked from the share sheet with the item's title and short link
 * and sends it on to the picked app.
 */
object SharePackageHelper {
    /**
     * The stream starts the picked app once subscribed, logs the share with the picked package as
     * its target and ends; it fails when the item has no link.
     */
    @JvmStatic
    fun share(
        activity: FlipboardActivity,
        section: Section?,
        item: FeedItem,
        shareIntent: Intent,
        navFrom: String,
        isSectionShare: Boolean
    ): Observable<Intent> = shortLink(item, isSectionShare).map { url ->
        val title = item.title
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, title ?: url)
        shareIntent.putExtra(Intent.EXTRA_TEXT, if (title.isNullOrEmpty()) url else "$title $url")
        activity.startActivity(shareIntent)
        val category = if (isSectionShare || item.isSection()) UsageEvent.EventCategory.section else UsageEvent.EventCategory.item
        UsageLogger.buildItemEvent(category, UsageEvent.EventAction.share, section, item, shareIntent.component?.packageName)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
        shareIntent
    }

    /** The item's link, shortened by the server; a section's link is shared as shareSection found it. */
    private fun shortLink(item: FeedItem, isSectionShare: Boolean): Observable<String> {
        val url = item.sourceURL ?: return Observable.error(IllegalArgumentException("Item has no link to share"))
        if (isSectionShare || item.isSection()) return Observable.just(url)
        return FlipboardManager.instance.flapClient.network.shortenURL(url, item.socialId)
            .subscribeOn(Schedulers.io())
            .map { if (it.success) it.result ?: url else throw IllegalStateException(it.errormessage) }
            .observeOnMainThread()
    }
}
