/*
 * Holds a list of feed items under stream, null until set.
 */
package flipboard.model

import app.store.JsonModel

class FeedItemStream : JsonModel() {
    var stream: List<FeedItem>? = null
}
