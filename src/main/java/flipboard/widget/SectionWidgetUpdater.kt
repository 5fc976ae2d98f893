package flipboard.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import flipboard.model.FeedItem
import flipboard.service.ActivityTypes
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.loadSection
import flipboard.service.Section
import app.util.observeOnMainThread
import app.events.AdSubscriber
import io.reactivex.rxjava3.disposables.Disposable
import flipboard.widget.AppWidgetUpdater.WidgetAction

/**
 * Keeps the list of widget items in sync with the given section and broadcasts the changes to
 * the widgets registered for that section.
 */
internal class SectionWidgetUpdater(private val context: Context, section: Section) {
    private val logger = FlipboardWidgetManager.manager.logger
    private val disposables = mutableListOf<Disposable>()
    var section: Section = section
        private set
    var widgetItems: List<FeedItem> = emptyList()
        private set(value) {
            field = value
        }
    private var isLoading = false

    init {
        if (FlipboardManager.instance.user.isWidgetEnabled()) {
            // listen to section updates/fetches
            section.updates.observable.doOnNext {
                if (it is Section.Emission.ItemEmission && !it.isLoadMore && !isLoading) {
                    broadcastToWidgets(WidgetAction.ACTION_WIDGET_LOADING.keyValue)
                    isLoading = true
                } else if ((it is Section.Emission.End || it is Section.Emission.Failure) && !it.isLoadMore) {
                    if (logger.isEnabled) {
                        Log.d(logger.name, "widgetSection, fetch end")
                    }
                    // An empty section keeps the previous widget items rather than clearing them,
                    // so a failed fetch still leaves something to show.
                    if (section.items.isNotEmpty()) {
                        rebuildItems()
                    }
                    // A fetch that went through the loading state ends with a refresh action; an
                    // end or error seen without one sends a plain widget update instead.
                    val action = if (isLoading) WidgetAction.ACTION_WIDGET_REFRESH.keyValue else ACTION_APPWIDGET_UPDATE
                    broadcastToWidgets(action)
                    isLoading = false
                }
            }.subscribeWith(AdSubscriber<Section.Emission>().also {
                // The observer is kept so dispose() can stop the event subscription; the
                // itemsStream subscription below is added to this list as well.
                disposables.add(it)
            })
            // preload the given section to fill up items to show as soon as possible when this
            // component gets used
            FeedSectionUpdater.loadSection(section, true)

            // if we don't have any items yet, trigger a rebuild when the section contains items
            // to broadcast to any widgets that need them
            section.itemsStream.observeOnMainThread().doOnNext {
                // Only fills the widgets while nothing has been built yet; later item changes are
                // picked up through the fetch-end path above.
                if (widgetItems.isEmpty()) {
                    rebuildItems()
                    broadcastToWidgets(ACTION_APPWIDGET_UPDATE)
                }
            }.doOnSubscribe { disposables.add(it) }.subscribe(AdSubscriber())
        }
    }

    /**
     * An item qualifies only if it is a supported type, not muted in the section, and not a
     * storyboard, album or nsfw item.
     */
    private fun isWidgetEligible(item: FeedItem): Boolean {
        return ActivityTypes.isSupportedItem(item) &&
                !section.isMuted(item) &&
                !item.isStoryBoard() &&
                !item.isAlbum() &&
                item.nsfw <= 0
    }

    private fun broadcastToWidgets(action: String) {
        broadcastToWidgetClass(FlipboardWidgetMedium::class.java, action)
        broadcastToWidgetClass(FlipboardWidgetSmall::class.java, action)
    }

    /**
     * Only widget instances whose stored section id matches this section's remoteId receive the
     * broadcast, so widgets bound to other sections are left alone.
     */
    private fun broadcastToWidgetClass(clazz: Class<*>, action: String) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        val widgetComponent = ComponentName(context, clazz.name)
        val widgetIds = appWidgetManager.getAppWidgetIds(widgetComponent).filter {
            section.remoteId == FlipboardWidgetManager.manager.getWidgetSectionId(context, it)
        }.toIntArray()
        // No broadcast is sent when no widget of this class shows the section.
        if (widgetIds.isNotEmpty()) {
            val refresh = Intent(context, clazz)
            refresh.putExtra(EXTRA_APPWIDGET_IDS, widgetIds)
            refresh.action = action
            context.sendBroadcast(refresh)
        }
    }

    fun dispose() {
        disposables.forEach { it.dispose() }
    }

    /**
     * Groups are flattened: an eligible group contributes its eligible children that have an
     * image, never the group itself. Items without an image are skipped.
     */
    fun rebuildItems() {
        val items = mutableListOf<FeedItem>()
        section.getItemsOrLoad()
        section.items.forEach { feedItem ->
            if (isWidgetEligible(feedItem)) {
                val groupItems = feedItem.items
                if (feedItem.isGroup() && groupItems != null) {
                    val itemsWithImages = groupItems
                            .filter { isWidgetEligible(it) && it.availableImage != null }
                    items.addAll(itemsWithImages)
                } else if (feedItem.availableImage != null) {
                    items.add(feedItem)
                }
            }
        }
        this.widgetItems = items
    }
}
