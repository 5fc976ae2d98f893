package flipboard.model

/**
 * A carousel row paging through the spotlight sections.
 */
class CarouselCard : ContentDrawerListItem {
    @JvmField
    var sections: List<ConfigSection> = emptyList()

    override val itemType: Int
        get() = 14
}
