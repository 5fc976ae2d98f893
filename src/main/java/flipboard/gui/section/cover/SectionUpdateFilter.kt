/*
 * Predicate that keeps only ContributorsLoaded events for the section it was built with.
 */
package flipboard.gui.section.cover

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

/**
 * Passes only contributor updates for the watched [Section].
 */
internal class SectionUpdateFilter internal constructor(private val section: Section) : Predicate<Section.SectionEvent> {

    override fun test(sectionEvent: Section.SectionEvent): Boolean {
        // Matches by remote id, so a different Section instance with the same remote id also
        // passes.
        return sectionEvent is Section.SectionEvent.ContributorsLoaded && sectionEvent.section.hasSameRemoteId(section)
    }
}
