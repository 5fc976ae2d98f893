package flipboard.util

import android.annotation.SuppressLint
import android.text.format.DateUtils
import app.util.getStringSet
import flipboard.model.ConfigSetting
import flipboard.service.AppPreferences
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager

/**
 * Tracks crashes, detail views and app launches to decide whether the user counts as a
 * happy user, using the thresholds from [ConfigSetting].
 */
object HappyUserTracker {
    @JvmStatic
    @Synchronized
    fun consumeFlag(): Boolean {
        // Returns the current flag and clears it in one synchronized step, so each set is consumed
        // once.
        return pendingFlag.also { pendingFlag = false }
    }

    private fun countAppLaunches(): Int {
        // Counts stored launches; these are only pruned on the next recordAppLaunch, so stale ones
        // may still count.
        return AppPreferences.settingsPreferences
            .getStringSet(PREF_KEY_ACTIVE_USER_APP_LAUNCHES)?.size ?: 0
    }

    @JvmStatic
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.appPreferences
        val config = ConfigLoader.getConfig()
        var lastCrash: Long = prefs.getLong(PREF_KEY_LAST_CRASH, 0)
        // Zero means no crash was ever stored; the first check starts the clock now, so a new user
        // waits the full minimum days.
        if (lastCrash == 0L) {
            // if we never crashed before we record the first time we used the app
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.appPreferences.edit()
                .putLong(PREF_KEY_LAST_CRASH, lastCrash).apply()
        }

        // test if enough time has gone since last crash
        if (System.currentTimeMillis() - lastCrash < config.happyUserMinimumDaysSinceLastCrash * DateUtils.DAY_IN_MILLIS) {
            return false
        }

        // test if user has seen enough detail views since last crash
        val detailViewsSinceCrash = prefs.getInt(PREF_KEY_DETAIL_VIEWS, 0)
        if (detailViewsSinceCrash < config.happyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }

        // test the locale condition, if that was enabled
        if (config.happyUserHasOwnLocale && !FlipUtil.shouldShowRemovalWarning()) {
            return false
        }

        return countAppLaunches() >= config.activeUserMinimumAppUsesLastPeriod
    }

    @JvmStatic
    fun recordAppLaunch() {
        val allYourAppLaunches = AppPreferences.settingsPreferences
            .getStringSet(PREF_KEY_ACTIVE_USER_APP_LAUNCHES) ?: emptySet<String>()
        val config = ConfigLoader.getConfig()
        // Keeps launches newer than the configured period, e.g. a 7-day period drops a launch from
        // 8 days ago, then adds now.
        val oldAppLaunches = allYourAppLaunches
            .map { it.toLong() }
            .filter { System.currentTimeMillis() - it < config.activeUserMinimumAppUsesPeriod.toLong() * DateUtils.DAY_IN_MILLIS }
            .map { it.toString() }
            .toMutableSet()
        oldAppLaunches.add(System.currentTimeMillis().toString())
        FlipboardManager.instance
            .appPreferences.edit()
            .putStringSet(PREF_KEY_ACTIVE_USER_APP_LAUNCHES, oldAppLaunches)
            .apply()
    }

    @JvmStatic
    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // Written synchronously with commit, since a crash may end the process before an async
        // apply lands; it also resets the detail-view count.
        FlipboardManager.instance
            .appPreferences.edit()
            .putLong(PREF_KEY_LAST_CRASH, System.currentTimeMillis())
            .remove(PREF_KEY_DETAIL_VIEWS)
            .commit()
    }

    @JvmStatic
    fun incrementDetailViews() {
        // Read-then-write without locking, so concurrent calls can lose an increment.
        FlipboardManager.instance
            .appPreferences.edit()
            .putInt(
                PREF_KEY_DETAIL_VIEWS,
                FlipboardManager.instance.appPreferences.getInt(
                    PREF_KEY_DETAIL_VIEWS,
                    0
                ) + 1
            ).apply()
    }

    @JvmStatic
    @Synchronized
    fun setFlag(flag: Boolean) {
        pendingFlag = flag
    }

    /**
     * Preference key to indicate the last crash time
     */
    const val PREF_KEY_LAST_CRASH = "happy_user_key_last_crash"

    /**
     * Preference key counting the detail views since the last crash
     */
    const val PREF_KEY_DETAIL_VIEWS = "happy_user_key_detail_views_since_last_crash"

    /**
     * Preference key holding the timestamps of recent app launches
     */
    private const val PREF_KEY_ACTIVE_USER_APP_LAUNCHES = "active_user_key_app_launches"

    /**
     * Flag set by [setFlag] and cleared when read by [consumeFlag]
     */
    private var pendingFlag = false
}
