package flipboard.model

import app.store.JsonModel

/**
 * An invitation to contribute to a magazine.
 */
class Invite : JsonModel() {
    var title: String? = null
    var magazineTarget: String? = null
    var inviteToken: String? = null
    var authorDisplayName: String? = null
    var authorImage: Image? = null
}
