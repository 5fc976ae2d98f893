/*
 * Shows a header, a subheader and a page-snapping horizontal carousel of magazine tiles taken from
 * the bound item's child items. init inflates the layout into this view and caches its child
 * views. Each bindItem sets the texts and installs a fresh adapter, layout manager and spacing
 * decoration. setActive records a tap with the usage tracker and toggles the hosting activity's
 * active-item state. The view reports itself as never visible and never interactive, so taps are
 * left to the individual tiles.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper
import app.storage.AdSessionListener
import flipboard.gui.FLTextView
import flipboard.gui.section.SectionUsageTracker
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.findActivity
import app.AppResources

class TopicMagazineCarouselView constructor(context: Context) : ConstraintLayout(context), SectionItem,
    AdSessionListener {
    private lateinit var feedItem: FeedItem
    private lateinit var section: Section
    private val root: View
    private val header: FLTextView
    private val subheader: FLTextView
    private val carouselList: RecyclerView
    /**
     * When this is null, activation skips tracking but still activates the item in the activity.
     */
    var sectionViewUsageTracker: SectionUsageTracker? = null

    /**
     * Adds a left gap to every tile except the first, so spacing appears only between tiles. For
     * example, with 16px spacing and three tiles, the left offsets are 0, 16 and 16.
     */
    class SpacingItemDecoration(private val spacing: Int) :
        RecyclerView.ItemDecoration() {

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            if (parent.getChildAdapterPosition(view) != 0) {
                outRect.left = spacing
            }
        }
    }

    /**
     * Returns the requested state unchanged. Only the true path reads feedItem and section,
     * recording the item's insert index under fixed carousel labels; deactivating only notifies
     * the activity.
     */
    override fun setActive(playback: Boolean): Boolean {
        if (playback) {
            sectionViewUsageTracker?.trackItemTap(
                section,
                feedItem,
                "pageboxCarousel",
                "recommended_topic_magazines",
                feedItem.itemInsertIndex
            )
            findActivity().activateItem(false, false)
        } else {
            findActivity().deactivateItem()
        }
        return playback
    }

    /**
     * Must run before setActive or getItem, since both read the lateinit fields set here.
     */
    override fun bindItem(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        header.setText(getContext().getString(AppResources.StringRes.magazine_rec_framing_header_text))
        subheader.setText(getContext().getString(AppResources.StringRes.magazine_rec_framing_subheader_text))

        val snapHelper: SnapHelper = androidx.recyclerview.widget.PagerSnapHelper()
        // A new adapter is made on every bind, and a null child list gives an empty carousel.
        carouselList.adapter = MagazineTileAdapter(
            context,
            section,
            feedItem.items ?: listOf()
        )
        carouselList.layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        // A new snap helper is made each bind but attached only when the list has no fling
        // listener yet, since attaching to a RecyclerView that already has one throws
        // IllegalStateException.
        if (carouselList.onFlingListener == null) {
            snapHelper.attachToRecyclerView(carouselList)
        }
        // The spacing is read from a dimension resource as whole pixels.
        val spacingDecoration: RecyclerView.ItemDecoration = SpacingItemDecoration(
            resources.getDimensionPixelSize(AppResources.ResIds.magazine_carousel_item_spacing)
        )
        // Each bind replaces any spacing decoration added by an earlier bind.
        for (i in carouselList.itemDecorationCount - 1 downTo 0) {
            // Walking from the end means each removal shifts no index that is still to be checked.
            if (carouselList.getItemDecorationAt(i) is SpacingItemDecoration) {
                carouselList.removeItemDecorationAt(i)
            }
        }
        carouselList.addItemDecoration(spacingDecoration)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun setClickListener(componentId: Int, onClickListener: View.OnClickListener) {
        // No-op: each tile sets its own click listener.
    }

    /**
     * Returns false for any offset.
     */
    override fun isItemVisible(offset: Int): Boolean = false

    override fun getView(): View = this

    /**
     * The carousel as a whole is not interactive.
     */
    override fun isInteractive(): Boolean {
        return false
    }

    /**
     * Inflating with this view as root attaches the layout to this ConstraintLayout and returns
     * this view, so root is this. The casts fail with ClassCastException if an id refers to
     * another view type.
     */
    init {
        root = LayoutInflater.from(context).inflate(
            AppResources.LayoutRes.magazine_rec_card_carousel_view,
            this
        )
        header = root.findViewById<View?>(AppResources.IdRes.magazine_rec_framing_header) as FLTextView
        subheader = root.findViewById<View?>(AppResources.IdRes.magazine_rec_framing_subheader) as FLTextView
        carouselList = root.findViewById<View?>(AppResources.IdRes.magazine_carousel_list) as RecyclerView
    }
}
