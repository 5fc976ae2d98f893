package flipboard.gui

/**
 * A list row that carries a floater of [FloaterManager]: while the row is attached the floater
 * follows its view.
 */
interface UserStateRevision {
    /** The index the row's floater was added under. */
    fun floaterIndex(): Int
}
