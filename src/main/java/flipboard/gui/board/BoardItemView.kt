/*
 * Lays out one row of a board list. An image sits at the start, and a title with its icon sits in
 * a band above a personalize button. A reorder handle and a remove button sit at the end. Children
 * come from an inflated layout and are positioned by hand, with the horizontal direction mirrored
 * for right-to-left layouts. onMeasure sizes the fixed-width children first, so the personalize
 * button and title are limited to the width left over.
 */
package flipboard.gui.board

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.R
import app.util.getThemeColor
import flipboard.gui.BaseLayoutView
import flipboard.gui.bindViewFromView

class BoardItemView(context: Context) : BaseLayoutView(context) {

    val itemImageView: ImageView by bindViewFromView(R.id.board_item_image)

    val titleTextView: TextView by bindViewFromView(R.id.board_item_title)

    val titleIconView: View by bindViewFromView(R.id.board_item_title_icon)

    val personalizeButton: View by bindViewFromView(R.id.board_item_personalize_button)

    val removeButton: View by bindViewFromView(R.id.board_item_remove_button)

    val reorderHandleView: View by bindViewFromView(R.id.board_item_reorder_handle)

    init {
        View.inflate(context, R.layout.board_item_view, this)
        // The background comes from a theme attribute, so it follows the active theme rather than
        // a fixed color.
        setBackgroundColor(context.getThemeColor(R.attr.itemBackgroundColor))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val layoutHelper = BaseLayoutView
        val width = right - left
        val height = bottom - top
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        var x = if (isRtl) width else 0
        var y = 0

        // place item image
        x += layoutHelper.placeView(itemImageView, x, y, height, Gravity.CENTER_VERTICAL, isRtl)

        // place text view, title icon and personalize button
        val textContainerHeight = Math.max(layoutHelper.measureHeight(titleTextView),
                layoutHelper.measureHeight(titleIconView))
        val buttonHeight = layoutHelper.measureHeight(personalizeButton)
        // The title band and button are centered as one block. Example: height 100, text band 30
        // and button 20 give offset 25 and yEnd 45. The button's area then ends at 75 and the
        // text's area ends at 55, so the 50-pixel block spans 25 to 75.
        val offset = (height - textContainerHeight - buttonHeight) / 2
        val yEnd = offset + buttonHeight
        layoutHelper.placeView(personalizeButton, x, y, y + height - offset, Gravity.BOTTOM, isRtl)

        // Subtracting half the height difference centers the title and the icon inside the taller
        // of the two. For example, with a band of 30 and an icon of 20, the icon's area ends 5
        // pixels higher. textX adds the width returned for the title, so the icon follows it.
        val textX = x + layoutHelper.placeView(titleTextView, x, y, y + height - yEnd - ((textContainerHeight - layoutHelper.measureHeight(titleTextView)) / 2), Gravity.BOTTOM, isRtl)
        layoutHelper.placeView(titleIconView, textX, y, y + height - yEnd - ((textContainerHeight - layoutHelper.measureHeight(titleIconView)) / 2), Gravity.BOTTOM, isRtl)

        // place remove button and reorder handle
        x = if (isRtl) 0 else width

        // x is moved by the amount returned for the handle, so the remove button is placed next to
        // it rather than on top of it.
        x += layoutHelper.placeViewFromEnd(reorderHandleView, x, y, height, Gravity.CENTER_VERTICAL, isRtl)
        layoutHelper.placeViewFromEnd(removeButton, x, y, height, Gravity.CENTER_VERTICAL, isRtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super.onMeasure sets this view's own size; the calls below only measure the children.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val layoutHelper = BaseLayoutView
        var width = 0

        measureChildView(itemImageView, widthMeasureSpec, heightMeasureSpec)
        width += layoutHelper.measureWidth(itemImageView)

        measureChildView(removeButton, widthMeasureSpec, heightMeasureSpec)
        width += layoutHelper.measureWidth(removeButton)

        measureChildView(reorderHandleView, widthMeasureSpec, heightMeasureSpec)
        width += layoutHelper.measureWidth(reorderHandleView)

        // The widths of the image, remove button and handle are passed as used width, so the
        // button gets only what remains. Its own width is not added, because it shares horizontal
        // space with the title.
        measureChildWithMargins(personalizeButton, widthMeasureSpec, width, heightMeasureSpec, 0)

        measureChildView(titleIconView, widthMeasureSpec, heightMeasureSpec)
        width += layoutHelper.measureWidth(titleIconView)

        // The icon's width is counted as used too, so the title and icon together fit within the
        // remaining space.
        measureChildWithMargins(titleTextView, widthMeasureSpec, width, heightMeasureSpec, 0)
    }
}
