/*
 * Builds a horizontal row holding a fixed number of topic tag views, separated by fixed-width
 * spaces and padded on both sides. The tag views are inflated once at construction and exposed for
 * binding, together with the width left for them across the screen.
 */
package flipboard.gui.board

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import app.R
import app.util.DisplayUtil
import flipboard.gui.TopicTagView

@SuppressLint("ViewConstructor")
class TopicTagRowView(context: Context, maxTopicsPerRow: Int) : LinearLayout(context) {
    private val horizontalPadding = context.resources.getDimensionPixelSize(R.dimen.topic_row_padding_horizontal)
    private val topicSpacing = context.resources.getDimensionPixelSize(R.dimen.topic_row_spacing)

    init {
        // A count below one throws IllegalArgumentException before any child view is created.
        require(maxTopicsPerRow >= 1) { "maxTopicsPerRow must be >= 1" }
    }

    val topicTagViews: List<TopicTagView>
    val totalAvailableWidthForTopicTagViews: Int

    init {
        setPadding(horizontalPadding, 0, horizontalPadding, 0)
        orientation = HORIZONTAL
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)

        topicTagViews = (0 until maxTopicsPerRow).map {
            createTopicTagView(this)
        }
        // Spaces are added only between tags, so n tags get n-1 spaces.
        for (n in 0 until maxTopicsPerRow) {
            if (n > 0) {
                addView(Space(context), topicSpacing, ViewGroup.LayoutParams.MATCH_PARENT)
            }
            addView(topicTagViews[n])
        }
        // This is based on the screen width, not this view's measured width. Example: a 1080
        // screen, 32 padding per side, spacing 16 and 3 tags leave 1080-64-32 = 984 pixels for all
        // tags together.
        totalAvailableWidthForTopicTagViews = (DisplayUtil.getScreenWidth()
                - paddingLeft - paddingRight
                - (maxTopicsPerRow-1) * topicSpacing)
    }

    private fun createTopicTagView(parent: ViewGroup): TopicTagView {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.topic_tag_view, parent, false)
        return view as TopicTagView
    }
}
