package flipboard.model.flapresponse

class UnreadNotificationsResponse : FlipboardBaseResponse() {
    /** The unread notification count of each section, by its remote id. */
    @JvmField
    var unreadCounts: Map<String, Int>? = null

    /** The unread count of the section [sectionId]; none when the server sent none for it. */
    fun getUnreadCount(sectionId: String?): Int = sectionId?.let { unreadCounts?.get(it) } ?: 0
}
