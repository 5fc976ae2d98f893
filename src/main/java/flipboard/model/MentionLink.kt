package flipboard.model

import app.store.JsonModel

/** A mentioned user in a posted text: the user's id and where the name stands in the text. */
class MentionLink : JsonModel() {
    var userid: String? = null
    var offset = 0
    var length = 0
}
