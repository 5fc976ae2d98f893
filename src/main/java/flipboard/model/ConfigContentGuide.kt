package flipboard.model

import app.store.JsonModel

/**
 * The content guide: its sections of folders to explore, and the editions it comes in.
 */
class ConfigContentGuide : JsonModel() {
    @JvmField
    var sections: List<ConfigFolder> = emptyList()
    var editions: List<ConfigEdition> = emptyList()
}
