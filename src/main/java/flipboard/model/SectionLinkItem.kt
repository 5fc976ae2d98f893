/*
 * A clickable item that opens the section named by sectionLink; its author properties delegate to
 * the given AuthorCore.
 */
package flipboard.model

class SectionLinkItem<T>(
    core: ItemCore<T>,
    sourceUrl: String,
    val title: String,
    val sectionLink: ValidSectionLink,
    val feedType: String?,
    val image: ValidImage?,
    val author: AuthorCore,
    val isStoryboardSection: Boolean
) : ValidClickableItem<T>(ValidItem.TYPE_SECTION, core, sourceUrl), AuthorInterface by author
