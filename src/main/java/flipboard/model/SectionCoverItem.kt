/*
 * A data class, so equals, hashCode and copy cover all seven constructor properties; author
 * properties delegate to its AuthorCore.
 */
package flipboard.model

data class SectionCoverItem<T>(
    override val core: ItemCore<T>,
    val sectionId: String,
    val title: String,
    val image: ValidImage?,
    val imageAttribution: String?,
    val description: String?,
    val author: AuthorCore
) : ValidItem<T>(ValidItem.TYPE_SECTION_COVER, core), AuthorInterface by author
