package flipboard.gui.section.cover

/**
 * An author named in a section cover's byline.
 */
class CoverAuthor(val name: String)
