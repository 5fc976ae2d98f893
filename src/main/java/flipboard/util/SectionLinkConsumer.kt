/*
 * Rx handler that turns the section into a feed section link and sets the link's source URL to the
 * pair's second value. It then shows a preview of the link, wrapped as a new feed item, at the
 * given index.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.utils.ConversionHelper
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

internal class SectionLinkConsumer constructor(
        private val section: Section,
        private val activity: FlipboardActivity,
        private val navSource: String,
        private val index: Int) : Consumer<Pair<String, String>> {

    override fun accept(q: Pair<String, String>) {
        val sourceUrl = q.second
        val sectionLink = ConversionHelper.sectionToFeedSectionLink(section, section.feedType)
        sectionLink.sourceURL = sourceUrl
        SocialActions.showFeedItemPreview(activity, activity.contentView, section, FeedItem(sectionLink), navSource, null, index = index)
    }
}
