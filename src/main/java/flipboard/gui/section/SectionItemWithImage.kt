package flipboard.gui.section

import androidx.annotation.DrawableRes
import flipboard.model.Image
import flipboard.model.ValidImage

/**
 * Menu row showing an image: [validImage] when there is one, else [image]; [placeholderRes] is the
 * placeholder drawable and [circleCrop] crops the image to a circle. [service] is the service ("twitter"
 * gets the tweet badge). [menuIcon] (0 for none) is an action icon tinted with [menuIconTint] (0 for none).
 */
class SectionItemWithImage(
        val title: String?,
        val subtitle: String?,
        val service: String?,
        val image: Image?,
        val validImage: ValidImage?,
        @DrawableRes val placeholderRes: Int,
        val circleCrop: Boolean,
        val onTitleClick: () -> Unit,
        @DrawableRes val menuIcon: Int = 0,
        val menuIconTint: Int = 0,
        val onIconClick: (() -> Unit)? = null
) : SectionItemBase(1)
