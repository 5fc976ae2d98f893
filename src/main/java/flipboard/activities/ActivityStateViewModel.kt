/*
 * Holds per-activity flags and a map of result listeners keyed by Int in a ViewModel, so they
 * survive configuration changes that recreate the activity.
 */
package flipboard.activities

import androidx.lifecycle.ViewModel

open class ActivityStateViewModel : ViewModel() {
    private var resultListeners: Map<Int, FlipboardActivity.ActivityResultListener?>? = null
    var isInitialized = false
    var isPending = false
    var isLocked = false
    fun setResultListeners(resultListeners: Map<Int, FlipboardActivity.ActivityResultListener?>?) {
        this.resultListeners = resultListeners
    }

    fun getResultListeners(): Map<Int, FlipboardActivity.ActivityResultListener?>? {
        return resultListeners
    }
}
