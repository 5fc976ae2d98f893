/*
 * A shared zero-argument function that does nothing and returns Unit.
 */
package flipboard.gui

internal object NoOpUnitAction : Function0<Unit> {
    override fun invoke() = Unit
}
