package flipboard.util

import com.flipboard.bottomsheet.commons.IntentPickerSheetView
import flipboard.service.FlipboardManager

/**
 * Orders share targets by stored like count, highest first; when neither has a positive count it
 * falls back to comparing their labels.
 */
internal object LikedSectionComparator : Comparator<IntentPickerSheetView.ActivityInfo> {

    override fun compare(left: IntentPickerSheetView.ActivityInfo, right: IntentPickerSheetView.ActivityInfo): Int {
        val leftLikeCount = FlipboardManager.instance.appPreferences.getInt(SocialActions.getShareTargetKey(left), 0).toLong()
        val rightLikeCount = FlipboardManager.instance.appPreferences.getInt(SocialActions.getShareTargetKey(right), 0).toLong()
        return if (leftLikeCount <= 0 && rightLikeCount <= 0) {
            left.label.compareTo(right.label)
        } else rightLikeCount.compareTo(leftLikeCount)
    }
}
