package flipboard.gui.board

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.experiments.ScrollToTopFlags
import app.AppResources
import app.util.getThemeColor
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import flipboard.service.FeedSectionUpdater
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

interface BoardPresenter {
    val isEnabled: Boolean get() = isDisplayed

    val isAttached: Boolean get() = section != null

    fun onCreate(savedInstanceState: Bundle?)

    val section: Section?
    fun getBundle(): Bundle?

    fun scrollToPosition(position: Int) = setCurrentPage(position)

    fun getFeedItems(): MutableList<FeedItem> = currentItems.orEmpty().toMutableList()
    fun clearFeedItems() { section?.clearContent() }
    fun setRefreshing(isRefreshing: Boolean, animate: Boolean) { section?.setRefreshing(isRefreshing) }
    fun refreshItems() { section?.let { FeedSectionUpdater.refreshSection(it, false) } }
    fun onDestroy()

    /** The state to give back to onCreate when the presenter is made again, or null when there is none. */
    val saveState: Bundle?

    /** Whether the first page (or the top of the feed) is shown. */
    val isFirstPage: Boolean

    /** Whether the presenter shows its section's items in the layout of the package feed rather than as pages. */
    val isDisplayed: Boolean

    /** The items on the page shown, or null when nothing is shown yet. */
    val currentItems: List<FeedItem>?

    /** Whether the presenter is made of the package feed layout (true) or of flip pages (false). */
    val nglState: Boolean

    fun setCurrentPage(pagePosition: Int)

    /** Shows the page shown again from the section's current items. */
    fun reloadCurrentPage()

    /** Hides (or shows again) what lies over the content, such as the headers and the subsections bar. */
    fun setFullscreen(fullscreen: Boolean, animate: Boolean)

    /** Called when the presenter's page is opened (the user flips into it) or closed. */
    fun setFlipOpen(open: Boolean, animate: Boolean)

    /** Called when the screen showing the presenter comes to the front (true) or leaves it (false). */
    fun setActive(active: Boolean, animate: Boolean)

    /** Whether the presenter shows no items. */
    fun isEmpty(): Boolean

    /** Whether the presenter has been created and its section is not being updated, so it may be refreshed. */
    fun isReady(): Boolean

    fun onStop()

    fun onRestart()

    fun saveState(): Bundle? = saveState
    fun currentItems(): List<FeedItem>? = currentItems
    fun getCurrentFeedItems(): List<FeedItem>? = currentItems
    fun isAtTop(): Boolean = isFirstPage
    fun scrollToTop() = setCurrentPage(0)
    /** Fetches the section's newest items from the server. */
    fun refresh() = refreshItems()
    fun setPageActive(active: Boolean, fromResume: Boolean) = setActive(active, fromResume)

    object UndoSnackbarHelper {
        @JvmStatic
        fun showUndoSnackbar(presenter: BoardPresenter, view: View, position: Int) {
            val scrollToTopFlags = ScrollToTopFlags
            if (scrollToTopFlags.isUndoScrollToTopEnabled
                    && position >= ConfigLoader.getConfig().getUndoScrollToTopThreshold()) {
                var wasAccepted = false
                val startTime = System.currentTimeMillis()
                // Duration is 3500 ms.
                val snackbar = Snackbar.make(view, AppResources.StringRes.continue_where_you_left_off_message, 3500)
                snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    // Logged on every dismissal, whether by timeout, swipe or undo. target_id is
                    // set only after undo, and time_spent counts from snackbar creation.
                    override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                        super.onDismissed(transientBottomBar, event)
                        val exitEvent = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.user_comm)
                        exitEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                        exitEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                        exitEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                        if (wasAccepted) {
                            exitEvent.set(UsageEvent.CommonEventData.target_id, UsageEvent.CommonEventData.accept)
                        }
                        exitEvent.set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - startTime)
                        exitEvent.submit()
                    }
                })
                // Shared by the icon and text-action paths. wasAccepted is set before dismiss so
                // onDismissed records the accept.
                val undoAction = {
                    wasAccepted = true
                    presenter.scrollToPosition(position)
                    snackbar.dismiss()
                    Unit
                }
                val snackbarView = snackbar.view
                // Null leaves the snackbar's default colours.
                val foregroundColor: Int? = if (scrollToTopFlags.isThemedActionColorEnabled) view.context.getThemeColor(AppResources.ColorIds.snackbar_foreground_color) else null
                // The icon needs a ViewGroup to be added into; otherwise a text action is used.
                if (scrollToTopFlags.isUndoIconEnabled && snackbarView is ViewGroup) {
                    val undoButton = LayoutInflater.from(view.context).inflate(AppResources.LayoutRes.snackbar_undo_button, snackbarView, false) as ImageView
                    undoButton.setOnClickListener { undoAction.invoke() }
                    foregroundColor?.let {
                        undoButton.imageTintList = ColorStateList.valueOf(it)
                    }
                    snackbarView.addView(undoButton)
                } else {
                    foregroundColor?.let { snackbar.setActionTextColor(it) }
                    snackbar.setAction(AppResources.StringRes.snackbar_action_label) { undoAction.invoke() }
                }
                snackbar.show()
                val enterEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.user_comm)
                enterEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.direct_response)
                enterEvent.set(UsageEvent.CommonEventData.display_style, UsageEvent.DisplayStyle.snackbar)
                enterEvent.set(UsageEvent.CommonEventData.item_type, "continue_where_you_left_off_snackbar")
                enterEvent.submit()
            }
        }
    }
}
