/*
 * Builds the notifications screen: a pull-to-refresh list backed by the user's notifications
 * section, with buttons for the profile, notification settings and retry. In init, the section's
 * update stream is filtered by SectionEventFilter and passed on the main thread to
 * SectionRefreshConsumer, which drives the spinner and calls back into updateItems to rebuild the
 * adapter rows. Fetches start from restoreState, the pull gesture or the retry button, and all go
 * through tryFetchNotifications. Tapping a row opens a section, a URL or a referred-by item,
 * depending on the notification type. dispose ends the subscription made in init.
 */
package flipboard.gui.notifications

import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ListView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.PageContainer
import flipboard.gui.section.SectionItemNavigator
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.toValidItem
import flipboard.notifications.NotificationHelper
import flipboard.preference.FLPreferenceActivity
import app.util.observeOnMainThread
import app.events.AdSubscriber
import flipboard.service.ConfigSettingAccessor
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.FlipboardUrlHandler
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.NavigationUtil
import flipboard.util.bindToView
import flipboard.util.launch

import io.reactivex.rxjava3.disposables.Disposable

class NotificationListPage(
    private val activity: FlipboardActivity
) : PageContainer {
    private val container = FrameLayout(activity)
    /**
     * Nullable. When it is null, init makes no subscription and fetches and release do nothing, so
     * the list stays empty.
     */
    private val section = FlipboardManager.instance.user.notificationsSection
    private val adapter = NotificationsAdapter(activity)
    private val swipeRefresh: SwipeRefreshLayout
    private val listView: ListView
    /**
     * Only type-0 rows react. The row's creation date is recorded as the newest read timestamp
     * before any navigation happens.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
        val item = adapter.getItem(position)
        // type 0 is a regular notification row
        if (item.type == 0) {
            adapter.updateNewestReadTimestamp(item.item.dateCreated)
            val feedItem = item.item
            val type = feedItem.notificationType
            // Follow notifications, and any notification without referred-by items, open their own
            // target: the first section link if there is one, otherwise the action URL. Other
            // kinds are handled only while the activity is resumed.
            if (type == NotificationsAdapter.NotificationType.TYPE_FOLLOW.typeName || !feedItem.hasReferredByItems()) {
                val sectionLinks = feedItem.sectionLinks
                when {
                    sectionLinks.isNullOrEmpty() -> {
                        if (feedItem.actionURL != null) {
                            try {
                                // A failure while handling the URL is reported along with the URL
                                // and then swallowed, so the tap does not throw out of the click
                                // listener.
                                FlipboardUrlHandler.handleUrl(activity, Uri.parse(feedItem.actionURL), "notification_list", null)
                            } catch (e: Exception) {
                                CrashReporter.reportException(e, feedItem.actionURL)
                            }
                        }
                    }
                    else -> {
                        feedItem.sectionLinks?.firstOrNull()?.let { sectionLink ->
                            SectionLauncher.fromSectionLink(sectionLink).launch(activity, "notification_list")
                        }
                    }
                }
            } else if (activity.isResumed) {
                // A magazine link takes precedence over a community link.
                val communitySectionLink = feedItem.getMagazineSectionLink() ?: feedItem.getCommunitySectionLink()
                // An add notification that has a section link and referred-by items opens that
                // section first.
                if (type == NotificationsAdapter.NotificationType.TYPE_ADD.typeName && communitySectionLink != null && item.item.hasReferredByItems()) {
                    SectionLauncher.fromSectionLink(communitySectionLink).launch(activity, "notification_list")
                    // pull the referred by item and open that as well as a post
                    if (!feedItem.grouped) {
                        val manager = FlipboardManager.instance
                        val communitySection = manager.user.getOrCreateSectionForLink(communitySectionLink)
                        // Only the first referred-by item is used. If it is missing or toValidItem
                        // gives null, nothing more opens.
                        val referredByItem = item.item.referredByItems?.get(0)?.toValidItem()

                        referredByItem?.let {
                            // The item is dispatched 500 ms after the section launch call, so it
                            // opens after the section.
                            manager.runDelayedFunction(500) {
                                SectionItemNavigator.dispatchItem(it, communitySection, 0, null, activity, false, null, "notification_list", false)
                            }
                        }
                    }
                } else if (type == NotificationsAdapter.NotificationType.TYPE_ADD.typeName || type == NotificationsAdapter.NotificationType.TYPE_ACCEPTED_YOUR_INVITE.typeName) {
                    // Add and accepted-invite notifications without a section link fall back to
                    // the first referred-by item.
                    if (communitySectionLink == null) {
                        NavigationUtil.openItemPage(activity, section, item.item.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName) // otherwise open the referred by item
                    } else {
                        SectionLauncher.fromSectionLink(communitySectionLink).launch(activity, "notification_list")
                    }
                } else {
                    NavigationUtil.openItemPage(activity, section, item.item.referredByItems?.get(0), "notification_list", false, true, feedItem.authorDisplayName) // otherwise open the referred by item
                }
            }
        }
    }
    private var subscription: Disposable? = null
    /**
     * Set by every updateItems call and read by markReadIfNeeded. Because restoreState also calls
     * markReadIfNeeded, the last requested mark-read is repeated when the page is restored.
     */
    private var markReadPending = false

    override val view: View
        get() = container

    init {
        // Inflated with attachToRoot false and added to the container further down.
        val view = activity.layoutInflater.inflate(R.layout.notification_list, container, false)
        val emptyView = view.findViewById<View>(R.id.empty)
        view.findViewById<View>(R.id.notification_avatar_button).setOnClickListener {
            NavigationUtil.openProfile(activity, FlipboardManager.instance.user.profileSection, "notification")
        }
        swipeRefresh = view.findViewById(R.id.swipe_container)
        swipeRefresh.isEnabled = true
        swipeRefresh.setOnRefreshListener(RefreshListener(::tryFetchNotifications))
        swipeRefresh.setColorSchemeResources(R.color.brand_red)

        listView = view.findViewById(R.id.notifications_list)
        listView.adapter = adapter
        listView.onItemClickListener = itemClickListener
        listView.emptyView = emptyView

        view.findViewById<View>(R.id.notification_settings_button).setOnClickListener {
            FLPreferenceActivity.startNotificationsOnly(activity)
        }
        view.findViewById<View>(R.id.notification_retry_button).setOnClickListener { tryFetchNotifications() }

        container.addView(view)

        section?.let {
            // Only Refreshing, End and Failure emissions reach the consumer.
            val observable = it.updates.observable.bindToView(container).filter(SectionEventFilter)
            // The subscriber is kept so that dispose can cancel it.
            subscription = AdSubscriber<Section.Emission>().apply {
                observable.observeOnMainThread().doOnNext(SectionRefreshConsumer(it, this@NotificationListPage)).subscribe(this)
            }
        }
    }

    private fun markReadIfNeeded() {
        if (markReadPending) {
            NotificationHelper.markNotificationsRead(activity)
        }
    }

    private fun tryFetchNotifications() {
        section?.let {
            val maxItems = ConfigSettingAccessor.getConfigSetting().notificationFetchLimitOverride
            // The fetch limit comes from the config override. The list is redrawn from the
            // section's current items whether or not a refresh started.
            val refreshed = FeedSectionUpdater.refreshSection(it, false, maxItems)
            // A false result stops the spinner here directly.
            if (!refreshed) {
                setRefreshing(false)
            }
            updateItems(it, false)
        }
    }

    /**
     * Rebuilds the rows from the section's items, dropping hidden ones. For example, 3 items with
     * 1 hidden give 2 rows, plus a trailing loading row when the feed is not owned and there is a
     * connection, for 3 rows in total.
     */
    internal fun updateItems(section: Section, markRead: Boolean) {
        val user = FlipboardManager.instance.user
        val filteredItems = ArrayList<FeedItem>()
        for (item in section.items) {
            if (!user.isItemHidden(item, true)) {
                filteredItems.add(item)
            }
        }

        var listItems: List<ListItem> = filteredItems.map { ListItem.forItem(it) }

        val manager = FlipboardManager.instance
        // The order of checks matters. An empty list while updating shows a single loading row
        // even when offline. An empty list offline shows a single error row.
        if (listItems.isEmpty() && section.isUpdating) {
            listItems = listOf(ListItem.forLoading())
        } else if (listItems.isEmpty() && !manager.ioClient.hasConnection()) {
            listItems = listOf(ListItem.forError())
        } else if (!section.isOwnedFeed && manager.ioClient.hasConnection()) {
            listItems = listItems + ListItem.forLoading()
        }
        adapter.setItems(listItems)

        // True only when SectionRefreshConsumer saw End with items.
        markReadPending = markRead
        markReadIfNeeded()
    }

    override fun restoreState(bundle: Bundle?, s: String?) {
        markReadIfNeeded()
        val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, "notification_recent")
        event.submit()
        tryFetchNotifications()
    }

    /**
     * Treats items[0] as the newest item and records its date as read when the page is released.
     */
    override fun release() {
        section?.let {
            val items = it.items
            if (!items.isEmpty()) {
                val newestItem = items[0]
                adapter.updateNewestReadTimestamp(newestItem.dateCreated)
            }
        }
    }

    fun dispose() {
        subscription?.dispose()
    }

    fun scrollToTop() {
        listView.smoothScrollToPosition(0)
    }

    /**
     * Called by SectionRefreshConsumer and by tryFetchNotifications.
     */
    fun setRefreshing(refreshing: Boolean) {
        swipeRefresh.isRefreshing = refreshing
    }
}
