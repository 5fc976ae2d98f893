/*
 * Inflates tagCount topic tag views up front and adds them in order to a horizontal row.
 */
package flipboard.gui.board

import android.content.Context
import android.view.LayoutInflater
import android.widget.LinearLayout
import app.AppResources
import flipboard.gui.TopicTagView

/** A horizontal row of tagCount topic tag views. */
class TopicRowView(context: Context, tagCount: Int) : LinearLayout(context) {
    val topicTagViews: List<TopicTagView> = List(tagCount) {
        // Not attached during inflation, so the tag view itself is returned, then added in init.
        LayoutInflater.from(context).inflate(AppResources.LayoutRes.view_topic_tag, this, false) as TopicTagView
    }

    init {
        orientation = HORIZONTAL
        topicTagViews.forEach { addView(it) }
    }
}
