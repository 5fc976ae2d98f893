/*
 * Shows a follow or following state for one Section in a ViewFlipper, which shows child 1 while
 * following and child 0 otherwise, and turns taps on its two inner buttons into follow or unfollow
 * requests. setFollowing picks exactly one path: hand off to an external callback, open a
 * briefing, run account login, prompt for login, refuse the unfollow because of the section limit,
 * follow at once, or ask for unfollow confirmation. When no external callback is set, the flipper
 * is read from section.isFollowing in setSection, on attach, and on each matching
 * SectionUpdateTask from the UserSession event bus. setRequireAccount and setInverted only restyle
 * the inner button.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.fragment.app.DialogFragment
import app.AppResources
import app.util.ColorUtils
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.observeOnMainThread
import com.google.android.material.snackbar.Snackbar
import flipboard.activities.AccountLoginActivity
import flipboard.activities.ConnectListItem
import flipboard.activities.TextItem
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.model.Ad
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionUpdateTask
import flipboard.service.UserSession
import flipboard.util.AccountSignInHelper
import flipboard.util.BriefingLauncher
import flipboard.util.FlipUtil
import flipboard.util.bindToView
import flipboard.util.findActivity

/**
 * A stylizable follow button.
 */
class FollowButton : FrameLayout {

    /**
     * These delegated lookups resolve ids inside the inflated layout, so they are only touched
     * after each constructor has called inflate.
     */
    private val followButton: TextView by bindViewFromView(AppResources.IdRes.follow_button)
    private val followingButton: FLChameleonImageView by bindViewFromView(AppResources.IdRes.following_button)
    private val followingButtonFlipper: ViewFlipper by bindViewFromView(AppResources.IdRes.following_button_flipper)
    /**
     * Null until setSection runs; until then setFollowing returns without doing anything.
     */
    private var section: Section? = null
    internal var onClickListener: View.OnClickListener? = null
    /**
     * Passed along with the follow and unfollow calls together with the section's ad metrics.
     */
    var ad: Ad? = null
    private var requireAccount = false
    /**
     * When non-null, this callback owns follow handling. The flipper then shows the requested
     * state directly and stops tracking section.isFollowing.
     */
    private var onFollowButtonClicked: ((Section, Boolean) -> Unit)? = null
    /**
     * Used only by the plain follow path, as an argument to followSectionAsync.
     */
    private var feedId: String? = null
    /**
     * Source label passed to the follow, unfollow, briefing and login calls.
     */
    var from = "follow_button"

    /**
     * Inflates the layout into this frame, wires the follow and unfollow listeners on the inner
     * buttons, and loads the flip animations from the app context.
     */
    constructor(context: Context) : super(context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(AppResources.LayoutRes.follow_button_layout, this, true)
        followButton.setOnClickListener(FollowClickListener(this))
        followingButton.setOnClickListener(UnfollowClickListener(this))
        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.flip_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.flip_out))
    }

    /**
     * Same setup as the one-argument constructor, used for inflation from XML.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(AppResources.LayoutRes.follow_button_layout, this, true)
        followButton.setOnClickListener(FollowClickListener(this))
        followingButton.setOnClickListener(UnfollowClickListener(this))
        followingButtonFlipper.setInAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.flip_in))
        followingButtonFlipper.setOutAnimation(AnimationUtils.loadAnimation(FlipboardManager.instance.appContext, AppResources.AnimRes.flip_out))
    }

    /**
     * Syncs the flipper at once unless an external callback owns its state.
     */
    fun setSection(section: Section) {
        this.section = section
        if (onFollowButtonClicked == null) {
            followingButtonFlipper.showFollowingState(section.isFollowing)
        }
    }

    /**
     * Login state is read only at call time. The width depends on login alone, while the lock icon
     * and sign-in text need both a logged-out user and requireAccount.
     */
    fun setRequireAccount(requireAccount: Boolean) {
        this.requireAccount = requireAccount
        val lp = followButton.getLayoutParams()
        lp.width = if (FlipboardManager.instance.user.isNotLoggedIn) {
            resources.getDimensionPixelOffset(AppResources.ResIds.follow_button_width)
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }

        if (FlipboardManager.instance.user.isNotLoggedIn && requireAccount) {
            val lockDrawable = findActivity().getDrawableCompat(AppResources.DrawableResIds.lock_icon)
            lockDrawable.colorFilter = ColorUtils.resolveColorFilter(context, AppResources.ColorRes.lock_icon_tint)
            // Shrinks the icon to 65 percent, truncating; for example a 24 px intrinsic size gives
            // 15 px, since 15.6 becomes 15.
            lockDrawable.setBounds(0, 0, (lockDrawable.intrinsicWidth * 0.65).toInt(), (lockDrawable.intrinsicHeight * 0.65).toInt())
            followButton.setCompoundDrawables(lockDrawable, null, null, null)
            followButton.setText(AppResources.StringRes.sign_in_to_follow)
        } else {
            followButton.setCompoundDrawables(null, null, null, null)
            followButton.setText(AppResources.StringRes.follow)
        }
    }

    /**
     * Passing non-null switches to callback mode, and passing null switches back to tracking
     * section.isFollowing.
     */
    fun setOnFollowButtonClicked(onFollowButtonClicked: ((Section, Boolean) -> Unit)?) {
        this.onFollowButtonClicked = onFollowButtonClicked
    }

    fun setFeedId(feedId: String) {
        this.feedId = feedId
    }

    /**
     * Cancel does nothing; only the positive button unsubscribes, sending the unfollow ad metrics,
     * and then shows a snackbar.
     */
    private fun showUnfollowConfirmation(section: Section) {
        val fragment = AlertDialogFragment()
        fragment.setTitle(AppResources.StringRes.unfollow_confirm_title)
        fragment.setMessage(StringFormatter.format(resources.getString(AppResources.StringRes.unfollow_confirm_message_format), section.displayTitle))
        fragment.setPositiveButton(AppResources.StringRes.unfollow)
        fragment.setNegativeButton(AppResources.StringRes.cancel)
        fragment.setListener(object : ActionDialogFragment() {
            override fun onPositive(dialog: DialogFragment) {
                FlipboardManager.instance.user.unsubscribeSection(section, true, from, section.adMetrics?.unfollow, ad)
                FlipUtil.showSnackbar(this@FollowButton, this@FollowButton.context, AppResources.StringRes.unfollowed_message, Snackbar.LENGTH_SHORT)
            }
        })
        fragment.show(findActivity(), "unfollow_confirmation")
    }

    /**
     * Lets code in the same module trigger the private follow logic.
     */
    internal fun setFollowingFor(follow: Boolean) = setFollowing(follow)

    /**
     * Branches are tested in order and the first match wins. For example, an unfollow with the TOC
     * loaded and 2 sections hits the limit message, while a follow of a profile by a logged-out
     * user with requireAccount false gets the login prompt.
     */
    private fun setFollowing(follow: Boolean) {
        val currentSection = section ?: return
        // Callback mode makes no user-service calls here and flips the view straight to the
        // requested state.
        if (onFollowButtonClicked != null) {
            onFollowButtonClicked!!.invoke(currentSection, follow)
            followingButtonFlipper.showFollowingState(follow)
            return
        }

        // When sync is deferred, a required-account follow opens the section through the briefing
        // instead of following it.
        if (follow && requireAccount && FlipboardManager.instance.user.shouldDeferSync()) {
            BriefingLauncher.openSectionLink(findActivity(), currentSection.toValidSectionLink(), false, from, briefingReferringTrigger = "briefing_plus_follow")
        } else if (follow && AccountSignInHelper.isAccountSetupPending() && requireAccount) {
            // A successful login reruns the whole branch selection with the same follow value.
            AccountLoginActivity.startForResultFrom(findActivity(), from, ConnectListItem(currentSection.displayTitle)) { loginResult ->
                if (loginResult.success) {
                    setFollowing(follow)
                }
            }
        } else if (currentSection.isProfile && FlipboardManager.instance.user.isNotLoggedIn) {
            val fragment = AlertDialogFragment()
            fragment.setTitle(AppResources.StringRes.login_required_title)
            fragment.setMessage(AppResources.StringRes.login_required_message)
            fragment.setPositiveButton(AppResources.StringRes.log_in)
            fragment.setNegativeButton(AppResources.StringRes.cancel)
            fragment.setListener(LoginPromptListener(currentSection, follow))
            fragment.show(findActivity().supportFragmentManager, "login")
        } else if (!follow && currentSection.tocLoaded && FlipboardManager.instance.user.sections.size <= 2) {
            findActivity().messageHelper.showInfo(context.getString(AppResources.StringRes.section_limit_message))
        } else if (follow) {
            // The snackbar shows without waiting for the async follow. The flipper is not changed
            // here, so it updates when isFollowing is read again, for example through a matching
            // SectionUpdateTask.
            FlipboardManager.instance.user.followSectionAsync(currentSection, true, true, from, currentSection.adMetrics?.follow, ad, feedId)
            FlipUtil.showSnackbarText(this, StringFormatter.format(context.getString(AppResources.StringRes.followed_message_format), currentSection.displayTitle), Snackbar.LENGTH_SHORT)
        } else {
            // onUnfollowRequested runs as soon as the dialog is shown, before the user confirms or
            // cancels.
            showUnfollowConfirmation(currentSection)
            FlipboardManager.instance.user.onUnfollowRequested(currentSection)
        }
    }

    /**
     * Centres the following icon, or pins it to the end while keeping it vertically centred.
     */
    fun setFollowingAlignment(shouldCenter: Boolean) {
        val followLp = followingButton.layoutParams as FrameLayout.LayoutParams
        followLp.gravity = if (shouldCenter) Gravity.CENTER else Gravity.CENTER_VERTICAL or Gravity.END
        followingButton.setLayoutParams(followLp)
    }

    /**
     * Changes displayedChild only when it differs, so the flip-in and flip-out animations don't
     * replay for an unchanged state.
     */
    fun ViewFlipper.showFollowingState(isFollowing: Boolean) {
        if (isFollowing && displayedChild != 1) {
            displayedChild = 1
        } else if (!isFollowing && displayedChild != 0) {
            displayedChild = 0
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // ensure that the follow button UI reflects the current following state
        val section = section
        // Catches changes to isFollowing made while the view was detached.
        if (section != null && onFollowButtonClicked == null) {
            followingButtonFlipper.showFollowingState(section.isFollowing)
        }

        // Layout previews skip the event-bus subscription.
        if (isInEditMode) return

        // Each attach adds one subscription, which bindToView ties to this view. Events are
        // narrowed to SectionUpdateTask and handled on the main thread.
        UserSession.eventBus
                .observable
                .filter { it is SectionUpdateTask }
                .map { it as SectionUpdateTask }
                .bindToView(this)
                .observeOnMainThread()
                .doOnNext { changed ->
                    val changedSection = changed.section
                    // Matching is by remote id, so an update from a different Section instance for
                    // the same feed still refreshes the button, using that instance's isFollowing.
                    if (onFollowButtonClicked == null && this@FollowButton.section?.matchesRemoteId(changedSection.remoteId) == true) {
                        followingButtonFlipper.showFollowingState(changedSection.isFollowing)
                    }
                }
                .subscribe()
    }

    /**
     * Calling this directly doesn't update the inverted property; only the property setter keeps
     * both in step.
     */
    fun setInverted(inverted: Boolean) {
        if (inverted) {
            followButton.setBackgroundResource(AppResources.DrawableResIds.follow_button_background_inverted)
            followButton.setTextColor(context.getColorCompat(AppResources.ColorRes.follow_text_inverted))
            followingButton.setBackgroundResource(AppResources.DrawableResIds.following_button_background_inverted)
            followingButton.setDefaultColorResource(AppResources.ColorRes.following_icon_inverted)
        } else {
            followButton.setBackgroundResource(AppResources.DrawableResIds.follow_button_background)
            followButton.setTextColor(context.getColorCompat(AppResources.ColorRes.follow_text))
            followingButton.setBackgroundResource(AppResources.DrawableResIds.following_button_background)
            followingButton.setDefaultColorResource(AppResources.ColorRes.following_icon)
        }
    }

    /**
     * The listener is stored instead of registered on the frame, so it fires only from the two
     * inner buttons, just after their own follow handling (FollowClickListener, UnfollowClickListener).
     */
    override fun setOnClickListener(onClickListener: View.OnClickListener?) {
        this.onClickListener = onClickListener
    }

    /**
     * Only the positive button is handled: it starts login and, on success, reruns setFollowing
     * with the captured direction.
     */
    inner class LoginPromptListener internal constructor(private val section: Section, private val follow: Boolean) : ActionDialogFragment() {

        override fun onPositive(dialog: DialogFragment) {
            AccountLoginActivity.startForResultFrom(this@FollowButton.findActivity(), "follow_button", ConnectListItem(section.displayTitle)) { loginResult ->
                if (loginResult.success) {
                    setFollowing(follow)
                }
            }
        }
    }

    /** Whether the button is drawn for a dark background, in the inverted colours. */
    var inverted: Boolean = false
        /**
         * The renamed JVM setter avoids a clash with setInverted(Boolean), which would otherwise
         * have the same JVM signature.
         */
        @JvmName("changeInverted") set(value) {
            field = value
            setInverted(value)
        }
}
