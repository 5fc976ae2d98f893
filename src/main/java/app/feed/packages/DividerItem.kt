package app.feed.packages

import app.feed.packages.PackageModel.Item.ViewType

/**
 * A simple divider.
 */
class DividerItem(override val isExpanded: Boolean = false) :
    PackageItem(ViewType.DIVIDER, false, false, false), Expandable
