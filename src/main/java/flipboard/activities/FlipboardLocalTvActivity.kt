package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import flipboard.gui.section.SectionLauncher
import flipboard.model.ValidSectionLink
import flipboard.service.ConfigLoader

/**
 * Flipboard TV's local news: the section the config names as the local TV section. The screen
 * opens that section and steps aside, so Back returns to the TV home; without a configured section
 * it only closes.
 */
class FlipboardLocalTvActivity : FlipboardActivity() {
    override val screenName: String
        get() = "flipboard_tv_local"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val remoteId = ConfigLoader.getConfig().flipboardTvLocalRemoteId
        if (!remoteId.isNullOrEmpty()) {
            SectionLauncher.fromValidSectionLink(ValidSectionLink(remoteId = remoteId))
                .startActivityForSection(this, intent.getStringExtra(EXTRA_NAV_FROM) ?: "flipboard_tv_home")
        }
        finish()
    }

    /** Starts the screen from another one. */
    class Launcher {
        fun launch(activity: Activity, navFrom: String = "flipboard_tv_home") {
            activity.startActivity(Intent(activity, FlipboardLocalTvActivity::class.java).putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }

    companion object {
        private const val EXTRA_NAV_FROM = "extra_nav_from"

        val launcher = Launcher()
    }
}
