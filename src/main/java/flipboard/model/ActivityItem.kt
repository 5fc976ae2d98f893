/*
 * An "activity" item referring to another item; author fields delegate to author.
 */
package flipboard.model

class ActivityItem<T>(
        core: ItemCore<T>,
        val author: AuthorCore,
        val refersTo: ValidItem<T>
) : ValidItem<T>("activity", core), AuthorInterface by author
