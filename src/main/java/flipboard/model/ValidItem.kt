/*
 * Base type for validated feed items: a type string plus an ItemCore. Every CoreInterface property
 * is forwarded to core on each read, so a subclass that overrides the open core changes what all
 * these getters return. The companion holds the type strings, and Size lists the display sizes.
 */
package flipboard.model

open class ValidItem<T>(
    val type: String,
    open val core: ItemCore<T>
) : CoreInterface<T> {

    /**
     * TYPE_UNKNOWN here differs from ValidSectionLink.TYPE_UNKNOWN, which is "unknown", so the two
     * cannot be compared with each other.
     */
    companion object {
        const val TYPE_POST = "post"
        const val TYPE_IMAGE = "image"
        const val TYPE_VIDEO = "video"
        const val TYPE_AUDIO = "audio"
        const val TYPE_STATUS = "status"
        const val TYPE_ACTIVITY = "activity"
        const val TYPE_ALBUM = "album"
        const val TYPE_GROUP = "group"

        const val TYPE_SECTION = "section"
        const val TYPE_SECTION_COVER = "sectionCover"
        const val TYPE_SECTION_COVER_SYNTHETIC = "synthetic-section-cover"

        const val TYPE_DFP_REDIRECT = "dfp-redirect"
        const val TYPE_MRAID = "mraid"
        const val TYPE_MRAID_ADX = "mraid-adx"
        const val TYPE_NATIVE_AD = "native-ad"
        const val TYPE_NATIVE_ADX = "native-adx"
        const val TYPE_BRIEFING_TOPIC_CARD = "topic_card"

        const val TYPE_FOLLOW_DISCOVERY = "follow_discovery"
        const val TYPE_RATE_ME = "synthetic-rate-me"

        const val TYPE_PROMOTED_VIDEO = "promotedVideo"
        const val TYPE_PROMOTED_ACTION = "promotedAction"

        const val TYPE_UNKNOWN = "synthetic-client-unknown-item-type"
    }

    /**
     * displaySize is nullable, so "no size" can appear either as null or as Undefined.
     */
    enum class Size {
        Small,
        Medium,
        Large,
        FullPage,
        Undefined
    }

    override val legacyItem: T
        get() = core.legacyItem
    override val sourceDomain: String?
        get() = core.sourceDomain
    override val dateCreated: Long?
        get() = core.dateCreated
    override val contentQuality: String?
        get() = core.contentQuality
    override val captionItem: StatusItem<T>?
        get() = core.captionItem
    override val service: String?
        get() = core.service
    override val id: String?
        get() = core.id
    override val displaySize: Size?
        get() = core.displaySize
    override val isInGroup: Boolean
        get() = core.isInGroup
    override val moreStoriesSectionLink: ValidSectionLink?
        get() = core.moreStoriesSectionLink
}
