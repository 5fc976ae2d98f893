/*
 * Shares an item within a section when a dialog option is clicked. It passes the current user and
 * a ShareResultCallback to the account store, and ignores both the dialog and the clicked index.
 */
package flipboard.util

import android.content.DialogInterface
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

internal class SectionItemDialogClickListener(
    private val section: Section,
    private val item: FeedItem,
    private val callback: ShareResultCallback
) : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        SocialActions.manager.accountStore.shareItem(
            FlipboardManager.instance.user, section, item, callback
        )
    }
}
