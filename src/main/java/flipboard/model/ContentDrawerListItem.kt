package flipboard.model

/**
 * A row of the content drawer. itemType picks the row's layout in ContentDrawerAdapter:
 * 1 header, 3 folder, 4 section, 10 guide switch, 12 search header, 13 header with guide
 * switcher, 14 carousel; other types show as a plain section row.
 */
interface ContentDrawerListItem {
    val itemType: Int

    /** Items held inside this one (a folder's sections), or null. */
    val children: List<ContentDrawerListItem>?
        get() = null

    fun getTitle(): String? = null

    fun setTitle(title: String?) {}

    /** The row's main text; its title unless the item names itself otherwise. */
    fun getName(): String? = getTitle()

    fun getDescription(): String? = null

    fun getTitleSuffix(): String? = null

    /** A drawable name in the app's package or an http(s) image URL. */
    fun getIcon(): String? = null

    fun hideImageURL(): Boolean = false

    fun getService(): String? = null

    fun isVerified(): Boolean = false

    fun getUnreadCount(): Int = 0

    fun isDisabled(): Boolean = false

    fun isInvisible(): Boolean = false
}
