package flipboard.model

import app.store.JsonModel

/**
 * A module shown beside or inside a section's pages: metrics, a list of items or a prompt
 * ("pagebox"), described by its render hints.
 */
class SidebarGroup : JsonModel() {
    @JvmField
    var groupId: String? = null
    @JvmField
    var title: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var usageType: String? = null
    @JvmField
    var items: List<FeedItem>? = null
    @JvmField
    var metrics: List<Metric>? = null
    var renderHints: List<RenderHints> = emptyList()
    /**
     * The impression value of the sidebar item that last filled the group.
     */
    var impressionValue: String? = null

    /**
     * Whether the module is placed between the section's pages.
     */
    var showInline: Boolean = false

    /**
     * The render hints that lay the module out as a pagebox, if any.
     */
    val pageboxHints: RenderHints?
        get() = renderHints.firstOrNull { it.type?.startsWith("pagebox") == true }

    val isMagazineUsageType: Boolean
        get() = "magazines" == usageType

    fun hasItems(): Boolean = !items.isNullOrEmpty()

    fun clearItems() {
        items = null
    }

    fun addItems(newItems: List<FeedItem>?) {
        if (newItems != null) {
            items = items.orEmpty() + newItems
        }
    }

    class RenderHints : JsonModel() {
        @JvmField
        var type: String? = null
        @JvmField
        var pageIndex: Int = 0
        var subtitle: String? = null
        var preferredLayoutStyle: String? = null
        var style: String? = null
        @JvmField
        var backgroundImage: Image? = null
        var headerImage: Image? = null

        companion object {
            /**
             * Prompts that need no items: they ask the user to do something.
             */
            @JvmField
            val EDU_MODULES = setOf("pageboxFindFriends", "pageboxCreateAccount", "pageboxAddService", "pageboxCompleteProfile")
        }
    }
}
