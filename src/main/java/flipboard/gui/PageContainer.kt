/*
 * Contract for a page that exposes its view, restores state and releases.
 */
package flipboard.gui

import android.os.Bundle
import android.view.View

interface PageContainer {
    val view: View
    fun restoreState(bundle: Bundle?, prefix: String?)
    fun release()
}
