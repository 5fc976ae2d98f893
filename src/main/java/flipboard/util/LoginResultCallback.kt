/*
 * Login result handler for ServiceLoginCallbackAction. On RESULT_OK it tells the observer whether
 * the user now has an account for the service; other results notify no one.
 */
package flipboard.util

import android.content.Intent
import flipboard.activities.FlipboardActivity

internal class LoginResultCallback constructor(private val outer: ServiceLoginCallbackAction) : FlipboardActivity.ActivityResultListener {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            val authenticatedService = SocialActions.manager.user.findAccount(outer.service.id)
            outer.observer.loginComplete(authenticatedService != null, outer.service)
        }
    }
}
