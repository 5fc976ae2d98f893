/*
 * Rejects titles that are empty or only whitespace, such as the empty strings HoverTitleMapper
 * returns.
 */
package flipboard.gui.sectiontile

import io.reactivex.rxjava3.functions.Predicate

internal object NonBlankFilter : Predicate<String> {
    override fun test(t: String): Boolean {
        return t.isNotBlank()
    }
}
