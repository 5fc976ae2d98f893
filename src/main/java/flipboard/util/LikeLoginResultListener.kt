/*
 * Login result handler for LikeDialogAction. A successful login sends the like for the dialog's
 * original item. Any other result sets the item's liked flag to the opposite of wasLiked.
 */
package flipboard.util

import android.content.Intent
import flipboard.activities.FlipboardActivity

internal class LikeLoginResultListener constructor(private val outer: LikeDialogAction) : FlipboardActivity.ActivityResultListener {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            SocialActions.sendLikeAction(
                    outer.service, outer.originalItem, outer.wasLiked, outer.activity, outer.section, outer.navSource)
        } else {
            outer.item.setLiked(!outer.wasLiked)
        }
    }
}
