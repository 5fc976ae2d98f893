/*
 * Each constant bundles the string resources shown for one login screen step (header, subheader
 * and button text) with whether the password field's character limit applies. Of the four steps,
 * only the sign-up password step turns that limit on.
 */
package flipboard.activities

import androidx.annotation.StringRes
import app.R

/**
 * @param enforcePasswordCharacterLimit whether or not to enforce the password character limit.
 *        Only [INPUT_PASSWORD_SIGNUP] enables it.
 */
enum class LoginStep(@StringRes val headerTextResId: Int,
	@StringRes val subheaderTextResId: Int,
	@StringRes val buttonTextResId: Int,
	val enforcePasswordCharacterLimit: Boolean) {
	INPUT_EMAIL(
		headerTextResId = R.string.enter_email_header,
		subheaderTextResId = R.string.enter_email_subheader,
		buttonTextResId = R.string.enter_email_button,
		enforcePasswordCharacterLimit = false
	),
	/**
	 * Shares INPUT_EMAIL's button text, but takes its header and subheader from the login strings.
	 */
	INPUT_EMAIL_LOGIN_ONLY(
		headerTextResId = R.string.log_in,
		subheaderTextResId = R.string.log_in_subheader,
		buttonTextResId = R.string.enter_email_button,
		enforcePasswordCharacterLimit = false
	),
	INPUT_PASSWORD_LOGIN(
		headerTextResId = R.string.log_in,
		subheaderTextResId = R.string.log_in_subheader,
		buttonTextResId = R.string.log_in,
		enforcePasswordCharacterLimit = false
	),
	INPUT_PASSWORD_SIGNUP(
		headerTextResId = R.string.sign_up,
		subheaderTextResId = R.string.sign_up_subheader,
		buttonTextResId = R.string.sign_up,
		enforcePasswordCharacterLimit = true
	)
}
