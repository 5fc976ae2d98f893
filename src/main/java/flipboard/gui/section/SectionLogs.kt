/*
 * Declares a package-wide logger registered under the name section_view_fragment.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

val log = FlipLog.getLogger("section_view_fragment")
