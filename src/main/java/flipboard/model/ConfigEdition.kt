package flipboard.model

import app.store.JsonModel

/**
 * An edition of the content guide: a language and locale under a display name; currentEdition
 * marks the one in use.
 */
class ConfigEdition : JsonModel() {
    var displayName: String? = null
    var language: String? = null
    var locale: String? = null
    var currentEdition: Boolean = false
}
