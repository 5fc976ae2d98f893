/*
 * Supplies a ViewPager with one vertical RecyclerView per search tab: an "all" page at position 0,
 * then story (only when enabled), topic, magazine, profile and social. Callers fill pageItems
 * through getPageItems. instantiateItem copies a page's list into that page's SearchResultsAdapter
 * and records the adapter in pageViews until destroyItem removes it. Destroyed RecyclerViews go
 * into a pool and are reused with the adapter they already have, so all pages share the same
 * callbacks.
 */
package flipboard.gui.search

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import app.AppResources.StringRes
import app.util.RecycleBin
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.service.ConfigSettingAccessor

class SearchResultsPagerAdapter(
        private val activity: FlipboardActivity,
        private val seeMoreSearch: (String, String, Int) -> Unit,
        private val seeMoreNavigate: (String) -> Unit,
        private val seeMoreSocial: (String, Int) -> Unit,
        private val onItemClickedInTab: (tabIndex: Int, item: SearchResultItem) -> Unit,
        private val onSocialMoreItemClicked: (String) -> Unit,
        private val reachEndOfList: () -> Unit
) : PagerAdapter() {
    /**
     * These values are evaluated once, when the class is first used, so a later config change
     * leaves the tab layout unchanged.
     */
    private companion object {
        // The story tab only exists when story search is enabled; the following tabs shift by one.
        val storySearchEnabled = ConfigSettingAccessor.getConfigSetting().enableStorySearch
        /**
         * With story search enabled, base 0 gives story 1, topic 2, magazine 3, profile 4, social
         * 5 and 6 pages. With it disabled, base -1 gives topic 1 through social 4 and 5 pages, and
         * the story index of -1 matches no real position.
         */
        val storyPageBase = if (storySearchEnabled) 0 else -1
        val storyPageIndex = if (storySearchEnabled) 1 else -1
        val topicPageIndex = storyPageBase + 2
        val magazinePageIndex = storyPageBase + 3
        val profilePageIndex = storyPageBase + 4
        val socialPageIndex = storyPageBase + 5
        val pageCount = storyPageBase + 6
    }

    /**
     * Holds one list per page, indexed by page position, and all start empty.
     */
    private val pageItems: MutableList<List<ListResultItem>> = MutableList(pageCount) { listOf<ListResultItem>() }
    /**
     * Holds RecyclerViews released by destroyItem, keyed by class, so that instantiateItem can
     * reuse them.
     */
    private var viewPool = RecycleBin<Class<*>>(1, 3)
    /**
     * Maps each currently instantiated page position to that page's adapter.
     */
    private val pageViews = HashMap<Int, SearchResultsAdapter>()

    /**
     * The pooled view keeps its adapter and old items until instantiateItem reuses it and resets
     * them.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        pageViews.remove(position)
        viewPool.add(RecyclerView::class.java, obj)
        container.removeView(obj as View)
    }

    override fun getCount() = pageCount

    /**
     * Any position that matches no category, including 0, gets the "all" title. The result is
     * uppercased.
     */
    override fun getPageTitle(position: Int) = activity.resources.getString(when (position) {
        storyPageIndex -> StringRes.search_tab_stories
        topicPageIndex -> StringRes.search_tab_topics
        magazinePageIndex -> StringRes.search_tab_magazines
        profilePageIndex -> StringRes.search_tab_profiles
        socialPageIndex -> StringRes.search_tab_social
        else -> StringRes.search_tab_all
    }).uppercase()

    /**
     * Returns null for the "all" page at position 0 and for any position outside the category
     * pages.
     */
    fun pageCategory(position: Int) = when (position) {
        storyPageIndex -> "story"
        topicPageIndex -> "topic"
        magazinePageIndex -> "magazine"
        profilePageIndex -> "profile"
        socialPageIndex -> "social"
        else -> null
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A pooled view already has its layout manager and adapter, so only a newly created view
        // gets them here.
        val recyclerView = viewPool.obtain(RecyclerView::class.java, RecyclerView::class.java) ?: RecyclerView(activity).also {
            it.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
            it.adapter = SearchResultsAdapter(seeMoreSearch, seeMoreNavigate, seeMoreSocial, onItemClickedInTab, onSocialMoreItemClicked, reachEndOfList)
        }
        // The cast holds because every RecyclerView this class creates is given a
        // SearchResultsAdapter.
        with(recyclerView.adapter as SearchResultsAdapter) {
            pageItems[position].let(this::setItems)
            // A reused view would otherwise keep the scroll offset of the page it showed before.
            recyclerView.scrollToPosition(0)
            pageViews[position] = this
        }
        container.addView(recyclerView)
        return recyclerView
    }

    /**
     * Reverses pageCategory. An unknown category gives -1, and so does "story" when story search
     * is disabled.
     */
    fun pageIndexForCategory(category: String): Int {
        return when (category) {
            "story" -> storyPageIndex
            "topic" -> topicPageIndex
            "magazine" -> magazinePageIndex
            "profile" -> profilePageIndex
            "social" -> socialPageIndex
            else -> -1
        }
    }

    /**
     * instantiateItem returns the RecyclerView itself as the page key.
     */
    override fun isViewFromObject(view: View, obj: Any) = view == obj

    /**
     * Returns null when the page at that position is not currently instantiated.
     */
    fun getPageView(position: Int): SearchResultsAdapter? = pageViews[position]

    /**
     * Returns the live list, so replacing an entry changes what that page shows the next time it
     * is instantiated.
     */
    fun getPageItems(): MutableList<List<ListResultItem>> {
        return pageItems
    }
}
