package flipboard.space

import flipboard.gui.SectionRefreshLayout
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

/**
 * Shows the spinner on Refreshing and hides it on End or Error; other events leave it unchanged.
 */
internal class RefreshStateConsumer(private val refreshLayout: SectionRefreshLayout) : Consumer<Section.SectionItemEvent> {
    override fun accept(emission: Section.SectionItemEvent) {
        if (emission is Section.SectionItemEvent.Refreshing) {
            refreshLayout.isRefreshing = true
        } else if (emission is Section.SectionItemEvent.End || emission is Section.SectionItemEvent.Error) {
            refreshLayout.isRefreshing = false
        }
    }
}
