package flipboard.gui.section

import android.os.Bundle
import app.store.JsonHelper
import flipboard.model.FeedItem

/**
 * What a group taken from a franchise (a run of items under one header) knows of it: the
 * franchise item, its title and section link, and the group's place among the franchise's groups.
 */
class FranchiseMeta(val item: FeedItem?) {
    var title: String? = null
    var remoteId: String? = null
    var sectionTitle: String? = null
    var index = 0
    var totalCount = 0

    fun toBundle() = Bundle().apply {
        putString("item", item?.let { JsonHelper.toJson(it) })
        putString("title", title)
        putString("remoteId", remoteId)
        putString("sectionTitle", sectionTitle)
        putInt("index", index)
        putInt("totalCount", totalCount)
    }

    companion object {
        fun fromBundle(bundle: Bundle) =
            FranchiseMeta(bundle.getString("item")?.let { JsonHelper.fromJson(it, FeedItem::class.java) }).apply {
                title = bundle.getString("title")
                remoteId = bundle.getString("remoteId")
                sectionTitle = bundle.getString("sectionTitle")
                index = bundle.getInt("index")
                totalCount = bundle.getInt("totalCount")
            }
    }
}
