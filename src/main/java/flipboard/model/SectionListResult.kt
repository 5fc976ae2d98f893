package flipboard.model

import app.store.JsonModel

/** One page of a service's list of sections; [pageKey] asks for the next page, null after the last. */
class SectionListResult : JsonModel() {
    var items: List<SectionListItem>? = null

    @JvmField
    var pageKey: String? = null
}
