/*
 * Shows a feed item's comments in a RecyclerView, with an optional preview of the item above them.
 * bind stores the section, the item's primary item and the handler, registers this view as a
 * commentary observer and picks a config service. It then calls updateComments, which installs an
 * empty CommentAdapter if none is set. loadComments then fetches commentary on the IO scheduler,
 * filters it and gives it to the adapter on the main thread. When the commentary changes, comments
 * newer than the adapter's attribution date are sorted by date in the order the config service
 * sets, and the list may scroll once to the new comment.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.resources.R
import app.events.AdSubscriber
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function
import io.reactivex.rxjava3.functions.Predicate
import io.reactivex.rxjava3.schedulers.Schedulers
import app.util.subscribeOnIo
import flipboard.gui.comments.CommentAdapter
import flipboard.gui.comments.CommentaryHandler
import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * This is a simple widget for displaying the comments section of list.
 */

class CommentsView(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs), FeedItem.CommentaryChangedObserver {
	val commentaryRecyclerView: RecyclerView by bindView(R.id.commentary_recycler_view)
	val loadingIndicator: FLBusyView by bindView(R.id.commentary_loading_indicator)
	val preview: SocialItemPreview by bindView(R.id.commentary_preview)
	/**
	 * isInEditMode is checked first, so in the layout editor the && short-circuits and
	 * FlipboardManager.instance is never touched. Tablets get FixedLinearLayoutManager.
	 */
	private val layoutManager = if (!isInEditMode && FlipboardManager.instance.isTabletDevice) {
		FixedLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
	}
	else {
		LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
	}
	private var commentAdapter: CommentAdapter? = null
	/**
	 * Holds the primary item, not the item passed to bind. bind must run before updateComments,
	 * loadComments or detachment, or this lateinit read throws.
	 */
	private lateinit var item: FeedItem
	/**
	 * Set by updateComments and consumed once by onCommentaryChanged, which scrolls and then
	 * clears it.
	 */
	private var scrollOnCommentAdded: Boolean = false
	private lateinit var section: Section
	private var configService: ConfigService? = null
	private lateinit var commentaryHandler: CommentaryHandler

	fun bind(
		section: Section, item: FeedItem,
		fromUser: String?, commentaryHandler: CommentaryHandler, showPreview: Boolean
	) {
		this.section = section
		val primaryItem = item.primaryItem
		this.item = primaryItem
		this.commentaryHandler = commentaryHandler

		primaryItem.addObserver(this@CommentsView)
		// Items with no social context for which isGoogleReaderItem is false use the config of a
		// fixed default service. All other items use their own service's config.
		if (!primaryItem.hasSocialContext() && !primaryItem.isGoogleReaderItem) {
			configService = FlipboardManager.instance.getConfigService("flipboard")
		} else {
			configService = FlipboardManager.instance.getConfigService(primaryItem.service)
		}

		// The preview is bound to the item as passed, while the comments use its primary item.
		if (showPreview && !item.isStatus()) {
			preview.visibility = View.VISIBLE
			preview.bindItem(item)
		} else {
			preview.visibility = View.GONE
		}
		updateComments(false, fromUser)
	}

	fun loadComments(usageSource: String?) {
		// The indicator shows on subscribe and hides on a result or an error. A result reuses the
		// adapter that updateComments made through setData, and only creates one if it is missing.
		FlipboardManager.instance.flapClient.getCommentary(item)
			.subscribeOn(Schedulers.io())
			.map(ValidCommentaryFilter)
			.observeOn(AndroidSchedulers.mainThread())
			.doOnSubscribe { loadingIndicator.visibility = View.VISIBLE }
			.doOnNext { commentaryResult ->
				loadingIndicator.visibility = View.GONE
				if (commentAdapter == null) {
					commentAdapter = CommentAdapter(this@CommentsView, context, section, item,
						commentaryResult, commentaryHandler, usageSource)
				} else {
					commentAdapter?.setData(item, commentaryResult, usageSource)
				}
				commentaryRecyclerView.setAdapter(commentAdapter)
			}
			.doOnError { loadingIndicator.visibility = View.GONE }
			.subscribe(AdSubscriber())
	}

	fun updateComments(wasForNewComment: Boolean, fromUser: String?) {
		// An empty adapter gives the list something to show before the fetch returns.
		if (commentaryRecyclerView.adapter == null) {
			commentAdapter = CommentAdapter(this@CommentsView, context, section, item, emptyList(),
				commentaryHandler, fromUser)
			commentaryRecyclerView.setAdapter(commentAdapter)
		}

		scrollOnCommentAdded = wasForNewComment
		loadComments(fromUser)
	}

	override fun onCommentaryChanged(item: FeedItem) {
		commentAdapter?.let { adapter ->
			val items = arrayListOf(item)
			item.crossPosts?.let { items.addAll(it) }
			val dateCreated = adapter.getAttributionDate()

			// The item and its cross-posts are merged into one stream. Example: with
			// newestCommentsFirst on, new comments at times 5 and 9 arrive as 9, then 5.
			Observable.fromIterable(items).subscribeOnIo()
				.flatMap(CommentaryExtractor())
				.filter(NewerCommentFilter(dateCreated))
				.sorted(CommentComparator())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnNext {
					if (scrollOnCommentAdded) {
						// scroll to the handler's item if there is one, else past the last comment
						val position = commentaryHandler.getFeedItem()?.let {
							adapter.indexOfFeedItem(it)
						} ?: (adapter.findLastAuthorCommentIndex().coerceAtLeast(0) + 1)
						commentaryRecyclerView.smoothScrollToPosition(position)
						scrollOnCommentAdded = false
					}
				}
				.doOnComplete { loadingIndicator.visibility = View.GONE }
				.compose(RxLifecycleAndroid.bindView(this))
				.subscribe(AdSubscriber())

			// Runs right after subscribing, so it does not wait for the filtered comments.
			adapter.refreshCommentary()
		}
	}

	override fun onDetachedFromWindow() {
		// Pairs with addObserver in bind.
		item.removeObserver(this@CommentsView)
		super.onDetachedFromWindow()
	}

	override fun onFinishInflate() {
		super.onFinishInflate()
		// Set here because the layout's child views exist only once inflation finishes.
		commentaryRecyclerView.layoutManager = layoutManager
	}

	fun setPreviewClickListener(listener: View.OnClickListener) {
		preview.setOnClickListener(listener)
	}

	internal class CommentaryExtractor : Function<FeedItem, ObservableSource<out Commentary>> {
		override fun apply(t: FeedItem) : ObservableSource<out Commentary> {
			return Observable.fromIterable(t.commentary.commentary)
		}
	}

	/**
	 * Equal timestamps are dropped, since the test is strictly newer.
	 */
	internal class NewerCommentFilter(private val creationDate: Long) : Predicate<Commentary> {
		override fun test(t: Commentary): Boolean {
			return t.isComment && t.dateCreated > creationDate
		}
	}

	/**
	 * Drops entries that lack an item or a commentary, but keeps the first entry whatever it
	 * holds. Example: [a, b with null item, c] gives [a, c].
	 */
	internal object ValidCommentaryFilter : Function<List<CommentaryResult.Item>, List<CommentaryResult.Item>> {
		override fun apply(commentary: List<CommentaryResult.Item>): List<CommentaryResult.Item> {
			val filteredItems = ArrayList<CommentaryResult.Item>()
			commentary.forEachIndexed { index, item ->
				// the first entry is always kept
				if (index == 0 || (item.item != null && item.commentary != null)) {
					filteredItems.add(item)
				}
			}
			return filteredItems
		}
	}


	class SocialCardComment(val socialCardItem: FeedItem, val comment: CharSequence, val parentItem: FeedItem?)

	private inner class CommentComparator : Comparator<Commentary> {
		override fun compare(lhs: Commentary, rhs: Commentary): Int {
			val delta = lhs.dateCreated - rhs.dateCreated
			// Read on every comparison, and a null service means oldest first. Example: lhs 10 and
			// rhs 4 give a delta of 6, so the result is 1, or -1 when newest first.
			val isNewestCommentsFirst = if (configService != null && configService!!.newestCommentsFirst) 1 else 0
			return (if (delta > 0L) 1 else if (delta != 0L) -1 else 0) * if (isNewestCommentsFirst != 0) -1 else 1
		}
	}

	companion object {
		/**
		 * A single holder shared by every instance, exposed to Java as a static.
		 */
		@JvmStatic
		var commentCache: SocialCardComment? = null
	}
}
