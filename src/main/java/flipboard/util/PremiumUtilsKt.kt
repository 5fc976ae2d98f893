@file:JvmName("PremiumUtilsKt")

package flipboard.util

import flipboard.model.FranchiseItem
import flipboard.service.Section

/**
 * Used for checking if a content item requires paid access.
 */
fun FranchiseItem<*>.isPremium(): Boolean {
    // A missing section link or remote id means not premium.
    return sectionLink?.remoteId?.isPremium() ?: false
}

fun Section.isPremium(): Boolean = remoteId.isPremium()

/**
 * The second check is implied by the first, so any id containing "thanks" counts as premium.
 */
fun String.isPremium() = contains("thanks") || contains("auth/thanks")

/** Whether [section] needs paid access. */
fun isPremiumSection(section: Section) = section.isPremium()
