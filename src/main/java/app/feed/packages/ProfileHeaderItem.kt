/*
 * Data-free marker item that selects the profile header view type.
 */
package app.feed.packages

class ProfileHeaderItem : PackageItem(PackageFeedAdapter.Companion.ViewType.FEED_HEADER_PROFILE, false, false, false), CarouselMarker
