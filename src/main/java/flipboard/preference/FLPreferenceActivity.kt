/*
 * Hosts the settings screens. The launch intent chooses between the full settings fragment, which
 * may be told to open a dialog, and the push notification settings shown alone. The toolbar title
 * follows navigation: a preference's title is used when it opens a sub-fragment, and the settings
 * title returns when the back stack empties. The title is saved and restored across recreation. Up
 * pops fragments before falling back to the default behavior, and activity results go to
 * LocationHelper tagged with the screen name.
 */
package flipboard.preference

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.LocationHelper

class FLPreferenceActivity: FlipboardActivity(), PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {
    override lateinit var toolbar: FLToolbar

    /**
     * Returns true after popping one fragment so the activity stays open. The default up behavior
     * runs only when the back stack is empty.
     */
    override fun onSupportNavigateUp(): Boolean {
        if (supportFragmentManager.popBackStackImmediate()) {
            // Fragment back stack was popped
            return true
        }
        // Fragment back stack was empty
        return super.onSupportNavigateUp()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        LocationHelper.onActivityResult(this@FLPreferenceActivity, requestCode, resultCode, "settings")
    }

    override val screenName = "settings"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preference)

        toolbar = findViewById(R.id.toolbar)
        toolbar.resetTitleAutoSize()
        setSupportActionBar(toolbar)

        // A missing extras bundle or key counts as false.
        val openNotificationsOnly = intent.extras?.getBoolean("extra_open_notifications_only") ?: false
        if (openNotificationsOnly) {
            toolbar.setTitle(R.string.notification_settings_title)
        } else {
            toolbar.setTitle(R.string.settings_title)
            // Registered only in full settings mode. It puts back the settings title, replacing
            // the one set by onPreferenceStartFragment, once the user returns to the root.
            supportFragmentManager.addOnBackStackChangedListener(object : FragmentManager.OnBackStackChangedListener {
                override fun onBackStackChanged() {
                    val manager = supportFragmentManager
                    if (manager.backStackEntryCount == 0) {
                        toolbar.setTitle(R.string.settings_title)
                    }
                }
            })
        }

        // Fragments are added only on first creation. After recreation the fragment manager
        // restores them, and the title comes from the saved state instead.
        if (savedInstanceState == null) {
            // Checking containsKey first keeps getInt's default of 0 from being passed on as a
            // dialog to open when no extra was given.
            val settingsDialogToOpen = if (intent.extras?.containsKey("extra_dialog_to_open") ?: false)
                intent.extras?.getInt("extra_dialog_to_open")
            else
                null

            val transaction = supportFragmentManager.beginTransaction()
            if (openNotificationsOnly) {
                transaction.replace(R.id.fragment_container, PushNotificationSettingsFragment())
            } else {
                transaction.replace(R.id.fragment_container, SettingsFragment.newInstance(settingsDialogToOpen))
            }
            transaction.commit()

            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.settings)
                    .submit()
        } else {
            toolbar.setTitle(savedInstanceState.getCharSequence("saved_state_title"))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putCharSequence("saved_state_title", toolbar.getTitle())
    }

    override fun onPreferenceStartFragment(caller: PreferenceFragmentCompat, pref: Preference): Boolean {
        // Returning false leaves the fragment transaction to PreferenceFragmentCompat, so this
        // callback only updates the title.
        toolbar.setTitle(pref.title)
        return false
    }

    companion object {
        private fun createIntent(context: Context): Intent =
                Intent(context, FLPreferenceActivity::class.java).apply {
                    // Needed so the intent can be started from a non-activity context such as the
                    // application context.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }

        @JvmStatic
        fun startWithDialog(context: Context, dialogToOpen: Int? = null) {
            createIntent(context).also {
                if (dialogToOpen != null) {
                    it.putExtra("extra_dialog_to_open", dialogToOpen)
                }
                context.startActivity(it)
            }
        }

        @JvmStatic
        fun startNotificationsOnly(context: Context) {
            createIntent(context).apply {
                putExtra("extra_open_notifications_only", true)
                context.startActivity(this)
            }
        }
    }
}
