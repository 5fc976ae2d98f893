package flipboard.model

/**
 * A header row that shows the current edition and opens the edition picker.
 */
class ContentDrawerListItemHeaderWithGuideSwitcher(@JvmField val guideSwitcherItem: GuideSwitch) : ContentDrawerListItem {
    override val itemType: Int
        get() = 13

    override fun getTitle(): String? = guideSwitcherItem.getTitle()
}
