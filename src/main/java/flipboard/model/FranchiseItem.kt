package flipboard.model

/**
 * A group of items shown together; sectionLink leads to the group's full section.
 */
class FranchiseItem<T>(
    core: ItemCore<T>,
    val title: String?,
    val items: List<ValidItem<T>>,
    val sectionLink: ValidSectionLink?,
    val numbered: Boolean,
    val description: String?,
    val style: String?
) : ValidItem<T>(ValidItem.TYPE_GROUP, core)
