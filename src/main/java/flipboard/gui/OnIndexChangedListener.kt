/*
 * A single-method callback, usable as a lambda, that reports a new index.
 */
package flipboard.gui

fun interface OnIndexChangedListener {
    fun onIndexChanged(index: Int)
}
