package flipboard.gui

import android.content.res.Resources

/**
 * The integer resource [id], read on first use.
 */
fun Resources.lazyInteger(id: Int): Lazy<Int> = lazy { getInteger(id) }
