/*
 * Lets the signed-in user edit the name, username, bio, avatar and profile privacy of their
 * "flipboard" account. onCreate fills the fields from that account, or finishes at once if there
 * is none. It wires every edit to updateSaveButtonState, which enables saving only while all three
 * fields validate. saveProfile sends the details and, on success, writes them into the local
 * account, broadcasts them and finishes with RESULT_OK; on failure it shows an error. Flipping the
 * privacy switch opens a confirmation dialog. Cancelling or a failed request flips the switch
 * back, and confirmPrivacyChange ignores that flip because the value then matches privateProfile
 * again.
 */
package flipboard.activities

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.events.AdSubscriber
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import com.rengwuxian.materialedittext.MaterialEditText
import com.rengwuxian.materialedittext.validation.METValidator
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import flipboard.gui.AvatarPicker
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindInt
import flipboard.gui.bindView
import flipboard.gui.dialog.ProgressDialog
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.UserProfileUpdated
import flipboard.service.UserSession
import flipboard.service.isCurrentTouchActive
import flipboard.service.resolveNonFlipUrl
import flipboard.service.updateAccountDetails
import flipboard.util.FlipUtil
import flipboard.util.NavigationUtil
import flipboard.util.bindToActivity

class UpdateAccountActivity : FlipboardActivity() {

    private val nameEditText: MaterialEditText by bindView(R.id.update_account_name)

    private val usernameEditText: UsernameEditText by bindView(R.id.update_account_username)

    private val bioEditText: MaterialEditText by bindView(R.id.update_account_bio)

    private val privateToggleContainer: View by bindView(R.id.update_account_private_toggle_container)

    private val privateToggleSwitch: CompoundButton by bindView(R.id.update_account_private_toggle_switch)

    private val changePasswordButton: TextView by bindView(R.id.update_account_change_password)

    private val actionBarButton: TextView by bindView(R.id.update_account_action_bar_button)

    /**
     * Both limits come from integer resources rather than being fixed in code.
     */
    private val usernameMaxLength: Int by bindInt(R.integer.username_max_length)

    private val bioMaxLength: Int by bindInt(R.integer.bio_max_length)

    /**
     * Assigned in onCreate only after the account is known to exist.
     */
    private lateinit var avatarChooserComponent: AvatarPicker

    override val screenName = "account_update"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The base activity may already have finished itself
        if (isFinishing) {
            return
        }

        setContentView(R.layout.update_account)
        // The listener is attached before setChecked is called below. That initial setChecked
        // therefore also reaches confirmPrivacyChange, which returns without a dialog because the
        // value equals privateProfile.
        privateToggleSwitch.setOnCheckedChangeListener { _, isChecked -> confirmPrivacyChange(isChecked) }
        changePasswordButton.setOnClickListener { GenericActivity.intents.openForResult(this, 0) }
        actionBarButton.setOnClickListener { saveProfile() }
        // Tapping anywhere on the row toggles the switch, which runs the same change listener as
        // touching the switch itself.
        privateToggleContainer.setOnClickListener { privateToggleSwitch.toggle() }

        val flip = FlipboardManager.instance
        val account = flip.user.findAccount("flipboard")
        // Without a "flipboard" account there is nothing to edit. The activity finishes, sends a
        // user sync broadcast, and returns before any field is filled or the avatar picker is
        // created.
        if (account == null) {
            finish()
            FlipUtil.broadcastUserSync(null, null, "flipboard", true)
            return
        }

        avatarChooserComponent = AvatarPicker(this, findViewById<ImageView>(R.id.update_account_avatar))

        nameEditText.setText(account.name)
        nameEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        // The name must be non-empty and no longer than usernameMaxLength; the message set in errorMessage is
        // shown when validation fails.
        nameEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, showError: Boolean): Boolean {
                return when {
                    text.isEmpty() -> {
                        errorMessage = getString(R.string.username_required)
                        false
                    }
                    // For example, a name one character longer than usernameMaxLength fails here
                    // with the too-long message.
                    text.length > usernameMaxLength -> {
                        errorMessage = getString(R.string.username_too_long)
                        false
                    }
                    else -> true
                }
            }
        })

        usernameEditText.setText(account.username)
        // The username field reports its own validity changes, and isValid is read in
        // updateSaveButtonState.
        usernameEditText.onStateChanged = { updateSaveButtonState() }

        bioEditText.setText(account.userService.description)
        bioEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateSaveButtonState()
            }
        })
        bioEditText.addValidator(object : METValidator("") {
            override fun isValid(text: CharSequence, showError: Boolean): Boolean {
                // An empty bio is allowed; only the upper length limit is checked.
                return text.length <= bioMaxLength
            }
        })

        privateToggleSwitch.setChecked(flip.user.privateProfile)

        findViewById<View>(R.id.update_account_help).setOnClickListener { NavigationUtil.openUrl(this, null, flip.resolveNonFlipUrl(ConfigLoader.getConfig().accountHelpURLString), "profile") }
    }

    internal fun updateSaveButtonState() {
        // Because && short-circuits, once one field fails the later fields are not validated in
        // this call.
        val valid = nameEditText.validate() && usernameEditText.isValid() && bioEditText.validate()
        actionBarButton.isEnabled = valid
        actionBarButton.setTextColor(this.getColorCompat(if (valid) R.color.enabled_text else R.color.disabled_text))
    }

    private fun saveProfile() {
        val flip = FlipboardManager.instance
        if (flip.isCurrentTouchActive) {
            return
        }
        // The trimmed values are both sent to the server and written into the local account, so "
        // Ann " is stored as "Ann".
        val name = nameEditText.text.toString().trim()
        val bio = bioEditText.text.toString().trim()
        val handle = usernameEditText.text.toString().trim()
        val avatarUrl = avatarChooserComponent.avatarUrl

        val progressDialog = ProgressDialog(this@UpdateAccountActivity, R.string.saving_profile)
        // Cancelling only hides the dialog. The request keeps running, and its success handler can
        // still finish the activity.
        progressDialog.setOnCancelListener { dismissDialogSafely(it) }
        showDialogSafely(progressDialog)
        val observable = flip.updateAccountDetails(name, avatarUrl, bio, handle).observeOnMainThread()
                .doOnNext {
                    // Update current user
                    val account = flip.user.findAccount("flipboard")
                    // The local copy is updated only if the account is still present. The
                    // UserProfileUpdated event then lets other listeners pick up the new details.
                    if (account != null) {
                        account.userService.screenname = handle
                        account.name = name
                        account.userService.description = bio
                        account.userService.profileImageUrl = avatarUrl
                        UserSession.eventBus.emit(UserProfileUpdated(flip.user))
                    }
                    // Finish activity
                    dismissDialogSafely(progressDialog)
                    val intent = Intent("flipboard.app.broadcast.SYNC_USER_UPDATE")
                    intent.putExtra("name", name)
                    intent.putExtra("profile", avatarUrl)
                    // Only receivers holding the given permission string get the broadcast. The
                    // same intent, with its name and profile extras, is returned as the activity
                    // result.
                    flip.appContext.sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER")
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                    onAfterBackPressed()
                }
                .doOnError {
                    dismissDialogSafely(progressDialog)
                    val error: String
                    // With no connection the message is profile_save_error; any other failure
                    // shows profile_save_error_title.
                    if (!flip.ioClient.hasConnection()) {
                        error = getString(R.string.profile_save_error)
                    } else {
                        error = getString(R.string.profile_save_error_title)
                    }
                    messageHelper.showError(error)
                }
        // All handling happens in doOnNext and doOnError. The error callback passed here only
        // consumes the error, and bindToActivity ties the subscription to this activity.
        observable.bindToActivity(this).subscribe({ }, { })
    }

    private fun confirmPrivacyChange(isChecked: Boolean) {
        val flip = FlipboardManager.instance
        // An unchanged value opens no dialog. This is what keeps the programmatic setChecked and
        // the switch reversals below from prompting again.
        if (flip.user.privateProfile == isChecked) {
            return
        }

        // Title, message and confirm label are all picked by direction: the private strings when
        // turning privacy on, the public ones when turning it off.
        val title = if (isChecked) R.string.make_private_title else R.string.make_public_title
        val message = if (isChecked) R.string.make_private_message else R.string.make_public_message
        val positiveButton = if (isChecked) R.string.make_private_confirm else R.string.make_public_confirm
        MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveButton, PrivacyConfirmListener(title, message, positiveButton, isChecked))
                .setNegativeButton(R.string.cancel) { _, _ -> privateToggleSwitch.toggle() }
                .setOnCancelListener { privateToggleSwitch.toggle() }
                .show()
    }

    /**
     * Only checked, the requested privacy state, is kept for the request.
     */
    private inner class PrivacyConfirmListener(title: Int, message: Int, confirm: Int, private val checked: Boolean) : DialogInterface.OnClickListener {

        override fun onClick(di: DialogInterface, i: Int) {
            // The row and switch stay disabled while the request runs, so no second change can
            // start before PrivacyCompleteAction re-enables them.
            privateToggleContainer.isEnabled = false
            privateToggleSwitch.isEnabled = false
            val flip = FlipboardManager.instance
            // The request runs on the IO scheduler, and its callbacks return to the main thread
            // because they touch views.
            flip.flapClient.network.updateUserProfilePrivacy(checked).subscribeOnIo().observeOnMainThread()
                    .doOnNext(ProfileUpdateConsumer)
                    .doOnError(PrivacyErrorHandler())
                    .doFinally(PrivacyCompleteAction())
                    .subscribe(AdSubscriber())
        }

        inner class PrivacyErrorHandler : Consumer<Throwable> {
            override fun accept(throwable: Throwable) {
                // Flipping the switch back also calls confirmPrivacyChange. If privateProfile
                // still holds the old value, that call returns early and no new dialog opens.
                privateToggleSwitch.toggle()
                messageHelper.showError(getString(R.string.privacy_change_error))
            }
        }

        inner class PrivacyCompleteAction : Action {
            override fun run() {
                // doFinally runs after both success and error, so the controls are re-enabled in
                // either case.
                privateToggleContainer.isEnabled = true
                privateToggleSwitch.isEnabled = true
            }
        }
    }
}
