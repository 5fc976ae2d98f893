package flipboard.gui.section

import flipboard.util.FlipLog

/**
 * Shared logger for paginator code, so its output can be filtered by one tag.
 */
object PaginatorLogs {
    val paginatorLog: FlipLog = FlipLog.getLogger("paginator")
}
