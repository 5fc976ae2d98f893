package flipboard.util

import flipboard.service.Section
import h.a.a.e.a_2

/**
 * Sets the section's author blocked to the opposite of the current isBlockedAuthor value.
 */
internal class ToggleSectionRunnable constructor(private val section: Section) : a_2 {

    override fun run() {
        section.setAuthorBlocked(!section.isBlockedAuthor)
    }
}
