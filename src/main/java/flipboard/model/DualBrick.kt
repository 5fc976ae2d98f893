package flipboard.model

/**
 * Two bricks sharing a row: this one and the next section's.
 */
class DualBrick : ConfigBrick() {
    @JvmField
    var childBrick: ConfigBrick? = null
}
