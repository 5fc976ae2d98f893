package flipboard.gui.section

import flipboard.util.FlipLog

/**
 * Shared logger for section view code in this package.
 */
val log = FlipLog.create("section_view_fragment")
