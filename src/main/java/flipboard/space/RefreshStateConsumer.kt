/*
 * Drives a SectionRefreshLayout spinner from section emissions: Refreshing turns it on, End or
 * Failure turns it off, and any other emission leaves it unchanged.
 */
package flipboard.space

import flipboard.gui.SectionRefreshLayout
import flipboard.service.Section
import io.reactivex.rxjava3.functions.Consumer

internal class RefreshStateConsumer(private val refreshLayout: SectionRefreshLayout) : Consumer<Section.Emission> {
    override fun accept(emission: Section.Emission) {
        if (emission is Section.Emission.Refreshing) {
            refreshLayout.isRefreshing = true
        } else if (emission is Section.Emission.End || emission is Section.Emission.Failure) {
            refreshLayout.isRefreshing = false
        }
    }
}
