package flipboard.gui.section

import app.store.JsonHelper
import flipboard.app.flipping.event.FlipEvent
import flipboard.app.flipping.event.FlipEventType
import flipboard.gui.section.item.MraidAdItemView
import flipboard.model.FeedItem
import flipboard.service.AdManager2
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.CrashReporter2
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate
import kotlin.jvm.internal.Ref

class SectionPaginator {

    // Places a received ad: full page ads directly, native ads only if the item is not hidden for the user
    internal inner class PlaceAdTask(val adHolder: AdManager2.AdHolder) : Function0<Unit> {

        override fun invoke() {
            // Holds the paginator's lock for the whole placement so pending-ad state and page
            // layout change as one step.
            synchronized(this@SectionPaginator) {
                if (!adHolder.ad.isNative) {
                    PaginatorLogs.paginatorLog.d("It's full page!")
                    AdManager2.log.i("full page ad received with offset ${adHolder.ad.min_pages_before_shown}")
                    placeFullPageAd()
                } else {
                    PaginatorLogs.paginatorLog.d("It's native!")
                    if (!FlipboardManager.instance.user.isItemHidden(adHolder.ad.item, false)) {
                        // A pending ad here means the previous one was never placed; the report is
                        // sent but the new ad still replaces it below.
                        if (pendingAd != null) {
                            CrashReporter2.reportException(
                                IllegalStateException("Trying to place a new ad when we still had an ad to place"),
                                StringBuilder().append("Existing ad is:\n ")
                                    .append(JsonHelper.toJson(pendingAd))
                                    .append("\n")
                                    .append("\n")
                                    .append("New ad is:\n")
                                    .append(JsonHelper.toJson(adHolder.ad))
                                    .append("\n")
                                    .append("\n")
                                    .append("Same: ")
                                    .append(pendingAd === adHolder)
                                    .toString()
                            )
                        }
                        val activity = activityProvider()
                        // Without an activity no view can be built, so an MRAID ad then falls
                        // through to immediate placement like any other native ad.
                        if (activity != null && adHolder.ad.item?.isMraidAd() == true) {
                            // MRAID ads are placed only once their view has loaded
                            val adView = MraidAdItemView(activity)
                            adView.setOnMraidViewLoaded(MraidLoadedAction())
                            adView.bindItem(null, adHolder.ad.item)
                            // Keeps the view on the holder so it is the one shown once it loads.
                            adHolder.view = adView
                        } else {
                            setPendingAd(adHolder)
                            placeAd()
                        }
                    }
                }
            }
        }

        /**
         * Runs after the MRAID view loads, and places the ad then rather than when it arrived.
         */
        internal inner class MraidLoadedAction : Function0<Unit> {

            override fun invoke() {
                // Outside the lock held in the outer invoke, since this runs later from the view's
                // callback.
                setPendingAd(adHolder)
                placeAd()
            }
        }
    }

    /**
     * Marks the navigation source as cache on the first emission only; the flag is cleared so
     * later emissions leave it unchanged.
     */
    internal inner class CacheLoadConsumer<T>(private val loaded: Ref.BooleanRef) : Consumer<T> {

        override fun accept(data: T) {
            if (loaded.element) {
                loaded.element = false
                setNavFrom("cache")
            }
        }
    }

    // Expands a group item into its child items, remembering the last group seen
    private class GroupExpander(private val groupRef: Ref.ObjectRef<FeedItem?>) : Function1<FeedItem, Sequence<FeedItem>> {

        override fun invoke(item: FeedItem): Sequence<FeedItem> {
            // Storyboards stay whole even though they are groups; a group with null items expands
            // to nothing.
            if (item.isGroup() && !item.isStoryBoard()) {
                // Only the most recent group is kept; earlier ones are overwritten.
                groupRef.element = item
                return item.items
                        ?.onEach { it.parentGroup = item }
                        ?.asSequence()
                        ?: emptySequence()
            }
            return sequenceOf(item)
        }
    }

    private class AdUnsafePositionReporter(private val adHolder: AdManager2.AdHolder) : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            adHolder.ad.metricValues?.ad_unsafe_position?.let { AdManager2.sendMetricBasic(it, adHolder.ad, false, false) }
        }
    }

    /**
     * On failure the ad is retried one page later.
     */
    private class AdPageIncrementByOne(private val adHolder: AdManager2.AdHolder) : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            adHolder.ad.page = adHolder.ad.page + 1
        }
    }

    /**
     * Same as the one-page step but moves the ad two pages later.
     */
    internal class AdPageIncrementByTwo(private val adHolder: AdManager2.AdHolder) : Consumer<Throwable> {

        override fun accept(e: Throwable) {
            adHolder.ad.page = adHolder.ad.page + 2
        }
    }

    private object PageErrorReporter : Consumer<Throwable> {
        override fun accept(e: Throwable) {
            CrashReporter2.reportException(e, null)
        }
    }

    /**
     * Lets through only item emissions, dropping every other kind.
     */
    private object ContentLoadedFilter : Predicate<Section.Emission> {

        override fun test(emission: Section.Emission): Boolean {
            return emission is Section.Emission.ItemEmission
        }
    }

    private object ReportingErrorHandler : Consumer<Throwable> {

        override fun accept(throwable: Throwable) {
            CrashReporter2.reportException(throwable, null)
        }
    }

    /**
     * Lets through only the start of a flip, not later flip events.
     */
    private object FlipStartedFilter : Predicate<FlipEvent> {

        override fun test(event: FlipEvent): Boolean {
            return event.type === FlipEventType.FLIP_STARTED
        }
    }
}
