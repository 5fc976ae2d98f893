package flipboard.util

import flipboard.service.FlipboardManager

/** What the first run records of the user's sign-up. */
object FirstLaunchHelper {
    private const val PREF_SIGNED_UP_AT = "pref_first_launch_signed_up_at"
    private const val PREF_SIGNED_UP_EXISTING_USER = "pref_first_launch_signed_up_existing_user"

    /** Records that the user signed in, into an existing account or a new one, and when. */
    @JvmStatic
    fun recordSignUp(isExistingUser: Boolean) {
        FlipboardManager.instance.appPreferences.edit()
                .putLong(PREF_SIGNED_UP_AT, System.currentTimeMillis())
                .putBoolean(PREF_SIGNED_UP_EXISTING_USER, isExistingUser)
                .apply()
    }

    /** Whether a sign-up was recorded. */
    @JvmStatic
    fun hasSignedUp() = FlipboardManager.instance.appPreferences.getLong(PREF_SIGNED_UP_AT, 0L) > 0L
}
