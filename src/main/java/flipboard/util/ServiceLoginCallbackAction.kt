/*
 * Dialog asking the user to log in to a service. A positive answer starts the service login screen
 * without opening a section afterwards. It also registers LoginResultCallback, which reports the
 * outcome to the observer.
 */
package flipboard.util

import android.content.Intent
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.ConfigService

class ServiceLoginCallbackAction constructor(
        private val activity: FlipboardActivity,
        val service: ConfigService,
        val observer: SocialActions.LoginObserver) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", service.id)
        intent.putExtra("viewSectionAfterSuccess", false)
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
        // Uses request code 0, not the 201 used by the like and share login dialogs.
        activity.startActivityForResultWithCallback(intent, 0, LoginResultCallback(this))
    }
}
