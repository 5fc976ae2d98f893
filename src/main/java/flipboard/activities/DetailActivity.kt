package flipboard.activities

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.flip.FlipPagerAdapter
import flipboard.flip.FlipView
import flipboard.gui.FLWebView
import flipboard.model.FeedItem
import app.util.Observer
import flipboard.service.ActivityTypes
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.fetchSection
import flipboard.util.FlipWebViewClient
import flipboard.util.HappyUserTracker

/**
 * The item screen. For the item "extra_current_item" of the section "sid" it shows the item's
 * article page in a web view under its title and source, and a swipe turns to the section's next
 * or previous item of the same type. With "detail_open_url" it is the in-app browser: that page
 * in a [WebViewFragment], titled by "detail_title". With "section_fetch_new" an item its section
 * doesn't hold yet shows once the section's feed is fetched.
 */
class DetailActivity : BaseSectionActivity() {
    override val screenName: String
        get() = "detail"

    /** The items a swipe turns through, the opened one among them; empty in the in-app browser. */
    private var items: List<FeedItem> = emptyList()

    /** Waits for the section's fetch to end; removed when the screen is destroyed. */
    private var fetchObserver: Observer<Section, Section.UpdateType, Any?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The toolbar's share and flip sheets show in the bottom sheet.
        isBottomSheetEnabled = true
        setContentView(R.layout.activity_preference)
        toolbar?.let { setSupportActionBar(it) }
        val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "detail"
        val url = intent.getStringExtra("detail_open_url")
        if (url != null) {
            title = intent.getStringExtra("detail_title").orEmpty()
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.fragment_container, WebViewFragment.newInstance(url, navFrom))
                    .commit()
            }
            return
        }
        val section = section
        if (currentItem == null && section != null && intent.getBooleanExtra("section_fetch_new", false)) {
            // The item of a section not fetched yet (a link's): it shows once the section's feed is in.
            val observer = object : Observer<Section, Section.UpdateType, Any?> {
                override fun update(observable: Section, updateType: Section.UpdateType, `object`: Any?) {
                    if (updateType.isEndMessage) {
                        observable.removeObserver(this)
                        FlipboardManager.instance.runFunctionOnMainThread { showItem(ActivityTypes.resolveItem(section.findItemByIdOrOriginal(currentItemId)), section); invalidateOptionsMenu() }
                    }
                }
            }
            fetchObserver = observer
            section.addObserver(observer)
            fetchSection(section, true)
            return
        }
        showItem(currentItem, section)
    }

    override fun onDestroy() {
        fetchObserver?.let { section?.removeObserver(it) }
        fetchObserver = null
        super.onDestroy()
    }

    /** Shows [item] of [section] among the section's items of its type; the screen closes without either. */
    private fun showItem(item: FeedItem?, section: Section?) {
        currentItem = item
        if (item == null || section == null) {
            finish()
            return
        }
        HappyUserTracker.incrementDetailViews()
        title = section.title
        val type = item.type ?: "post"
        items = generateSequence(item) { section.findPreviousItemOfType(it, type) }.drop(1).toList().asReversed() +
            generateSequence(item) { section.findNextItemOfType(it, type) }
        // The pager of the items is the screen's flip view: it takes the horizontal swipes, not swipe-back.
        val pager = FlipView(this).apply {
            orientation = FlipView.Orientation.HORIZONTAL
            adapter = ItemPageAdapter()
            currentPageIndex = items.indexOf(item)
            addPageSelectedListener { page, _ -> currentItem = items[page]; currentItemId = items[page].id; invalidateOptionsMenu() }
        }
        flipView = pager
        findViewById<ViewGroup>(R.id.fragment_container).addView(pager)
    }

    /** The toolbar offers the social actions on the shown item (like, comment, share, flip, save, report, show less). */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item = currentItem ?: return false
        toolbar?.setupSectionMenu(section ?: return false, item, true, true, item, intent.getStringExtra("flipboard_nav_from") ?: "detail", true)
        return true
    }

    /** A page of [items]: the item's title, its source and its article page in a web view. */
    private inner class ItemPageAdapter : FlipPagerAdapter() {
        override val count: Int
            get() = items.size

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val item = items[position]
            val page = LayoutInflater.from(this@DetailActivity).inflate(R.layout.detail_item_page, container, false)
            page.findViewById<TextView>(R.id.detail_title).text = item.title
            page.findViewById<TextView>(R.id.detail_source).text = item.sourceDomain ?: item.sourceURL?.let { Uri.parse(it).host }
            val webView = page.findViewById<FLWebView>(R.id.web_view)
            webView.settings.javaScriptEnabled = true
            webView.webViewClient = FlipWebViewClient(this@DetailActivity, section?.title, item).apply {
                setPageListener(object : FlipWebViewClient.PageLoadListener {
                    override fun onPageLoaded() = FlipboardManager.instance.markItemRead(section, item)

                    override fun onPageCleared() = Unit

                    override fun onRedirectDetected() = Unit

                    override fun onLoadTimeRecorded(loadTime: Long) = Unit
                })
            }
            item.sourceURL?.let { webView.loadUrl(it) }
            (container as FlipView).addPage(page, true)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj
    }
}
