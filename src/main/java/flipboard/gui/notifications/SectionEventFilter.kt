package flipboard.gui.notifications

import flipboard.service.Section

import io.reactivex.rxjava3.functions.Predicate

/**
 * Passes only Refreshing, End and Error emissions; other kinds are dropped.
 */
internal object SectionEventFilter : Predicate<Section.Emission> {
    override fun test(t: Section.Emission): Boolean {
        return if (t is Section.Emission.Refreshing || t is Section.Emission.End) {
            true
        } else t is Section.Emission.Failure
    }
}
