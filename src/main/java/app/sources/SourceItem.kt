/*
 * One selectable source row; only isSelected can change after construction.
 */
package app.sources

import flipboard.model.Image

class SourceItem (
        val remoteId: String,
        val title: String,
        val subtitle: String?,
        val image: Image?,
        val isEnabled: Boolean,
        var isSelected: Boolean = false)
