/*
 * Builds and submits `UsageEvent` analytics records for feed items, sections, ads, widget taps,
 * hints, story roundups and video playback. `buildItemEvent` is the shared base for item events;
 * `buildItemEnterEvent`, `logItemViewed`, `logPlayback` and `logQuartile` start from it and then
 * add or overwrite fields. Paywall and magazine data come from the current user held by
 * `FlipboardManager.instance`. `logAdPlacement` samples its events and does its work on the IO
 * thread. `logQuartile` updates a boolean array that the caller owns and must keep between calls.
 */
package app.usage

import android.content.Intent
import android.os.Bundle
import androidx.collection.ArrayMap
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.firebase.analytics.FirebaseAnalytics
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ConfigLoader
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.toolbox.usage.UsageEvent.CommonEventData.*
import flipboard.toolbox.usage.UsageEvent.DisplayStyle
import flipboard.toolbox.usage.UsageEvent.EventAction
import flipboard.toolbox.usage.UsageEvent.EventAction.*
import flipboard.toolbox.usage.UsageEvent.EventCategory
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.toolbox.usage.UsageEvent.QuartileEventData
import flipboard.toolbox.usage.UsageEvent.SourceData
import flipboard.util.CrashReporter
import flipboard.util.NativeAdHelper
import flipboard.util.isPremium
import app.util.StringFormatter

/**
 * A helper class to create [UsageEvent]s for some of the more complicated events.
 */
object UsageLogger {
    /**
     * @param pageNum this is the page number *within* a section, or -1 when not set.
     */
    @JvmStatic
    fun buildItemEvent(category: EventCategory, action: EventAction, section: Section?, item: FeedItem, targetId: String?, pageNum: Int = -1): UsageEvent {
        // Section-level fields are set only when a section is given; with a null section the event
        // still carries every item field.
        val event = UsageEvent.create(action, category)
        section?.run {
            event.set(section_id, remoteId)
            event.set(partner_id, partnerId)
            event.set(type, feedType)
        }
        // The video URL is used only when the section is premium and the item is a video. A null
        // section yields false, so `sourceURL` is used.
        val usesVideoUrl = section?.run { isPremium() && item.isVideo() } ?: false
        event.set(url, if (usesVideoUrl) item.getVideoUrl() else item.sourceURL)
        event.set(item_id, item.id)
        // For items of type "section" the reported type falls back in order: the nested section's
        // feedType, then the item's own feedType, then the literal type. For example, a nested
        // section of null with item.feedType "magazine" reports "magazine".
        val type = when (item.type) {
            "section" -> item.section?.feedType ?: item.feedType ?: item.type
            else -> item.type
        }
        event.set(item_type, type)
        event.set(display_style, item.detailViewDisplayStyle)
        // -1 is the "not set" sentinel, so page_num is omitted; a page number of 0 is still
        // recorded.
        if (pageNum != -1) {
            event.set(page_num, pageNum)
        }
        event.set(item_partner_id, item.partnerID)

        // Get any magazines the item is associated with
        item.referredByItems?.let { referredByItems ->
            val magazines = referredByItems
                    .flatMap { it.originalFlip?.sectionLinks.orEmpty() }
                    .filter { it.isMagazine }
                    .map { it.remoteid }
                    .toSet()

            // The IDs were collected into a set, so two referrers that flipped into the same
            // magazine produce one ID. The field is skipped entirely when no magazine links exist.
            if (!magazines.isEmpty()) {
                event.set(magazine_list, StringFormatter.join(",", magazines))
            }
        }

        val flintAd = item.getFlintAd()
        // The ad fields are filled only for item-category events whose item carries a flint ad. In
        // the section category the same ad_id, ad_type and referring_section_id slots carry the
        // unread count, page token and cache key, matching `buildSectionEvent`.
        if (category == EventCategory.item && flintAd != null) {
            event.set(ad_id, flintAd.ad_id)
            event.set(ad_type, getAdUsageType(flintAd))
            section?.run { event.set(referring_section_id, remoteId) }
        } else if (category == EventCategory.section && section != null) {
            // An unread count of zero or less leaves ad_id unset.
            if (section.unreadCount > 0) {
                event.set(ad_id, section.unreadCount)
            }

            event.set(ad_type, section.pageToken)
            event.set(referring_section_id, section.cacheKey)
        }

        event.set(server_properties, item.findAdditionalUsage())
        // Paywall fields are added only for partner services. The access level is null when the
        // user has no account for that service.
        if (Account.isPartnerService(item.contentService)) {
            val session = FlipboardManager.instance.user
            event.set(partner_paywall_status, session.getEntitlementLevel(item.contentService))
            event.set(partner_paywall_access_level, session.findAccount(item.contentService)?.userService?.subscriptionLevel)
        }
        event.set(source, buildSourceData(item))
        event.set(target_id, targetId)

        return event
    }

    @JvmStatic
    fun buildItemEnterEvent(item: FeedItem, section: Section?, navFrom: String?, displayStyle: String?, pageNum: Int, promoted: Boolean): UsageEvent {
        // A null targetId is passed and then replaced by the topic tag, which may itself be null.
        // pageNum is forwarded, so -1 still omits page_num.
        val event = buildItemEvent(EventCategory.item, enter, section, item, null, pageNum)
        event.set(target_id, item.getTopicSectionLink()?.topicTag)
        // For items that are sections, the method field carries the nested section's remoteid.
        if (item.isSection()) {
            event.set(method, item.section?.remoteid)
        }
        event.set(nav_from, navFrom)
        // A non-null displayStyle overrides the item's detailViewDisplayStyle set in
        // `buildItemEvent`.
        displayStyle?.let { event.set(display_style, it) }
        // promoted is only ever set to true; a non-promoted item leaves the field absent rather
        // than false.
        if (promoted || item.isSponsoredStoryboard()) {
            event.set(CommonEventData.promoted, true)
        }
        // view_count is the item's index within the section; a negative result is skipped.
        val viewCount = section?.indexOfItem(item)
        if (viewCount != null && viewCount >= 0) {
            event.set(view_count, viewCount)
        }
        return event
    }

    @JvmStatic
    fun buildMagazineTapEvent(type: String?, navFrom: String): UsageEvent {
        // number_items is the user's magazine count at the moment of the call.
        return UsageEvent.create(tap_flip, EventCategory.magazine)
                .set(number_items, FlipboardManager.instance.user.allMagazines.size)
                .set(CommonEventData.type, type)
                .set(CommonEventData.nav_from, navFrom)
    }

    @JvmStatic
    fun getAdUsageType(ad: Ad): String {
        // The order matters: full-page ads win over native ones. For native ads with an item,
        // groups are checked before sections. Anything else reports the raw ad_type.
        if (ad.isFullPage()) {
            return "full_page"
        }
        val adItem = ad.item
        if (ad.isNative() && adItem != null) {
            return when {
                adItem.isGroup() -> "promoted_franchise"
                adItem.isSection() -> "promoted_magazine"
                else -> "promoted_item"
            }
        }
        return ad.ad_type
    }

    /**
     * Unlike the other builders, this returns the event without submitting it, so the caller must
     * call submit.
     */
    fun buildSectionEvent(category: EventCategory, action: EventAction, section: Section): UsageEvent {
        val event = UsageEvent.create(action, category)
                .set(section_id, section.remoteId)
                .set(partner_id, section.partnerId)
                .set(ad_type, section.pageToken)
                .set(referring_section_id, section.cacheKey)
                .set(item_density_override, section.prominenceOverrideType)
                .set(CommonEventData.type, section.feedType)
        // As in `buildItemEvent`, a non-positive unread count leaves ad_id unset.
        if (section.unreadCount > 0) {
            event.set(ad_id, section.unreadCount)
        }
        // server_properties is set only when the section has extras.
        section.extras?.let {
            event.set(server_properties, it)
        }
        val serviceName = section.serviceName
        if (Account.isPartnerService(serviceName)) {
            val session = FlipboardManager.instance.user
            event.set(partner_paywall_status, session.getEntitlementLevel(serviceName))
            event.set(partner_paywall_access_level, session.findAccount(serviceName)?.userService?.subscriptionLevel)
        }
        return event
    }

    /**
     * Log ad_placement event
     */
    @JvmStatic
    fun logAdPlacement(section: Section, pageNum: Int, flipCount: Int, flippedUnits: Int?, ad: Ad) {
        // Ads with an impressionReason are always logged; others are sampled. The configured
        // percent times 0.01 is the keep probability. For example, with 10 the threshold is 0.1,
        // and any random value above it returns early, so about one in ten is logged.
        if ("release" != "staging" && ad.impressionReason == null &&
                Math.random() > ConfigLoader.getConfig().adPlacementUsageEventPercentToLog * 0.01) {
            return
        }

        // The rest runs on the IO thread because `AdvertisingIdClient.getAdvertisingIdInfo` blocks
        // and may not be called on the main thread.
        FlipboardManager.instance.runFunctionOnIoThread {
            val event = UsageEvent.create(ad_placement, EventCategory.general)
            event.set(section_id, section.remoteId)
            event.set(CommonEventData.type, section.feedType)
            event.set(CommonEventData.page_num, pageNum)
            event.set(CommonEventData.flip_count, flipCount)
            flippedUnits?.let { event.set(number_items, it) }

            // To indicate if the user allows ad tracking on device.
            try {
                // success is 1 when the user has limited ad tracking and 0 otherwise. If the
                // lookup throws, the exception is reported, success stays unset and the event is
                // still submitted.
                AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.appContext)?.let {
                    event.set(success, if (it.isLimitAdTrackingEnabled) 1 else 0)
                }
            } catch (e: Exception) {
                CrashReporter.reportException(e)
            }

            event.set(display_style, ad.adType)
            event.set(CommonEventData.time_spent, ad.loadingTime)

            // target_id and method are added only when the section's ad hints resolve to a DFP ad
            // unit.
            section.meta.adHints?.let {
                NativeAdHelper.findDfpAdUnit(it)?.let {
                    event.set(target_id, it.unit_id)
                    event.set(CommonEventData.method, ad.impressionReason)
                }
            }
            event.submit()
        }
    }

    @JvmStatic
    fun logWidgetTap(intent: Intent, sectionId: String?, itemId: String?, item: FeedItem?) {
        val app = FlipboardManager.instance
        // The pending nav_from is set to "widget" before logging, so the navigation that follows
        // the tap is attributed to the widget.
        app.setPendingNavFrom("widget")

        val widgetTapEvent = UsageEvent.create(EventAction.tap, EventCategory.widget)
                .set(CommonEventData.type, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TYPE))
                .set(CommonEventData.method, intent.getStringExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE))
                .set(section_id, sectionId)
                .set(item_id, itemId)
        item?.run {
            widgetTapEvent.set(item_partner_id, partnerID)
            widgetTapEvent.set(CommonEventData.url, sourceURL)
        }

        widgetTapEvent.submit()

        // The widget extras are removed after the event is submitted, so a later read of this same
        // intent no longer finds them.
        intent.removeExtra("launch_from")
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TYPE)
        intent.removeExtra(FlipboardActivity.EXTRA_WIDGET_TAP_TYPE)
        intent.removeExtra("extra_opened_from_widget")
    }

    @JvmStatic
    fun logItemView(item: FeedItem, section: Section?, navFrom: String?, displayStyle: String?, webViewUserAgent: String?, pageNum: Int = -1, promoted: Boolean = false) {
        // Submits the enter event, then sends a Firebase "view_item" event. Title and type are
        // added only when non-null, while source and user agent are put even if null.
        buildItemEnterEvent(item,section, navFrom, displayStyle, pageNum, promoted ).submit(true)
        FlipboardManager.instance.firebaseAnalytics.logEvent("view_item", Bundle().apply {
            putString(FirebaseAnalytics.Param.ITEM_ID, item.id)
            putString(FirebaseAnalytics.Param.SOURCE, navFrom)
            item.title?.let { putString(FirebaseAnalytics.Param.ITEM_NAME, it) }
            item.type?.let { putString(FirebaseAnalytics.Param.CONTENT_TYPE, it) }
            putString("webview_user_agent", webViewUserAgent)
        })
    }

    @JvmStatic
    fun logItemViewed(
            item: FeedItem,
            section: Section?,
            success: Boolean,
            flipCount: Int,
            pageNum: Int,
            timeSpent: Long,
            navFrom: String?,
            displayStyle: String?,
            tapped: Boolean = false,
            itemPageNum: Int = -1,
            promoted: Boolean = false
    ) {
        // itemPageNum goes into the base event, but a positive pageNum overwrites page_num below.
        // For example, itemPageNum 3 with pageNum 5 reports 5, while pageNum 0 keeps 3.
        val event = buildItemEvent(EventCategory.item, viewed, section, item, null, itemPageNum)
        if (item.isSection()) {
            event.set(method, item.section?.remoteid)
        }
        // success is only written when true; a failed view leaves the field absent.
        if (success) {
            event.set(CommonEventData.success, 1)
        }
        event.set(flip_count, flipCount)
        event.set(nav_from, navFrom)
        // A timeSpent of zero or less omits time_spent.
        if (timeSpent > 0) {
            event.set(time_spent, timeSpent)
        }
        if (pageNum > 0) {
            event.set(page_num, pageNum)
        }
        displayStyle?.let {
            event.set(display_style, it)
        }
        if (tapped) {
            event.set(tap_count, 1)
        }
        if (promoted) {
            event.set(CommonEventData.promoted, true)
        }
        val viewCount = section?.indexOfItem(item)
        if (viewCount != null && viewCount >= 0) {
            event.set(view_count, viewCount)
        }

        event.submit(true)
    }

    fun logHintTap(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(hint_tap, EventCategory.general)
        // A hint tap always records success 1; `logHint` below sends the same fields without
        // success.
        event.set(type, hintType)
                .set(CommonEventData.method, userType)
                .set(success, 1)
                .submit()
    }

    fun logHint(hintType: EventDataType, userType: MethodEventData) {
        val event = UsageEvent.create(hint, EventCategory.general)
        event.set(type, hintType)
                .set(CommonEventData.method, userType)
                .submit()
    }

    fun logStoryRoundupEnter(section: Section, item: FeedItem, viewCount: Int) {
        val event = UsageEvent.create(enter, EventCategory.general)
        event.set(section_id, section.remoteId)
                .set(partner_id, section.partnerId)
                .set(item_partner_id, item.partnerID)
                .set(CommonEventData.nav_from, "story_roundup")
                .set(view_count, viewCount)
                .submit()
    }

    fun logDisplayItem(section: Section, item: FeedItem, navFrom: String, storyRoundup: Boolean, promoted: Boolean) {
        // The source map uses the original of the primary item, not the item itself.
        val original = item.primaryItem.findOriginal()

        val source = mapOf("id" to original.id, "service_id" to original.service)

        val event = UsageEvent.create(display_item, EventCategory.section)
        event.set(section_id, section.remoteId)
        if (item.isSection()) {
            event.set(CommonEventData.method, item.section?.remoteid)
        }
        // Story roundup displays report the fixed story_roundup style instead of the item's own
        // style.
        if (storyRoundup) {
            event.set(display_style, DisplayStyle.story_roundup)
        } else {
            event.set(display_style, item.detailViewDisplayStyle)
        }
        event.set(partner_id, section.partnerId)
        event.set(server_properties, item.findAdditionalUsage())

        // This fallback is shorter than the one in `buildItemEvent`: it does not try the item's
        // own feedType before the literal type.
        val type = when (item.type) {
            "section" -> item.section?.feedType ?: item.type
            else -> item.type
        }
        if (promoted || item.isSponsoredStoryboard()) {
            event.set(CommonEventData.promoted, true)
        }
        // item_partner_id comes from `getArticlePartnerID` here, whereas `buildItemEvent` uses
        // `partnerID`. The URL follows the same premium-and-video rule.
        event.set(item_type, type)
                .set(item_id, item.id)
                .set(url, if (section.isPremium() && item.isVideo()) item.getVideoUrl() else item.sourceURL)
                .set(item_partner_id, item.getArticlePartnerID())
                .set(CommonEventData.type, section.feedType)
                .set(CommonEventData.source, source)
                .set(CommonEventData.nav_from, navFrom)

        // Here the section is non-null, so only a negative index needs skipping.
        val viewCount = section.indexOfItem(item)
        if (viewCount >= 0) {
            event.set(view_count, viewCount)
        }
        event.submit(true)
    }

    fun buildSourceData(item: FeedItem): List<Map<String, Any?>>? {
        // Produces one map per referring item, or null when there are none. Each map repeats the
        // item's own userid and service as the original IDs. Null values are left out of the map
        // rather than stored.
        return item.referredByItems?.map { referredBy ->
            ArrayMap<String, Any?>().apply {
                referredBy.userid?.let { put(SourceData.id.name, it) }
                referredBy.service?.let { put(SourceData.service_id.name, it) }
                item.userid?.let { put(SourceData.original_id.name, it) }
                item.service?.let { put(SourceData.original_service_id.name, it) }
            }
        }
    }

    fun logPageboxDisplay(sectionId: String?, displayStyle: String, type: String, feedItem: FeedItem, pageNum: Int) {
        val event = UsageEvent.create(pagebox_display, EventCategory.section)
        event.set(section_id, sectionId)
                .set(display_style, displayStyle)
                .set(CommonEventData.type, type)
                .set(number_items, feedItem.items?.size)
                .set(page_num, pageNum)
        event.submit()
    }

    fun logPlayback(item: FeedItem, section: Section?, timeSpent: Long, progress: Int, viewCount: Int, method: String?, tapped: Boolean, prerollAd: Boolean, navFrom: String) {
        val event = buildItemEvent(EventCategory.item, playback, section, item, null)
                .set(nav_from, navFrom)
                .set(time_spent, timeSpent)
                .set(number_items, if (progress < 0 || 4 < progress) -1 else progress * 25)
                .set(view_count, viewCount)
        if (method != null) {
            event.set(CommonEventData.method, method)
        }
        // Unlike `logItemViewed`, tap_count is always written, with 0 when not tapped.
        event.set(tap_count, if (tapped) 1 else 0)
                .set(preroll_ad, prerollAd)
                .submit(true)
    }

    fun logQuartile(item: FeedItem, section: Section?, percent: Int, usageFiredQuartileMetrics: BooleanArray, navFrom: String) {
        // Fire quartile Events if applicable
        if (percent < 0 || percent > 100) {
            return
        }
        // Integer division maps a percent to the highest quartile reached; for example, 60 gives 2
        // and 100 gives 4. The array therefore needs at least five entries.
        val up_to_quartile = percent / 25
        // The loop walks downward, firing each unfired quartile until it meets one already fired.
        // For example, with only index 0 fired and percent 60, it fires 2 and then 1, in that
        // descending order.
        for (quartile in up_to_quartile downTo 0) {
            if (usageFiredQuartileMetrics[quartile]) {
                // No need to fire quartile events if one of the previous events has already fired.
                break
            }
             // The flag is set before submitting, so a repeated call with the same percent stops
             // at this quartile.
             usageFiredQuartileMetrics[quartile] = true
            // Each quartile event's method is the `QuartileEventData` constant at that index, so
            // the enum needs an entry for every index up to 4.
            buildItemEvent(EventCategory.item, EventAction.quartile, section, item, null)
                    .set(nav_from, navFrom)
                    .set(method, QuartileEventData.values()?.get(quartile))
                    .submit(true)
        }
    }
}
