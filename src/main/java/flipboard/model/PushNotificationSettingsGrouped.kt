package flipboard.model

import app.store.JsonModel

/**
 * The push notification settings of the config, in groups; each group is named by the key of its
 * title and lists the setting types it holds.
 */
class PushNotificationSettingsGrouped : JsonModel() {
    class Group {
        var title: String? = null
        var settings: List<String>? = null
    }

    var groups: List<Group>? = null

    /** The setting types of the group titled [titleKey], or null when the config has no such group. */
    fun getSettingsForGroup(titleKey: String): List<String>? = groups?.firstOrNull { it.title == titleKey }?.settings
}
