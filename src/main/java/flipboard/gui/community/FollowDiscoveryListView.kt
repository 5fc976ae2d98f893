/*
 * Stacks a header above up to ten follow cards and fills the cards with recommended topics the
 * user doesn't already follow. bindItem filters the topics, records every one of them in an
 * ordered reserve keyed by remote id, and binds the first ten to the cards. onMeasure then hides
 * cards that don't fit the available height and drops the ids of cards that do fit from the
 * reserve. When a card reports a follow, replaceTopic takes the oldest reserve entry, fades the
 * card out, rebinds it and fades it back in. The cards are only created in onFinishInflate, so
 * bindItem binds nothing if that hasn't run yet.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import app.R
import app.storage.AdSessionListener
import app.util.toNullIfEmpty
import flipboard.gui.BaseLayoutView
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionUsageTracker
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.util.Locale

/**
 * View providing a list of recommended topics to follow.
 */
class FollowDiscoveryListView(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs), SectionItem, AdSessionListener {

    /**
     * Holds the item last passed to bindItem; getItem returns it and setActive uses it for tap
     * tracking.
     */
    private var currentItem: FeedItem? = null
    private var section: Section? = null

    /**
     * Assigned from outside this view; while it is null, activation skips tap tracking.
     */
    var sectionViewUsageTracker: SectionUsageTracker? = null

    /**
     * Filled once in onFinishInflate with ten cards, kept in the order they are measured and laid
     * out from top to bottom.
     */
    private val followViews: MutableList<FollowCardView> = mutableListOf()

    // Initial set of topics to show. We limit the number of items we show based on the height available and the backend may return additional matches.
    private val remainingTopicsToShow: LinkedHashMap<String?, FeedItem> = LinkedHashMap()

    private val headerContainer: View by bindView(R.id.header_container)
    private val headerTextView: TextView by bindView(R.id.header)
    private val subHeaderTextView: TextView by bindView(R.id.sub_header)

    /**
     * Margin above and below each card; the first card also gets space added to its top.
     */
    private val childViewMargin: Int by bindDimen(R.dimen.item_padding_large)
    private val space: Int by bindDimen(R.dimen.item_padding_medium)

    override fun bindItem(section: Section, item: FeedItem) {
        currentItem = item
        this.section = section

        headerTextView.text = context.getString(R.string.follow_recommendation_header)
        subHeaderTextView.text = context.getString(R.string.follow_recommendation_subheader)

        // Show any topics that we're not already following.
        val originalList = item.items
        // Keeps topics whose matching user section is missing or not followed. The elvis chain
        // falls back to the unfiltered list when the filtered result is null, and to an empty list
        // when the item has no topics.
        val newList = originalList?.filter { itemsIt ->
            val section = FlipboardManager.instance.user.findSection(itemsIt.remoteid)
            !(section?.isFollowing ?: false)
        }?.toNullIfEmpty ?: originalList ?: emptyList()

        // Every topic goes into the reserve, including those about to be bound. Because keys are
        // remote ids, a later topic with the same id replaces the earlier value but keeps its
        // position.
        if (newList.isNotEmpty()) {
            log.debug {
                """
            ${newList.size} topics to show: ${newList.map { "[${it.title}]" }}
            Original list (${originalList?.size}): ${originalList?.map { "[${it.title}]" }}
                """.trimIndent()
            }

            // Setup the items to show.
            newList.forEach { item ->
                remainingTopicsToShow[item.remoteid] = item
            }

            // zip stops at the shorter list, so at most ten topics are bound. For example, 14
            // topics fill all 10 cards, while 3 topics leave 7 cards gone. Each bind reassigns
            // onFollow to replaceTopic.
            followViews.zip(newList).forEach { (followView, item) ->
                followView.isGone = false
                followView.bindFeedItem(item, section)
                followView.onFollow = { follow -> replaceTopic(follow) }
            }
        }
        else {
            log.debug { "No topics to show\nOriginal list (${originalList?.size}): ${originalList?.map { "[${it.title}]" }}" }
        }
    }

    private fun replaceTopic(follow: FollowCardView) {
        // Replace the followed topic with a new one if there are any left.
        val replacement = remainingTopicsToShow.keys.firstOrNull()?.let { remainingTopicsToShow.remove(it) }
        if (replacement != null) {
            // Fades the card out over 300 ms after a 500 ms delay; the card is only rebound once
            // it is fully transparent.
            follow.animate()
                .alpha(0f)
                .setStartDelay(500L)
                .setDuration(300L)
                .setInterpolator(AccelerateDecelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        log.debug {
                            "Replacing topic: [${follow.item?.title}] -> [${replacement.title}]" +
                                    "\nRemaining reserve topics (${remainingTopicsToShow.size}): ${remainingTopicsToShow.map { "[${it.value.title}]" }}"
                        }
                        // Reads the section field at this moment, so if bindItem runs for another
                        // section during the fade-out, the replacement is bound with that newer
                        // section.
                        follow.bindFeedItem(replacement, section)
                        // The view's animator keeps its listener between animations, so the chain
                        // below clears it. Otherwise the end of the fade-in would run this rebind
                        // again and start another fade, in a loop.
                        follow.animate()
                            .alpha(1f)
                            .setDuration(300L)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .setListener(null)
                            .setStartDelay(500L)
                            .start()
                    }
                })
                .start()
        }
    }

    /**
     * Returns the flag unchanged. On activation it records a tap on the item at its insert index,
     * and it stamps the section's last-shown time in milliseconds when the section has meta.
     */
    override fun setActive(active: Boolean): Boolean {
        if (active) {
            currentItem?.let {
                sectionViewUsageTracker?.trackItemTap(section, it, "pageboxList", "recommended_topics", it.itemInsertIndex)
            }
        }

        if (active) {
            section?.meta?.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }

        return active
    }

    override fun getItem(): FeedItem? = currentItem

    override fun isInteractive(): Boolean = false

    override fun getView(): View = this

    override fun setClickListener(component: Int, onClickListener: OnClickListener) {
        //do nothing
    }

    /**
     * Always reports not visible, whatever the offset.
     */
    override fun isItemVisible(offset: Int): Boolean {
        return false
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // bindItem later overwrites this text with the recommendation header.
        headerTextView.text = context.getString(R.string.follow_discovery_title).uppercase(Locale.getDefault())
        headerTextView.isVisible = true

        // Ten cards are created up front and reused; bindItem only rebinds and shows them, so this
        // count caps how many topics can appear at once.
        repeat(10) { index ->
            FollowCardView(context).also {
                followViews.add(it)
                addView(it)

                // Example: with childViewMargin 16 and space 8, card 0 gets a top margin of 24 and
                // the others get 16; every bottom margin is 16.
                var topMargin = childViewMargin
                if (index == 0) {
                    topMargin += space
                }
                // The cast relies on the layout params that addView assigned; the left and right
                // margins are kept from them.
                val layoutParams = it.layoutParams as MarginLayoutParams
                layoutParams.setMargins(
                    layoutParams.leftMargin,
                    topMargin,
                    layoutParams.rightMargin,
                    childViewMargin)
                it.layoutParams = layoutParams

                // Cards start gone and only become visible when bindItem gives them a topic.
                it.isGone = true
            }
        }
    }

    /**
     * Places the header and then each card one below another, starting at the top padding and
     * advancing y by what layoutChild returns.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var y: Int = paddingTop
        var x: Int = paddingLeft
        val parentWidth: Int = r - l - paddingRight
        y += BaseLayoutView.layoutChild(headerContainer, y, x, parentWidth, Gravity.CENTER)
        for (child in followViews) {
            y += BaseLayoutView.layoutChild(child, y, x, parentWidth, Gravity.CENTER)
        }
    }

    /**
     * Takes the spec sizes as its own size whatever the measure mode. The height left after the
     * padding and the header is handed out to the cards in order.
     */
    override fun onMeasure(widthSpec: Int, heightSpec: Int) {
        val parentWidth: Int = MeasureSpec.getSize(widthSpec)
        val parentHeight: Int = MeasureSpec.getSize(heightSpec)

        var availableHeight: Int = parentHeight - this.paddingTop - this.paddingBottom

        measureChildView(headerContainer, widthSpec, heightSpec)
        availableHeight -= BaseLayoutView.getMeasuredHeightWithMargins(headerContainer)

        for (child in followViews) {
            measureChildWithMargins(child, widthSpec, 0, heightSpec, 0)
            val currentChildHeight: Int = BaseLayoutView.getMeasuredHeightWithMargins(child)

            // A card that is already gone, or that would overflow the remaining height, is hidden
            // and skipped, so a later, shorter card can still fit. Because visibility is checked
            // first, a card hidden here stays gone on later passes. Example: 500 px available and
            // cards of 180 px each show two cards and hide the rest.
            if (!child.isVisible || availableHeight < currentChildHeight) {
                child.isGone = true
                continue
            }

            availableHeight -= currentChildHeight

            // Topics shown in the initial list are no longer kept in reserve.
            val item = child.item
            // Cards hidden for lack of room keep their topics in the reserve, so those topics can
            // come back later as replacements.
            if (item != null && remainingTopicsToShow.remove(item.remoteid) != null) {
                log.debug { "Showing [${item.title}] in initial list" }
            }
        }

        setMeasuredDimension(parentWidth, parentHeight)
    }
}

/** The follow discovery's debug log. */
private object log {
    /**
     * Logger shared by every debug message in this file.
     */
    private val logger = flipboard.util.FlipLog.getLogger("follow discovery")

    /**
     * Passes the lambda on without calling it, so the message string is only built if the logger
     * invokes it.
     */
    fun debug(message: () -> Any?) = logger.d(message)
}
