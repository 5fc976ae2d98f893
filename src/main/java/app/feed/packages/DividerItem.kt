package app.feed.packages

import app.feed.packages.PackageFeedAdapter.Companion.ViewType

/**
 * A simple divider.
 */
class DividerItem(override var isExpanded: Boolean = false) :
    PackageItem(ViewType.DIVIDER, false, false, false), Expandable
