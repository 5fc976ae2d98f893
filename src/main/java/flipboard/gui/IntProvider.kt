package flipboard.gui

/**
 * A single Int source that callers read through value.
 */
interface IntProvider {
    /**
     * The value provided by this object.
     */
    val value : Int
}
