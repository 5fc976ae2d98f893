package flipboard.model

/**
 * A section in a service's list of sections, shown as a plain section row of the content drawer
 * (also the drawer's placeholder row while a page of the list loads).
 */
open class SectionListItem : ContentDrawerListItemSection(), ContentDrawerListItem {
    @JvmField
    var description: String? = null

    /** Not 4: the drawer treats 4 as a content guide section with a brick. */
    override val itemType: Int
        get() = 5

    override fun getTitle(): String? = title

    override fun setTitle(title: String?) {
        this.title = title
    }

    override fun getDescription(): String? = description

    override fun getIcon(): String? = imageURL

    override fun getService(): String? = service
}
