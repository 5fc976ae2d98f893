/*
 * Holds a sponsor's name and optional logo for the SPONSOR_HEADER carousel row.
 */
package app.feed.packages

import flipboard.model.ValidImage

class SponsorHeaderItem(val name: String, val image: ValidImage?) : PackageItem(PackageFeedAdapter.Companion.ViewType.SPONSOR_HEADER, false, false, false), CarouselMarker
