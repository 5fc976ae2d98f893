package flipboard.model

import app.store.JsonModel

/**
 * firstLaunchSections.json: the sections to choose from and the ones added by default (phones
 * may get their own defaults for the topic picker).
 */
class ConfigFirstLaunch : JsonModel() {
    @JvmField
    var SectionsToChooseFrom: List<FirstRunSection> = emptyList()
    @JvmField
    var DefaultSections: List<FirstRunSection> = emptyList()
    @JvmField
    var TopicPickerDefaultSections: List<FirstRunSection>? = null
}
