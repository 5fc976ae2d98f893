package flipboard.model

/**
 * A status post; its source URL may be absent.
 */
class StatusItem<T>(
    core: ItemCore<T>,
    sourceUrl: String?,
    val text: String,
    val sectionLinks: List<ValidSectionLink>,
    val author: AuthorCore,
    val style: String?
) : ValidClickableItem<T>(ValidItem.TYPE_STATUS, core, sourceUrl), AuthorInterface by author
