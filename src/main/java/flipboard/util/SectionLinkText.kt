package flipboard.util

import android.graphics.Typeface
import flipboard.gui.section.SectionLauncher
import flipboard.model.Ad
import flipboard.model.FeedSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * [text] with the names of [sectionLinks] in it drawn in [linkColor] (and [linkTypeface]) and
 * tappable: a tap opens the linked section, coming from [section] and [ad], logged as [navFrom].
 */
fun FLTextUtil.buildText(text: String?, sectionLinks: List<FeedSectionLink>?, section: Section?, ad: Ad?, navFrom: String,
                         linkColor: Int, linkTypeface: Typeface?): CharSequence {
    val validLinks = sectionLinks.orEmpty().mapNotNull { it.toValidSectionLink() }
    return text.orEmpty().toLinkifiedText(validLinks, linkColor, linkTypeface, true) { link ->
        val context = FlipboardManager.instance.getCurrentActivity() ?: FlipboardManager.instance.appContext
        SectionLauncher.fromValidSectionLink(link, ad, section).openSection(context, navFrom)
    }
}
