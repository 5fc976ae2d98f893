package flipboard.model

import app.store.JsonModel

/** The community groups (magazines) a user belongs to. */
class CommunityListResult : JsonModel() {
    var communities: List<Magazine>? = null
}
