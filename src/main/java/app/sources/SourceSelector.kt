/*
 * Shows the user's sections as a checkable list and reports the selected ones through
 * sourcesUpdated. The sources list is shared by the adapter, the view holders and addSections.
 * Holders toggle isSelected on the shared items in place, while addSections replaces the list with
 * a new one. The search control just passes this selector to showSearch.
 */
package app.sources

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources.ColorRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.util.setTextAndVisibility
import flipboard.activities.FlipboardActivity
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindViewFromHolder
import flipboard.model.Image
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.saturate
import flipboard.util.findActivity

class SourceSelector (
        private val activity: FlipboardActivity,
        val sourcesUpdated: (List<SourceItem>) -> Unit,
        private val shouldHide: (Section) -> Boolean = { false },
        val showSearch: (SourceSelector) -> Unit) {

    val view: View = View.inflate(activity, LayoutRes.bag_board_sources, null)

    // Leaves out cover stories and any section shouldHide rejects. Every row starts unselected,
    // and magazines become disabled rows.
    private var sources =
            FlipboardManager.instance.user.sections
                    .filterNot { it.isCoverStories || shouldHide(it) }
                    .map {
                        // The image falls back from the top item's image, to the topic image, to
                        // an Image built from imageUrl. A missing title becomes Unknown.
                        SourceItem(
                                it.remoteId,
                                it.displayTitle ?: "Unknown",
                                it.authorName,
                                it.topItem?.availableImage ?: it.topicImage
                                ?: it.imageUrl?.let { Image(originalURL = it) },
                                !it.isMagazine)
                    }

    // Assigned once in init, which a val without an initializer requires.
    private val adapter: SourceAdapter

    init {
        view.findViewById<RecyclerView>(IdRes.bag_board_sources_recyclerview).let {
            adapter = SourceAdapter(activity)
            it.adapter = adapter
            it.layoutManager = LinearLayoutManager(it.findActivity())
        }

        view.findViewById<View>(IdRes.bag_board_sources_search).setOnClickListener {
            showSearch(this)
        }
    }

    fun addSections(section: Section) {
        // Puts the section first and already selected. Existing items keep their flags because
        // they are the same objects. Adding a section that is already listed gives a second row
        // with the same remoteId.
        sources = listOf(section)
                .map {
                    SourceItem(
                            it.remoteId,
                            it.displayTitle ?: "Unknown",
                            it.authorName,
                            it.topItem?.availableImage ?: it.topicImage
                            ?: it.imageUrl?.let { Image(originalURL = it) },
                            !it.isMagazine,
                            isSelected = true)
                } + sources
        // The list reference changed, so every row is rebound.
        adapter.notifyDataSetChanged()
        // For example, one ticked source plus the added section reports two items.
        sourcesUpdated(sources.filter { it.isSelected })
    }

    inner class SourceViewHolder (private val activity: FlipboardActivity, parent: ViewGroup)
        : RecyclerView.ViewHolder(activity.layoutInflater.inflate(LayoutRes.bag_board_source_item, parent, false)) {

        /**
         * Null until bind, so taps before binding do nothing.
         */
        var item: SourceItem? = null
            private set
        val imageView: FLMediaView by bindViewFromHolder(IdRes.bag_board_source_image)
        val titleView: FLTextView by bindViewFromHolder(IdRes.bag_board_source_title)
        private val subtitleView: FLTextView by bindViewFromHolder(IdRes.bag_board_source_subtitle)
        private val checkMarkView: View by bindViewFromHolder(IdRes.bag_board_source_check_mark)

        init {
            itemView.setOnClickListener {
                item?.let {
                    // Updates only the check mark. The flag lives on the shared item, so a later
                    // rebind shows the same state.
                    it.isSelected = !it.isSelected
                    checkMarkView.visibility = if (it.isSelected) View.VISIBLE else View.INVISIBLE
                    // Filters the whole list on every tap, so the callback always gets the
                    // complete selection.
                    sourcesUpdated(sources.filter { it.isSelected })
                }
            }
        }

        /**
         * Holders are reused, so each view is reset from the item. A null item leaves the old
         * views as they were.
         */
        fun bind(item: SourceItem?) {
            this.item = item

            item?.let {
                ImageManager.createBuilder(activity)
                        .let {
                            // A row without an image loads the configured default magazine image
                            // behind a colour placeholder. Only enabled rows are saturated.
                            if (item.image != null) it.load(item.image)
                            else it.loadUrl(ConfigLoader.getConfig().defaultMagazineImageURLString).placeholder(ColorRes.image_placeholder)
                        }
                        .let { if (item.isEnabled) it.saturate() else it }
                        .into(imageView)
                titleView.text = item.title
                subtitleView.setTextAndVisibility(item.subtitle)
                // INVISIBLE keeps the row's layout the same whether or not it is checked.
                checkMarkView.visibility = if (item.isSelected) View.VISIBLE else View.INVISIBLE
            }
        }
    }

    inner class SourceAdapter (private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, p1: Int): SourceViewHolder {
            return SourceViewHolder(activity, parent)
        }

        override fun onBindViewHolder(holder: SourceViewHolder, pos: Int) {
            // Reads the selector's current list, so it follows replacements made by addSections.
            holder.bind(sources[pos])
        }

        override fun getItemCount(): Int {
            return sources.size
        }
    }
}
