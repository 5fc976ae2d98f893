/*
 * Turns each username text into a network availability check that runs on the IO scheduler and
 * reports to the field on the main thread. A reply is dropped if its username no longer equals the
 * field's current text, so stale replies never update it. It serves as an RxJava mapping function
 * from text to response stream.
 */
package flipboard.gui

import app.util.observeOnMainThread
import app.util.subscribeOnIo
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

internal class UsernameAvailabilityMapper(private val usernameField: UsernameEditText) :
    Function<CharSequence, ObservableSource<out CheckUsernameResponse>> {

    override fun apply(input: CharSequence): ObservableSource<out CheckUsernameResponse> {
        return FlipboardManager.instance.flapClient.network.checkUsernameAvailability(input.toString())
            .subscribeOnIo()
            // Drop responses for a username that no longer matches the field's text
            .filter { usernameField.text.toString() == it.username }
            .observeOnMainThread()
            .doOnNext { response ->
                if (response.success) {
                    usernameField.setCheckResponseOf(response)
                }
                // These calls run for every reply that passes the filter, even an unsuccessful one
                // whose result is not stored.
                usernameField.validate()
                usernameField.onStateChanged()
            }
    }
}
