package flipboard.model

import app.store.JsonModel

/**
 * How the sections listed in remoteIds are presented: their header and numbering.
 */
class NglFeedConfig : JsonModel() {
    var remoteIds: List<String> = emptyList()
    var headerImageURL: String? = null
    var headerDescription: String? = null
    var headerAuthorName: String? = null
    var headerAuthorRemoteId: String? = null
    var headerAuthorAvatarURL: String? = null
    var hideHeaderBrackets: Boolean = false
    var numberFirst10Items: Boolean = false
}
