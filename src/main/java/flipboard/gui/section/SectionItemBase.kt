package flipboard.gui.section

/**
 * A row of the section menu; [viewType] picks its holder in SectionMenuAdapter (0 header, 1 list row).
 */
abstract class SectionItemBase(val viewType: Int)
