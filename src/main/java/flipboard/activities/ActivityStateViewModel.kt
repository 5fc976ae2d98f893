package flipboard.activities

import androidx.lifecycle.ViewModel

open class ActivityStateViewModel : ViewModel() {
    private var pageStates: Map<Int, FlipboardActivity.ActivityResultListener?>? = null
    var isInitialized = false
    var isPending = false
    var isLocked = false
    fun setPageStates(pageStates: Map<Int, FlipboardActivity.ActivityResultListener?>?) {
        this.pageStates = pageStates
    }

    fun getPageStates(): Map<Int, FlipboardActivity.ActivityResultListener?>? {
        return pageStates
    }
}
