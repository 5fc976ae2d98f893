/*
 * Animates a bottom sheet's slide. The sheet layout asks getDimAlpha for the dim overlay and calls
 * transformView as the sheet moves. transformView uses one revealed fraction to move and shrink
 * one view, fade a list of views and blend the background color.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.ViewTransformer

class BottomSheetSlideCallback constructor(
        private val view: View,
        private val translationXFactor: Float,
        private val translationYFactor: Float,
        private val scaleTarget: Float,
        private val views: List<View>,
        private val background: ColorDrawable,
        private val evaluator: ArgbEvaluator,
        private val startColor: Int,
        private val endColor: Int) : ViewTransformer {

    override fun getDimAlpha(offsetTop: Float, extra: Float, peekHeight: Float, parent: BottomSheetLayout, sheetView: View): Float {
        // Only the travel above the peek height counts. For example, peekHeight 400, parent height
        // 1400 and offsetTop 900 give 500/1000 = 0.5, so the dim is 0.35, with a top value of 0.7.
        val percentRevealed = Math.max(offsetTop - peekHeight, 0.0f) / (parent.height - peekHeight)
        return percentRevealed * 0.7f
    }

    override fun transformView(currentTop: Float, extra: Float, totalHeight: Float, parent: BottomSheetLayout, sheetView: View) {
        // The fraction is capped at 1, so the scale and color stop at scaleTarget and endColor.
        val percentRevealed = Math.min(currentTop / totalHeight, 1.0f)
        view.translationX = percentRevealed * translationXFactor
        view.translationY = percentRevealed * translationYFactor
        view.scaleX = 1 - (1 - scaleTarget) * percentRevealed
        view.scaleY = 1 - (1 - scaleTarget) * percentRevealed
        for (view in views) {
            view.alpha = 1 - percentRevealed
        }
        background.color = evaluator.evaluate(percentRevealed, startColor, endColor) as Int
    }
}
