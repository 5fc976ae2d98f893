/*
 * A string predicate that rejects every input by returning false.
 */
package flipboard.gui

private object AlwaysFalseFilter : (String) -> Boolean {
    override fun invoke(@Suppress("UNUSED_PARAMETER") unused: String): Boolean = false
}
