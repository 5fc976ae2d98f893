/*
 * Shows DeveloperPreferencesFragment inside the shared preference layout, with a toolbar titled as
 * settings. Any context can start it through start.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar

class PartnerAdsPreferenceActivity: FlipboardActivity() {
    override lateinit var toolbar: FLToolbar

    override val screenName = "partner_ads_settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)

        toolbar = findViewById(R.id.toolbar)
        toolbar.resetTitleAutoSize()
        setSupportActionBar(toolbar)
        toolbar.setTitle(R.string.settings_title)

        // The fragment is replaced on every creation, recreation included. FLPreferenceActivity,
        // by contrast, adds its fragment only when there is no saved state.
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, DeveloperPreferencesFragment())
        transaction.commit()
    }

    companion object {
        fun start(context: Context) {
            val intent = Intent(context, PartnerAdsPreferenceActivity::class.java)
            // The new-task flag lets start be called with a non-activity context.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            context.startActivity(intent)
        }
    }
}
