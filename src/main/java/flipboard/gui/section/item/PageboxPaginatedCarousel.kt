package flipboard.gui.section.item

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.Section
import flipboard.util.ImageManager
import kotlin.math.roundToInt

/**
 * A pagebox shown as a carousel: one card a page (the item's image and title), swiped sideways and settling on
 * the nearest card. A card's tag holds its item, so the click listener given opens it.
 */
class PageboxPaginatedCarousel(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs), PageboxSectionItem {
    private val cardsRow = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    private var section: Section? = null
    private var feedItem: FeedItem? = null
    private var clickListener: OnClickListener? = null
    private val cards = mutableListOf<View>()

    init {
        isHorizontalScrollBarEnabled = false
        addView(cardsRow)
    }

    /** The section the carousel is shown in, and the item it stands for (none when it is built from a pagebox). */
    fun setItem(section: Section, item: FeedItem?) {
        bindItem(section, item)
    }

    override fun setPagebox(pagebox: SidebarGroup?) {
        cardsRow.removeAllViews()
        cards.clear()
        pagebox?.items.orEmpty().forEach { item ->
            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                tag = item
                setOnClickListener { view -> clickListener?.onClick(view) }
            }
            val image = FLMediaView(context)
            card.addView(image, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            ImageManager.createBuilder(context).load(item.availableImage).into(image)
            card.addView(TextView(context).apply { text = item.title })
            cards.add(card)
            if (width > 0) cardsRow.addView(card, LinearLayout.LayoutParams(width, height)) else cardsRow.addView(card)
        }
        requestLayout()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Each card is as wide as the carousel, so one card makes one page.
        cards.forEach { it.layoutParams = LinearLayout.LayoutParams(w, h) }
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        val handled = super.onTouchEvent(ev)
        if ((ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) && width > 0) {
            val page = (scrollX.toFloat() / width).roundToInt()
            smoothScrollTo(page * width, 0)
        }
        return handled
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        this.section = section
        feedItem = item
    }

    override fun getItem(): FeedItem? = feedItem

    override fun getView(): View = this

    override fun setClickListener(position: Int, listener: OnClickListener?) {
        clickListener = listener
    }

    override fun isInteractive(): Boolean = true

    /** Whether card [position] is the one on screen. */
    override fun isItemVisible(position: Int): Boolean = width > 0 && (scrollX.toFloat() / width).roundToInt() == position
}
