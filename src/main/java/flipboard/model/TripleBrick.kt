package flipboard.model

/**
 * Three bricks sharing a row: this one and the next two sections'.
 */
class TripleBrick : ConfigBrick() {
    @JvmField
    var secondColumn: ConfigBrick? = null
    @JvmField
    var thirdColumn: ConfigBrick? = null
}
