/*
 * Presents a change-password form inside a GenericActivity: two text fields validated as the user
 * types, and an IconButton that submits both passwords to the network client. Per-field watchers
 * set error messages, then a shared watcher enables the button only when both fields are filled
 * and have no error. The Done or Enter key and the button both call changePassword, which submits
 * only while the button is enabled. On success, when a credential manager exists and the flipboard
 * account has a username, the stored credential is replaced with the new password before the
 * activity finishes; otherwise it finishes at once.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.content.Intent
import android.text.Editable
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import app.AppResources.ColorRes
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.AppResources.StringRes
import app.util.DisplayUtil
import app.events.AdSubscriber
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.google.android.material.textfield.TextInputLayout
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.auth.CredentialManager
import flipboard.service.auth.GoogleSignInHandler

class ChangePasswordController(private val activity: FlipboardActivity) : GenericActivity.Presenter {

    private val title: String = activity.getString(StringRes.changePassword)
    @SuppressLint("InflateParams")
    override val contentView: View = LayoutInflater.from(activity).inflate(LayoutRes.updatePassword, null)
    private val existingPasswordLayout: TextInputLayout = contentView.findViewById(IdRes.passwordExistingInputLayout)
    private val existingPasswordEditText: EditText = contentView.findViewById(IdRes.updatePasswordExisting)
    private val newPasswordLayout: TextInputLayout = contentView.findViewById(IdRes.passwordNewInputLayout)
    private val newPasswordEditText: EditText = contentView.findViewById(IdRes.updatePasswordNew)
    private val updateButton: IconButton = contentView.findViewById(IdRes.updatePasswordButton)
    private val disabledTintColor: Int = activity.getColorCompat(ColorRes.disabledTint)
    private val enabledTintColor: Int = activity.getColorCompat(ColorRes.enabledTint)
    private val enabledTextColor: Int = activity.getColorCompat(ColorRes.enabledText)
    private val disabledTextColor: Int = activity.getColorCompat(ColorRes.disabledText)
    /**
     * Null when Google sign-in is unavailable, in which case a successful change skips the
     * credential update.
     */
    private val socialLogin: CredentialManager? = if (GoogleSignInHandler.isAvailable(activity)) CredentialManager(activity) else null

    init {
        val reasonRequiredMessage = activity.getString(StringRes.accountReasonRequired)
        // Formatted once with the configured minimum, while the length check below reads the
        // config again on every change.
        val passwordLengthMessage = activity.getString(StringRes.passwordMinLength, ConfigLoader.getConfig().passwordMinLength)
        existingPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val existingPassword = s.toString()
                // The existing password is only checked for blankness; the length rule applies to
                // the new one alone.
                existingPasswordLayout.error = if (existingPassword.isBlank()) reasonRequiredMessage else null
            }
        })
        newPasswordEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val newPassword = s.toString()
                // Example with a minimum of 8: "   " gets the required message, "abc" the length
                // message, and "abcdefgh" no error.
                newPasswordLayout.error = when {
                    newPassword.isBlank() -> reasonRequiredMessage
                    newPassword.length < ConfigLoader.getConfig().passwordMinLength -> passwordLengthMessage
                    else -> null
                }
            }
        })
        // Added after the per-field watchers, so on each change it reads the errors they have just
        // set.
        object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                val isEnabled = existingPasswordEditText.text.isNotBlank() &&
                        newPasswordEditText.text.isNotBlank()
                        && existingPasswordLayout.error == null
                        && newPasswordLayout.error == null
                enableUpdateButton(isEnabled)
            }
        }.apply {
            existingPasswordEditText.addTextChangedListener(this)
            newPasswordEditText.addTextChangedListener(this)
        }
        // Fields never edited carry no error, so this can be true with empty input; changePassword
        // then still refuses because the button starts disabled. Returning true consumes the
        // editor action only when a submit is attempted.
        TextView.OnEditorActionListener { _, actionId, event ->
            val isEnabled = (actionId == EditorInfo.IME_ACTION_DONE ||
                    event != null
                    && event.keyCode == KeyEvent.KEYCODE_ENTER)
                    && existingPasswordLayout.error == null
                    && newPasswordLayout.error == null
            if (isEnabled) {
                changePassword()
            }
            isEnabled
        }.apply {
            existingPasswordEditText.setOnEditorActionListener(this)
            newPasswordEditText.setOnEditorActionListener(this)
        }
        updateButton.setOnClickListener { changePassword() }
        // Both fields start empty, so the button starts disabled until the shared watcher enables
        // it.
        enableUpdateButton(false)
    }

    private fun changePassword() {
        // The button state is the one gate shared by the click and keyboard paths, so a disabled
        // button blocks every submit.
        if (updateButton.isEnabled && updateButton.isClickable) {
            updateButton.showLoading(activity.getString(StringRes.updatingPassword))
            // Read once before the request so the credential saved later matches the password that
            // was sent.
            val newPassword = newPasswordEditText.text.toString()
            FlipboardManager.instance.flapClient.network
                    .changePassword(existingPasswordEditText.text.toString(), newPassword)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext {
                        if (it.success) {
                            DisplayUtil.hideSoftKeyboard(activity)
                            val account = FlipboardManager.instance.user.findAccount("flipboard")
                            // Without a username or a credential manager there is no stored
                            // credential to replace, so the activity finishes right away.
                            if (account?.username == null || socialLogin == null) {
                                activity.finish()
                            } else {
                                // The old credential is deleted first; the callback flag chooses
                                // the username or the service email as the id for the new one, and
                                // finish runs only from saveCredential's callback.
                                socialLogin.deleteCredential(account.username!!) { isUsername ->
                                    val user = (if (isUsername) account.username else account.userService.email).orEmpty()
                                    socialLogin.saveCredential(activity, user, newPassword, 129) {
                                        activity.finish()
                                    }
                                }
                            }
                        } else {
                            // A missing connection takes precedence over the server's message, and
                            // a blank server message falls back to a generic error string.
                            val errorMessage =
                                    when {
                                        !FlipboardManager.instance.ioClient.hasConnection() -> activity.getString(StringRes.notLoggedIn)
                                        it.errormessage.isNullOrBlank() -> activity.getString(StringRes.unknownError)
                                        else -> it.errormessage
                                    }
                            activity.messageHelper.showError(errorMessage)
                            // Loading is cleared only on failure or error; on success the activity
                            // finishes instead.
                            updateButton.hideLoading()
                        }
                    }
                    .doOnError { updateButton.hideLoading() }
                    .subscribe(AdSubscriber())
        }
    }

    /**
     * Keeps the enabled flag and the colours in step, since changePassword reads isEnabled to
     * decide whether to submit.
     */
    private fun enableUpdateButton(enabled: Boolean) {
        updateButton.isEnabled = enabled
        if (enabled) {
            updateButton.setTextColor(enabledTextColor)
            updateButton.setBackgroundTintColor(enabledTintColor)
        } else {
            updateButton.setTextColor(disabledTextColor)
            updateButton.setBackgroundTintColor(disabledTintColor)
        }
    }

    override fun getTitle(): String = title

    override fun getPageID(): String = "update_password"

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Forwarded to the credential manager when one exists, and ignored otherwise.
        socialLogin?.handleActivityResult(requestCode, resultCode, data)
    }
}
