package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet

/**
 * A pagebox shown as a grid of two columns.
 */
class PageboxGrid(context: Context, attrs: AttributeSet?) : PageboxList(context, attrs) {
    override val columns = 2
}
