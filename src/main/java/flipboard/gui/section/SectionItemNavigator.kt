/*
 * Turns a tap on a feed item into navigation. routeItem sends non-flipmag posts to custom tabs
 * when those are enabled; otherwise it hands off to dispatchItem. dispatchItem unwraps native ads
 * and logs their click. It then picks a destination by the type of the item to open: a section,
 * comments, the video player, the button link helper or the item activity. The item activity path
 * runs through startItemActivity, which adds launch-origin extras. It continues into
 * launchItemActivity, which adds paging extras, makes sure the section holds the item and starts
 * the activity for result. The SectionItemNavigator object exposes the same entry points as static
 * methods for Java callers.
 */
package flipboard.gui.section

import android.app.ActivityOptions
import android.content.Intent
import android.net.Uri
import android.view.View
import app.button.ButtonLinkHelper
import app.resources.R
import app.usage.UsageLogger
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.AlbumItem
import flipboard.model.FeedItem
import flipboard.model.ImageItem
import flipboard.model.NativeAdItem
import flipboard.model.PostItem
import flipboard.model.RoundupItem
import flipboard.model.SectionCoverItem
import flipboard.model.SectionLinkItem
import flipboard.model.StatusItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FLAdManager
import flipboard.service.ConfigLoader
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.NavigationUtil
import flipboard.util.SocialActions
import flipboard.util.VideoLauncher

/**
 * positionInRoundUpCarousel has a default but is followed by required parameters. Kotlin callers
 * that skip it must name the later arguments.
 */
fun routeItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundUpCarousel: Int? = null, activity: FlipboardActivity, launchedByFlipboard: Boolean, anchorView: View?, navFrom: String, isPromoted: Boolean = false) {
    if (item is PostItem && !item.legacyItem.isFlipmagItem) {
        // When custom tabs are off, posts fall through to the same dispatch as every other item.
        if (SectionItemCustomTabs.isUseChromeCustomTabs) {
            SectionItemCustomTabs.openInCustomTabs(item, section, pagesSinceLastAd, activity, launchedByFlipboard, anchorView, navFrom)
            return
        }
    }
    dispatchItem(item, section, pagesSinceLastAd, positionInRoundUpCarousel, activity, launchedByFlipboard, anchorView, navFrom, isPromoted)
}

private fun dispatchItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundUpCarousel: Int? = null, activity: FlipboardActivity, launchedByFlipboard: Boolean, anchorView: View?, navFrom: String, isPromoted: Boolean = false) {
    // The wrapped item of a native ad decides how it is opened; the original item is what gets opened
    var itemToOpen: ValidItem<*> = item
    var ad: Ad? = null
    val nativeAdItem = item as? NativeAdItem
    // Only a native ad whose flintAd is an Ad is unwrapped. Every other item keeps itemToOpen =
    // item and ad = null.
    if (nativeAdItem != null && nativeAdItem.flintAd is Ad) {
        // The click is logged before the destination is chosen, so it is recorded for deeplink ads
        // as well.
        FLAdManager.logAdClick(nativeAdItem.clickValue, nativeAdItem.clickTrackingUrls, nativeAdItem.flintAd, false)

        // Deeplink ads open their source URL directly
        if (nativeAdItem.flintAd.deeplink_clicks) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(nativeAdItem.sourceUrl)))
            return
        } else {
            // This ad is passed on to the section launcher and to the item activity path.
            ad = nativeAdItem.flintAd
            itemToOpen = nativeAdItem.item
        }
    }

    // The branch is chosen by itemToOpen's type, while the ids and legacy item handed on below
    // come from item.
    if (itemToOpen is SectionCoverItem) {
        // Section cover items are not opened
    } else if (itemToOpen is SectionLinkItem) {
        // Taps from the plain "layout" source are reported as "section_item"; any other navFrom
        // passes unchanged.
        val verticalNavFrom = if (navFrom == "layout") "section_item" else navFrom
        SectionLauncher.fromValidSectionLink(itemToOpen.sectionLink, ad, section).startActivityForSection(activity, verticalNavFrom, section.remoteId, itemToOpen.id, false, null)
    } else if (itemToOpen is AlbumItem) {
        SocialActions.openItemSection(item.legacyItem, activity, "item-album")
    } else if (itemToOpen is StatusItem) {
        SocialActions.openComments(item.legacyItem, section, activity, "layout_item", false)
    } else if (FlipboardManager.instance.isTabletDevice && itemToOpen !is VideoItem) {
        val itemIntent = NavigationUtil.createItemIntent(activity, item.id, section.remoteId, false, navFrom)
        launchItemActivity(itemIntent, item, ad, section, pagesSinceLastAd, positionInRoundUpCarousel, activity, anchorView, isPromoted)
    } else if (itemToOpen is VideoItem) {
        val sectionId = section.remoteId
        // A more-stories section is passed only when the item links one with a remote id and the
        // current section's meta has videoIcon off; otherwise it is null.
        val moreStoriesSectionId = when {
            item.moreStoriesSectionLink?.remoteId != null && !section.meta.videoIcon -> item.moreStoriesSectionLink!!.remoteId
            else -> null
        }
        VideoLauncher.playVideoItem(activity, sectionId, moreStoriesSectionId, item.id, item.legacyItem, navFrom, true)
    } else {
        // Roundups are logged as entered at position 0 before they open.
        if (itemToOpen is RoundupItem) {
            UsageLogger.logStoryRoundupEnter(section, item.legacyItem, 0)
        }
        // Open the item's link through the button helper when the config enables it
        if (ConfigLoader.getConfig().openLayoutLinksInButton && (!ConfigLoader.getConfig().openLayoutLinksInButtonOnWifiOnly || FlipboardManager.instance.ioClient.isOnWifi)) {
            val buttonLink = item.legacyItem.sourceURL
            val feedItem = item.legacyItem
            // True when the item belongs to a group, either by its own flag or through its legacy
            // item's parent group.
            val sectionVerticalNavSeneca = if (item.isInGroup || item.legacyItem.parentGroup != null) true else false
            // The trailing lambda starts the item activity with the same arguments; the helper
            // decides whether it runs.
            ButtonLinkHelper.openWithButtonOrFallback(
                    buttonLink,
                    activity,
                    section,
                    feedItem,
                    navFrom,
                    true,
                    sectionVerticalNavSeneca,
                    section.isMagazine,
                    section.isBundle,
                    isPromoted
            ) { startItemActivity(activity, section, item, ad, pagesSinceLastAd, positionInRoundUpCarousel, launchedByFlipboard, anchorView, navFrom, isPromoted) }
        } else {
            startItemActivity(activity, section, item, ad, pagesSinceLastAd, positionInRoundUpCarousel, launchedByFlipboard, anchorView, navFrom, isPromoted)
        }
    }
}

private fun startItemActivity(activity: FlipboardActivity, sectionContext: Section,
                              item: ValidItem<FeedItem>, ad: Ad?, pagesSinceLastAd: Int,
                              positionInRoundUpCarousel: Int?, launchedByFlipboard: Boolean,
                              anchorView: View?, navFrom: String?,
                              isPromoted: Boolean) {
    // Whether the item activity animates in reverse is decided from the activity and item, then
    // stored in the intent.
    val reverseAnimated = NavigationUtil.shouldAnimateReverse(activity, item.legacyItem)
    val itemIntent = NavigationUtil.createItemIntent(activity, item.id, sectionContext.remoteId, reverseAnimated, navFrom)
    // These extras are added only when launchedByFlipboard is true. The calling activity's own
    // launched-by flag is copied, and opened_from_seneca is set.
    if (launchedByFlipboard) {
        itemIntent.putExtra("launched_by_flipboard_activity",
                activity.launchedByFlipboard)
        itemIntent.putExtra("opened_from_seneca", true)
    }
    launchItemActivity(itemIntent, item, ad, sectionContext, pagesSinceLastAd, positionInRoundUpCarousel, activity, anchorView, isPromoted)
}

private fun launchItemActivity(itemIntent: Intent, item: ValidItem<FeedItem>, ad: Ad?, sectionContext: Section, pagesSinceLastAd: Int, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, anchorView: View?, isPromoted: Boolean) {
    // These extras are set on every launch, including the tablet launch whose intent is built in
    // dispatchItem.
    itemIntent.putExtra("pages_since_last_ad", pagesSinceLastAd)
    itemIntent.putExtra("extra_item_promoted", isPromoted)
    if (positionInRoundUpCarousel != null) {
        itemIntent.putExtra("position_in_round_up_item_carousel", positionInRoundUpCarousel)
    }

    // If the item is not in the section, add it
    if (sectionContext.findItemByIdOrOriginal(item.id) == null) {
        sectionContext.addNonAdItems(listOf(item.legacyItem))
    }
    // A tablet with an anchor view gets a scale-up animation from the anchor's full bounds. Both
    // paths use request code 20034.
    if (FlipboardManager.instance.isTabletDevice && anchorView != null) {
        val options = ActivityOptions.makeScaleUpAnimation(anchorView, 0, 0, anchorView.width,
                anchorView.height)
        val bundle = options.toBundle()
        NavigationUtil.startItemActivityWithOptions(activity, item.legacyItem, sectionContext, itemIntent, 20034, bundle)
    } else {
        NavigationUtil.startItemActivityForResult(activity, item.legacyItem, sectionContext, itemIntent, 20034)
        // The hold transition and the tap-to-expand metric happen only on the non-anchored path.
        // The metric is sent only when the image item has ad metrics with tapToExpand URLs.
        if (item is ImageItem) {
            activity.overridePendingTransition(R.anim.hold, 0)
            val adMetrics = item.adMetricValues
            if (adMetrics != null) {
                val adFlapUrls = adMetrics.tapToExpand
                if (adFlapUrls != null) {
                    FLAdManager.sendMetricBasic(adFlapUrls, ad, true, false)
                }
            }
        }
    }
}

/** [routeItem] for callers that reach it through the navigator's name. */
object SectionItemNavigator {
    /**
     * Static wrapper for Java. Unlike the top-level function, positionInRoundUpCarousel has no
     * default here.
     */
    @JvmStatic
    fun routeItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, launchedByFlipboard: Boolean, anchorView: View?, navFrom: String, isPromoted: Boolean = false) =
        flipboard.gui.section.routeItem(item, section, pagesSinceLastAd, positionInRoundUpCarousel, activity, launchedByFlipboard, anchorView, navFrom, isPromoted)

    /**
     * Same as routeItem, so the custom-tabs check still applies.
     */
    @JvmStatic
    fun openItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, launchedByFlipboard: Boolean, anchorView: View?, navFrom: String, isPromoted: Boolean) =
        routeItem(item, section, pagesSinceLastAd, positionInRoundUpCarousel, activity, launchedByFlipboard, anchorView, navFrom, isPromoted)

    /**
     * Calls dispatchItem directly, skipping the custom-tabs check in routeItem.
     */
    @JvmStatic
    fun dispatchItem(item: ValidItem<FeedItem>, section: Section, pagesSinceLastAd: Int, positionInRoundUpCarousel: Int?, activity: FlipboardActivity, launchedByFlipboard: Boolean, anchorView: View?, navFrom: String, isPromoted: Boolean) =
        flipboard.gui.section.dispatchItem(item, section, pagesSinceLastAd, positionInRoundUpCarousel, activity, launchedByFlipboard, anchorView, navFrom, isPromoted)
}
