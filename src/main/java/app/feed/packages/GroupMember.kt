package app.feed.packages

/**
 * Interface for items that may be members of a group of items.
 */
interface GroupMember {

    /**
     * Whether or not the item is a member of a group of items
     */
    val isInGroup: Boolean
}
