package flipboard.model

/**
 * Fields every valid item shares, whatever its kind.
 */
interface CoreInterface<T> {
    val legacyItem: T?
    val sourceDomain: String?
    val dateCreated: Long?
    val contentQuality: String?
    val captionItem: StatusItem<T>?
    val service: String?
    val id: String?
    val displaySize: ValidItem.Size?
    val isInGroup: Boolean
    val moreStoriesSectionLink: ValidSectionLink?
}
