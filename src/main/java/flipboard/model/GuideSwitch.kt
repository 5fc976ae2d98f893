package flipboard.model

import flipboard.service.ContentGuideManager

/**
 * The row that switches the content guide's edition; it shows the edition in use.
 */
class GuideSwitch : ContentDrawerListItem {
    override val itemType: Int
        get() = 10

    override fun getTitle(): String? = ContentGuideManager.currentEdition?.displayName
}
