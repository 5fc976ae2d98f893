/*
 * Shows push notification settings as checkboxes, grouped into content and social categories taken
 * from the loaded config, with each box's starting state read from the user's stored settings map.
 * A click updates that map in memory, logs a subscribe or unsubscribe usage event and sets a dirty
 * flag. onDestroy writes the map back to the user only when the flag is set, so a screen left
 * untouched saves nothing.
 */
package flipboard.preference

import android.os.Bundle
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import app.AppResources.StringRes
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.getPushNotificationSettingTitle
import flipboard.toolbox.usage.UsageEvent

class PushNotificationSettingsFragment : PreferenceFragmentCompat() {
    /**
     * The map is read once, when the fragment is constructed. If it is null, every box starts
     * unchecked and clicks are not stored in it.
     */
    private val settingsMap: MutableMap<String, Boolean>? =
        FlipboardManager.instance.user.getPushNotificationSettings()
    private var settingsChanged = false

    private fun addSettingsCategory(screen: PreferenceScreen, categoryTitleResId: Int, settings: List<String>?) {
        // A null or empty group adds no category, so no empty header is shown.
        if (settings.isNullOrEmpty()) return

        val category = PreferenceCategory(screen.context).apply {
            setTitle(categoryTitleResId)
            isIconSpaceReserved = false
        }
        screen.addPreference(category)

        for (type in settings) {
            val preference = CheckBoxPreference(screen.context).apply {
                setTitle(FlipboardManager.instance.getPushNotificationSettingTitle(type))
                isChecked = settingsMap?.get(type) ?: false
                setOnPreferenceClickListener {
                    // Preference runs its own toggle before calling the click listener, so
                    // isChecked here is already the new state.
                    settingsMap?.put(type, isChecked)
                    settingsChanged = true
                    // The event type is the title lowercased with spaces turned into underscores.
                    // For example, "Breaking News" becomes "breaking_news".
                    UsageEvent.create(
                        if (isChecked) UsageEvent.EventAction.subscribe else UsageEvent.EventAction.unsubscribe,
                        UsageEvent.EventCategory.push_message
                    ).set(UsageEvent.CommonEventData.type, title.toString().lowercase().replace(" ", "_")).submit()
                    true
                }
                isIconSpaceReserved = false
            }
            category.addPreference(preference)
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        val screen = preferenceManager.createPreferenceScreen(requireActivity())
        ConfigLoader.getConfig().pushNotificationSettingsGrouped?.let { settingsInfo ->
            addSettingsCategory(
                screen = screen,
                categoryTitleResId = StringRes.push_notification_group_content,
                settings = settingsInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT")
            )
            addSettingsCategory(
                screen = screen,
                categoryTitleResId = StringRes.push_notification_group_social,
                settings = settingsInfo.getSettingsForGroup("PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL")
            )
        }
        preferenceScreen = screen
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logs entering the notification settings once each time the fragment is created.
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.notification_settings)
            .submit()
    }

    override fun onDestroy() {
        if (settingsChanged) {
            FlipboardManager.instance.user.setPushNotificationSettings(settingsMap)
        }
        super.onDestroy()
    }
}
