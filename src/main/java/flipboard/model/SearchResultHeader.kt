package flipboard.model

/**
 * The header over a group of search results in the content drawer: the top results of a service
 * ([HeaderType.Top], with the service's icon) or a category of results, whose [title] starts with
 * the names in [categoryList].
 */
class SearchResultHeader(@JvmField var title: String, @JvmField val type: HeaderType) : ContentDrawerListItem {
    enum class HeaderType { Top, Category }

    /** The service whose results follow. */
    @JvmField
    var service: String? = null

    /** The category-list prefix of [title], which the row leaves out. */
    @JvmField
    var categoryList: String = ""

    override val itemType: Int
        get() = 12

    override fun getTitle(): String? = title

    override fun getService(): String? = service
}
