package flipboard.gui.item

/**
 * The paged detail view of a flipped magazine article. An item shown on one of its pages is told
 * whether its page is the one on screen.
 */
interface FlipmagDetailView {
    /** An item shown on a detail page. */
    interface DetailItem {
        /** Whether the page holding the item is the current one; items pause while it is not. */
        fun setIsCurrentPage(isCurrentPage: Boolean)
    }
}
