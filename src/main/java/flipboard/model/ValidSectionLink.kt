/*
 * A link to a section in which only remoteId is required; every other field has a default, and
 * type defaults to "unknown".
 */
package flipboard.model

open class ValidSectionLink(
    val remoteId: String,
    val type: String = TYPE_UNKNOWN,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val referringText: String? = null,
    val referringTextLoc: IntArray? = null
) {

    companion object {
        const val TYPE_UNKNOWN = "unknown"
    }
}
