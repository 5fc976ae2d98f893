package flipboard.gui.board

import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.core.content.FileProvider
import app.util.DisplayUtil
import core.res.R
import flipboard.activities.FlipboardActivity
import flipboard.util.SocialActions
import java.io.FileOutputStream

/** Makes the picture that goes with a magazine invite: what the inviting screen shows. */
object ShareImageHelper {
    /**
     * Saves a picture of [activity]'s screen, at most 600 px wide, as a JPEG in the cache and
     * returns a uri other apps may read; null when there is nothing to draw or no file.
     */
    fun createImageUri(activity: FlipboardActivity): Uri? {
        val view = activity.window?.decorView ?: return null
        if (view.width <= 0 || view.height <= 0) return null
        val scale = Math.min(1f, 600f / view.width)
        val bitmap = Bitmap.createBitmap((view.width * scale).toInt().coerceAtLeast(1), (view.height * scale).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            scale(scale, scale)
            view.draw(this)
        }
        val file = DisplayUtil.createCacheFile(activity, "share_images", "${System.currentTimeMillis()}.jpg")
        if (file == null) {
            bitmap.recycle()
            return null
        }
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        bitmap.recycle()
        return FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider_authority), file)
    }
}

/** The picture maker for magazine invites. */
val SocialActions.shareImageHelper: ShareImageHelper
    get() = ShareImageHelper

/**
 * Sends the invite to contribute to the magazine [remoteId] by email: [inviteUrl] is the invite's
 * link, [magazineUrl] the magazine's own, [uri] an optional picture to attach.
 */
fun SocialActions.shareMagazineInvite(activity: FlipboardActivity, accountName: String?, title: String, inviteUrl: String, magazineUrl: String, uri: Uri?, remoteId: String, authorUsername: String?, navFrom: String) =
    inviteContributor(activity, accountName.orEmpty(), title, inviteUrl, magazineUrl, uri, remoteId, authorUsername, navFrom)
