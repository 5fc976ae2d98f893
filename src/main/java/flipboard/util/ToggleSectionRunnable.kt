package flipboard.util

import flipboard.service.Section
import io.reactivex.rxjava3.functions.Action

/**
 * Sets the section's author blocked to the opposite of the current isBlockedAuthor value.
 */
internal class ToggleSectionRunnable constructor(private val section: Section) : Action {

    override fun run() {
        section.setAuthorBlocked(!section.isBlockedAuthor)
    }
}
