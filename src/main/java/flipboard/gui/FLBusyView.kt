package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * A spinner that can also show how far a download has come.
 */
class FLBusyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleRes: Int = 0) :
    ProgressBar(context, attrs, android.R.attr.progressBarStyle, defStyleRes) {

    /**
     * Shows the view with [percent] (0 to 1) of its bar filled.
     */
    fun setProgressPercent(percent: Float) {
        isIndeterminate = false
        max = 100
        progress = (percent * 100).toInt()
        visibility = VISIBLE
    }
}
