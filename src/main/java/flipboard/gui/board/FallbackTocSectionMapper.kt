/*
 * Turns any board lookup error into a ValueHolder holding null.
 */
package flipboard.gui.board

import app.events.ValueHolder
import flipboard.model.TocSection

internal val FallbackTocSectionMapper: io.reactivex.rxjava3.functions.Function<Throwable, ValueHolder<TocSection?>> = io.reactivex.rxjava3.functions.Function {
    ValueHolder<TocSection?>(null)
}
