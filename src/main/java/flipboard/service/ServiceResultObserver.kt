package flipboard.service

import flipboard.activities.FlipboardActivity

/**
 * Callbacks of a request made on a user's behalf through an outside service, tied to the activity
 * that shows its outcome.
 */
abstract class ServiceResultObserver : Flap.TypedResultObserver<Map<String, Any>> {
    abstract fun getActivity(): FlipboardActivity

    /** The outside service refused the request; by default this is an ordinary failure. */
    open fun notifyServiceFailure(service: String, errorMessage: String) {
        notifyFailure(errorMessage)
    }
}
