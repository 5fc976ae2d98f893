/*
 * Handles a pull-to-refresh on a section's SectionRefreshLayout: it logs a section reload usage
 * event with target pull_down, then asks FeedSectionUpdater to refresh the section.
 */
package flipboard.space

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.usage.UsageLogger
import flipboard.gui.SectionRefreshLayout
import flipboard.gui.board.BoardPresenter
import flipboard.service.FeedSectionUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

internal class ReloadListener(private val refreshLayout: SectionRefreshLayout, private val section: Section, private val boardPresenter: BoardPresenter) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        val event = UsageLogger.buildSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, section)
        event.set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.pull_down)
        event.submit()

        // When refreshSection returns false, the spinner is cleared here, because
        // RefreshStateConsumer turns it off only on an End or Failure emission.
        if (!FeedSectionUpdater.refreshSection(section, false)) {
            refreshLayout.isRefreshing = false
        }
    }
}
