/*
 * Builds the header shown above a topic section. The layout is inflated once, the back control is
 * wired and the child views are cached; bind then fills them each time a section is shown. The
 * title, follower count and follow button describe the parent section when one is given, and the
 * section itself otherwise. The subsections bar always receives the section's own remote id. The
 * follower count arrives through an observable that is moved to the main thread before it writes
 * to the view.
 */
package flipboard.gui.section.header

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.AppResources
import app.util.observeOnMainThread
import app.util.setTextAndVisibility
import flipboard.gui.FollowButton
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.space.SectionSpacePresenter
import flipboard.space.TopicSpaceSubsectionsBar
import flipboard.util.toFormattedTopicTitle

class TopicSpaceHeaderView(context: Context) : ConstraintLayout(context) {
    private val tagTextView: TextView
    private val followerCountView: TextView
    private val followButton: FollowButton
    private val subsectionsBar: TopicSpaceSubsectionsBar

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.topic_space_header_view, this)
        // The listener keeps this view and looks up the activity only when tapped, so nothing is
        // resolved during construction.
        findViewById<View>(AppResources.IdRes.topic_header_back).setOnClickListener(HeaderBackClickListener(this))
        tagTextView = findViewById(AppResources.IdRes.topic_header_tag)
        followerCountView = findViewById(AppResources.IdRes.topic_header_follower_count)
        followButton = findViewById(AppResources.IdRes.topic_header_follow_button)
        subsectionsBar = findViewById(AppResources.IdRes.topic_header_subsections_bar)
    }

    fun bind(
        section: Section,
        parentSection: Section?,
        navFrom: String,
        subsections: List<ValidSectionLink>?,
        subsectionsBarState: SectionSpacePresenter.ParcelHolder?,
        onSubsectionSelected: ((ValidSectionLink) -> Unit)?
    ) {
        // When parentSection is non-null, the title, count and follow button describe it instead
        // of section.
        val sectionForHeader = parentSection ?: section
        tagTextView.text = sectionForHeader.displayTitle?.let { it.toFormattedTopicTitle() }
        // A null metric value maps to an empty string, which setTextAndVisibility receives in
        // place of a formatted count.
        sectionForHeader.observeMetric("follower").map { metricHolder ->
            metricHolder.value?.let { SectionMetricFormatter.formatMetric(context, it) } ?: ""
        }.observeOnMainThread().subscribe { followerText ->
            followerCountView.setTextAndVisibility(followerText)
        }
        val user = FlipboardManager.instance.user
        // The button shows only if the user may follow this section and sync is not being
        // deferred.
        val showFollowButton = sectionForHeader.canFollow(user) && !user.shouldDeferSync()
        followButton.visibility = if (showFollowButton) View.VISIBLE else View.GONE
        if (showFollowButton) {
            // Prefers the user's own Section with the same remote id, and falls back to the header
            // section when the user has none.
            val followableSection = user.findSectionByRemoteId(sectionForHeader.remoteId) ?: sectionForHeader
            followButton.setSection(followableSection)
            followButton.setFeedId(followableSection.remoteId)
            followButton.from = navFrom
        }
        // The bar appears only when both a list and a selection callback are given. It receives
        // the earlier bar state and section's own remote id, not the header section's.
        if (subsections != null && onSubsectionSelected != null) {
            subsectionsBar.visibility = View.VISIBLE
            subsectionsBar.bindSubsections(
                subsections,
                section.remoteId,
                subsectionsBarState,
                onSubsectionSelected
            )
        } else {
            subsectionsBar.visibility = View.GONE
        }
    }
}
