/*
 * Renders a section cover header with an optional background image, title, subtitle, contributor
 * byline and up to four profile metrics. bind stores the cover and fills every view. An attach
 * listener then keeps the byline current from contributor-loaded events for the same section.
 * Metrics come from cached commentary when present and fresh. Otherwise CommentaryCallback fetches
 * them and applies them on the main thread.
 */
package app.feed.packages

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.R
import app.events.AdSubscriber
import app.util.getThemeColor
import app.util.observeOnMainThread
import app.util.setTextAndVisibility
import flipboard.gui.ActivePageRecyclerViewWrapper
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.model.SectionCoverItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.toByline
import flipboard.util.bindToView
import kotlin.math.min
import flipboard.service.fetchCommentaryResults

class MagazineCoverViewHolder(
    parent: ViewGroup,
    private val actionHandler: ActionHandler
) : FeedItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_cover_view_holder, parent, false)),
    ActivePageRecyclerViewWrapper.ActiveViewHolder {

    private val imageContainer = itemView.findViewById<View>(R.id.background_container)
    private val headerImage = itemView.findViewById<FLMediaView>(R.id.background)
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val authorView = itemView.findViewById<TextView>(R.id.author)
    private val subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
    private val metricBar = itemView.findViewById<MetricBar>(R.id.profile_metric_bar)

    /**
     * Set by bind and read inside the attach listener's filter and map lambdas. It must be
     * initialized before a matching section event arrives, or the lateinit access throws.
     */
    private lateinit var coverItem: SectionCoverItem<FeedItem>

    init {
        val context = itemView.context
        metricBar.unselectedTextColor = context.getThemeColor(R.attr.textColorSecondary)
        // Tapping the author line always calls the handler's openProfile, whichever cover is
        // bound.
        authorView.setOnClickListener { actionHandler.openProfile() }

        // Every attach builds a new subscription, and the detach callback does nothing itself.
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Refresh the byline whenever the contributors of this cover's section change
                val loader = Section.eventBus.observable
                        .filter { event ->
                            event is Section.SectionEvent.ContributorsLoaded && event.section.remoteId == coverItem.sectionId
                        }
                        .cast(Section.SectionEvent.ContributorsLoaded::class.java)
                        .map { event ->
                            SectionMetricFormatter.getContributors(event.section, coverItem.legacyItem)
                        }
                        .observeOnMainThread()
                        .doOnNext { contributors ->
                            authorView.setTextAndVisibility(contributors.toByline(context))
                        }
                // The byline update runs in doOnNext. AdSubscriber only terminates the chain.
                loader.bindToView(itemView).subscribe(AdSubscriber())
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    override fun bind(packageItem: PackageItem, section: Section) {
        // Any item other than SectionCoverHeaderItem fails here with a ClassCastException.
        val headerItem = packageItem as SectionCoverHeaderItem
        coverItem = headerItem.coverItem
        val context = itemView.context

        // Magazine covers and covers without an image collapse the image container. Others load
        // the image and switch to the placeholder drawable if loading errors.
        if (!headerItem.isMagazine && headerItem.image != null) {
            imageContainer.visibility = View.VISIBLE

            ImageManager.createBuilder(context)
                    .load(headerItem.image)
                    .loadInto(headerImage)
                    .bindToView(itemView)
                    .observeOnMainThread()
                    .doOnError { headerImage.setImageResource(R.drawable.image_placeholder) }
                    .subscribe(AdSubscriber())
        } else {
            imageContainer.visibility = View.GONE
        }

        titleView.text = headerItem.title
        subtitleView.setTextAndVisibility(headerItem.description)

        // Sets the initial byline from the bound section. Later ContributorsLoaded events for the
        // same section id overwrite it.
        authorView.setTextAndVisibility(SectionMetricFormatter.getContributors(section, coverItem.legacyItem).toByline(context))

        val feedItem = coverItem.legacyItem

        // Fetches when no metrics are cached or the item reports its activity stale as of now.
        // Fresh cached metrics are shown at once instead. Without an activity id nothing is
        // fetched, so the bar keeps whatever it last showed.
        if (feedItem.commentary.profileMetrics == null || feedItem.shouldFetchActivity(System.currentTimeMillis())) {
            val activityId = feedItem.itemActivityId
            if (activityId != null) {
                FlipboardManager.instance.fetchCommentaryResults(listOf(activityId), CommentaryCallback())
            }
        } else {
            val metrics = feedItem.commentary.profileMetrics
            showMetrics(metrics.orEmpty())
        }
    }

    /**
     * Receives the fetch result. Only a result carrying profile metrics updates anything, and the
     * update is posted to the main thread because showMetrics touches views.
     */
    inner class CommentaryCallback : (CommentaryResult) -> Unit {

        override fun invoke(commentaryResult: CommentaryResult) {
            commentaryResult.profileMetrics?.let {
                val metricsAction = ProfileMetricsAction(it)
                FlipboardManager.instance.runFunctionOnMainThread(metricsAction)
            }
        }

        /**
         * Captures the metrics so they can run later as a no-argument function on the main thread.
         */
        inner class ProfileMetricsAction(private val metrics: List<Metric>) : () -> Unit {

            override fun invoke() {
                showMetrics(metrics)
            }
        }
    }

    /**
     * min keeps subList in range. Two metrics show indices 0 to 1, seven show 0 to 3, and an empty
     * list shows none.
     */
    private fun showMetrics(metrics: List<Metric>) {
        // Show at most the first four metrics
        metricBar.setMetrics(metrics.subList(0, min(4, metrics.size)),
                object : (String?) -> Boolean {
                    // Returns false for every metric key it is given.
                    override fun invoke(p1: String?): Boolean {
                        return false
                    }
                })
    }
}
