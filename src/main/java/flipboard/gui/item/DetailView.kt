package flipboard.gui.item

/**
 * A detail screen showing a web page, whose toolbar shares the current page and switches reader mode.
 */
interface DetailView {
    fun getCurrentUrl(): String

    fun toggleReaderMode()
}
