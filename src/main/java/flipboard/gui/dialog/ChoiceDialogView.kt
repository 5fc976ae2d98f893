/*
 * Inflates the choice dialog layout and exposes its title, message and buttons, along with a
 * horizontal grid of topic tags backed by TopicTagAdapter. The view listens to its own adapter for
 * selection changes, so the positive button is enabled only while at least one topic is selected.
 * sectionList and userSelectedChoices read the adapter's current list and its selected topics.
 */
package flipboard.gui.dialog

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import flipboard.gui.TopicTagAdapter
import flipboard.gui.bindViewFromView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

class ChoiceDialogView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : FrameLayout(context, attrs, defStyle), TopicTagAdapter.SelectionListener {
    private val titleView: TextView
    private val messageView: TextView
    val positiveButton: TextView
    val negativeButton: TextView
    /**
     * Lazily found by id in this view, so it can only be used after the layout is inflated in
     * init.
     */
    private val choiceListView: RecyclerView by bindViewFromView(IdRes.choiceList)
    private val recyclerAdapter: TopicTagAdapter = TopicTagAdapter(this)

    val sectionList: List<TopicInfo>
        get() = recyclerAdapter.currentList

    val userSelectedChoices: Set<TopicInfo>
        get() = recyclerAdapter.selectedTopics

    val titleTextView: TextView
        get() = titleView

    val messageTextView: TextView
        get() = messageView

    /**
     * Shows the list, submits the new topics, then disables the positive button with an empty
     * selection until the adapter reports a choice.
     */
    fun setChoices(choices: List<TopicInfo>) {
        choiceListView.visibility = VISIBLE
        recyclerAdapter.submitList(choices)
        onSelectionChanged(emptySet())
    }

    override fun onSelectionChanged(selection: Set<TopicInfo>) {
        if (selection.isNotEmpty()) {
            positiveButton.isEnabled = true
            positiveButton.alpha = 1.0f
        } else {
            positiveButton.isEnabled = false
            // A disabled button is dimmed to 30% opacity; a non-empty selection restores full
            // opacity.
            positiveButton.alpha = 0.3f
        }
    }

    init {
        inflate(context, LayoutRes.choiceDialogView, this)
        titleView = findViewById(IdRes.titleView)
        messageView = findViewById(IdRes.messageView)
        positiveButton = findViewById(IdRes.positiveButton)
        negativeButton = findViewById(IdRes.negativeButton)
        positiveButton.typeface = FlipboardManager.instance.boldTypeface
        negativeButton.typeface = FlipboardManager.instance.boldTypeface
        // Three rows that scroll horizontally.
        choiceListView.layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.HORIZONTAL)
        choiceListView.adapter = recyclerAdapter
    }
}
