/*
 * Shows up to 20 avatars in one row, each overlapping the one before it. setFacePileList grows a
 * reusable pool of FLMediaView children, loads one face into each shown view, hides the rest and
 * requests a layout. onMeasure then hides any avatar past what the width allows, and onLayout
 * places the visible ones avatarSpacing apart. The border color is read only while loading, so
 * setFacePileBorderColor must be called before setFacePileList.
 */
package flipboard.gui.comments

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import app.R
import app.util.SynchronizedLazy
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLMediaView
import flipboard.gui.bindDimen
import flipboard.gui.section.SectionMetricFormatter
import kotlin.math.max
import kotlin.math.min

class OverlappingFacePileView(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs) {
    var avatarSize by SynchronizedLazy(FacePileSmallSizeProvider(this))
    private var avatarOverlap by SynchronizedLazy(FacePileLargeSizeProvider(this))
    private val borderThicknessPx by bindDimen(R.dimen.facepile_border_thickness)
    private var facePileBorderColor = Color.WHITE
    private var facePileList: List<FaceInfo> = emptyList()
    private val avatarViewList = mutableListOf<FLMediaView>()

    /**
     * Step from one avatar's left edge to the next; size 32 and overlap 8 give 24.
     */
    private val avatarSpacing: Int
        get() = avatarSize - avatarOverlap

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // Avatars are laid out left to right, each one overlapping the previous one.
        val left = paddingLeft
        val top = paddingTop
        // Bottom is taken relative to this view's own top, since children are placed in local
        // coordinates.
        val bottom = b - t - paddingBottom

        var startX = left
        avatarViewList.forEach { avatar ->
            if (avatar.visibility != View.GONE) {
                layoutLeft(avatar, startX, top, bottom, Gravity.CENTER)
                startX += avatarSpacing
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = max(MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight, 0)
        // The first avatar needs its full size and each further one a spacing; e.g. width 100,
        // size 32, overlap 8: (100-8)/24 = 3, as three need 80 and four need 104.
        val maxVisibleItems = (width - avatarOverlap) / avatarSpacing

        avatarViewList.forEachIndexed { i, avatar ->
            if (i >= maxVisibleItems) {
                // Once hidden here, an avatar stays gone until the next setFacePileList makes it
                // visible again.
                avatar.visibility = View.GONE
            }
            if (avatar.visibility != View.GONE) {
                measureChildView(avatar, widthMeasureSpec, heightMeasureSpec)
            }
        }

        val correctedVisibleItems = avatarViewList.count { it.visibility != View.GONE }
        setMeasuredDimension(
            avatarSize + avatarSpacing * (correctedVisibleItems - 1) + paddingLeft + paddingRight,
            avatarSize + paddingTop + paddingBottom
        )
    }

    fun setFacePileBorderColor(color: Int) {
        facePileBorderColor = color
    }

    fun setFacePileList(items: List<FaceInfo>) {
        facePileList = items
        val visibleItems = min(items.size, 20)
        // Negative when the pool is already larger; repeat then does nothing, and spare views are
        // kept and hidden below, not removed.
        val countToGenerate = visibleItems - avatarViewList.size

        repeat(countToGenerate) {
            val avatar = FLMediaView(context).apply {
                layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            }
            avatarViewList.add(avatar)
            addView(avatar)
        }

        avatarViewList.forEachIndexed { index, flMediaView ->
            if (index < visibleItems) {
                flMediaView.visibility = View.VISIBLE
                val item = facePileList[index]
                SectionMetricFormatter.loadAvatar(
                    context,
                    item.displayName,
                    item.imageUrl,
                    flMediaView,
                    avatarSize,
                    borderThicknessPx,
                    facePileBorderColor
                )
            } else {
                flMediaView.visibility = View.GONE
            }
        }
        requestLayout()
    }

    class FaceInfo(val displayName: String, val imageUrl: String?)
}
