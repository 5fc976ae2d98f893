package flipboard.service

import android.net.Uri
import android.os.SystemClock
import flipboard.model.UserInfo
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers

/**
 * Sends the user's new [fullName], [avatarUrl], [bio] and [username] to the server; on success the
 * user's accounts take the services the answer describes. A refused update ends in an error.
 */
fun FlipboardManager.updateAccountDetails(fullName: String?, avatarUrl: String?, bio: String?, username: String?): Observable<UserInfo> =
    flapClient.network.updateUserProfile(fullName, avatarUrl, bio, username, false)
        .subscribeOn(Schedulers.io())
        .doOnNext { info ->
            if (!info.success) {
                throw IllegalStateException(info.errormessage ?: "The profile update was refused")
            }
            val services = (info.userInfo ?: info).myServices
            if (services.isNotEmpty()) {
                user.updateAccounts(services)
            }
        }

/**
 * A web page's URL as the app opens it: a path without a scheme is taken on the API server's
 * host; any other URL is returned unchanged.
 */
fun FlipboardManager.resolveNonFlipUrl(url: String?): String? {
    if (url.isNullOrBlank()) {
        return null
    }
    if (Uri.parse(url).scheme != null) {
        return url
    }
    return Uri.parse(FlapBaseUrlOverride.currentBaseUrl()).buildUpon().encodedPath(if (url.startsWith("/")) url else "/$url").build().toString()
}

private object TouchGuard {
    /** The time of the last touch that was let through, in uptime milliseconds. */
    var lastTouchAt = 0L
    const val WINDOW_MS = 500L
}

/**
 * True while a touch let through less than half a second ago is still being handled; asking lets
 * the asking touch through when no other is active.
 */
val FlipboardManager.isCurrentTouchActive: Boolean
    get() {
        val now = SystemClock.uptimeMillis()
        if (now - TouchGuard.lastTouchAt < TouchGuard.WINDOW_MS) {
            return true
        }
        TouchGuard.lastTouchAt = now
        return false
    }
