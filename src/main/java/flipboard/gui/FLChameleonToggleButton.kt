package flipboard.gui

import android.content.Context
import android.util.AttributeSet

/**
 * A [FLChameleonImageView] used as a toggle: its owner sets the checked state (on click), and the
 * icon takes the checked color while checked.
 */
open class FLChameleonToggleButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FLChameleonImageView(context, attrs, defStyle)
