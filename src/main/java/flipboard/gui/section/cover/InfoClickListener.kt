package flipboard.gui.section.cover

import android.view.View
import flipboard.util.NavigationUtil

/**
 * Opens the source article [url] of the item behind the [cover] in the in-app browser.
 */
internal class InfoClickListener(private val url: String, private val cover: SectionCover) : View.OnClickListener {
    override fun onClick(view: View) {
        NavigationUtil.openInAppBrowser(cover.context, url, url, "section_cover")
    }
}
