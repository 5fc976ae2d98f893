/*
 * Keeps only Section.Emission.End values, so a stream filtered with it fires once each time a
 * section fetch ends.
 */
package flipboard.gui.section

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

internal object FetchEndedFilter : Predicate<Section.Emission> {

    override fun test(t: Section.Emission): Boolean {
        return t is Section.Emission.End
    }
}
