package flipboard.model

import app.store.JsonModel

/**
 * A cookie the server hands out with a service account.
 */
class Cookie(
    val name: String?,
    val value: String?,
    val domain: String?,
    val path: String?
) : JsonModel()
