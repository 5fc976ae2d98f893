package flipboard.model

import flipboard.model.flapresponse.FlipboardBaseResponse

class ListStoryboardsResponse : FlipboardBaseResponse() {
    /** The user's storyboards (packages), newest first as the server lists them. */
    var packages: List<Package>? = null

    /** One storyboard: a section of its own, with a title and a cover image. */
    class Package : app.store.JsonModel() {
        var remoteid: String? = null
        var feedType: String? = null
        var title: String? = null
        var description: String? = null
        var image: Image? = null

        /** The storyboard as a section to open; null when the server gave it no id. */
        fun toTocSection(): TocSection? = remoteid?.takeIf { it.isNotBlank() }?.let { id ->
            TocSection(id, feedType).also {
                it.title = title
                it.description = description
                it.image = image
                it.imageUrl = image?.largestAvailableUrl
            }
        }
    }
}
