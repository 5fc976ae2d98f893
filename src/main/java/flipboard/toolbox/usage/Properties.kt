/*
 * Copies the usage manager's app, device, user and session values into public fields, once from
 * the constructor and again each time init is called. The object holds the values current at that
 * call and does not follow later changes in the manager.
 */
package flipboard.toolbox.usage

/**
 * The app, device and session details sent with a usage event, read from the manager when the event
 * is created.
 */
class Properties(usageManager: UsageManager) {
    /**
     * Wall-clock milliseconds since the epoch at the last init call, not uptime.
     */
    var time: Long = 0
    /**
     * The offset from UTC in minutes, as the manager reports it.
     */
    var utc_offset: Int = 0
    var version: String? = null
    var user_id: Long = 0
    var session_id: String? = null
    var udid: String? = null
    var app_mode: String? = null
    var network: String? = null
    var network_operator_name: String? = null
    var content_guide_edition: String? = null
    /**
     * Nullable, unlike dark_mode, so it stays null when the manager reports no value.
     */
    var from_briefing: Boolean? = null
    var referring_campaign: String? = null
    var dark_mode: Boolean = false
    var experiments: String? = null
    var activated_version: String? = null
    var variant: String? = null

    init {
        init(usageManager)
    }

    /**
     * Overwrites every field, so calling it again on an existing object also stamps a new time.
     */
    fun init(usageManager: UsageManager) {
        time = System.currentTimeMillis()
        utc_offset = usageManager.utcOffsetMinutes
        version = usageManager.version
        user_id = usageManager.userId
        session_id = usageManager.sessionId
        udid = usageManager.udid
        app_mode = usageManager.appMode
        network = usageManager.network
        network_operator_name = usageManager.networkOperatorName
        content_guide_edition = usageManager.contentGuideEdition
        from_briefing = usageManager.fromBriefing
        referring_campaign = usageManager.referringCampaign
        dark_mode = usageManager.isInDarkTheme
        experiments = usageManager.runningExperiments
        activated_version = usageManager.activatedVersion
        variant = usageManager.variant
    }
}
