package flipboard.model

/**
 * The shared part of a valid item; legacyItem is the server item it was made from.
 */
class ItemCore<T>(
    override val id: String,
    override val legacyItem: T,
    override val captionItem: StatusItem<T>?,
    override val isInGroup: Boolean,
    override val service: String?,
    override val dateCreated: Long?,
    override val contentQuality: String,
    override val displaySize: ValidItem.Size?,
    override val sourceDomain: String?,
    override val moreStoriesSectionLink: ValidSectionLink?
) : CoreInterface<T>
