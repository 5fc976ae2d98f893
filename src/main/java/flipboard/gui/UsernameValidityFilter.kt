/*
 * A predicate that passes text only when UsernameEditText.isValidUsername accepts it.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Predicate

private object UsernameValidityFilter : Predicate<CharSequence> {
    override fun test(t: CharSequence): Boolean =
            UsernameEditText.isValidUsername(t)
}
