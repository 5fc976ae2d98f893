package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/**
 * The text of a content drawer row (its title, subtitle, description, unread count and the
 * headers over groups of rows): a plain [FLTextView] under the name the drawer's layouts use.
 */
open class AdUtils @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FLTextView(context, attrs, defStyle)
