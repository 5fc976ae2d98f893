package flipboard.model

/**
 * A category header row; category names the account category when the header stands for the
 * signed-in user.
 */
class ContentDrawerListItemHeader(@JvmField var title: String?, @JvmField var category: String?) : ContentDrawerListItem {
    override val itemType: Int
        get() = 1

    override fun getTitle(): String? = title

    override fun setTitle(title: String?) {
        this.title = title
    }
}
