package flipboard.model.flapresponse

import app.store.JsonModel
import flipboard.model.ConfigSection

/**
 * The content guide for one section: groups of sections, each under a title.
 */
class ContentGuideResponse : FlipboardBaseResponse() {
    private var groups: List<Group> = emptyList()

    fun getGroups(): List<Group> = groups

    class Group : JsonModel() {
        private var title: String? = null
        private var sections: List<ConfigSection> = emptyList()

        fun getTitle(): String? = title

        fun getSections(): List<ConfigSection> = sections
    }
}
