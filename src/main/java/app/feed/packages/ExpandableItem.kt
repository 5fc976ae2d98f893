package app.feed.packages

/**
 * An item which can be expanded.
 */
interface ExpandableItem : Expandable
