/*
 * Lets through only section emissions whose isLoadMore is false, so load-more updates are skipped.
 */
package flipboard.space

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Predicate

internal object NotLoadMoreFilter : Predicate<Section.Emission> {
    override fun test(value: Section.Emission): Boolean {
        return !value.isLoadMore
    }
}
