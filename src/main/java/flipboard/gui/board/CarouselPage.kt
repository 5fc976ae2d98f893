package flipboard.gui.board

import flipboard.service.Section
import flipboard.space.SectionSpacePresenter

/** A page of the home carousel at its current position: a section's feed or the board creator. */
sealed class CarouselPage(var position: Int) {
    class SectionCarouselPage(position: Int, val section: Section) : CarouselPage(position) {
        /** The feed presenter while the page has a view. */
        var sectionState: SectionSpacePresenter? = null
    }

    class CreatorCard(position: Int) : CarouselPage(position)
}
