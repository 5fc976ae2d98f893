/*
 * Turns a post, audio, video or album item into a media package entry. The constructor defaults
 * run in order: images are gathered first, then the first image and the frame size feed
 * resolveSize. The resolved size picks the view type, and only FullPage entries span the full
 * width. Title, excerpt and author link are read per item type, and any other item type throws
 * IllegalStateException during construction.
 */
package app.feed.packages

import app.util.toNullIfBlank
import app.util.toNullIfEmpty
import flipboard.model.AlbumItem
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.PostItem
import flipboard.model.ValidImage
import flipboard.model.ValidItem
import flipboard.model.ValidItem.Size
import flipboard.model.ValidItem.Size.FullPage
import flipboard.model.ValidItem.Size.Large
import flipboard.model.ValidItem.Size.Medium
import flipboard.model.ValidItem.Size.Small
import flipboard.model.VideoItem

class MediaPackageItem(
  item: ValidItem<FeedItem>,
  size: Size,
  val index: Int?,
  isInGroup: Boolean,
  frameWidth: Int,
  frameHeight: Int,
  val images: List<ValidImage>? = MediaViewTypeFactory.collectImages(item),
  resolvedSize: Size = resolveSize(item, images?.firstOrNull(), size, frameWidth, frameHeight)
) : ItemPackageItem<ValidItem<FeedItem>>(
  MediaViewTypeFactory.viewTypeFor(resolvedSize),
  item,
  isInGroup,
  resolvedSize == FullPage
) {
  /**
   * Audio titles join artist and title with " - ", e.g. artist "A" and title "B" give "A - B".
   */
  val title = when (item) {
    is PostItem -> item.title
    is AudioItem<*> -> item.let { listOf(it.artist, it.title).joinToString(" - ") }
    is VideoItem<*> -> item.title
    is AlbumItem<*> -> item.title
    else -> error("Invalid item type for ${MediaPackageItem::class.java.simpleName}")
  }

  val excerpt = when (item) {
    is PostItem -> item.excerpt
    is AudioItem<*> -> item.description
    is VideoItem<*> -> null
    is AlbumItem<*> -> item.description
    else -> error("Invalid item type for ${MediaPackageItem::class.java.simpleName}")
  }

  /**
   * Only the exact string "high" counts, so any other value, including null, gives false.
   */
  val isHighQuality = item.contentQuality == "high"

  val authorSectionLink = when (item) {
    is PostItem -> item.authorSectionLink
    is AudioItem<*> -> item.authorSectionLink
    is VideoItem<*> -> item.authorSectionLink
    is AlbumItem<*> -> item.authorSectionLink
    else -> error("Invalid item type for ${MediaPackageItem::class.java.simpleName}")
  }

  /**
   * Prefers the author link's title, then the source domain, each passed through toNullIfBlank;
   * the result is null if neither remains.
   */
  val authorName = authorSectionLink?.title?.toNullIfBlank() ?: item.sourceDomain?.toNullIfBlank()

  companion object MediaViewTypeFactory {
    // Posts and albums give at most three images and audio gives its album art. Video gives its
    // one image unless that image is null or has noCrop set to true, in which case the result is
    // null. The post list also passes through toNullIfEmpty.
    private fun collectImages(item: ValidItem<FeedItem>): List<ValidImage>? = when (item) {
      is PostItem -> item.images?.take(3)?.toNullIfEmpty
      is AudioItem<*> -> item.albumArtImage?.let(::listOf)
      is VideoItem<*> -> listOf(item.image)
        .firstNotNullOfOrNull {
          if (it?.noCrop == true) null else it
        }?.let(::listOf)
      is AlbumItem<*> -> item.images.take(3)
      else -> {
        throw IllegalStateException("Invalid item type for ${MediaPackageItem::class.java.simpleName}")
      }
    }

    // Any size without a branch here, such as Undefined, throws, so the size must be resolved
    // before this call.
    fun viewTypeFor(size: Size) = when (size) {
      Small -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_SMALL
      Medium -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM
      FullPage -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE
      Large -> PackageFeedAdapter.Companion.ViewType.ITEM_POST_LARGE
      else -> throw IllegalStateException("Undefined size not handled!")
    }
  }

  private var selected = false
  override var isExpanded: Boolean
    get() = selected
    set(s) {
      selected = s
    }
}
