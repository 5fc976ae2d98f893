/*
 * Wraps a RecyclerView of subsections in a FrameLayout with the theme's bar background and
 * forwards the data and the underline setting to a SubsectionsAdapter. bindSubsections loads the
 * list, selects the subsection whose remote id matches the given id, and keeps the caller's
 * ParcelHolder. onDetachedFromWindow writes the layout manager's scroll state back into that
 * holder, so a later bind with the same holder restores the scroll position. Touches that start in
 * the bar reset the hosting activity's touch-intercept state, and an item decoration pads the
 * outer edges of the first and last rows.
 */
package flipboard.space

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import app.util.getThemeColor
import flipboard.activities.FlipboardActivity
import flipboard.model.ValidSectionLink

class TopicSpaceSubsectionsBar : FrameLayout {
    private val adapter: SubsectionsAdapter
    private val recyclerView: RecyclerView
    private var savedState: SectionSpacePresenter.ParcelHolder? = null

    /**
     * The constructor used from code adds SubsectionSpacingDecoration and the XML constructor adds
     * SubsectionSpacingDecorationAlt; both produce the same offsets.
     */
    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.space_view_subsections, this)
        setBackgroundColor(getContext().getThemeColor(R.attr.barBackground))
        adapter = SubsectionsAdapter()
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(SubsectionSpacingDecoration(recyclerView, this))
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.space_view_subsections, this)
        setBackgroundColor(getContext().getThemeColor(R.attr.barBackground))
        adapter = SubsectionsAdapter()
        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.setAdapter(adapter)
        recyclerView.addItemDecoration(SubsectionSpacingDecorationAlt(recyclerView, this))
    }

    fun bindSubsections(
            subsections: List<ValidSectionLink>,
            initialSelectedSubsectionId: String?,
            subsectionsBarState: SectionSpacePresenter.ParcelHolder?,
            onUserSelectedSubsection: (ValidSectionLink) -> Unit
    ) {
        // indexOfFirst gives -1 when no remote id equals the given id, and -1 equals
        // RecyclerView.NO_POSITION, so no row is shown as selected.
        adapter.updateSubsections(subsections, subsections.indexOfFirst { it.remoteId == initialSelectedSubsectionId }, onUserSelectedSubsection)
        savedState = subsectionsBarState
        if (subsectionsBarState != null) {
            val state = subsectionsBarState.state
            // The cast requires the RecyclerView's layout manager to be a LinearLayoutManager; the
            // restored position is applied at the next layout, after the new data from
            // updateSubsections.
            if (state != null) {
                (recyclerView.layoutManager as LinearLayoutManager).onRestoreInstanceState(state)
            }
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // At the first touch of each gesture the hosting activity's intercept state is set before
        // the event is dispatched; a context that is not a FlipboardActivity skips this.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            (context as? FlipboardActivity)?.setTouchInterceptState(false, true)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onDetachedFromWindow() {
        // Writes into the holder passed to bindSubsections, so its owner keeps the scroll position
        // after this view is gone; nothing is saved when no holder was passed.
        savedState?.state = recyclerView.layoutManager?.onSaveInstanceState()
        super.onDetachedFromWindow()
    }

    fun setShowUnderline(showUnderline: Boolean) {
        adapter.setShowUnderline(showUnderline)
    }

    // Adds edge spacing before the first and after the last subsection.
    private class SubsectionSpacingDecoration(recyclerView: RecyclerView, private val bar: TopicSpaceSubsectionsBar) : RecyclerView.ItemDecoration() {
        private val halfSpacing = recyclerView.resources.getDimensionPixelSize(R.dimen.item_spacing) / 2
        /**
         * With item_spacing at 16px and edge_spacing at 24px, halfSpacing is 8 and spacing is 16,
         * so each outer edge gets a 16px offset.
         */
        private val spacing = recyclerView.resources.getDimensionPixelSize(R.dimen.edge_spacing) - halfSpacing

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                // set() overwrites all four sides for the first row; with a single row both
                // branches run, which gives spacing on both the left and the right. Middle rows
                // keep the zero offsets that RecyclerView passes in.
                outRect.set(spacing, 0, 0, 0)
            }
            if (position == bar.adapter.getSubsections().lastIndex) {
                outRect.right = spacing
            }
        }
    }

    // Adds edge spacing before the first and after the last subsection.
    private class SubsectionSpacingDecorationAlt(recyclerView: RecyclerView, private val bar: TopicSpaceSubsectionsBar) : RecyclerView.ItemDecoration() {
        private val halfSpacing = recyclerView.resources.getDimensionPixelSize(R.dimen.item_spacing) / 2
        /**
         * Same formula as SubsectionSpacingDecoration; for example, edge_spacing 20px and
         * item_spacing 12px give halfSpacing 6 and spacing 14.
         */
        private val spacing = recyclerView.resources.getDimensionPixelSize(R.dimen.edge_spacing) - halfSpacing

        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            if (position == 0) {
                outRect.set(spacing, 0, 0, 0)
            }
            // Reads the adapter's current list on each layout pass, so the padded last row follows
            // every updateSubsections call.
            if (position == bar.adapter.getSubsections().lastIndex) {
                outRect.right = spacing
            }
        }
    }
}
