/*
 * Shows a full-screen magazine invite made of a background image, a cover holding the invite title
 * and author avatar, and a dialog whose buttons accept or decline. bind fills every view and then
 * adds the dialog as a child. onMeasure sizes the dialog before the cover so the cover gets the
 * height that is left, and onLayout stacks the cover and then the dialog over the background.
 * Accepting runs through showInviteDialog, which passes MagazineInviteManager's Boolean result to
 * onDismissed, while declining passes false.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import app.AppResources
import app.util.DisplayUtil
import app.util.StringFormatter
import flipboard.gui.section.MagazineInviteManager
import flipboard.model.Invite
import flipboard.service.ConfigSettingAccessor
import flipboard.service.Section
import flipboard.util.AccountSignInHelper
import flipboard.util.ImageManager
import flipboard.util.findActivity

class InviteView(context: Context) : BaseLayoutView(context) {

    private val coverView: View by bindView(AppResources.IdRes.invite_cover)
    private val backgroundImageView: FLMediaView by bindView(AppResources.IdRes.invite_background)
    private val titleTextView: TextView by bindView(AppResources.IdRes.invite_title)

    private val avatarImageView: FLMediaView by bindView(AppResources.IdRes.invite_avatar)
    private val authorTextView: TextView by bindView(AppResources.IdRes.invite_author)

    private val borderThicknessPx: Int by bindDimen(AppResources.ResIds.avatar_border_thickness)

    /**
     * The dialog is built when the view is constructed, from the activity that findActivity
     * returns, but it joins the layout only when bind calls addView.
     */
    private val dialog: TitleDescriptionActionView = TitleDescriptionActionView(findActivity())

    /**
     * Puts the primary button into its loading state, then clears that state inside acceptInvite's
     * callback before forwarding the callback's Boolean to onDismissed.
     */
    private fun showInviteDialog(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit) {
        dialog.actionButtonPrimary.showLoading(resources.getString(AppResources.StringRes.invite_progress))
        MagazineInviteManager.acceptInvite(findActivity(), section, invite) {
            dialog.actionButtonPrimary.hideLoading()
            onDismissed.invoke(it)
        }
    }

    init {
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.invite_view, this)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        with(BaseLayoutView) {
            val width = right - left
            var offsetTop = 0

            // The background fills the view behind the cover and the dialog.
            layoutChild(backgroundImageView, offsetTop, 0, width, Gravity.CENTER)
            // The value layoutChild returns is added to offsetTop, so the dialog starts directly
            // below the cover.
            offsetTop += layoutChild(coverView, offsetTop, 0, width, Gravity.CENTER_HORIZONTAL)
            layoutChild(dialog, offsetTop, 0, width, Gravity.CENTER_HORIZONTAL)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // The height comes from the screen height, whatever heightMeasureSpec asks for.
        val measuredHeight = DisplayUtil.getScreenHeight()
        setMeasuredDimension(measuredWidth, measuredHeight)

        measureView(backgroundImageView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY))
        // The dialog is measured before the cover and may take at most the screen height.
        measureView(dialog, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.AT_MOST))
        val offsetTop = BaseLayoutView.getMeasuredHeightWithMargins(dialog)
        // The dialog's height with margins is passed as the used height, so the cover fills the
        // rest. For example, a 2000 px screen and a 600 px dialog leave 1400 px for the cover.
        measureChildWithMargins(coverView, widthMeasureSpec, 0, View.MeasureSpec.makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY), offsetTop)
    }

    fun bind(section: Section, invite: Invite, onDismissed: (Boolean) -> Unit ) {
        titleTextView.text = invite.title
        ImageManager.createBuilder(context).loadUrl(ConfigSettingAccessor.getConfigSetting().getDefaultMagazineImageURLString()).into(backgroundImageView)

        // The avatar loads only when authorImage is non-null, and otherwise avatarImageView is
        // left as it was.
        if (invite.authorImage != null) {
            ImageManager.createBuilder(findActivity())
                .withBorder(borderThicknessPx, Color.WHITE)
                .loadImage(invite.authorImage).into(avatarImageView)
        }
        authorTextView.text = findActivity().getString(AppResources.StringRes.invite_author_format, invite.authorDisplayName)

        dialog.titleTextView.setText(AppResources.StringRes.invite_dialog_title)
        dialog.descriptionTextView.text = StringFormatter.format(findActivity().getString(AppResources.StringRes.invite_dialog_description_format), invite.authorDisplayName, invite.title)
        dialog.actionButtonPrimary.setText(AppResources.StringRes.invite_accept)
        dialog.actionButtonPrimary.visibility = View.VISIBLE
        dialog.actionButtonPrimary.setOnClickListener {
            // While account setup is pending, confirmInviteLogin runs first and its callback
            // starts the accept flow. Otherwise the accept flow starts at once.
            if (AccountSignInHelper.isAccountSetupPending()) {
                with (findActivity()) {
                    MagazineInviteManager.confirmInviteLogin(this, section, invite) { showInviteDialog(section, invite, onDismissed) }
                }
            } else {
                showInviteDialog(section, invite, onDismissed)
            }
        }
        dialog.actionButtonSecondary.visibility = View.VISIBLE
        dialog.actionButtonSecondary.setText(AppResources.StringRes.invite_dismiss)
        // Declining reports false at once, without calling MagazineInviteManager.
        dialog.actionButtonSecondary.setOnClickListener { onDismissed.invoke(false) }
        addView(dialog)
    }

}
