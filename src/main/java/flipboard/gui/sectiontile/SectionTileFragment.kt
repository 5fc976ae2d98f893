/*
 * Shows a paged list of section titles in a ListView and opens the tapped section. onCreateView
 * requests the first page using the key from the arguments. Each result appends its items to the
 * list and their titles to the adapter in the same order, so positions match, and stores the next
 * page key. The scroll listener asks for that key once the last row is visible. The loading flag
 * allows only one request at a time.
 */
package flipboard.gui.sectiontile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import app.store.JsonHelper
import flipboard.gui.section.SectionLauncher
import flipboard.model.SectionListItem
import flipboard.model.SectionListResult
import flipboard.service.AccountStore
import flipboard.service.FlipboardManager

/**
 * The sections that one of the user's service accounts lists ([newInstance]'s accountId names the
 * service), a page at a time from [pageKey] on; the next page loads when the list is scrolled to
 * its end, and tapping a section opens it.
 */
class SectionTileFragment : Fragment() {
    /**
     * Kept parallel to the adapter: entry i here is row i on screen, which the click handler
     * relies on.
     */
    private val items = mutableListOf<SectionListItem>()
    private lateinit var adapter: ArrayAdapter<String>
    private var nextPageKey: String? = null
    private var loading = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        // Cleared because the recreated view gets a new, empty adapter, and both lists must stay
        // in step.
        items.clear()
        adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, mutableListOf<String>())
        val list = ListView(context)
        list.adapter = adapter
        list.setOnItemClickListener { _, _, position, _ ->
            items.getOrNull(position)?.let { SectionLauncher.fromContentDrawerItem(it).openSection(context, "service_list") }
        }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // Fires once the last row is in view and another page exists. For example, 20 rows
                // with row 12 first visible and 8 rows visible gives 20 >= 20. A null key means
                // there are no more pages or a request is running.
                if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount && nextPageKey != null) {
                    loadPage(nextPageKey)
                }
            }
        })
        // An explicit title argument wins; otherwise the parent item's title is used, if one was
        // passed.
        activity?.title = arguments?.getString(ARG_TITLE) ?: parentItem()?.title
        loadPage(arguments?.getString(ARG_PAGE_KEY))
        return list
    }

    /** The list item that this list was opened from, if the caller passed one. */
    private fun parentItem(): SectionListItem? =
        arguments?.getString(ARG_SECTION_LIST_ITEM)?.let { JsonHelper.fromJson(it, SectionListItem::class.java) }

    private fun loadPage(pageKey: String?) {
        if (loading) return
        loading = true
        // Cleared while the request runs, so further scroll events do not ask for the same page
        // again.
        nextPageKey = null
        val manager = FlipboardManager.instance
        // With no account id the service is null, and it is passed on as null.
        val service = arguments?.getString(ARG_ACCOUNT_ID)?.let { manager.getConfigService(it) }
        manager.accountStore.loadSectionListPage(manager.user, service, pageKey, object : AccountStore.SectionListCallback {
            override fun onResult(result: SectionListResult) {
                manager.runOnMainThread {
                    loading = false
                    val page = result.items.orEmpty()
                    items.addAll(page)
                    // A section without a title gets an empty row but keeps its position, so taps
                    // still map to the right item.
                    adapter.addAll(page.map { it.title ?: "" })
                    nextPageKey = result.pageKey
                }
            }

            override fun onError(string: String) {
                // The key is kept so scrolling to the end tries the page again.
                manager.runOnMainThread {
                    loading = false
                    nextPageKey = pageKey
                }
            }
        })
    }

    companion object {
        private const val ARG_ACCOUNT_ID = "key_account_id"
        private const val ARG_PAGE_KEY = "key_pagekey"
        private const val ARG_TITLE = "key_title"
        private const val ARG_SECTION_LIST_ITEM = "key_section_list_item"

        @JvmStatic
        fun newInstance(accountId: String?, pageKey: String?, title: String?, sectionListItem: String?) = SectionTileFragment().apply {
            arguments = bundleOf(ARG_ACCOUNT_ID to accountId, ARG_PAGE_KEY to pageKey, ARG_TITLE to title, ARG_SECTION_LIST_ITEM to sectionListItem)
        }
    }
}
