/*
 * Action that does nothing, used as the default sheet-dismissed callback.
 */
package flipboard.gui.board

object NoOpAction:()->Unit{
    override fun invoke() {
    }
}
