package flipboard.gui.board

import flipboard.util.AppLog

/**
 * Shared logger for the carousel adapter's page lifecycle tracing.
 */
val homeCarouselLog: AppLog = AppLog.create("home carousel pager")
