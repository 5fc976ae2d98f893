/*
 * Takes a commentary result and, when it has profile metrics, posts a task through
 * FlipboardManager.runOnMainThread that passes those metrics to the owning cover's updateMetrics.
 */
package flipboard.gui.section.cover

import flipboard.model.CommentaryResult
import flipboard.model.Metric
import flipboard.service.FlipboardManager

internal class CommentaryMetricsHandler internal constructor(private val cover: SectionCover) : (CommentaryResult) -> Unit {

    override operator fun invoke(result: CommentaryResult) = handleResult(result)

    fun handleResult(commentaryResult: CommentaryResult) {
        val metrics = commentaryResult.profileMetrics
        // A null metrics list is ignored, so the cover keeps whatever metrics it already shows.
        metrics?.run {
            FlipboardManager.instance.runOnMainThread(MetricsUpdateTask(this))
        }
    }

    private inner class MetricsUpdateTask internal constructor(private val metrics: List<Metric>) : Runnable {
        override fun run() {
            cover.updateMetrics(metrics)
        }
    }
}
