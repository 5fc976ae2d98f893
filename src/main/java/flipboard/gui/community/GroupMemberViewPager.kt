/*
 * A ViewPager whose swiping can be switched off. While disableSwipe is true, it neither intercepts
 * touches from its pages nor handles them itself, which leaves gestures to the child views.
 */
package flipboard.gui.community

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class GroupMemberViewPager(context: Context, attrs: AttributeSet) : ViewPager(context, attrs) {
    /**
     * Only touch handling checks this flag; paging through setCurrentItem still works.
     */
    var disableSwipe = false

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (disableSwipe) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (disableSwipe) {
            return false
        }
        return super.onTouchEvent(ev)
    }
}
