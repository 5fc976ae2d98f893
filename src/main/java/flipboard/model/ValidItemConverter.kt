/*
 * Converts raw FeedItem records into typed ValidItem models, returning null whenever a field
 * required by the target type is missing. toValidItem is the entry point: it picks a model by the
 * item's type through toValidItemIgnoringAds, then wraps clickable results with native ad data
 * when present. Every branch starts from getValidCore, which requires an id and carries the shared
 * id, group flag, date and size hint. Helpers such as getAuthor, getStyle and getPostItemCore
 * build the shared sub-parts. Group, activity and post items recurse through toValidItem for their
 * child items.
 */
package flipboard.model

import app.util.toNullIfBlank
import app.util.toNullIfEmpty
import flipboard.util.CrashReporter

/**
 * Used by getValidCore when the item has no contentQuality of its own.
 */
const val CONTENT_QUALITY_DEFAULT = "default"

fun FeedItem.toValidItem(isInGroup: Boolean = false): ValidItem<FeedItem>? {
  val item = toValidItemIgnoringAds(isInGroup) ?: return null
  val nativeAdData = getFlintAd()
  // Only clickable items are wrapped, so ad data on any other item type is dropped and the plain
  // item is returned; missing tracking URLs become an empty list.
  return if (nativeAdData != null && item is ValidClickableItem<FeedItem>) {
    NativeAdItem(
        item,
        nativeAdData,
        clickValue,
        clickTrackingUrls ?: emptyList()
    )
  } else item
}

private fun FeedItem.toValidItemIgnoringAds(isInGroup: Boolean = false): ValidItem<FeedItem>? {
  // Each `?: return null` inside a constructor argument exits the whole function, so a missing
  // required field drops the item instead of building a partial model.
  return when (type) {
    "status" -> toStatusItem(isInGroup)
    "video" -> toVideoItem(isInGroup)
    "image" -> ImageItem(
        getValidCore(isInGroup) ?: return null,
        sourceURL ?: return null,
        availableImage?.toValidImage() ?: return null,
        title ?: primaryItem.plainText ?: strippedExcerptText ?: urls?.firstOrNull(),
        getAuthor(),
        getAdMetricValues()?.toValidAdMetrics()
    )
    "group" -> FranchiseItem(
        getValidCore(isInGroup) ?: return null,
        customizer?.customizations?.title ?: title,
        items?.mapNotNull { it.toValidItem(isInGroup = true) } ?: return null,
        getDetailSectionLink()?.toValidSectionLink(),
        customizer?.customizations?.itemRenderHints?.numbered ?: false,
        customizer?.customizations?.text ?: description,
        getStyle()
    )
    "post" -> {
      // A post with at least one similar item becomes a RoundupItem, otherwise a PostItem; both
      // need sourceURL and a post core with a non-blank title.
      if (similarItems.isNullOrEmpty()) {
        PostItem(
            getValidCore(isInGroup) ?: return null,
            sourceURL ?: return null,
            getAuthor(),
            getPostItemCore() ?: return null
        )
      } else RoundupItem(
          getValidCore(isInGroup) ?: return null,
          getAuthor(),
          getPostItemCore() ?: return null,
          sourceURL ?: return null
      )
    }
    "section" -> {
      // A missing sourceURL falls back to a fixed URL here, but title and a valid detail section
      // link are still required.
      SectionLinkItem(
          getValidCore(isInGroup) ?: return null,
          sourceURL ?: "https://magazine.example",
          title ?: return null,
          getDetailSectionLink()?.toValidSectionLink() ?: return null,
          section?.feedType,
          section?.tileImage?.toValidImage(),
          getAuthor(),
          isStoryboardSection()
      )
    }
    "sectionCover" ->
      SectionCoverItem(
          getValidCore(isInGroup) ?: return null,
          section?.remoteid ?: return null,
          title ?: return null,
          section?.tileImage?.toValidImage(),
          imageAttribution?.toNullIfBlank(),
          description,
          getAuthor()
      )
    "album" -> AlbumItem(
        getValidCore(isInGroup) ?: return null,
        getAuthor(),
        strippedTitle?.toNullIfBlank() ?: return null,
        description?.toNullIfBlank(),
        items?.filter(FeedItem::isImage)?.mapNotNull(FeedItem::image)?.mapNotNull(Image::toValidImage)?.toNullIfEmpty ?: return null,
        sourceURL ?: return null
    )
    "activity" -> ActivityItem(
        getValidCore(isInGroup) ?: return null,
        getAuthor(),
        refersTo?.toValidItem() ?: return null
    )
    "audio" -> {
      // The audio may sit on this item or on its first inline item.
      val audioFeedItem = listOf(this, inlineItems?.firstOrNull())
          .firstOrNull { it?.audioURL?.isNotBlank() ?: false }
          ?: return null
      // Only the audio URL, title and artist come from the item found above; core, author,
      // postedBy, description and album art come from this item. For example, a parent with a
      // blank audioURL whose first inline item has one plays the inline URL under the inline
      // title.
      AudioItem(
          getValidCore(isInGroup) ?: return null,
          getAuthor(),
          audioFeedItem.audioURL ?: return null,
          audioFeedItem.strippedTitle?.toNullIfBlank(),
          audioFeedItem.artist?.toNullIfBlank(),
          postedBy?.toNullIfBlank(),
          description?.toNullIfBlank(),
          albumArtImage?.toValidImage()
      )
    }
    else -> {
      // The item is built before reporting, so an unknown type lacking an id or sourceURL returns
      // null without being reported.
      val valid = UnknownItem(
          getValidCore(isInGroup) ?: return null,
          sourceURL ?: return null
      )
      CrashReporter.reportException(IllegalArgumentException("Trying to convert unknown item type: $type"))
      valid
    }
  }
}

fun FeedItem.toVideoItem(isInGroup: Boolean): VideoItem<FeedItem>? {
  // Only an exact "youtube.com" domain gives a YouTube item; any other domain gives a URL video
  // whose playback URL prefers h264URL, then videoSiteURL, then sourceURL.
  return when (sourceDomain) {
    "youtube.com" -> VideoYoutubeItem(
        getValidCore(isInGroup) ?: return null,
        title ?: return null,
        description,
        posterImage?.toValidImage(),
        getAuthor(),
        sourceURL ?: return null
    )
    else -> VideoUrlItem(
        getValidCore(isInGroup) ?: return null,
        sourceURL ?: return null,
        title ?: return null,
        description,
        posterImage?.toValidImage(),
        getAuthor(),
        duration?.takeIf { it > 0L },
        h264URL ?: videoSiteURL ?: sourceURL ?: return null
    )
  }
}

fun FeedItem.toStatusItem(isInGroup: Boolean): StatusItem<FeedItem>? {
    // Text is required and blank text counts as missing, while sourceURL may be null; section
    // links that fail conversion are dropped.
    return StatusItem(
        getValidCore(isInGroup) ?: return null,
        sourceURL,
        text?.toNullIfBlank() ?: return null,
        sectionLinks?.mapNotNull(FeedSectionLink::toValidSectionLink) ?: emptyList(),
        getAuthor(),
        getStyle()
    )
}

fun FeedItem.getValidCore(isInGroup: Boolean): ItemCore<FeedItem>? {
    // Only the first referring item is looked at, and only when it is a status, converted with the
    // same group flag. A dateCreated of zero or less becomes null.
    return ItemCore(
        id ?: return null,
        this,
        referredByItems?.getOrNull(0)
            ?.takeIf { it.isStatus() }
            ?.toStatusItem(isInGroup),
        isInGroup,
        service,
        dateCreated?.takeIf { it > 0L },
        contentQuality ?: CONTENT_QUALITY_DEFAULT,
        getDisplaySize()?.toValidItemSize(),
        sourceDomain,
        getMoreStoriesSectionLink()?.toValidSectionLink()
    )
}

private fun CustomizationsRenderHints.Size.toValidItemSize(): ValidItem.Size =
    when (this) {
      CustomizationsRenderHints.Size.Small -> ValidItem.Size.Small
      CustomizationsRenderHints.Size.Medium -> ValidItem.Size.Medium
      CustomizationsRenderHints.Size.Large -> ValidItem.Size.Large
    }

fun FeedItem.getDisplaySize(): CustomizationsRenderHints.Size? =
    customizer?.customizations?.itemRenderHints?.size

fun FeedItem.getStyle(): String? =
    customizer?.customizations?.itemRenderHints?.style

fun FeedItem.getAuthor(): AuthorCore =
    AuthorCore(authorDisplayName, getAuthorSectionLink()?.toValidSectionLink(), authorImage?.toValidImage(), authorUsername)

fun FeedItem.getPostItemCore(): PostItemCore<FeedItem>? {
  // The item's own inlineImage comes first, followed by the images of inline items of image type.
  val imageObj = listOfNotNull(inlineImage) +
      (inlineItems?.filter(FeedItem::isImage)?.mapNotNull(FeedItem::image) ?: emptyList())
  // Videos are inline items of video type converted through toValidItem, keeping only video
  // results; the list is null when there are no inline items.
  return PostItemCore(
      title?.toNullIfBlank() ?: return null,
      strippedExcerptText,
      sourceAMPURL,
      imageObj.mapNotNull(Image::toValidImage),
      inlineItems?.filter(FeedItem::isVideo)?.mapNotNull(FeedItem::toValidItem)?.filterIsInstance<VideoItem<*>>()
  )
}
