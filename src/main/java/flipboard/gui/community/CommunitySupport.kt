package flipboard.gui.community

import com.rengwuxian.materialedittext.validation.METValidator
import flipboard.gui.FLEditText
import flipboard.gui.MetricBar
import flipboard.model.UserInfo
import flipboard.service.Account
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

// What the community screens need of the metric bar, the edit texts, the session and its accounts.

/** [listener] gets the type of a metric the user taps. */
fun MetricBar.setOnMetricClickListener(listener: (String) -> Unit) {
    onMetricClickListener = listener
}

/** Checks the text with [validator] alone, as the user types. */
fun FLEditText.setValidator(validator: METValidator) {
    clearValidators()
    addValidator(validator)
    setAutoValidate(true)
}

/**
 * Saves the name, avatar and bio of the user [userId] on the server, keeping the username of their
 * account; the stream gives the updated user.
 */
fun FlipboardManager.updateProfile(fullName: String?, avatarUrl: String?, bio: String?, userId: String?): Observable<UserInfo> {
    val username = user.accounts.values.firstOrNull { it.userService.userid == userId }?.username
    return flapClient.network.updateUserProfile(fullName, avatarUrl, bio, username, false)
        .subscribeOn(Schedulers.io())
}

/** The account's user id on its service. */
fun Account.getUserId(): String? = userService.userid

/** Shows [avatarUrl] as the account's avatar. */
fun Account.setAvatarUrl(avatarUrl: String?) {
    userService.profileImageUrl = avatarUrl
}
