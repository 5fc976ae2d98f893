/*
 * Drives a home-screen widget that shows one feed item at a time from a section and lets the user
 * step back and forth through the items. Platform callbacks and this provider's own broadcast
 * actions all lead into updateWidget. It picks an item with pickFeedItem, chooses a layout with
 * resolveWidgetSize, wires the tap and prev/next PendingIntents, and loads the item's image
 * through an Rx chain whose completion pushes the final RemoteViews. Each widget's current item is
 * stored in FlipboardWidgetManager preferences under "<widgetId>ItemId", which a refresh clears
 * and deletion removes. Users who are signed out or on their first launch see a sample layout
 * instead.
 */
package flipboard.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import app.core.R
import app.util.DisplayUtil
import app.events.AdSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.activities.LaunchActivity
import flipboard.app.CoreInitializer
import flipboard.gui.section.SectionMetricFormatter
import flipboard.io.namedTransformer
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.util.CrashReporter
import flipboard.util.ImageManager
import flipboard.util.NavigationUtil
import flipboard.widget.AppWidgetUpdater.WidgetAction.ACTION_NEXT_ITEM
import flipboard.widget.AppWidgetUpdater.WidgetAction.ACTION_PREVIOUS_ITEM
import flipboard.widget.AppWidgetUpdater.WidgetAction.ACTION_WIDGET_DEFAULT
import flipboard.widget.AppWidgetUpdater.WidgetAction.ACTION_WIDGET_LOADING
import flipboard.widget.AppWidgetUpdater.WidgetAction.ACTION_WIDGET_REFRESH
import io.reactivex.rxjava3.core.Observable

abstract class AppWidgetUpdater : AppWidgetProvider() {

    /**
     * Renders every given widget id with the default action (offset 0), so each widget redraws its
     * stored item, or the first item if none is stored. The widget's section object is created on
     * demand if it does not exist yet.
     */
    override fun onUpdate(context: Context, widgetManager: AppWidgetManager, ids: IntArray) {
        for (id in ids) {
            val widget = FlipboardWidgetManager.manager.getOrCreateWidget(context, id)
            updateWidget(context, widgetManager, WidgetAction.ACTION_WIDGET_DEFAULT, id, widget)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            // The app core is initialized before any manager or preference access, because a
            // broadcast can arrive while the app process has just been started for the widget.
            CoreInitializer.initialize(context)
            with(FlipboardWidgetManager.manager.logger) { if (isEnabled) d("onReceived, $intent") }
            // Action strings are matched against WidgetAction.keyValue, the same strings the
            // prev/next PendingIntents in updateWidget set. Any other action, such as the standard
            // APPWIDGET_UPDATE, becomes DEFAULT and goes to AppWidgetProvider, which dispatches it
            // to onUpdate and the other callbacks.
            val widgetAction = when (intent.action) {
                ACTION_NEXT_ITEM.keyValue -> ACTION_NEXT_ITEM
                ACTION_PREVIOUS_ITEM.keyValue -> ACTION_PREVIOUS_ITEM
                ACTION_WIDGET_REFRESH.keyValue -> ACTION_WIDGET_REFRESH
                ACTION_WIDGET_LOADING.keyValue -> ACTION_WIDGET_LOADING
                else -> ACTION_WIDGET_DEFAULT
            }
            if (widgetAction == ACTION_WIDGET_DEFAULT) {
                // The action isn't one of the widget's own, so pass it up to the superclass.
                FlipboardManager.instance.crashInfo.breadcrumbs.add("Default widget action: ${intent.action}")
                super.onReceive(context, intent)
            } else {
                // A NullPointerException from getInstance is reported and turned into null, so no
                // widget is redrawn for this broadcast. The preference prompt below still runs.
                val appWidgetManager = try {
                    AppWidgetManager.getInstance(context)
                } catch (e: NullPointerException) {
                    CrashReporter.reportException(IllegalArgumentException("AppWidgetManager maybe null", e))
                    null
                }
                appWidgetManager?.let {
                    // Only the ids carried in the intent are updated. The prev/next intents carry
                    // exactly one id, so only the widget that was tapped changes. With no ids
                    // extra, nothing is redrawn.
                    val appWidgetIds = intent.extras?.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS)
                    appWidgetIds?.forEach { widgetId ->
                        val widget = FlipboardWidgetManager.manager.getOrCreateWidget(context, widgetId)
                        updateWidget(context, it, widgetAction, widgetId, widget)
                    }
                }
                if (widgetAction == ACTION_PREVIOUS_ITEM || widgetAction == ACTION_NEXT_ITEM) {
                    // The first prev/next tap opens the preferences screen with a dialog if no
                    // update interval has been stored yet. It keeps doing so on later taps until
                    // the key exists.
                    if (!FlipboardWidgetManager.getPreferences(context).contains("pref_key_widget_update_interval_millis")) {
                        FLPreferenceActivity.startWithDialog(context, 123)
                    }
                }
            }
        } else {
            CrashReporter.reportException(IllegalArgumentException("Context or intent was null"), "Context: $context, Intent: $intent")
        }
    }

    override fun onEnabled(context: Context?) {
        with(FlipboardWidgetManager.manager.logger) { if (isEnabled) d("onEnabled") }
        super.onEnabled(context)
        FlipboardWidgetManager.manager.ensureSectionsObserver()
    }

    /**
     * A resize can move the widget into another SizeCategory, so it is fully re-rendered with the
     * layout for its new size.
     */
    override fun onAppWidgetOptionsChanged(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle?) {
        onUpdate(context, appWidgetManager, intArrayOf(appWidgetId))
    }

    override fun onDisabled(context: Context) {
        with(FlipboardWidgetManager.manager.logger) { if (isEnabled) d("onDisabled") }
        super.onDisabled(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        with(FlipboardWidgetManager.manager.logger) { if (isEnabled) d("onDeleted") }
        super.onDeleted(context, appWidgetIds)
        for (appWidgetId in appWidgetIds) {
            // Both per-widget keys are removed for each deleted id, so a recycled widget id later
            // starts from the first item instead of a stale section or item.
            FlipboardWidgetManager.getPreferences(context).edit().remove("${appWidgetId}Section").apply()
            FlipboardWidgetManager.getPreferences(context).edit().remove("${appWidgetId}ItemId").apply()
        }
        FlipboardWidgetManager.manager.onWidgetsRemoved(context, appWidgetIds)
    }

    /**
     * Order matters here: the sample and loading layouts return before any item is picked, and the
     * refresh reset must happen before pickFeedItem reads the stored id. When no item is available
     * the widget is left unchanged, apart from a section refresh on prev/next.
     */
    private fun updateWidget(context: Context, manager: AppWidgetManager, action: WidgetAction, appWidgetId: Int, section: SectionWidgetUpdater) {
        if (!FlipboardManager.instance.user.isSignedIn || FlipboardManager.instance.isFirstLaunch) {
            manager.updateAppWidget(appWidgetId, buildSampleViews(context, manager, appWidgetId))
            return
        }
        // While loading, show the loading layout
        if (action == ACTION_WIDGET_LOADING) {
            manager.updateAppWidget(appWidgetId, buildLoadingViews(context, manager, appWidgetId))
            return
        }

        // Reset the item id if we're doing a refresh.
        // This will cause us to reset back to the beginning of the section.
        if (action == ACTION_WIDGET_REFRESH) {
            // An empty stored id makes pickFeedItem fall back to index 0, so after a refresh the
            // widget shows the first item.
            FlipboardWidgetManager.getPreferences(context).edit().putString("${appWidgetId}ItemId", "").apply()
        }

        val offset = when (action) {
            ACTION_NEXT_ITEM -> 1
            ACTION_PREVIOUS_ITEM -> -1
            else -> 0
        }

        // pickFeedItem returns null only when the section has no widget items. A prev/next tap
        // then triggers a section refresh so that a later update has items to show.
        val item = pickFeedItem(context, section, appWidgetId, offset) ?: run {
            if (FlipboardManager.instance.user.isSignedIn && (action == ACTION_NEXT_ITEM || action == ACTION_PREVIOUS_ITEM)) {
                FeedSectionUpdater.refreshSection(section.section, false) // Refresh when there are no items to show.
            }
            return
        }

        val widget = resolveWidgetSize(context, manager, appWidgetId)

        val gotoItemIntent = NavigationUtil.createItemIntent(context, item.id, section.section.remoteId, false, "widget")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .putExtra("extra_opened_from_widget", true)
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widget.size.value)
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "main")
        val launchIntent = LaunchActivity
            .createIntent(context, "widget")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .putExtra("launch_from", "widget")
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widget.size.value)
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")
        // These broadcasts target the concrete subclass (javaClass), so they come back to this
        // provider's onReceive as PREVIOUS/NEXT actions.
        val previousIntent = Intent(context, javaClass)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .setAction(ACTION_PREVIOUS_ITEM.keyValue)
        val nextIntent = Intent(context, javaClass)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .setAction(ACTION_NEXT_ITEM.keyValue)

        val layout = when (widget.size) {
            SizeCategory.Small -> R.layout.widget_section_small
            SizeCategory.Medium -> R.layout.widget_section_medium
            else -> R.layout.widget_section_large
        }
        val views = RemoteViews(context.packageName, layout).apply {
            // The item intent uses the widget id as its request code so each widget opens its own
            // item; the logo intent shares request code 0, so the latest extras win across widgets.
            setOnClickPendingIntent(R.id.root, PendingIntent.getActivity(context, appWidgetId, gotoItemIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            setOnClickPendingIntent(R.id.prev, PendingIntent.getBroadcast(context, appWidgetId, previousIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            setOnClickPendingIntent(R.id.next, PendingIntent.getBroadcast(context, appWidgetId, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            setTextViewText(R.id.headline, item.title ?: "")
            setTextOrHide(this, R.id.provenance,
                SectionMetricFormatter.formatItemLabel(context, section.section, item, whichTopic = 0, includeCommentary = true, includeAdAttributions = true, forceCounts = false))

            // Height is in dp from the widget options. It is -1 when resolveWidgetSize found no
            // options, which skips all scaling. Example: height 280 gives (280-170)/55 = 2 with
            // integer division, so the headline is 19dp. Medium normally starts at height 155,
            // giving (155-170)/55 = 0, so 17dp.
            if (widget.height > 0) {
                if (widget.size == SizeCategory.Medium || widget.size == SizeCategory.Large) {
                    val sizeIncreased = (widget.height - 170) / 55
                    setTextViewTextSize(R.id.headline, TypedValue.COMPLEX_UNIT_DIP, 17f + sizeIncreased)
                }

                // This overrides setTextOrHide's visibility. A short widget drops the provenance
                // line even when there is text for it.
                if (widget.height < 95) {
                    setViewVisibility(R.id.provenance, View.GONE)
                }
            }

            if (widget.size == SizeCategory.Large) {
                // Large widgets fill the excerpt area with author names from across the section,
                // not with text from this item.
                setTextViewText(R.id.excerpt, buildProvenanceText(section, context))
            }

            // These are the views pushed before the image arrives: a placeholder image plus a
            // visible spinner, which WidgetImageHider hides on completion.
            setImageViewResource(R.id.image, R.drawable.widget_placeholder)
            setViewVisibility(R.id.image_progress, View.VISIBLE)
        }

        // Use the widget's size, capped by the screen size, as the size of the image to request
        val availableImage = item.availableImage
        val imageObservable: Observable<Bitmap> = if (availableImage == null || !availableImage.hasValidUrl()) {
            // No image: use placeholder
            setPlaceholderImage(views, R.id.image, R.drawable.widget_placeholder)
        } else {
            val screenWidth = DisplayUtil.getScreenWidth()
            val screenHeight = DisplayUtil.getScreenHeight()
            // Phones always count as portrait. Tablets use the screen's aspect, unlike
            // resolveWidgetSize, which reads the current configuration's orientation.
            val isPortrait = FlipboardManager.instance.isPhone || FlipboardManager.instance.isTabletDevice && screenWidth < screenHeight
            val minWidthString = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH
            val minHeightString = if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT
            // Portrait reads the min width and max height options, landscape the max width and min
            // height, matching what resolveWidgetSize uses.
            val minWidth = manager.getAppWidgetOptions(appWidgetId).getInt(minWidthString)
            val minHeight = manager.getAppWidgetOptions(appWidgetId).getInt(minHeightString)
            var width = DisplayUtil.dpToPx(minWidth.toFloat(), context)
            var height = DisplayUtil.dpToPx(minHeight.toFloat(), context)
            val maxWidth = if (isPortrait) screenWidth * 2 / 3 else screenHeight * 2 / 3
            val maxHeight = if (isPortrait) screenHeight * 2 / 3 else screenWidth * 2 / 3
            // A missing (0) or too-large size falls back to two thirds of the screen. Example: on
            // a 1080x2340 portrait screen maxWidth is 720px, so a widget option of 0 becomes 720
            // and 1000 also becomes 720.
            width = if (width <= 0 || width > maxWidth) maxWidth else width
            height = if (height <= 0 || height > maxHeight) maxHeight else height

            val imageRequest = ImageManager.createBuilder(context).load(availableImage)
            // Without a cached bitmap, the text and placeholder are shown at once so the widget
            // does not wait on the download. With a cached bitmap, the first push happens only
            // when the image is bound.
            if (!imageRequest.isCached(width, height)) {
                manager.updateAppWidget(appWidgetId, views)
            }

            // The bitmap is written into the same RemoteViews. On any load error the placeholder
            // is set and an empty Observable takes over, so the chain still completes and the
            // progress spinner is hidden.
            imageRequest.getBitmap(width, height)
                .doOnNext(WidgetImageBinder(views))
                .onErrorResumeNext { _ ->
                    setPlaceholderImage(views, R.id.image, R.drawable.widget_placeholder)
                }
        }

        // Every path reaches doOnComplete, including the immediately completing placeholder
        // Observable, and WidgetImageHider there performs the final updateAppWidget. Each update
        // builds a new chain, and no Disposable is kept.
        imageObservable.compose(FlipboardManager.instance.ioClient.namedTransformer("widget images"))
            .doOnError(WidgetImageErrorLogger)
            .doOnComplete(WidgetImageHider(views, manager, appWidgetId))
            .subscribe(AdSubscriber())
    }

    /**
     * Picks the item at the stored item's position plus offset (-1, 0 or +1) and stores the picked
     * item's id. If the stored id is empty or no longer in the list, the first item is chosen and
     * the offset is ignored.
     */
    private fun pickFeedItem(context: Context, section: SectionWidgetUpdater, appWidgetId: Int, offset: Int): FeedItem? {
        // Called for its effect on the section; its return value is not used.
        section.section.getItemsOrLoad()

        val prefs = FlipboardWidgetManager.getPreferences(context)
        val itemId = prefs.getString("${appWidgetId}ItemId", "")

        if (section.widgetItems.isEmpty()) {
            // The item list is rebuilt only when it is empty. A non-empty list is used as it
            // stands, even if the section has since changed.
            section.rebuildItems()
        }

        val allItems = section.widgetItems
        if (allItems.isEmpty()) {
            with(FlipboardWidgetManager.manager.logger) { if (isEnabled) error("flattenItems is empty.") }
            return null
        }

        var index = if (itemId != "") allItems.indexOfFirst { it.id == itemId } else -1
        // Because the offset is at most 1 in size, the index can leave the list by only one step
        // at either end, which the two wrap cases below handle.
        index = if (index != -1) index + offset else 0

        // Wrap around at both ends of the list
        val item = when {
            // Example with 5 items: stepping back from index 0 gives -1 and shows the last item,
            // and stepping forward from index 4 gives 5 and shows the first item.
            index < 0 -> allItems.last()
            index == allItems.size -> allItems.first()
            else -> allItems[index]
        }
        // The picked id is saved even when it is unchanged, so the next prev/next steps from the
        // item now shown.
        FlipboardWidgetManager.getPreferences(context).edit().putString("${appWidgetId}ItemId", item.id).apply()
        return item
    }

    /**
     * Builds the large layout's excerpt from the section's authors, not from the current item.
     * Names are trimmed, empty ones are dropped, and duplicates are kept. At most four names are
     * joined by newlines. Example: with six authors A to F the result is "A\nB\nC\nD\n" followed
     * by the provenance_and_more string.
     */
    private fun buildProvenanceText(section: SectionWidgetUpdater, context: Context): String {
        return with(section.widgetItems) {
            if (isEmpty()) {
                return@with ""
            }

            this.asSequence()
                .map(AuthorNameExtractor)
                .filterNot(EmptyStringPredicate)
                .constrainOnce()
                .joinToString(separator = "\n", limit = 4, truncated = context.resources.getString(R.string.provenance_and_more))
        }
    }

    /**
     * The loading layout has a single tap target on its root that opens LaunchActivity. Its
     * request code is 0, shared with the logo intent in updateWidget.
     */
    private fun buildLoadingViews(context: Context, manager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val widget = resolveWidgetSize(context, manager, appWidgetId)

        val launchIntent = LaunchActivity.createIntent(context, "widget")
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .putExtra("launch_from", "widget")
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widget.size.value)
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "logo")

        val layout = when (widget.size) {
            SizeCategory.Small -> R.layout.widget_loading_small
            SizeCategory.Medium -> R.layout.widget_loading_medium
            SizeCategory.Large -> R.layout.widget_loading_large
        }
        val views = RemoteViews(context.packageName, layout).apply {
            setOnClickPendingIntent(R.id.loading_root, PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        return views
    }

    /**
     * Built for users who are signed out or on their first launch. The title and body share one
     * PendingIntent tagged with tap type "sample".
     */
    private fun buildSampleViews(context: Context, manager: AppWidgetManager, appWidgetId: Int): RemoteViews {
        val widget = resolveWidgetSize(context, manager, appWidgetId)

        val launchIntent = Intent(context, LaunchActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .putExtra("launch_from", "widget")
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TYPE, widget.size.value)
            .putExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE, "sample")

        val layout = when (widget.size) {
            SizeCategory.Small -> R.layout.widget_sample_small
            SizeCategory.Medium -> R.layout.widget_sample_medium
            SizeCategory.Large -> R.layout.widget_sample_large
        }
        val views = RemoteViews(context.packageName, layout).apply {
            PendingIntent.getActivity(context, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE).run {
                setOnClickPendingIntent(R.id.sample_title, this)
                setOnClickPendingIntent(R.id.sample_body, this)
            }
        }

        // Text scales with height in every category. Example for Small: height 110 gives
        // (110-80)/15 = 2, so the headline is 15dp and the provenance 11dp. Large and Medium use
        // the 170/55 formula, as in updateWidget, but from 20dp and 12dp.
        if (widget.height > 0) {
            if (widget.size == SizeCategory.Medium || widget.size == SizeCategory.Large) {
                val sizeIncreased = (widget.height - 170) / 55
                with(views) {
                    setTextViewTextSize(R.id.sample_headline, TypedValue.COMPLEX_UNIT_DIP, 20f + sizeIncreased)
                    setTextViewTextSize(R.id.sample_provenance, TypedValue.COMPLEX_UNIT_DIP, 12f + sizeIncreased)
                }
            } else {
                val sizeIncreased = (widget.height - 80) / 15
                with(views) {
                    setTextViewTextSize(R.id.sample_headline, TypedValue.COMPLEX_UNIT_DIP, 13f + sizeIncreased)
                    setTextViewTextSize(R.id.sample_provenance, TypedValue.COMPLEX_UNIT_DIP, 9f + sizeIncreased)
                }
            }
        }
        return views
    }

    /**
     * Classifies the widget from its option size in dp. The defaults are Medium with width and
     * height -1, and these stay in place when no options Bundle is returned.
     */
    private fun resolveWidgetSize(context: Context, manager: AppWidgetManager, appWidgetId: Int): WidgetSize {
        var width = -1
        var height = -1
        var widgetSize = SizeCategory.Medium
        manager.getAppWidgetOptions(appWidgetId)?.apply {
            // The orientation decides which option keys are read: in portrait the narrowest width
            // and the tallest height, in landscape the widest width and the shortest height.
            val isPortrait = context.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
            width = getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH else AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH)
            height = getInt(if (isPortrait) AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT else AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            val isSonyLtD = Build.MANUFACTURER.lowercase() == "sony" &&
                (Build.MODEL.lowercase().contains("c660") || Build.MODEL.lowercase().contains("c650"))

            // These Sony models always keep the medium size
            if (!isSonyLtD) {
                // Large needs both dimensions; a wide but short widget is only Medium or Small.
                // Examples: 450x500 is Large, 500x300 is Medium, 300x140 is Small.
                widgetSize = when {
                    width >= 430 && height >= 480 -> SizeCategory.Large
                    height < 155 -> SizeCategory.Small
                    else -> SizeCategory.Medium
                }
            }
        }

        return WidgetSize(widgetSize, width, height)
    }

    /**
     * The text is set even when it is blank, so an earlier value is cleared before the view is
     * hidden.
     */
    private fun setTextOrHide(views: RemoteViews, viewId: Int, text: CharSequence?) {
        views.setTextViewText(viewId, text)

        if (text.isNullOrBlank()) {
            views.setViewVisibility(viewId, View.GONE)
        } else {
            views.setViewVisibility(viewId, View.VISIBLE)
        }
    }

    /**
     * The returned empty Observable completes at once without emitting, so chained completion
     * handlers such as WidgetImageHider still run.
     */
    private fun setPlaceholderImage(views: RemoteViews, viewId: Int, drawableId: Int): Observable<Bitmap> {
        views.setImageViewResource(viewId, drawableId)
        return Observable.empty()
    }

    /**
     * keyValue is both the Intent action set on outgoing broadcasts and the string matched in
     * onReceive. DEFAULT is never sent; it stands for any action this provider does not handle
     * itself.
     */
    enum class WidgetAction(val keyValue: String) {
        ACTION_NEXT_ITEM("action_next_item"),
        ACTION_PREVIOUS_ITEM("action_previous_item"),
        ACTION_WIDGET_REFRESH("action_widget_refresh"),
        ACTION_WIDGET_LOADING("action_widget_loading"),
        ACTION_WIDGET_DEFAULT("action_widget_default"),
    }

    /**
     * Height is in dp and is -1 when the widget options were unavailable.
     */
    private class WidgetSize(val size: SizeCategory, width: Int, val height: Int)

    /**
     * value is passed to activities as the EXTRA_WIDGET_TYPE extra so they can tell which widget
     * size was tapped.
     */
    enum class SizeCategory(val value: String) {
        Small("small"),
        Medium("medium"),
        Large("large"),
    }
}
