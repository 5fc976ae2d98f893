/*
 * Sealed base of package rows; each subtype fixes its view type, full-span flag and top and bottom
 * spacing, readable only through these getters.
 */
package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType

sealed class PackageItem(private val viewType: ViewType, private val isFullSpan: Boolean, private val hasTopSpacing: Boolean, private val hasBottomSpacing: Boolean) {
    fun hasBottomSpacing() = hasBottomSpacing

    fun hasTopSpacing() = hasTopSpacing

    fun getViewType() = viewType

    fun isFullSpan() = isFullSpan
}
