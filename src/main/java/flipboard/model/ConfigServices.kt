package flipboard.model

import app.store.JsonModel

/**
 * The contents of services.json.
 */
class ConfigServices : JsonModel() {
    var services: List<ConfigService> = emptyList()
}
