package flipboard.gui.section.header

/**
 * The header that asks the user to confirm their email address. A link can ask for it
 * ("showverifyemail") before the profile opens; the profile then shows the request.
 */
object ConfirmEmailHeaderView {
    /** Whether a link asked to verify the email and the profile has not shown the request yet. */
    @JvmStatic
    var verifyEmailRequested = false
        private set

    @JvmStatic
    fun onVerifyEmailRequested() {
        verifyEmailRequested = true
    }

    /** Whether the request is pending; reading it clears it, so it shows once. */
    @JvmStatic
    fun consumeVerifyEmailRequest(): Boolean = verifyEmailRequested.also { verifyEmailRequested = false }
}
