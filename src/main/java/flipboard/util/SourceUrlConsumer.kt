/*
 * Rx handler that writes the pair's first value into the item's source URL, then shares the item.
 * SectionLinkConsumer reads the second value instead.
 */
package flipboard.util

import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

internal class SourceUrlConsumer constructor(
        private val item: FeedItem,
        private val activity: FlipboardActivity,
        private val section: Section,
        private val navSource: String,
        private val index: Int) : Consumer<Pair<String, String>> {

    override fun accept(q: Pair<String, String>) {
        item.sourceURL = q.first
        SocialActions.shareFeedItem(activity, item, section, navSource, index)
    }
}
