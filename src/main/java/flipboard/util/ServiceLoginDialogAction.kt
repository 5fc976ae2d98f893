/*
 * Dialog asking the user to log in to a service before sharing. A positive answer starts the
 * service login screen and registers RetryAfterLoginListener, which reopens the share options on
 * success. Activity, section, item and origin are public so that listener can read them.
 */
package flipboard.util

import android.content.Intent
import androidx.fragment.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.service.Section

class ServiceLoginDialogAction constructor(
        val activity: FlipboardActivity,
        private val service: ConfigService,
        val section: Section,
        val item: FeedItem,
        val origin: String) : ActionDialogFragment() {

    override fun onPositive(dialog: DialogFragment) {
        val intent = Intent(activity, ServiceLoginActivity::class.java)
        intent.putExtra("service", service.id)
        intent.putExtra("viewSectionAfterSuccess", false)
        intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSocialAction")
        activity.startActivityForResultWithCallback(intent, 201, RetryAfterLoginListener(this))
    }
}
