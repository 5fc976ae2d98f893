/*
 * Collects per-visit usage for a section and turns it into analytics events. reportSectionEnter
 * starts a session and logs the enter event. Callers then feed counts, taps, views, ads and
 * pause/resume calls into a Values record. reportSectionView computes layout and total time,
 * submits the viewed event plus optional item and end-of-feed events, and replaces Values with a
 * fresh one. Pause and resume only work between an enter and the next view, since sessionActive is
 * set on enter and cleared by that reset.
 */
package flipboard.gui.section

import android.os.Bundle
import android.os.SystemClock
import android.text.format.DateUtils
import android.util.Log
import app.events.SubjectHolder
import app.experiments2.NglExperiment
import app.usage.UsageLogger
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.Account
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FlipLog

class SectionUsageTracker(
        /**
         * true if this tracker is for a main viewed section
         */
        private val primary: Boolean = false,
        /**
         * true if this tracker is for the container Carousel
         */
        private val carousel: Boolean = false,
        /**
         * reported as the target of the usage events
         */
        private val targetSection: Section? = null,
        /**
         * the pending section and item are used by two usage events in this tracker: enter and view
         */
        private var pendingSection: Section? = null,
        private var pendingItem: FeedItem? = null
) {
    /**
     * Fixed from the item passed at construction, so the promoted flag is still set after
     * pendingItem is cleared.
     */
    private val sponsored = pendingItem?.isSponsoredStoryboard() ?: false
    /**
     * Holds everything for the current session; reportSectionView swaps in a new instance, which
     * resets all counts, timing, dedupe sets and the sessionActive flag.
     */
    private var values = Values()

    private val describeMethod: String
        get() {
            // Yields home_carousel followed by |feed type for a carousel tracker with a target
            // section, or single_section alone when there is no target.
            val carouselType = if (carousel) "home_carousel" else "single_section"
            val sectionType = if (targetSection == null) "" else "|" + targetSection.feedType
            return carouselType + sectionType
        }

    /**
     * Wall time since enter minus closed pauses; for example start 10,000 ms, now 70,000 ms and
     * 15,000 ms paused give 45,000 ms.
     */
    private val layoutTime: Long
        get() = SystemClock.elapsedRealtime() - values.sessionStartTime - values.pausedTime

    /**
     * Adds sub-activity time, so 5,000 ms of it turns 45,000 ms of layout time into 50,000 ms.
     */
    private val timeSpent: Long
        get() = layoutTime + values.subActivitiesTime

    val isReachedEndOfFeed: Boolean
        get() = values.reachedEndOfFeed

    /**
     * Once any ad is added, the number of distinct ads replaces the manual counter, even if
     * incrementViewCount was also called.
     */
    val viewCount: Int
        get() = values.ads?.size ?: values.viewCount

    val flipCount: Int
        get() = values.flipCount

    val tapCount: Int
        get() = values.itemTappedCount

    val subActivitiesTime: Long
        get() = values.subActivitiesTime

    val isPaused: Boolean
        get() = values.paused


    private data class Values(
            var sessionStartTime: Long = 0,
            var pausedTime: Long = 0,
            var pausedTimestamp: Long = 0,
            var itemTappedCount: Int = 0,
            var flipCount: Int = 0,
            var subActivitiesTime: Long = 0,
            var reachedEndOfFeed: Boolean = false,
            var paused: Boolean = false,
            var sessionActive: Boolean = false
    ) {
        val tappedItems = HashSet<FeedItem>()
        val viewedItems = HashSet<FeedItem>()
        var pendingFlipCount = 0
        var viewCount = 0
        var ads: MutableSet<Ad>? = null
    }

    fun incrementViewCount() {
        values.viewCount++
    }

    fun addPendingFlips(flipCount: Int) {
        // Accumulates, unlike setFlipCount, which overwrites; the total is reported only for
        // primary NGL, bundle or NGL-configured sections.
        values.pendingFlipCount += flipCount
    }

    fun addAd(ad: Ad) {
        if (values.ads == null) {
            values.ads = LinkedHashSet()
        }
        values.ads?.add(ad)
    }

    fun pause() {
        // Ignored before reportSectionEnter or after reportSectionView has reset the session.
        if (values.sessionActive) {
            values.pausedTimestamp = SystemClock.elapsedRealtime()
            values.paused = true
        }
    }

    fun resume() {
        if (values.sessionActive) {
            // A zero timestamp means no pause is open in this session, so nothing is
            // added.
            if (values.pausedTimestamp > 0) {
                values.pausedTime += SystemClock.elapsedRealtime() - values.pausedTimestamp
                values.pausedTimestamp = 0
            }
            values.paused = false
        }
    }

    fun reportSectionView(section: Section, navFrom: String) {
        // Closing an open pause first keeps the paused interval out of layout and total time.
        if (isPaused) {
            resume()
        }
        // Primary NGL-style sections report the accumulated pending flips; all others report the
        // set flip count plus one, so a flip count of 3 becomes 4.
        val flipCount = if (primary && (NglExperiment.shouldShowNglUi() || section.isBundle || section.nglFeedConfig != null)) {
            values.pendingFlipCount
        } else values.flipCount + 1
        // if timeSpent is bigger than 12 hours set time_spent to -1 (invalid)
        var finalTimeSpent = timeSpent
        if (finalTimeSpent > 12 * DateUtils.HOUR_IN_MILLIS) {
            finalTimeSpent = -1
        }
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
                .set(UsageEvent.CommonEventData.section_id, section.remoteId)
                .set(UsageEvent.CommonEventData.target_id, targetSection?.remoteId)
                .set(UsageEvent.CommonEventData.partner_id, section.partnerId)
                .set(UsageEvent.CommonEventData.item_density_override, section.prominenceOverrideType)
                .set(UsageEvent.CommonEventData.ad_type, section.pageToken)
                .set(UsageEvent.CommonEventData.referring_section_id, section.cacheKey)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.type, section.feedType)
                .set(UsageEvent.CommonEventData.layout_time_spent, layoutTime)
                .set(UsageEvent.CommonEventData.tap_count, values.itemTappedCount)
                .set(UsageEvent.CommonEventData.number_items, values.viewedItems.size)
                .set(UsageEvent.CommonEventData.flip_count, flipCount)
                .set(UsageEvent.CommonEventData.view_count, viewCount)
                .set(UsageEvent.CommonEventData.method, describeMethod)
        if (sponsored) {
            usageEvent.set(UsageEvent.CommonEventData.promoted, true)
        }
        if (primary) {
            usageEvent.set(UsageEvent.CommonEventData.success, if (isReachedEndOfFeed) 1 else 0)
        }
        // Time over twelve hours was turned into -1 above; time_spent is then left out of the
        // event instead of sent.
        if (finalTimeSpent < 0) {
            if (FlipLog.main.isEnabled) {
                Log.w(FlipLog.tag, "time_spent in section is too high/low to be accurate")
            }
        } else {
            usageEvent.set(UsageEvent.CommonEventData.time_spent, finalTimeSpent)
        }
        // For partner services the paywall status and the account's subscription level are
        // attached; with no matching account the access level is null.
        if (Account.isPartnerService(section.serviceName)) {
            val userSession = FlipboardManager.instance.user
            val serviceName = section.serviceName
            usageEvent.set(UsageEvent.CommonEventData.partner_paywall_status, userSession.getEntitlementLevel(serviceName))
            usageEvent.set(UsageEvent.CommonEventData.partner_paywall_access_level, userSession.findAccount(serviceName)?.userService?.subscriptionLevel)
        }
        usageEvent.submit(true)

        // The item given at construction is logged as viewed once; clearing both fields below
        // stops later sessions from logging it again.
        pendingItem?.let {
            UsageLogger.logItemViewed(it, pendingSection,
                    isReachedEndOfFeed && primary,
                    flipCount, 1, finalTimeSpent, navFrom, null,
                    false, 0, sponsored)
        }
        pendingSection = null
        pendingItem = null

        if (isReachedEndOfFeed && primary)
            UsageLogger.buildSectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, section)
                    .set(UsageEvent.CommonEventData.method, "never_load_more")
                    .submit()
        // Must come after every read above, since the new Values zeroes the counts and marks the
        // session inactive until the next enter.
        values = Values()  // reset all count and time
    }

    fun reportSectionEnter(section: Section,
                           navFrom: String) {
        // Starts the clock layoutTime measures from; calling enter again restarts it without
        // reporting the earlier stretch.
        values.sessionActive = true
        values.sessionStartTime = SystemClock.elapsedRealtime()
        UsageLogger.buildSectionEvent(UsageEvent.EventCategory.section,
                UsageEvent.EventAction.enter, section)
                .set(UsageEvent.CommonEventData.target_id, targetSection?.remoteId)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.method, describeMethod)
                .apply {
                    if (sponsored) {
                        this.set(UsageEvent.CommonEventData.promoted, true)
                    }
                }
                .submit(true)

        pendingItem?.let {
            UsageLogger.logItemView(it, pendingSection, navFrom, null, null)
        }

        // A separate Firebase Analytics section_enter event; title and content type are added only
        // when the section has them.
        val bundle = Bundle()
        bundle.putString("item_id", section.remoteId)
        bundle.putString("source", navFrom)
        section.displayTitle?.let {
            bundle.putString("item_name", it)
        }
        section.feedType?.let {
            bundle.putString("content_type", it)
        }
        FlipboardManager.instance.firebaseAnalytics.logEvent("section_enter", bundle)
    }

    /**
     * Tracking related methods
     */
    fun setFlipCount(flipCount: Int) {
        // These setters overwrite rather than add, so each call replaces the value the next view
        // report sends.
        values.flipCount = flipCount
    }

    fun setItemTappedCount(itemTappedCount: Int) {
        values.itemTappedCount = itemTappedCount
    }

    fun setReachedEndOfFeed(reachedEndOfFeed: Boolean) {
        values.reachedEndOfFeed = reachedEndOfFeed
    }

    fun setSubActivitiesTime(subActivitiesTime: Long) {
        values.subActivitiesTime = subActivitiesTime
    }

    fun trackItemTap(section: Section?, item: FeedItem, displayStyle: String, type: String, index: Int) {
        // Each item's tap is logged once per session, since the set is reset along with Values.
        if (!values.tappedItems.contains(item)) {
            values.tappedItems.add(item)
            UsageLogger.logPageboxDisplay(section?.remoteId, displayStyle, type, item, index)
        }
    }

    fun trackItemView(section: Section, item: FeedItem, navFrom: String, storyRoundup: Boolean = false) {
        if (!values.viewedItems.contains(item)) {
            values.viewedItems.add(item)
            UsageLogger.logDisplayItem(section, item, navFrom, storyRoundup, sponsored)
            // rate_me_shown_count lives in app preferences, so it grows across sessions; it is
            // bumped and reported each time a rate-me item is first viewed in a session.
            if (item.isRateMe()) {
                val rateMeShownCount = FlipboardManager.instance.appPreferences.getInt("rate_me_shown_count", 0) + 1
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.alert)
                        .set(UsageEvent.CommonEventData.type, "rate_app")
                        .set(UsageEvent.CommonEventData.number_items, rateMeShownCount)
                        .submit()
                FlipboardManager.instance.appPreferences.edit().putInt("rate_me_shown_count", rateMeShownCount).apply()
            }
        }
    }

    companion object {
        @JvmField
        val registry = SubjectHolder<SectionKey>()
    }
}
