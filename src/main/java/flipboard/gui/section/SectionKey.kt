package flipboard.gui.section

/**
 * Plain class, not a data class, so equality is by identity.
 */
class SectionKey(val sectionId: String, val timestamp: Long)
