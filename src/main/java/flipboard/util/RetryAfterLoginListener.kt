/*
 * Login result handler for ServiceLoginDialogAction. After a successful login, it opens the share
 * options again for the same item, section and origin.
 */
package flipboard.util

import android.content.Intent
import flipboard.activities.FlipboardActivity

internal class RetryAfterLoginListener constructor(
        private val outer: ServiceLoginDialogAction) : FlipboardActivity.ActivityResultListener {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            SocialActions.showShareOptions(outer.activity, outer.section, outer.item, outer.origin)
        }
    }
}
