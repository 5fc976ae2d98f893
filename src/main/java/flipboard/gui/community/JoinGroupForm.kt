/*
 * Builds a form that asks for a full name, a bio and an avatar before joining a community section,
 * filled in from the user's "flipboard" account. A shared text watcher and the avatar picker's
 * callback both run updateJoinButton, which enables joining only when all three are present.
 * Submitting first saves the profile; only when that completes are the new values written into the
 * local account and joinCommunityGroup called, and joinSuccess runs when the join emits. Each
 * stage logs usage events and shows a message when it fails.
 */
package flipboard.gui.community

import android.text.Editable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.activities.FlipboardActivity
import flipboard.gui.AvatarPicker
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.util.bindTo
import app.resources.R
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.events.AdSubscriber
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * joinSuccess runs on the main thread for each item the join call emits.
 */
class JoinGroupForm(
    private val activity: FlipboardActivity,
    private val section: Section,
    navFrom: String,
    private val joinSuccess: () -> Unit
) {
    val contentView: View
    private val titleView: TextView
    private val descriptionView: TextView
    private val avatarView: ImageView
    private val fullNameInput: FLEditText
    private val bioInput: FLEditText
    private val joinButton: IconButton
    private val avatarPicker: AvatarPicker
    /**
     * Both length limits are read from resources once, when the form is built.
     */
    private val nameMaxLength = activity.resources.getInteger(R.integer.event_intro_text_limit_length)
    private val bioMaxLength = activity.resources.getInteger(R.integer.bio_max_length)

    init {
        contentView = LayoutInflater.from(activity).inflate(R.layout.community_group_join_view, null)
        titleView = contentView.findViewById(R.id.community_group_join_title)
        descriptionView = contentView.findViewById(R.id.community_group_join_description)
        avatarView = contentView.findViewById(R.id.community_group_join_avatar)
        fullNameInput = contentView.findViewById(R.id.community_group_join_full_name)
        bioInput = contentView.findViewById(R.id.community_group_join_bio)
        joinButton = contentView.findViewById(R.id.community_group_join_button)
        // The callback re-checks the button after an avatar is picked, since the avatar is one of
        // the three required parts.
        avatarPicker = AvatarPicker(activity, avatarView, { updateJoinButton() })

        titleView.text = StringFormatter.format(activity.resources.getString(R.string.stream_overlay_button_join_format), section.displayTitle)
        descriptionView.text = StringFormatter.format(activity.resources.getString(R.string.profile_introduction), section.displayTitle)

        val textWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                updateJoinButton()
            }
        }
        // With no such account, both inputs are set to null text and start empty.
        val account = FlipboardManager.instance.user.findAccount("flipboard")
        // Text is set before the watcher is added, so the prefill does not fire it; the explicit
        // updateJoinButton call further down sets the first state.
        fullNameInput.setText(account?.name)
        fullNameInput.addTextChangedListener(textWatcher)
        // The input is trimmed before both checks, and errorMessage is set before returning false;
        // e.g. with a limit of 20, "  Ann  " trims to 3 and passes, while 21 characters after
        // trimming fail with the limit warning.
        fullNameInput.setValidator(object : METValidator("") {
            override fun isValid(charSequence: CharSequence, hasFocus: Boolean): Boolean {
                return when {
                    charSequence.trim().isEmpty() -> {
                        errorMessage = activity.resources.getString(R.string.profile_introduction_missing)
                        false
                    }
                    charSequence.trim().length > nameMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.event_intro_text_limit_warning)
                        false
                    }
                    else -> true
                }
            }
        })
        bioInput.setText(account?.userService?.description)
        bioInput.addTextChangedListener(textWatcher)
        // Same two rules as the name, checked against bioMaxLength and showing the same two
        // messages.
        bioInput.setValidator(object : METValidator("") {
            override fun isValid(charSequence: CharSequence, hasFocus: Boolean): Boolean {
                return when {
                    charSequence.trim().isEmpty() -> {
                        errorMessage = activity.resources.getString(R.string.profile_introduction_missing)
                        false
                    }
                    charSequence.trim().length > bioMaxLength -> {
                        errorMessage = activity.resources.getString(R.string.event_intro_text_limit_warning)
                        false
                    }
                    else -> true
                }
            }
        })
        updateJoinButton()
        joinButton.setOnClickListener { submitJoin(navFrom) }
    }

    private fun updateJoinButton() {
        // Only presence is checked here: non-blank name and bio and a non-null avatar URL; the
        // length limits are applied only by the validators.
        val isFormFilled = fullNameInput.text?.isNotBlank() == true &&
                bioInput.text?.isNotBlank() == true &&
                avatarPicker.avatarUrl != null
        // While the form is incomplete the button is disabled and shown in the muted colour.
        val buttonColor = if (isFormFilled) R.color.white else R.color.purple_d2de5f
        joinButton.setTextColor(activity.getColorCompat(buttonColor))
        joinButton.isEnabled = isFormFilled
    }

    private fun submitJoin(navFrom: String) {
        val flipboardManager = FlipboardManager.instance
        // Without a "flipboard" account the click does nothing: no loading state and no request.
        val account: Account? = flipboardManager.user.findAccount("flipboard")
        account?.let {
            // Trimmed values are sent; a null editor text gives null.
            val fullName = fullNameInput.text?.trim()?.toString()
            val bio = bioInput.text?.trim()?.toString()
            val avatarUrl = avatarPicker.avatarUrl
            // The loading state is cleared in the join call's doFinally, or in the profile call's
            // doOnError if saving fails.
            joinButton.showLoading(activity.resources.getString(R.string.started_following_toast_title_format))
            // The profile is saved first; the group is joined once that succeeds
            flipboardManager.updateProfile(fullName, avatarUrl, bio, account.getUserId())
                .observeOnMainThread()
                .bindTo(activity)
                .doOnComplete {
                    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general).apply {
                        set(CommonEventData.type, section.feedType)
                        set(CommonEventData.method, "save_profile")
                        set(CommonEventData.section_id, section.remoteId)
                        set(CommonEventData.nav_from, "complete_profile_modal")
                        submit()
                    }
                    // The local account is changed only after the server has accepted the profile.
                    account.name = fullName
                    account.userService?.description = bio
                    account.setAvatarUrl(avatarUrl)
                    // 0 unless the join call emits; doFinally reports it, so errors and disposal
                    // log 0.
                    var success = 0
                    // The join runs on the io scheduler and is observed on the main thread, since
                    // its handlers touch the button and call joinSuccess.
                    flipboardManager.flapClient.network.joinCommunityGroup(section.meta.joinTarget)
                        .subscribeOn(Schedulers.io())
                        .bindTo(activity)
                        .observeOnMainThread()
                        .doOnNext {
                            joinSuccess.invoke()
                            success = 1
                        }
                        .doOnError { activity.messageHelper.showInfo(activity.resources.getString(R.string.section_unsubscribe_toast_error)) }
                        .doFinally {
                            // In doFinally so the spinner clears on success, error or disposal
                            // alike.
                            joinButton.hideLoading()
                            UsageEvent.create(UsageEvent.EventAction.join_group, UsageEvent.EventCategory.social).apply {
                                set(CommonEventData.type, section.feedType)
                                set(CommonEventData.section_id, section.remoteId)
                                set(CommonEventData.success, success)
                                set(CommonEventData.nav_from, navFrom)
                                submit()
                            }
                        }
                        .subscribe(AdSubscriber())
                }
                .doOnError {
                    // A failed profile save means the join is never tried; loading is cleared and
                    // the sign-in error message is shown.
                    joinButton.hideLoading()
                    activity.messageHelper.showInfo(activity.resources.getString(R.string.sign_in_error_toast_title))
                }
                .subscribe(AdSubscriber())
        }
    }
}
