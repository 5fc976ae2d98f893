/*
 * A package item with the FEED_HEADER_COMMUNITY view type, three false flags and the
 * CarouselMarker type.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.FEED_HEADER_COMMUNITY

class CommunityHeaderItem : PackageItem(FEED_HEADER_COMMUNITY, false, false, false), CarouselMarker
