package flipboard.model

import app.store.JsonModel

/**
 * A topic as the server lists it for pickers and boards; isSelected is the picker's local state.
 */
open class TopicInfo : JsonModel() {
    var remoteid: String = ""
    var title: String? = null
    var feedType: String? = null
    var service: String? = null
    var sourceURL: String? = null
    var customizationType: String? = null
    var isQuasiTopic: Boolean = false
    var followers: Int = 0
    var subsections: List<TopicInfo>? = null
    var preselect: Boolean = false

    @Transient
    var isSelected: Boolean = false

    val isTopic: Boolean
        get() = feedType == "topic"
}
