package flipboard.service

import android.content.Intent
import android.content.pm.PackageManager
import flipboard.model.FeedItem

/**
 * Shares item links to the Messenger app through its send intent; enabled only while that app is
 * installed.
 */
object FacebookMessengerProxy {
    private const val MESSENGER_PACKAGE = "com.facebook.orca"

    /** True while the app was opened from Messenger to pick an item to reply with. */
    var isReplying = false

    val isMessengerShareEnabled: Boolean
        get() = try {
            FlipboardManager.instance.appContext.packageManager.getPackageInfo(MESSENGER_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

    fun shareToMessenger(section: Section?, item: FeedItem) {
        val url = item.sourceURL ?: return
        val intent = Intent(Intent.ACTION_SEND)
            .setPackage(MESSENGER_PACKAGE)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, url)
            .putExtra(Intent.EXTRA_SUBJECT, item.title ?: section?.displayTitle)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        FlipboardManager.instance.appContext.startActivity(intent)
    }

    fun replyWithItem(section: Section?, item: FeedItem) {
        shareToMessenger(section, item)
        isReplying = false
    }
}
