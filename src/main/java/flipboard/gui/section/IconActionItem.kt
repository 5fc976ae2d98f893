package flipboard.gui.section

import androidx.annotation.DrawableRes

/**
 * Menu row data with a drawable icon and click action, view type 1.
 */
class IconActionItem(
        val actionName: String,
        val subtitle: String?,
        @DrawableRes val iconRes: Int,
        val doAction: () -> Unit
) : SectionItemBase(1)
