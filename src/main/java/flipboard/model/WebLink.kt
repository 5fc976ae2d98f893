/*
 * JSON model pairing a required title with a required URL.
 */
package flipboard.model

import app.store.JsonModel

class WebLink(
    val title: String,
    val url: String
) : JsonModel()
