package flipboard.model

import app.store.JsonModel

/**
 * One count of a profile or section (followers, articles, ...): raw is the number, value its
 * display form and displayName the server's label for it.
 */
class Metric(
    val type: String?,
    val displayName: String?,
    val raw: Int,
    val value: String?
) : JsonModel() {
    /** A metric of [type] whose count is not known yet. */
    constructor(type: String) : this(type, null, 0, null)
}
