package flipboard.util

import android.content.Context
import android.content.Intent
import flipboard.activities.FirstLaunchCoverActivity

/**
 * Builds the intents that open the app's screens.
 */
object NavigationUtil {
    /** The first run's first screen, its cover. */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context) = Intent(context, FirstLaunchCoverActivity::class.java)
}
