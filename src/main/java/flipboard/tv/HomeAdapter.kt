/*
 * Builds the flat row list for the TV home screen and serves it to a RecyclerView. updateContents
 * rebuilds the list from configured content groups, refreshed feed sections and premium config
 * sections, then notifies the view. getItemViewType turns each row's TocRowType into its ordinal,
 * onCreateViewHolder turns that ordinal back into the enum to pick a holder class, and
 * onBindViewHolder hands the row to that holder's bind. Every holder gets the same eventHandler,
 * so clicks flow back to the owner of this adapter.
 */
package flipboard.tv

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.res.R
import flipboard.model.ConfigSection
import flipboard.model.FlipboardTvContentGroup
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.model.toVideoItem
import flipboard.service.ConfigLoader
import flipboard.service.Section

class HomeAdapter(
    private val context: Context,
    private val eventHandler: TvHomeView.EventHandler
) : RecyclerView.Adapter<ContentViewHolder>() {
    /**
     * Replaced wholesale by updateContents and read by adapter position everywhere else.
     */
    private val items = arrayListOf<ContentItem>()

    override fun onBindViewHolder(holder: ContentViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContentViewHolder {
        // viewType comes from getItemViewType as an ordinal, so indexing values() recovers the
        // same enum constant.
        val tocRowType = TocRowType.values()[viewType]
        // Any row type without a branch here makes holder creation fail with
        // IllegalArgumentException.
        return when (tocRowType) {
            TocRowType.GROUP_HEADER -> GroupHeaderViewHolder(parent, eventHandler)
            // Both carousel sizes share one holder class, which receives the row type so the two
            // can be told apart.
            TocRowType.ITEM_CAROUSEL_LARGE -> CarouselViewHolder(parent, eventHandler, tocRowType)
            TocRowType.ITEM_CAROUSEL_SMALL -> CarouselViewHolder(parent, eventHandler, tocRowType)
            TocRowType.SECTION_GRID_ROW -> SectionGridRowViewHolder(parent, eventHandler)
            TocRowType.PUBLISHER_GRID_ROW -> PublisherGridRowViewHolder(parent, eventHandler)
            TocRowType.SECTION_ROW -> SectionRowViewHolder(parent, eventHandler)
            else -> throw IllegalArgumentException("View type ($viewType) is not recognized!")
        }
    }

    @Suppress("ComplexMethod")
    fun updateContents(
        contents: List<FlipboardTvContentGroup>,
        feedSections: List<Section>,
        premiumSections: List<ConfigSection>?
    ) {
        // The rebuild starts from an empty list, so rows from the previous call never survive.
        items.clear()
        // Shared across all groups, so a video appears only in the first group that takes it: if
        // groups 0 and 2 both hold URL X, only group 0's carousel shows X.
        val alreadyIncludedVideoUrls = mutableSetOf<String>()
        // i is the index in contents, not in items, and decides the carousel size below.
        contents.forEachIndexed { i, tocItem ->
            val remoteId = tocItem.remoteId
            val subhead = tocItem.subhead
            if (remoteId != null) {
                // A group whose remoteId matches no refreshed feed section adds no rows.
                val section = feedSections.firstOrNull { it.matchesRemoteId(remoteId) }
                if (section != null) {
                    // The lazy sequence keeps video items not yet shown and not from youtube.com,
                    // drops items that toVideoItem turns into null, and stops once the configured
                    // maximum is reached.
                    val videoItems = section.items.asSequence()
                        .filter { item ->
                            item.isVideo() &&
                                item.sourceURL !in alreadyIncludedVideoUrls &&
                                item.sourceDomain != "youtube.com"
                        }
                        .mapNotNull { it.toVideoItem(false) }
                        .take(ConfigLoader.getConfig().flipboardTVMaxItemsToShow)
                        .toList()
                    // A group with no qualifying videos adds neither a header nor a carousel.
                    if (videoItems.isNotEmpty()) {
                        alreadyIncludedVideoUrls.addAll(videoItems.mapNotNull { it.sourceUrl })
                        val headline = section.displayTitle ?: context.getString(R.string.placeholder_title)
                        val link = ValidSectionLink(
                            remoteId = section.remoteId,
                            title = headline
                        )
                        items.add(HeaderItem(headline, link))
                        // Only the group at index 0 gets the large carousel; if that group is
                        // skipped, every carousel shown is small.
                        val tocRowType = if (i == 0) TocRowType.ITEM_CAROUSEL_LARGE else TocRowType.ITEM_CAROUSEL_SMALL
                        items.add(CarouselItem(videoItems, section.remoteId, tocRowType))
                    }
                }
            } else if (subhead != null && premiumSections != null) {
                val sections = premiumSections.filter { it.isInSubheadGroup(subhead) }
                if (sections.isNotEmpty()) {
                    // Only two subhead values build rows; any other matching subhead adds nothing.
                    when (subhead) {
                        "" -> {
                            items.add(HeaderItem(context.getString(R.string.flipboard_tv_group_categories)))
                            // Categories go into rows of up to three, so seven sections give rows
                            // of 3, 3 and 1; image stays null when brick or its imageURL is
                            // missing.
                            sections.chunked(3) { rowSections ->
                                items += SectionGridRowItem(rowSections.map { section ->
                                    ValidSectionLink(
                                        remoteId = section.remoteid.toString(),
                                        title = section.title,
                                        image = section.brick?.imageURL?.let { imageUrl ->
                                            ValidImage.create(mediumURL = imageUrl)
                                        }
                                    )
                                })
                            }
                        }
                        "Publishers" -> {
                            items.add(HeaderItem(context.getString(R.string.flipboard_tv_group_publishers)))
                            // Publishers are chunked by four before invalid ids are dropped, so a
                            // chunk with one bad id gives a row of three, and a chunk with four
                            // bad ids still adds an empty row.
                            sections.chunked(4) { rowSections ->
                                items += PublisherGridRowItem(
                                    // Skip publishers without a string remote id.
                                    rowSections.mapNotNull { publisher ->
                                        val remoteId = publisher.remoteid as? String
                                        // as? String turns a non-String remoteid into null, so
                                        // such publishers are skipped, unlike categories, which
                                        // use toString.
                                        if (remoteId.isNullOrBlank()) return@mapNotNull null

                                        ValidSectionLink(
                                            remoteId = remoteId,
                                            title = publisher.title ?: context.getString(R.string.placeholder_title),
                                            image = ValidImage.create(mediumURL = publisher.imageURL)
                                        )
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
        // The whole list is invalidated at once; no per-row change events are sent.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Paired with the values() lookup in onCreateViewHolder, which reverses this ordinal.
        return items[position].rowType.ordinal
    }
}
