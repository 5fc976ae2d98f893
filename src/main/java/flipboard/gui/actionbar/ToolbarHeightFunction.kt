package flipboard.gui.actionbar

import app.AppResources.ResIds

/**
 * Supplies the toolbar height taken from its dimension resource.
 */
internal class ToolbarHeightFunction(private val toolbar: FLToolbar) : () -> Int {
    /**
     * The height is read from the resource on every call, so it follows the current configuration
     * rather than a cached value.
     */
    override fun invoke(): Int {
        return toolbar.resources.getDimensionPixelSize(ResIds.toolbarHeight)
    }
}
