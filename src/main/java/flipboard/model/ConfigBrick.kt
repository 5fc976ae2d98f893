package flipboard.model

import app.store.JsonModel

/**
 * The image tile a content-guide section is shown as; perRow tiles share a row.
 */
open class ConfigBrick : JsonModel() {
    var imageURL: String? = null
    @JvmField
    var width = 0
    @JvmField
    var height = 0
    var perRow = 1
    @JvmField
    var showAuthor = false
    @JvmField
    var showTitle = false
    /** The section this brick stands for, set when it joins another section's row. */
    @Transient
    @JvmField
    var section: ConfigSection? = null

    fun isDualBrick(): Boolean = this is DualBrick

    fun isTripleBrick(): Boolean = this is TripleBrick

    /** Takes the given brick's image, size and flags as this brick's own. */
    fun setBrick(brick: ConfigBrick?) {
        if (brick == null) return
        imageURL = brick.imageURL
        width = brick.width
        height = brick.height
        perRow = brick.perRow
        showAuthor = brick.showAuthor
        showTitle = brick.showTitle
        section = brick.section
    }
}
