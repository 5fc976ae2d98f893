package flipboard.model

import app.store.JsonModel

/**
 * A folder of the content guide, holding sections to explore; groupid names the group it
 * stands for (e.g. "new", "exploreSpotlight").
 */
class ConfigFolder : JsonModel(), ContentDrawerListItem {
    @JvmField
    var remoteid: Any? = null
    @JvmField
    var title: String = ""
    var groupid: String = ""
    var sections: List<ConfigSection> = emptyList()

    override val itemType: Int
        get() = 3

    override val children: List<ContentDrawerListItem>
        get() = sections

    fun isGroup(name: String): Boolean = groupid == name

    override fun getTitle(): String? = title

    override fun setTitle(title: String?) {
        this.title = title.orEmpty()
    }
}
