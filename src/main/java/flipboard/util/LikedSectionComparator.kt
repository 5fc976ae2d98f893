package flipboard.util

import com.flipboard.bottomsheet.commons.a_2
import flipboard.service.FlipboardManager

/**
 * Orders share targets by stored like count, highest first; when neither has a positive count it
 * falls back to comparing their b field.
 */
internal object LikedSectionComparator : Comparator<a_2.b> {

    override fun compare(left: a_2.b, right: a_2.b): Int {
        val leftLikeCount = FlipboardManager.instance.appPreferences.getInt(SocialActions.getShareTargetKey(left), 0).toLong()
        val rightLikeCount = FlipboardManager.instance.appPreferences.getInt(SocialActions.getShareTargetKey(right), 0).toLong()
        return if (leftLikeCount <= 0 && rightLikeCount <= 0) {
            left.b.compareTo(right.b)
        } else if (leftLikeCount > rightLikeCount) -1 else 1
    }
}
