package flipboard.remoteservice

import android.content.Context
import android.content.Intent
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NavigationUtil

/**
 * Opens an item of the content library that a link names ("showlibraryitem"): the item [itemId]
 * of the library section [category], in [locale], of the type [contentType]. A section the user
 * doesn't have is kept as a looked-up one, and the item screen fetches its feed for the item.
 */
object RemoteItemLauncher {
    /** Whether the item could be opened: a link without an item id opens nothing. */
    @JvmStatic
    fun launchItem(context: Context, category: String?, locale: String?, contentType: String?, itemId: String?): Boolean {
        if (itemId.isNullOrEmpty()) {
            return false
        }
        category?.let { FlipboardManager.instance.user.putSection(Section(it, null, null, "flipboard", null, false)) }
        val intent = NavigationUtil.createItemIntent(context, itemId, category, false, "app_link")
            .putExtra("section_fetch_new", true)
            .putExtra("extra_content_locale", locale)
            .putExtra("extra_content_type", contentType)
        if (context !is android.app.Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return true
    }
}
