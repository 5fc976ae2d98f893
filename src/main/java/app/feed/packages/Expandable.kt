package app.feed.packages

/**
 * Implemented by items that keep an expanded state.
 */
interface Expandable {
    /**
     * Mutable so the state can be toggled on the item.
     */
    var isExpanded: Boolean
}
