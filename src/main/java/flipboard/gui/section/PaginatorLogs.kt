/*
 * Holds one shared "paginator" logger for the paginator code.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

object PaginatorLogs {
    @JvmField
    val paginatorLog: FlipLog = FlipLog.getLogger("paginator")

    fun getPaginatorLog(): FlipLog = paginatorLog
}
