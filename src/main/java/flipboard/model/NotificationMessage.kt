package flipboard.model

import app.store.JsonModel

/**
 * A push notification as it arrives: its texts, images, target and timing.
 */
class NotificationMessage : JsonModel() {
    var uid: String? = null
    var title: String? = null
    var alert: String? = null
    var actionURL: String? = null
    var ignoreUid: String? = null
    var smallImage: String? = null
    var largeImage: String? = null
    var dateSent: Long = 0
    var expireAt: Long = 0
    var usage_event_type: String? = null
    var flab_cell_id: String? = null
    var flab_experiment_id: String? = null
    var group: Group? = null

    /**
     * The group the notification is shown in.
     */
    class Group : JsonModel()
}
