package flipboard.model

import app.store.JsonModel

/**
 * A group of the TV home screen: a feed's videos (remoteId) or the premium sections under a
 * subhead.
 */
class FlipboardTvContentGroup : JsonModel() {
    var remoteId: String? = null
    var subhead: String? = null
}
