/*
 * On each text change, validates the username field and then refreshes its state, in that order.
 */
package flipboard.gui

import io.reactivex.rxjava3.functions.Consumer

private class UsernameChangeConsumer(private val editText: UsernameEditText)
    : Consumer<CharSequence> {
     override fun accept(t: CharSequence) {
         editText.validate()
         editText.onStateChanged()
     }
}
