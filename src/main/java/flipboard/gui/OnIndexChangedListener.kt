package flipboard.gui

/**
 * Receives the new index after a change.
 */
interface OnIndexChangedListener {
    fun onIndexChanged(index: Int)
}
