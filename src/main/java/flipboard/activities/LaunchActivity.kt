package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.gui.board.HomeCarouselActivity
import flipboard.home.TabletTocActivity
import flipboard.util.HappyUserTracker
import flipboard.util.NavigationUtil

/**
 * The launcher's screen: a new user goes to the first run (the activity base's first-launch check),
 * a returning one to the home that the device uses (the carousel on phones, the tiles on tablets), with the
 * extras it came with (a widget's tap, which the home logs).
 */
class LaunchActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HappyUserTracker.recordAppLaunch()
        if (!flipboardManager.isFirstLaunch) {
            val navFrom = intent.getStringExtra("flipboard_nav_from") ?: "launcher"
            startActivity((if (flipboardManager.useHomeCarousel()) HomeCarouselActivity.createIntent(this, navFrom) else TabletTocActivity.createIntent(this)).putExtras(intent))
            finish()
        } else {
            // the first run's cover, from the launcher, opens the link that the install's referrer brings
            firstLaunchCheckEnabled = false
            startActivity(NavigationUtil.createFirstLaunchIntent(this).putExtra("subscribe_to_play_store_referral", true))
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String): Intent =
            Intent(context, LaunchActivity::class.java).putExtra("flipboard_nav_from", navFrom)
    }
}
