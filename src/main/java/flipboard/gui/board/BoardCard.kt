/*
 * Models board cards as a sealed hierarchy: a creator card and section cards that each carry a
 * mutable position, with section cards also holding an optional presenter.
 */
package flipboard.gui.board

import flipboard.service.Section

/**
 * Sealed base class for a card of the board
 */
sealed class BoardCard private constructor(var position: Int) {

    class CreatorCard(position: Int) : BoardCard(position) {

        override fun toString(): String {
            return "CREATOR"
        }
    }

    class SectionCard(position: Int, val section: Section) : BoardCard(position) {
        var presenter: BoardPresenter? = null

        override fun toString(): String {
            return section.title + " : " + section.remoteId
        }
    }
}
