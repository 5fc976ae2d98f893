package flipboard.service

import android.app.Activity
import android.os.SystemClock

/**
 * Told when one of the main screens resumes; brings the user's unread notifications count up to
 * date, at most once a minute.
 */
object ResumeNotifier {
    private const val MIN_INTERVAL_MS = 60_000L
    private var lastFetchMs = 0L

    @JvmStatic
    fun onActivityResumed(activity: Activity) {
        if (activity.isFinishing) return
        val now = SystemClock.elapsedRealtime()
        if (lastFetchMs != 0L && now - lastFetchMs < MIN_INTERVAL_MS) return
        lastFetchMs = now
        FlipboardManager.instance.user.fetchUnreadCount()
    }
}
