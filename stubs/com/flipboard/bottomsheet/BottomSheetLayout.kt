// Stand-in for com.flipboard.bottomsheet.BottomSheetLayout, the maker's own bottom sheet library,
// which no registry serves: a frame holding the screen's content, with a sheet shown over it.
package com.flipboard.bottomsheet

import android.content.Context
import android.view.View
import android.widget.FrameLayout

open class BottomSheetLayout(context: Context) : FrameLayout(context) {
    private var sheetView: View? = null

    val isSheetShowing: Boolean
        get() = sheetView != null

    fun setContentView(contentView: View) {
        addView(contentView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun dismissSheet() {
        sheetView?.let { removeView(it) }
        sheetView = null
    }
}
