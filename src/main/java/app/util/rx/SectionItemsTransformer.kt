package app.util.rx

import flipboard.service.Section
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.core.ObservableTransformer

/**
 * Turns each list of item emissions of a section into its single emissions, in list order.
 */
class SectionItemsTransformer : ObservableTransformer<List<Section.Emission.ItemEmission>, Section.Emission> {
    override fun apply(upstream: Observable<List<Section.Emission.ItemEmission>>): ObservableSource<Section.Emission> {
        return upstream.flatMapIterable<Section.Emission> { it }
    }
}
