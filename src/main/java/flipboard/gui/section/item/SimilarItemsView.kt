/*
 * Stacks an optional child section item above a horizontal list of the feed item's similar items.
 * onMeasure gives the list its own measured height and the child the rest. onLayout places the
 * child and then the list beneath it, and records where the list starts. onInterceptTouchEvent
 * uses that position to let gestures over the list reach it instead of this layout. setActive
 * switches the hosting activity's touch intercept state on and off.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources
import app.storage.AdSessionListener
import flipboard.gui.BaseLayoutView
import flipboard.gui.bindViewFromView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.StoryRoundupAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.findActivity

class SimilarItemsView constructor(context: Context) : BaseLayoutView(context), SectionItem, AdSessionListener {
    /**
     * section and feedItem are lateinit, so getItem throws until bindItem has run.
     */
    lateinit var section: Section
    private val recyclerView: RecyclerView by bindViewFromView(AppResources.ResIds.similarItemsRecycler)
    var adapter: StoryRoundupAdapter? = null
    lateinit var feedItem: FeedItem
    /**
     * Set only through setChildView; while it is null, click listeners are dropped, and measure
     * and layout get null for the child.
     */
    private var childView: SectionItem? = null
    private var recyclerTop = 0
    private var recyclerLeft = 0

    init {
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.similarItemsView, this)
    }

    override fun isItemVisible(clampToFull: Int): Boolean {
        return false
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun getView(): SimilarItemsView {
        return this
    }

    override fun setClickListener(categoryId: Int, clickListener: OnClickListener) {
        childView?.setClickListener(categoryId, clickListener)
    }

    /**
     * The spacing decoration is added only once, so binding the same view again keeps the gap
     * between items.
     */
    override fun bindItem(section: Section, item: FeedItem) {
        this.section = section
        feedItem = item
        // A missing list of similar items binds an empty adapter rather than keeping the previous
        // one.
        val similarItems = item.similarItems ?: emptyList<FeedItem>()
        adapter = StoryRoundupAdapter(context, section, similarItems)
        recyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        val itemDecoration = SpacingItemDecoration(resources.getDimensionPixelSize(AppResources.ResIds.similarItemSpacing))
        if (recyclerView.itemDecorationCount == 0) recyclerView.addItemDecoration(itemDecoration)
        recyclerView.adapter = adapter
    }

    override fun setActive(active: Boolean): Boolean {
        if (active) {
            // Passes false, false to the activity's touch intercept state while active, and
            // restores it when inactive; the return value is just the argument.
            findActivity().setTouchInterceptState(false, false)
        } else {
            findActivity().restoreTouchState()
        }
        return active
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        //do not intercept touch events on the recycler view
        if (event.actionMasked == MotionEvent.ACTION_DOWN && event.x >= recyclerLeft && event.y >= recyclerTop) {
            return false
        } else if (event.actionMasked == MotionEvent.ACTION_MOVE && event.x >= recyclerLeft && event.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(event)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val width = r - l - paddingRight
        val layoutHelper = BaseLayoutView
        // The value returned for the child is used as the list's top, so the list is laid out
        // beneath the child.
        val top = layoutHelper.layoutStacked(childView?.view, paddingTop, paddingLeft, width, Gravity.CENTER)
        layoutHelper.layoutStacked(recyclerView, top, paddingLeft, width, Gravity.CENTER)
        // These bounds feed onInterceptTouchEvent, and stay zero until the first layout pass.
        // Example: with a view 800 high and a recycler 200 high, touches at y 600 or more reach the
        // recycler.
        recyclerTop = b - t - recyclerView.measuredHeight
        recyclerLeft = 0
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(widthSize, heightSize)
        measureChildView(recyclerView, widthMeasureSpec, heightMeasureSpec)
        // Example: with 1000 px available and a list measuring 300, the child is measured at
        // exactly 700 high and the full width.
        val height = heightSize - BaseLayoutView.measuredHeightOf(recyclerView)
        measureChildView(childView?.view,
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY))
    }

    fun setChildView(newChildView: SectionItem) {
        childView = newChildView
        addView(newChildView.view)
    }

    var sectionViewUsageTracker: SectionUsageTracker? = null

    class SpacingItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Both sides get the spacing, so with a spacing of 8, neighbouring items are 16 apart
            // and the first and last items have 8 at their outer edge.
            outRect.right = spacing
            outRect.left = outRect.right
        }

    }

}
