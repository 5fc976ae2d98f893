package flipboard.model

import app.store.JsonModel

/**
 * A folder of the content guide, holding sections to explore.
 */
class ConfigFolder : JsonModel()
