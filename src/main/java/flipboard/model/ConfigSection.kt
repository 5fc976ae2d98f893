package flipboard.model

/**
 * A section of the content guide, shown as a row or, with a brick, as an image tile under its
 * subhead.
 */
class ConfigSection : ContentDrawerListItemSection(), ContentDrawerListItem {
    @JvmField
    var brick: ConfigBrick? = null
    @JvmField
    var subhead: String? = null
    @JvmField
    var description: String? = null
    @JvmField
    var feedType: String? = null
    @JvmField
    var author: Author? = null
    @JvmField
    var videoIcon = false
    @JvmField
    var verified = false

    override val itemType: Int
        get() = 4

    /** A section without a subhead belongs to the "" group. */
    fun isInSubheadGroup(group: String): Boolean = (subhead ?: "") == group

    override fun getTitle(): String? = title

    override fun setTitle(title: String?) {
        this.title = title
    }

    override fun getDescription(): String? = description

    override fun getIcon(): String? = imageURL

    override fun getService(): String? = service

    override fun isVerified(): Boolean = verified

    /** The section's image, from its image URL. */
    fun getImage(): Image? = imageURL?.let { Image(smallURL = it) }
}
