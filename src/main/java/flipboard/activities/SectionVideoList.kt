/*
 * Builds a vertical RecyclerView of the videos that follow a given feed item in a section, and
 * routes each item action to shared launchers. The listed section is the linked section when
 * given, otherwise the origin section. subscribe() starts listening to section updates and fills
 * the list. A full load ends with an End emission that rebuilds the list from section.items, while
 * load-more item emissions append videos one at a time. unsubscribe() disposes that subscription.
 * setFeedItem() moves the anchor item, reloads the list and scrolls back to the top.
 */
package flipboard.activities

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.R
import app.feed.packages.ItemActionListener
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.toNullIfBlank
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.ValidSectionLink
import flipboard.model.VideoUrlItem
import flipboard.model.toVideoItem
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.service.FeedSectionUpdater
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher
import flipboard.util.bindToView
import io.reactivex.rxjava3.disposables.Disposable

class SectionVideoList(
	private val activity: FlipboardActivity,
	private val originSection: Section,
	linkedSection: Section?,
	private val navFrom: String,
	private var feedItem: FeedItem?
) {
	/**
	 * Lists, likes, shares and load-more calls all use this section; originSection is only used
	 * for the ids reported to playback.
	 */
	private val section = linkedSection ?: originSection
	private val adapter: VideoListAdapter
	val recyclerView: RecyclerView
	/**
	 * Stays null until subscribe() runs, so calling unsubscribe() first does nothing.
	 */
	private var subscription: Disposable? = null

	private val listener: VideoItemListener = object: VideoItemListener {
		override fun onRefresh() {
			FeedSectionUpdater.loadMore(section)
		}

		override fun onPlayVideo(item: ValidItem<FeedItem>, itemView: View) {
			// The return on a missing legacyItem means items without one are ignored and no
			// playback starts.
			VideoLauncher.playVideoItem(activity, originSection.remoteId, linkedSection?.remoteId, item.id, item.legacyItem ?: return, navFrom, true, true, UsageEvent.PlaybackStartMethodData.item.name)
		}

		override fun onLikeClicked(item: FeedItem, itemForLikes: FeedItem) {
			SocialActions.likeOrUnlikeItem(activity, section, item, itemForLikes, "media_player")
		}

		override fun onSectionLinkClicked(link: ValidSectionLink) {
			SectionLauncher.fromValidSectionLink(link).openSection(activity, "media_player")
		}

		override fun onShareItem(item: FeedItem, itemView: View) {
			SocialActions.share(activity, item, section, "media_player")
		}

		override fun onOverflowMenu(item: FeedItem, overflowButton: View, itemView: View, fullBleedImage: Boolean, showLiked: Boolean) {
			FeedItemActions.showItemOverflowMenu(activity, overflowButton, item, section, itemView, recyclerView, R.color.background, showLiked, fullBleedImage, true)
		}
	}

	init {
		adapter = VideoListAdapter(listener)
		recyclerView = RecyclerView(activity)
		recyclerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
		recyclerView.setBackgroundColor(activity.getColorCompat(R.color.background))
		recyclerView.layoutManager = LinearLayoutManager(activity)
		recyclerView.adapter = adapter
		recyclerView.addItemDecoration(DividerDecoration())
	}

	interface VideoItemListener: ItemActionListener {
		fun onRefresh()
		fun onPlayVideo(item: ValidItem<FeedItem>, itemView: View)
		fun onSectionLinkClicked(link: ValidSectionLink)
	}

	/** Item decoration that spaces the items and draws a divider above every item except the first. */
	internal inner class DividerDecoration: RecyclerView.ItemDecoration() {
		private val spacing: Int = activity.resources.getDimensionPixelSize(R.dimen.item_spacing)
		private val paint: Paint = Paint().apply {
			color = activity.getColorCompat(R.color.divider)
		}

		/**
		 * Position 0 gets no top offset and every other item is pushed down by spacing. This
		 * leaves the gap that onDraw fills.
		 */
		override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
			val itemPosition = parent.getChildAdapterPosition(view)
			outRect.set(0, if (itemPosition == 0) 0 else spacing, 0, 0)
		}

		override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
			val childCount = parent.childCount
			for (index in 0 until childCount) {
				val child: View = parent.getChildAt(index)

				// Requiring a position above 0 skips the first item, and also skips children whose
				// position is NO_POSITION (-1).
				if (parent.getChildAdapterPosition(child) > 0) {
					val dividerLeft = 0
					val dividerRight = parent.width
					// The divider fills the spacing-high band just above the child's top margin.
					// For example, with spacing 8, child top 100 and margin 0, it spans y 92 to
					// 100 across the full width.
					val dividerTop = child.top - (child.layoutParams as ViewGroup.MarginLayoutParams).topMargin
					val dividerBottom = dividerTop
					canvas.drawRect(dividerLeft.toFloat(), dividerTop - spacing.toFloat(), dividerRight.toFloat(), dividerBottom.toFloat(), paint)
				}
			}
		}
	}

	private fun loadVideos() {
		// Items that have children are replaced by those children, so the result is one flat list
		// in feed order.
		val items = section.items.flatMap { it.items ?: listOf(it) }
		// If feedItem is null or not found, indexOf gives -1 and the sublist starts at 0, so every
		// item is considered; otherwise only items after it are kept.
		val afterItems = items.subList(items.indexOf(feedItem) + 1, items.size)
		val videos = afterItems.mapNotNull {
			// Muted items are dropped; the others become list entries when they are videos.
			if (section.isMuted(it)) null else it.asVideoUrlItem()
		}

		// A missing or blank title falls back to the generic header.
		val headerText = section.displayTitle?.toNullIfBlank()
			?.let { StringFormatter.format(activity.getString(R.string.videos_from_section_format), it) }
			?: activity.getString(R.string.more_videos)
		adapter.setItems(feedItem, videos, headerText)
	}

	/**
	 * Yields null unless the item converts to a VideoUrlItem and passes every guard inside apply.
	 * Each return null exits asVideoUrlItem itself, not just the lambda.
	 */
	private fun FeedItem.asVideoUrlItem(): VideoUrlItem<FeedItem>? =
		(toVideoItem(false) as? VideoUrlItem<FeedItem>)?.apply {
			// Keep only urls with a path, not from youtube, whose path ends in an allowed file extension
			val path = Uri.parse(videoUrl)?.path ?: return null
			// The && and || with return act as guards: a matching source domain, or a path that
			// ends in no allowed extension, gives null.
			sourceDomain == "youtube.com" && return null
			ConfigLoader.getConfig().allowedVideoFileExtensions.any { path.endsWith(it) } || return null
		}

	private fun updateContent() {
		when {
			// With items present the list is built at once; otherwise a refresh is requested, and
			// its End emission later calls loadVideos().
			section.items.isNotEmpty() -> loadVideos()
			else -> FeedSectionUpdater.refreshSection(section, false)
		}
	}

	fun subscribe() {
		section.updates.observable
			.observeOnMainThread()
			.doOnNext { emission ->
				when (emission) {
					is Section.Emission.ItemEmission -> {
						// Only load-more items are appended here, because a full load is handled
						// by rebuilding the whole list on End.
						if (emission.isLoadMore) {
							// The item already being shown, and muted items, are never added as
							// extra videos.
							emission.item.takeIf { !section.isMuted(it) && it != feedItem }
								?.let { it.items ?: listOf(it) }
								?.forEach { it.asVideoUrlItem()?.let { adapter.addVideo(it) } }
						}
					}
					is Section.Emission.End -> {
						// An End that is not from load-more means a full load finished, so the
						// list is rebuilt from section.items.
						if (!emission.isLoadMore) {
							loadVideos()
						}
					}
					else -> {}
				}
			}
			.bindToView(recyclerView)
			.subscribeWith(AdSubscriber<Section.Emission>().also { subscription = it })
		// Runs after the subscription is set up, so the End emission of any refresh it starts is
		// observed.
		updateContent()
	}

	fun unsubscribe() {
		subscription?.dispose()
	}

	fun setFeedItem(item: FeedItem?) {
		// A new anchor changes which items follow it, so the content is rebuilt or refreshed and
		// the list returns to its first entry.
		feedItem = item
		updateContent()
		recyclerView.scrollToPosition(0)
	}
}
