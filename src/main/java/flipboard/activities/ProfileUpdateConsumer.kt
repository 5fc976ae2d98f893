/*
 * Applies a profile-update response to the shared user. An unsuccessful response throws
 * IOException before anything changes; otherwise the private-profile flag is copied and the user
 * is saved.
 */
package flipboard.activities

import flipboard.model.UserInfo
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.functions.Consumer
import java.io.IOException
import flipboard.service.save

object ProfileUpdateConsumer: Consumer<UserInfo> {
	override fun accept(userInfo: UserInfo) {
		if (!userInfo.success) {
			throw IOException("Error occurred during updateAccountProfile")
		}

		FlipboardManager.instance.user.privateProfile = userInfo.privateProfile
		FlipboardManager.instance.user.save()
	}
}
