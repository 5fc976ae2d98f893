package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType.FEED_HEADER_TOPIC
import flipboard.model.ValidSectionLink
import flipboard.service.Section

/**
 * Package item for a carousel of section links in the topic feed header
 */
internal class TopicHeaderItem(val section: Section?, val sectionLinks: List<ValidSectionLink>?) : PackageItem(FEED_HEADER_TOPIC, isFullSpan = false, hasBottomSpacing = false, hasTopSpacing = false), CarouselMarker
