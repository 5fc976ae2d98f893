/*
 * A search list row for a story post within a section, tagged with type 9.
 */
package flipboard.gui.search

import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.service.Section

class StoryResultItem(val section: Section, val postItem: PostItem<FeedItem>) : ListResultItem(9)
