/*
 * Base for cover package items. At construction it copies a section cover's image, title,
 * description, author link, author image and resolved attribution into read-only fields, so views
 * read plain properties.
 */
package app.feed.packages

import flipboard.model.FeedItem
import flipboard.model.SectionCoverItem
import flipboard.model.ValidImage
import flipboard.model.ValidSectionLink
import flipboard.util.getDomain

/**
 * Passes false for all three PackageItem flags, where FranchiseCarouselItem passes false, true,
 * true.
 */
abstract class CoverPackageItem(viewType: PackageFeedAdapter.Companion.ViewType, coverItem: SectionCoverItem<FeedItem>) : PackageItem(viewType, false, false, false),
        CarouselMarker {

    val coverItem: SectionCoverItem<FeedItem> = coverItem
    val image: ValidImage? = coverItem.image
    // Falls back to the image's own attribution, then to the domain of its original URL
    val attribution: String? = (coverItem.imageAttribution ?: coverItem.image?.attribution)
            ?: coverItem.image?.originalURL?.let { it.getDomain() }
    val title: String? = coverItem.title
    val description: String? = coverItem.description
    val authorLink: ValidSectionLink? = coverItem.authorSectionLink
    val authorImage: ValidImage? = coverItem.authorImage
}
