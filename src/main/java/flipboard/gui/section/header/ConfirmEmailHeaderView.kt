package flipboard.gui.section.header

import flipboard.activities.FlipboardActivity
import flipboard.service.FlipboardManager
import flipboard.service.PromptManager
import flipboard.service.Section
import flipboard.util.UserLinkBuilder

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

    /** On the user's own profile, a pending request asks to confirm the account's email while it is unconfirmed. */
    @JvmStatic
    fun showIfRequested(activity: FlipboardActivity, section: Section) {
        val user = FlipboardManager.instance.user
        val service = user.findAccount("flipboard")?.userService ?: return
        if (section.remoteId == UserLinkBuilder.buildUserPath(user.uid) && consumeVerifyEmailRequest() && !service.confirmedEmail) {
            PromptManager.showConfirmEmailDialog(activity, section.remoteId, section.title, service.email, "profile", "verify_email_link")
        }
    }
}
