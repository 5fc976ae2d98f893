/*
 * Turns config folders into the pages of a ViewPager, one list of content drawer items per page.
 * setFolders must run first, since the pages, their titles and their group ids are all built
 * there. It fills three lists indexed by page position and then notifies the pager.
 * instantiateItem takes a pooled view or inflates one, and gives each page a fresh
 * ContentDrawerAdapter. destroyItem returns views to the pool. Page 0's adapter is also kept so
 * that the carousel auto-scroll calls can reach it.
 */
package flipboard.gui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.viewpager.widget.PagerAdapter
import app.R
import app.util.RecycleBin
import app.util.isNotNullOrEmpty
import flipboard.activities.FlipboardActivity
import flipboard.model.CarouselCard
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.model.ContentDrawerListItemHeaderWithGuideSwitcher
import flipboard.model.DualBrick
import flipboard.model.GuideSwitch
import flipboard.model.TripleBrick
import java.util.Locale

class ExploreViewPagerAdapter(private val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * pageItems, pageTitles and groupIds are parallel lists of equal length. setFolders replaces
     * all three together.
     */
    private var pageItems: List<List<ContentDrawerListItem>> = emptyList()
    private var pageTitles: List<String> = emptyList()
    private var groupIds: List<String> = emptyList()
    /**
     * Holds page views released by destroyItem under the ExploreTabViewHolder::class key, so
     * instantiateItem can reuse them.
     */
    private val viewPool = RecycleBin<Any>(1, 3)
    /**
     * The adapter of page 0, set in instantiateItem and cleared in destroyItem. The auto-scroll
     * calls do nothing while it is null.
     */
    private var currentAdapter: ContentDrawerAdapter? = null

    companion object {
        /** Merges neighbouring sections whose bricks share a row into dual or triple bricks. */
        private fun <T : ContentDrawerListItem> groupBricks(items: List<T>): List<T> {
            // Sections absorbed into an earlier section's brick. They are removed only after the
            // scan, so the indices stay valid while looping.
            val removeItems = mutableListOf<T>()
            // The subhead of the last kept type-4 item. A following section with the same subhead
            // has its subhead blanked.
            var lastSubhead: String? = null
            var i = 0
            while (i < items.size) {
                val item: T = items[i]
                val nextItem: T? = if (i + 1 < items.size) items[i + 1] else null
                if (item.itemType == 4) {
                    val section = item as ConfigSection
                    val brick = section.brick
                    if (brick != null) {
                        // A perRow-2 section takes the next section as its child if that one is
                        // also perRow 2. For sections A, B and C, all perRow 2, A wraps B and B is
                        // removed, while C gets a DualBrick with no child.
                        if (brick.perRow == 2) {
                            val dualBrick = DualBrick().apply { setBrick(section.brick) }
                            if (nextItem != null && nextItem.itemType == 4) {
                                val secondBrick = nextItem as ConfigSection
                                val configBrick = secondBrick.brick
                                if (configBrick != null && configBrick.perRow == 2) {
                                    dualBrick.childBrick = configBrick
                                    configBrick.section = secondBrick
                                    // Skips the absorbed section; the i++ at the end of the loop
                                    // then moves past it.
                                    i += 1
                                    removeItems.add(nextItem)
                                }
                            }
                            // The brick is wrapped even when no partner was found.
                            section.brick = dualBrick
                        } else if (brick.perRow == 3) {
                            val tripleBrick = TripleBrick().apply { setBrick(section.brick) }
                            if (nextItem != null && nextItem.itemType == 4) {
                                val secondBrick = nextItem as ConfigSection
                                val configBrick = secondBrick.brick
                                if (configBrick != null && configBrick.perRow == 3) {
                                    tripleBrick.secondColumn = configBrick
                                    configBrick.section = secondBrick
                                    i += 1
                                    removeItems.add(nextItem)
                                }
                            }

                            // If no second column was filled, i did not advance, so this reads
                            // nextItem again and fails the same test. A third column is therefore
                            // only filled after a second one. Five perRow-3 sections yield one
                            // triple of three and one of two.
                            val nextNextItem: T? = if (i + 1 < items.size) items[i + 1] else null
                            if (nextNextItem != null && nextNextItem.itemType == 4) {
                                val secondBrick = nextNextItem as ConfigSection
                                val configBrick = secondBrick.brick
                                if (configBrick != null && configBrick.perRow == 3) {
                                    tripleBrick.thirdColumn = configBrick
                                    configBrick.section = secondBrick
                                    i += 1
                                    removeItems.add(nextNextItem)
                                }
                            }
                            section.brick = tripleBrick
                        }
                    }
                    // Absorbed sections are skipped, so they never take part in this comparison.
                    if (lastSubhead == section.subhead) {
                        section.subhead = null
                    } else {
                        lastSubhead = section.subhead
                    }
                }
                if (item.itemType == 3 && (item.children != null)) {
                    // Child lists are edited in place, so the returned list is not needed.
                    @Suppress("UNCHECKED_CAST")
                    groupBricks(item.children as List<T>)
                }
                i++
            }
            (items as MutableCollection<T>).removeAll(removeItems)
            // Returns the same list instance that was edited in place.
            return items
        }
    }

    /**
     * Clears holder.items so that getItemPosition can no longer match this view, then pools the
     * view.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        val view = obj as View
        container.removeView(view)
        val holder = view.tag as ExploreTabViewHolder
        holder.items = null
        viewPool.add(ExploreTabViewHolder::class, obj)
        // Clears the carousel reference only when page 0 is destroyed.
        if (position == 0) {
            currentAdapter = null
        }
    }

    override fun getCount(): Int {
        return pageItems.size
    }

    /**
     * Compares by list identity. After setFolders builds new lists, no old page matches, so every
     * page gets POSITION_NONE and is rebuilt.
     */
    override fun getItemPosition(obj: Any): Int {
        val currentItems = (obj as View).tag.let {
            (it as ExploreTabViewHolder).items
        }
        for (i in pageItems.indices) {
            val items = pageItems[i]
            if (items === currentItems) {
                return i
            }
        }
        return POSITION_NONE
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        var holder: ExploreTabViewHolder
        // A view that was pooled already carries its holder in the tag. Only freshly inflated
        // views need a new holder.
        var view: View? = viewPool.obtain(ExploreTabViewHolder::class, View::class.java)
        if (view == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.item_tab_page, container, false)
            holder = ExploreTabViewHolder(view)
            view.tag = holder
        } else {
            holder = view.tag as ExploreTabViewHolder
        }
        // Each instantiation builds a new adapter tied to the page's group id. Adapters are never
        // reused across pages.
        val adapter = ContentDrawerAdapter(activity, null, groupIds[position])
        holder.listView.adapter = adapter
        if (position == 0) {
            currentAdapter = adapter
        }
        val items = pageItems[position]
        // Stores the exact list instance that getItemPosition looks for.
        holder.items = items
        adapter.setItems(items)
        container.addView(view)
        return view
    }

    /**
     * Linear scan that returns the first matching page, or -1 when there is none, including before
     * setFolders runs.
     */
    fun indexOfGroup(groupId: String): Int {
        for (i in groupIds.indices) {
            if (groupIds[i] == groupId) {
                return i
            }
        }
        return -1
    }

    /**
     * The position must be below getCount. The title is uppercased in the default locale.
     */
    override fun getPageTitle(position: Int): String {
        return pageTitles[position].uppercase(Locale.getDefault())
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    private class ExploreTabViewHolder(itemView: View) {
        val listView: ListView = itemView.findViewById(R.id.explore_tab_list_view)
        var items: List<ContentDrawerListItem>? = null
    }

    /**
     * Affects only page 0's carousel. It does nothing if that page is not instantiated or has no
     * carousel view.
     */
    fun startAutoScroll() = currentAdapter?.carouselView?.startAutoScroll(2000)

    fun stopAutoScroll() = currentAdapter?.carouselView?.stopAutoScroll()

    fun setFolders(configContentGuideSections: List<ConfigFolder>) {
        val items = mutableListOf<List<ContentDrawerListItem>>()
        val titles = mutableListOf<String>()
        // One shared list for the "new" page. It is added to items by reference, so a carousel
        // built from a spotlight folder that comes later still lands on that page. The carousel is
        // inserted at index 0, which puts it ahead of the guide-switcher header.
        val currentSections = mutableListOf<ContentDrawerListItem>()
        val ids = mutableListOf<String>()
        for (currentStream in configContentGuideSections) {
            // A spotlight folder makes no page of its own. Only its sections that have a brick go
            // into the carousel card.
            if (currentStream.isGroup("exploreSpotlight")) {
                currentStream.sections?.let { sections ->
                    val carouselSections = sections.filter { it.brick != null }
                    if (carouselSections.isNotEmpty()) {
                        val carouselItem = CarouselCard().apply { this.sections = carouselSections }
                        currentSections.add(0, carouselItem)
                    }
                }
            } else if (currentStream.isGroup("new")) {
                val title = currentStream.title
                titles.add(title)
                items.add(currentSections)
                currentSections.add(ContentDrawerListItemHeaderWithGuideSwitcher(GuideSwitch()))
                currentSections.addAll(buildContentItems(currentStream.sections))
                ids.add(currentStream.groupid)
            } else if (!currentStream.isGroup("simplifiedui") && currentStream.sections.isNotNullOrEmpty) {
                var title = currentStream.title
                if (title.isNullOrEmpty()) {
                    title = "..."
                }
                titles.add(title)
                items.add(buildContentItems(currentStream.sections))
                ids.add(currentStream.groupid)
            }
        }

        // All three lists are swapped before notifying, so the pager reads consistent counts,
        // titles and positions.
        pageTitles = titles
        pageItems = items
        groupIds = ids
        notifyDataSetChanged()
    }

    /**
     * Groups sections by subhead, keeping first-seen order. The output starts with empty-subhead
     * sections that have a brick, merged by groupBricks. Next come the "Sections" and "Publishers"
     * groups, then the remaining groups in order. Subheads null, "Sections", "" and "Foo" give:
     * bricks, SECTIONS header, the null group with no header, then FOO header.
     */
    private fun buildContentItems(sections: List<ConfigSection>): List<ContentDrawerListItem> {
        val items = mutableListOf<ContentDrawerListItem>()
        val groupedItems = LinkedHashMap<String?, MutableList<ConfigSection>>()

        for (currentSection in sections) {
            val groupKey = currentSection.subhead
            val group = groupedItems.getOrPut(groupKey) { mutableListOf() }
            group.add(currentSection)
        }

        // Sections with an empty subhead that lack a brick are dropped. A null subhead is a
        // separate key, handled in the last loop.
        val nullGroup = groupedItems.remove("")
        if (nullGroup != null) {
            val brickSections = nullGroup.filter { it.brick != null }
            if (brickSections.isNotEmpty()) {
                groupBricks(brickSections.toList())
                    .let {
                        items.addAll(it)
                    }
            }
        }

        for (prefix in arrayOf("Sections", "Publishers")) {
            val group = groupedItems.remove(prefix)
            if (group != null) {
                // Sections without a remoteid are dropped. A header is added only if some remain.
                val visible = group.filter { it.remoteid != null }
                if (visible.isNotEmpty()) {
                    items.add(ContentDrawerListItemHeader(prefix.uppercase(Locale.getDefault()), null))
                    items.addAll(visible)
                }
            }
        }

        for ((key, list) in groupedItems.entries) {
            val visible = list.filter { it.remoteid != null }
            if (visible.isNotEmpty()) {
                // A group keyed null or empty gets no header row.
                if (key?.isNotEmpty() == true) {
                    items.add(ContentDrawerListItemHeader(key.uppercase(Locale.getDefault()), null))
                }
                items.addAll(visible)
            }
        }
        return items
    }

}
