package flipboard.gui.section

/**
 * Callback telling a carousel page whether it is now active.
 */
interface CarouselPageListener {
    fun setCarouselPageActive(isActive: Boolean)
}
