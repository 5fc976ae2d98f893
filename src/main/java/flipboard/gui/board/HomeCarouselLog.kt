/*
 * Shared logger for the home carousel adapter's page tracing.
 */
package flipboard.gui.board

import flipboard.util.FlipLog

val homeCarouselLog: FlipLog = FlipLog.getOrCreateLogger("home carousel pager")
