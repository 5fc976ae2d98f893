/*
 * Decides when to fetch, hold and hand out ads while a reader flips through the pages of a section
 * or an article, and reports what happened to each ad. reset must run first, because adsEnabled
 * starts false and every page, placement and discard entry point returns early until reset turns
 * it on and builds the pending-ad map. onPageChanged counts forward pages since the last ad and,
 * once pacing allows, calls requestAd, which gathers brand safety keys and sends either a direct
 * DFP request or a Flint query. The shared fetch callback keeps a display ad in fetchedAd or a
 * native ad in unseenAd and passes it to onAdReady. getNextAdToPlace then gives fetchedAd out for
 * a page and records it in pendingAds so later page changes can detect skipped ads, while the
 * static helpers report clicks, impressions, metrics and tracking URLs to the ad API and
 * analytics.
 */
package flipboard.service;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.accessibility.AccessibilityManager;

import com.google.android.gms.ads.nativead.NativeCustomFormatAd;

import app.ads.video.AdSessionFlags;
import app.button.ButtonLinkHelper;
import app.AppResources.Dimens;
import app.AppResources.Strings;
import app.util.CollectionUtils;
import app.util.DisplayUtil;
import app.util.StringFormatter;
import app.events.AdSubscriber;
import app.events.SubjectHolder;

import flipboard.activities.FlipboardActivity;
import flipboard.gui.FloaterView;
import flipboard.gui.Toaster;
import flipboard.gui.board.AdTracker;
import flipboard.gui.board.BrandSafetyTargetingKeys;
import flipboard.gui.dialog.ActionDialogFragment;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.section.Group;
import flipboard.gui.section.SectionLauncher;
import flipboard.model.Ad;
import flipboard.model.AdHints;
import flipboard.model.AdUnit;
import flipboard.model.BrandSafetyKeys;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;
import flipboard.util.NativeAdHelper;
import flipboard.util.NavigationUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class FLAdManager {
    public static final FlipLog log = FlipLog.getLogger("admanager");
    /**
     * Emits an ad after logAdClick handles a click on a non-null ad, and after sendMetric reports
     * a metric with logAlways set and a non-null ad.
     */
    public static final SubjectHolder<Ad> recentAds = new SubjectHolder<>();

    /**
     * Pacing returned by lookupAdPacing when there is no section id, or when the config has no
     * pacing list for the computed key.
     */
    private static int defaultPacing = 7;
    /**
     * Cached across all managers: null until the first reset reads it from the
     * AccessibilityManager, and not read again after that.
     */
    private static Boolean touchExplorationEnabled;

    private final String sectionId;

    /**
     * A non-null value switches pacing to the article key, and makes requestFlintAd send the
     * item's partner ID and the user's account for its service.
     */
    private final FeedItem feedItem; // Only set when creating ad manager for use on article detail.
    private final AdSessionFlags requestOptions;
    private SizeProvider sizeProvider;
    /**
     * Pages counted in this session: raised once per skipped pending ad and once per landed ad in
     * onPageChanged, and set back to 0 by reset. It indexes the pacing list, and requests send it
     * plus one.
     */
    private int pageCount;

    /**
     * The latest ad from the server that has not been placed yet.
     */
    volatile AdHolder fetchedAd;
    /**
     * The last native ad we received that has not been seen yet. We null-out immediately when swiping to it.
     */
    public Ad unseenAd;

    /**
     * When true, onPageChanged still updates its counters but sends no request.
     */
    public Boolean deferFetch = false;

    /**
     * Set by getNextAdToPlace when a brand-safety-flagged holder is handed out; while set,
     * getNextAdToPlace returns null. reset does not clear it.
     */
    private boolean paused = false;

    /**
     * Set while the ad fetch waits for the user's privacy consent; the fetch is retried once it arrives.
     */
    public boolean pendingConsent;

    /**
     * Passed as the fill flag on ad requests.
     */
    private boolean fillEnabled = true;

    /**
     * Number of pages since an ad was last placed in the section.
     */
    private volatile int pagesSinceLastAd;
    /**
     * Sum of numberOfSeenItems over the non-ad pages counted since the last ad landing. It is
     * reset together with pagesSinceLastAd and appears only in log output.
     */
    private volatile int itemsSinceLastAd;
    /**
     * Index of the page we last shown.
     */
    private volatile int lastPageIndexShown;
    /**
     * The last ad we placed.
     */
    volatile Ad lastPlacedAd;
    /**
     * The page of the last ad we placed.
     */
    volatile int lastAdPage;
    /**
     * If this is true, we want to fetch the next ad as soon as enough pages have been shown.
     */
    private boolean fetchPending;
    /**
     * Whether ads are enabled for this manager.
     */
    private boolean adsEnabled;
    /**
     * Created by reset. Keys are doubled page indexes so native and display ads on the same page
     * get different slots (see PendingAdMap).
     */
    private PendingAdMap pendingAds;
    /**
     * The current page index as given by the reader, -1 for unknown.
     */
    private volatile int currentPageIndex;
    /**
     * If != null there is an ad request in progress.
     */
    volatile io.reactivex.rxjava3.disposables.Disposable adRequest;
    /**
     * Receives each holder accepted by the fetch callback, on the thread that delivers the result
     * (the main thread for requests built in this class).
     */
    private kotlin.jvm.functions.Function1<AdHolder, Object> onAdReady;

    /**
     * Private, so callers go through createForItem or createForSection, which choose the request
     * flags.
     */
    private FLAdManager(String sectionId, FeedItem feedItem, AdSessionFlags requestOptions, SizeProvider sizeProvider,
                      kotlin.jvm.functions.Function1<AdHolder, Object> onAdReady) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.requestOptions = requestOptions;
        this.sizeProvider = sizeProvider;
        this.onAdReady = onAdReady;
    }

    /**
     * @return the number of pages before we know we will want to be ready to place an ad.
     */
    private int computeAdPacing() {
        // Uses the current pageCount and the non-NGL pacing table; article pacing applies only
        // when the manager was built for a feed item.
        return lookupAdPacing(sectionId, pageCount, false, feedItem != null);
    }

    /**
     * Lookup ad pacing
     * @param sectionId the section to look it up for
     * @param pageCount the current number of pages in the section
     * @return the new ad pacing
     */
    public static int lookupAdPacing(String sectionId, int pageCount, boolean isNGL, boolean isDetail) {
        // The pacing list is indexed by the page count, and its last entry repeats past the end.
        // With a list of [3, 5, 8], pageCount 1 gives 5, and pageCount 5 gives 8.
        if (sectionId == null) {
            return defaultPacing;
        }

        String pacingKey = getPacingKey(sectionId, isDetail);
        List<Integer> pacingValues = isNGL ? ConfigSettingAccessor.getConfigSetting().getAdPacingNGL().get(pacingKey) : ConfigSettingAccessor.getConfigSetting().getAdPacing().get(pacingKey);

        if (pacingValues == null) {
            return defaultPacing;
        } else if (pageCount >= pacingValues.size()) {
            return pacingValues.get(pacingValues.size() - 1);
        } else {
            return pacingValues.get(pageCount);
        }
    }

    /**
     * The cover stories section id is checked first, so it maps to homefeed even in detail mode;
     * any other section gets article in detail mode and feed otherwise.
     */
    private static String getPacingKey(String sectionId, boolean isDetail) {
        if ("auth/flipboard/coverstories".equals(sectionId)) {
            return "homefeed";
        }

        if (isDetail) {
            return "article";
        }

        return "feed";
    }

    /**
     * Builds the subscriber shared by the DFP, Flint and brand-safety replacement requests, so
     * each result passes through the same acceptance rules.
     */
    private AdSubscriber<AdHolder> createFetchCallback() {
        return new AdSubscriber<AdHolder>() {
            @Override
            public void onError(Throwable e) {
                log.error("QUERY FAIL %s", e.getMessage());
            }

            @Override
            public void onNext(final AdHolder holder) {
                // Pacing is computed when the result arrives rather than when it was requested,
                // and the same value is written to both the page and item minimums that
                // getNextAdToPlace and isNextAdReady check.
                int minPages = computeAdPacing();

                holder.ad.min_items_before_shown = minPages;
                holder.ad.min_pages_before_shown = minPages;
                boolean accepted = false;
                Ad.Asset asset = null;

                // Locks the manager so the fetchedAd check and assignment cannot interleave with
                // the synchronized request and placement methods.
                synchronized (FLAdManager.this) {
                    // An ad is accepted only while no fetched ad is waiting. A second result that
                    // arrives in that case falls through to the unplaced report below.
                    if (holder.ad != null && fetchedAd == null) {
                        holder.ad.setTime(System.currentTimeMillis());

                        // Display ads need an asset sized to the page. If the provider reports a
                        // zero width or height, the screen size is used instead.
                        if (!holder.ad.isNative()) {
                            Point size = sizeProvider.getSize();
                            if (size.x == 0 || size.y == 0) {
                                size.set(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight());
                            }

                            holder.asset = holder.ad.getBestAssetToDisplay(size.x, size.y, false);
                            accepted = true;

                            fetchedAd = holder;
                            asset = holder.asset;
                        } else {
                            accepted = true;
                        }
                    }
                }

                log.info("[AD-RECEIVED] Got an Ad: ad type=" + holder.ad.ad_type + ", min_pages_before_shown=" + holder.ad.min_pages_before_shown);

                if (accepted) {
                    if (holder.ad.isNative()) {
                        // Only one native ad may wait unseen. It also becomes lastPlacedAd at
                        // once, because its placement is handled by onAdReady rather than
                        // getNextAdToPlace.
                        if (unseenAd == null) {
                            // Let's show it
                            lastPlacedAd = holder.ad;
                            unseenAd = holder.ad;
                            onAdReady.invoke(holder);
                        } else {
                            // A native ad is already waiting to be seen, log this one as unplaced.
                            logImpression(holder.ad.getImpressionValue(), AdEvent.UNPLACED, holder.ad.impression_tracking_urls, false, holder.ad, null);
                        }
                    } else {
                        onAdReady.invoke(holder);
                    }
                } else if (holder.ad != null) {
                    logImpression(holder.ad.getImpressionValue(), AdEvent.UNPLACED, holder.ad.impression_tracking_urls, false, holder.ad, null);
                }

                // precache
                if (asset != null) {
                    ImageManager.createBuilder(FlipboardManager.getInstance().getAppContext())
                            .load(asset.url)
                            .prefetch();
                }
            }
        };
    }

    /**
     * Returns the page size in dp, converted by DisplayUtil.pxToDp, with the height first reduced
     * by the ad height inset in pixels; the request builders use these values as the ad width and
     * height.
     */
    private Pair<Integer, Integer> getAdSizePx() {
        Point size = sizeProvider.getSize();

        Context context = FlipboardManager.getInstance().getAppContext();
        int lowerADpx = FlipboardManager.getInstance().getResources().getDimensionPixelSize(Dimens.adHeightInset);
        int adWidth = DisplayUtil.pxToDp(size.x, context);
        int adHeight = DisplayUtil.pxToDp(size.y - lowerADpx, context);
        return new Pair<>(adWidth, adHeight);
    }

    /**
     * Parse brand safety targeting keys from page items if available
     *
     * @param groupedItems list of current page grouped items
     */
    private BrandSafetyTargetingKeys collectBrandSafety(List<Group> groupedItems, Boolean landed) {
        final Set<String> tags = new HashSet<>();
        final Set<String> keywords = new HashSet<>();
        final Set<String> adjacentTopics = new HashSet<>();

        // Get the ad insertion range of page indexes
        Pair<Integer, Integer> insertionRange = getInsertionRange(landed);
        log.debug("[REQUEST-PREPARE] Gathering Brand Safety Tags, groupedItems " + (groupedItems != null ? groupedItems.size() : 0));

        // hasRoomForAd guarantees groupedItems.size() is greater than the range end, so every get
        // in the loop below is within bounds.
        if (hasRoomForAd(groupedItems, landed) && insertionRange != null) {
            log.debug("Brand Safety Ad insertion range {"+insertionRange.first+" , "+insertionRange.second+"}");

            // The page just before the insertion range is included as well.
            int startPageIndex = 0;
            if (insertionRange.first > 0) {
                startPageIndex = insertionRange.first - 1;
            }

            for (int i = startPageIndex; i <= insertionRange.second; i++) {
                Group group = groupedItems.get(i);
                group.isBrandSafetyOk = true;

                for (FeedItem item : group.getItems()) {
                    tags.addAll(item.getBrandSafetyTags());
                    keywords.addAll(item.getBrandSafetyKeywords());
                    adjacentTopics.addAll(item.getBrandSafetyAdjacentTopics());
                    log.debug(">>> Brand Safety page index " + i + " item: " + item.getStrippedTitle());
                }
            }
        }

        return new BrandSafetyTargetingKeys(tags, keywords, adjacentTopics);
    }

    /**
     * Handles click on an ad.
     *
     * @param activity handling the click
     * @param section if handling click on an ad in a section
     * @param ad to handle the click on
     * @param clickValue the URL that was clicked
     */
    public static void handleAdClick(final FlipboardActivity activity, Section section, final Ad ad, final String clickValue) {

        if (clickValue != null) {
            if (!ad.deeplink_clicks && !clickValue.startsWith("market:")) {
                if (clickValue.startsWith("flipboard:")) {
                    final Uri targetUri = Uri.parse(clickValue);
                    final String action = targetUri.getLastPathSegment();
                    if ("showSection".equalsIgnoreCase(targetUri.getHost())) {
                        if (!TextUtils.isEmpty(action)) {
                            String title = targetUri.getQueryParameter("title");
                            String image = targetUri.getQueryParameter("imageURL");
                            String referrer = targetUri.getQueryParameter("referrer");
                            // Defaults the referrer when the link does not carry one.
                            if (TextUtils.isEmpty(referrer)) {
                                referrer = "advertisement";
                            }
                            SectionLauncher.fromSectionId(action, null, title, "flipboard", image, ad, section)
                                    .openSection(activity, referrer);
                        }
                    } else if ("addsection".equalsIgnoreCase(targetUri.getHost())) {
                        if (!TextUtils.isEmpty(action)) {
                            // addsection links ask for confirmation first. The title query
                            // parameter, when present, is formatted into the message.
                            final AlertDialogFragment dialog = new AlertDialogFragment();
                            dialog.setTitle(activity.getString(Strings.adFollowSectionTitle));
                            String title = targetUri.getQueryParameter("title");
                            if (TextUtils.isEmpty(title)) {
                                dialog.setMessage(activity.getString(Strings.adFollowSectionMessage));
                            } else {
                                dialog.setMessage(StringFormatter.format(activity.getString(Strings.adFollowSectionMessageFormat), title));
                            }
                            dialog.setPositiveButton(Strings.positiveButton);
                            dialog.setNegativeButton(Strings.negativeButton);

                            dialog.setListener(new ActionDialogFragment() {
                                @Override
                                public void onPositive(androidx.fragment.app.DialogFragment dialog) {
                                    // Adds the section from the whole link on confirmation; a
                                    // negative answer does nothing.
                                    FlipboardUrlHandler.addSectionFromUrl(activity, targetUri);
                                }
                            });
                            dialog.show(activity, "ad_follow_section");
                        }
                    } else {
                        // Any other flipboard host goes to the general URL handler, and is opened
                        // as a plain URL if that handler returns false.
                        if (!FlipboardUrlHandler.handleUrl(activity, targetUri, "advertisement", null)) {
                            NavigationUtil.openUrl(activity, clickValue, ad, section);
                        }
                    }
                } else if (ButtonLinkHelper.canOpenWithButton(clickValue, false, null, null, false,false, false, true)) {
                    // The callback runs when the purchase path falls back, and opens the link as a
                    // normal URL instead.
                    ButtonLinkHelper.openPurchasePath(clickValue, activity, section, null, "advertisement", false, false, new kotlin.jvm.functions.Function0<kotlin.Unit>() {
                        @Override
                        public kotlin.Unit invoke() {
                            NavigationUtil.openUrl(activity, clickValue, ad, section);
                            return null;
                        }
                    });
                } else {
                    NavigationUtil.openUrl(activity, clickValue, ad, section);
                }
            } else {
                // deep link or market link, open it directly
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickValue));
                // The origin section id is attached only when the click came from a section.
                if (section != null) {
                    marketIntent.putExtra("extra_origin_section_id", section.getRemoteId());
                }
                marketIntent.putExtra("flipboard_nav_from", "advertisement");
                // When no installed app can handle the link, the click is only logged.
                try {
                    activity.startActivity(marketIntent);
                } catch (ActivityNotFoundException e) {
                    log.warn("no activity to open ad link: %s", e.getMessage());
                }
            }
        }
    }

    /**
     * True when brand safety is off (null range). Otherwise the page groups must reach past the
     * end of the range: for a range of (12, 14), at least 15 groups are needed.
     */
    private boolean hasRoomForAd(List<Group> groupedItems, Boolean landed) {
        Pair<Integer, Integer> insertionRange = getInsertionRange(landed);
        // Without an insertion range there is nothing to check,
        // else, ensure there's enough items for all following ads we prefetch
        // to have room
        return insertionRange == null || (groupedItems != null && groupedItems.size() > insertionRange.second);
    }

    /**
     * Run by doFinally of the DFP request, so adRequest is cleared after completion, error or
     * disposal; the throws clause matches the Action lambda.
     */
    private void clearRequest() throws Throwable {
        adRequest = null;
    }

    /**
     * Native ads use the page just landed on, and other ads use their assigned page. onAdShown
     * fires only if the ad is at least two pages past lastAdPage. With lastAdPage 3, an ad on page
     * 5 fires and one on page 4 does not.
     */
    private void updateAdPage(Ad ad, int landedPageIndex, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> onAdShown) {
        int adPage = ad.isNative() ? landedPageIndex : ad.getPage();

        // If the new ad is at least 2 pages after the last ad we displayed, fire an event.
        if (adPage > lastAdPage + 1) {
            if (onAdShown != null) {
                onAdShown.invoke(ad);
            }

            // If the ad is a no-ad, we back it by 1 since it wasn't display anywhere.
            lastAdPage = ad.isNoAd() ? adPage - 1 : adPage;
        }

    }

    // Log an Ad event to analytics
    private static void logAdEvent(Ad ad, AdEvent event) {
        String name = null;
        switch (event) {
            case IMPRESSION:
                name = "see_ad";
                break;
            case SKIPPED:
                name = "skipped_ad";
                break;
            case UNPLACED:
                name = "unplaced_ad";
                break;
        }
        Bundle bundle = new Bundle();
        bundle.putString("content_type", ad.ad_type);
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent(name, bundle);
    }

    /**
     * key is the event string sent to the ad API with impressions and landed-ad queries.
     */
    public enum AdEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Null or empty entries are skipped; each remaining URL is sent through the account store for
     * the current user.
     */
    public static void logTrackingUrls(List<String> trackingUrls) {
        for (String trackingUrl : trackingUrls) {
            if (TextUtils.isEmpty(trackingUrl)) {
                continue;
            }
            final FlipboardManager fm = FlipboardManager.getInstance();
            fm.getAccountStore().sendTrackingUrl(fm.getUser(), trackingUrl);
        }
    }

    /**
     * For a DFP custom-format ad, the click is also reported to the SDK on the main thread,
     * against the template asset id. The rest matches logAdClick.
     */
    public static void logClickWithTemplate(final String impressionValue, final List<String> trackingUrls, Ad ad, final NativeCustomFormatAd dfpNativeAd, final String templateId, boolean logAlways) {
        if (dfpNativeAd != null) {
            DisplayUtil.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    dfpNativeAd.performClick(templateId);
                }
            });
        }
        logAdClick(impressionValue, trackingUrls, ad, logAlways);
    }

    /**
     * The click goes to the ad API only when impressionValue is non-empty; tracking URLs, the
     * recentAds emission and the Firebase click_ad event are handled independently of it. With a
     * null ad, the Firebase event is still sent, without a content_type.
     */
    public static void logAdClick(String impressionValue, List<String> trackingUrls, Ad ad, boolean logAlways) {
        if (impressionValue != null && !TextUtils.isEmpty(impressionValue)) {
            log.info("logging ad click: " + impressionValue);
            AdApiManager.adClick(impressionValue, System.currentTimeMillis(), logAlways)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io()).subscribe(new AdSubscriber<FlintObject>() {
                @Override
                public void onError(Throwable e) {
                    log.warn("ad click request failed with error: %s",
                            e.getMessage());
                }
            });
        }
        if (trackingUrls != null && !trackingUrls.isEmpty()) {
            logTrackingUrls(trackingUrls);
        }

        if (ad != null) {
            recentAds.emit(ad);
        }

        Bundle bundle = new Bundle();
        if (ad != null) {
            bundle.putString("content_type", ad.ad_type);
        }
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("click_ad", bundle);
    }

    /**
     * Reports an impression-type event at most once per ad: impressionLogged stops every later
     * call, whatever its event. For DFP custom-format ads only IMPRESSION events are recorded
     * through the SDK. The Flint report is sent whenever an impression value exists, and analytics
     * fires only if one of these marked the ad.
     */
    private static void logImpressionAtTime(final String impressionValue, long time, AdEvent event, final List<String> trackingUrls, boolean isVideoImpression, final Ad ad, View view) {
        if (ad.impressionLogged) {
            return;
        }

        // DFP Ad
        if (ad != null && ad.item != null && ad.item.getDfpNativeCustomTemplateAd() != null) {
            // SKIPPED or UNPLACED events leave a DFP ad unmarked, so a later real impression can
            // still be recorded for it.
            if (event == AdEvent.IMPRESSION) {
                ad.impressionLogged = true;
                final NativeCustomFormatAd dfpNativeCustomTemplateAd = ad.item.getDfpNativeCustomTemplateAd();

                // The SDK impression is posted to the main thread, while the Flint report below is
                // sent on the io scheduler.
                FlipboardManager.getInstance().runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        ad.item.getDfpNativeCustomTemplateAd().recordImpression();
                    }
                });
                NativeCustomFormatAd.DisplayOpenMeasurement displayOpenMeasurement = null;
                // An IllegalStateException from the SDK is treated as no open measurement being
                // available.
                try {
                    displayOpenMeasurement = dfpNativeCustomTemplateAd.getDisplayOpenMeasurement();
                } catch (IllegalStateException e) {
                    // no open measurement for this ad
                }
                // Open measurement starts only when a view was supplied; callers in this class
                // pass null.
                if (displayOpenMeasurement != null && view != null) {
                    displayOpenMeasurement.setView(view);
                    displayOpenMeasurement.start();
                }
            }
        }

        // Flint Ad
        if (impressionValue != null) {
            // Marked before the request goes out, so a failed report is not retried by a later
            // call.
            ad.impressionLogged = true;
            AdApiManager.adImpression(impressionValue, event != null ? event.key : null, time, isVideoImpression, ad.impressionReason).subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new AdSubscriber<FlintObject>() {
                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });

            // Third-party impression URLs are sent only for real impressions, not for skipped or
            // unplaced events.
            if (event == AdEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                logTrackingUrls(trackingUrls);
            }
        }

        if (ad.impressionLogged) {
            logAdEvent(ad, event);
        }
    }

    /**
     * Stamps the current time. IMPRESSION events with a non-null ad are posted to adViewedBus even
     * when an earlier call already logged the ad.
     */
    public static void logImpression(String impressionValue,
                                      AdEvent event,
                                      final List<String> trackingUrls,
                                      boolean isVideoImpression,
                                      final Ad ad, View view) {
        logImpressionAtTime(impressionValue, System.currentTimeMillis(), event, trackingUrls, isVideoImpression, ad, view);
        if (event == AdEvent.IMPRESSION && ad != null) {
            adViewedBus.post(ad);
        }
    }

    /**
     * Gathers brand safety keys first, which also marks the page groups, then picks the request
     * path. On the DFP path, the landed ad is reported through logImpression. On the Flint path,
     * its impression id, event and URLs travel inside the query.
     */
    private synchronized void requestAd(boolean pauseAfterFetch,
                                       int indexLanded,
                                       Ad landedAd,
                                       int pagesShownSinceLastAd,
                                       AdEvent event,
                                       final List<String> trackingUrls,
                                       List<Group> groupedItems, Boolean landed) {

        BrandSafetyTargetingKeys brandSafetyTargetingKeys = collectBrandSafety(groupedItems, landed);
        log.debug("Brand Safety Tags " + brandSafetyTargetingKeys.getTags().toString()
                + " Keywords:" + brandSafetyTargetingKeys.getKeywords().toString()
                + " Adjacent topics:" + brandSafetyTargetingKeys.getAdjacentTopics().toString());

        // The preference defaults to false, so the Flint path is used unless it is switched on and
        // the device is a phone.
        boolean enableDirectRequest = FlipboardManager.getInstance().getAppPreferences().getBoolean("pref_key_enable_dfp_direct_request", false);

        // Direct requests to DFP only on phones with the direct request preference enabled.
        if (FlipboardManager.getInstance().isPhone() && enableDirectRequest) {
            if (landedAd != null) {
                logImpression(landedAd.getImpressionValue(), event, landedAd.impression_tracking_urls, false, landedAd, null);
            }
            requestDfpAd(brandSafetyTargetingKeys, landed);
        } else {
            String idToLog = null;
            AdEvent eventToLog = null;
            List<String> urlsToLog = null;
            // The landed ad's impression is sent inside the Flint query, not through
            // logImpression. The ad is marked first so logImpressionAtTime will skip it later. The
            // DFP branch reports the landed ad through logImpression instead.
            if (landedAd != null && !landedAd.impressionLogged) {
                idToLog = landedAd.getImpressionValue();
                urlsToLog = landedAd.impression_tracking_urls;
                eventToLog = event;
                landedAd.impressionLogged = true;
            }
            requestFlintAd(pauseAfterFetch, indexLanded, idToLog, pagesShownSinceLastAd, eventToLog, urlsToLog, trackingUrls, brandSafetyTargetingKeys, landed);
        }
    }

    /**
     * The time argument is sent as the metric value and the current time as its timestamp, with no
     * ad and the full-screen flag unset.
     */
    public static void sendMetricWithCounts(String metricName, long time, Integer frameCount, Integer watchedCount, boolean isNative) {
        sendMetric(metricName, System.currentTimeMillis(), time, frameCount, null, false, watchedCount, null, isNative);
    }

    /**
     * Does nothing for a null or empty metric name. fullScreen is sent as 1, 0 or null, and the
     * request error is only logged.
     */
    private static void sendMetric(final String metricName, long time, long value, Integer frameCount, Ad ad, boolean logAlways, Integer watchedCount, Boolean fullScreen, boolean isNative) {
        if (!TextUtils.isEmpty(metricName)) {
            log.info("logging ad metric: " + metricName);
            AdApiManager.adMetric(metricName, value, time, frameCount, watchedCount, (fullScreen != null ? fullScreen.booleanValue() ? 1 : 0 : null), isNative)
                    .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                    .subscribe(new AdSubscriber<FlintObject>() {

                        @Override
                        public void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });
            if (logAlways && ad != null) {
                recentAds.emit(ad);
            }
        }
    }

    /**
     * Stamps the current time and sends no frame or watched counts.
     */
    public static void sendMetricValue(String metricName, long value, Ad ad, boolean logAlways, Boolean fullScreen, boolean isNative) {
        sendMetric(metricName, System.currentTimeMillis(), value, null, ad, logAlways, null, fullScreen, isNative);
    }

    /**
     * Sends 0 as the metric value.
     */
    public static void sendMetricNoValue(String metricName, Ad ad, boolean logAlways, Boolean fullScreen, boolean isNative) {
        sendMetric(metricName, System.currentTimeMillis(), 0, null, ad, logAlways, null, fullScreen, isNative);
    }

    /**
     * Leaves the full-screen flag unset (null).
     */
    public static void sendMetricBasic(String metricName, Ad ad, boolean logAlways, boolean isNative) {
        sendMetricNoValue(metricName, ad, logAlways, null, isNative);
    }

    /**
     * Detail-page manager. It keeps the feed item, which changes the pacing key and the Flint
     * query parameters.
     */
    public static FLAdManager createForItem(String sectionId, FeedItem feedItem, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> onAdReady) {
        AdSessionFlags requestOptions = new AdSessionFlags(false, false, true, false);
        return new FLAdManager(sectionId, feedItem, requestOptions, sizeProvider, onAdReady);
    }

    /**
     * Section manager, with no feed item and every request flag set to true.
     */
    public static FLAdManager createForSection(String sectionId, SizeProvider sizeProvider, kotlin.jvm.functions.Function1<AdHolder, Object> onAdReady) {
        AdSessionFlags requestOptions = new AdSessionFlags(true, true, true, true);
        return new FLAdManager(sectionId, null, requestOptions, sizeProvider, onAdReady);
    }

    /**
     * Reports and aborts, instead of throwing, if a request is running or a native ad is still
     * unseen. Otherwise it asks NativeAdHelper to resolve a single placeholder native ad of sub
     * type dfp_redirect, which wraps an empty dfp-redirect item, at the current size for page
     * pageCount + 1.
     */
    private synchronized void requestDfpAd(BrandSafetyTargetingKeys brandSafetyTargetingKeys, boolean landed) {
        if (adRequest != null || unseenAd != null) {
            RuntimeException ex = new RuntimeException("Tried to get an ad when there was already a request in progress or there is an unseen ads");
            ex.printStackTrace();
            CrashReporter.reportException(ex, null);
            return;
        }

        log.info("[AD-REQUEST-START] Requesting Ad from DFP...");

        final Section section = FlipboardManager.getInstance().getUser().findSectionByRemoteId(sectionId);
        final Pair<Integer, Integer> size = getAdSizePx();
        int width = size.first;
        int height = size.second;
        final List<Ad> list = new ArrayList<>();
        Ad ad = new Ad();
        ad.ad_type = "native";
        ad.sub_type = "dfp_redirect"; // This is a dfp_redirect to a Flint ad
        FeedItem item = new FeedItem();
        item.setType("dfp-redirect");
        ad.item = item;
        list.add(ad);

        // send async
        io.reactivex.rxjava3.core.Observable<AdHolder> adHolderObservable = NativeAdHelper.getNetworkAdsObservable(list, width, height, false, fillEnabled, false, requestOptions, section, feedItem, pageCount + 1, brandSafetyTargetingKeys, landed)
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doFinally(() -> clearRequest());

        // Submit the ad API call
        AdSubscriber<AdHolder> callback = createFetchCallback();
        adHolderObservable.subscribe(callback);
        // Holding the subscriber lets destroy and discardUnplacedAd dispose the request.
        adRequest = callback;
    }

    /**
     * Refuses, with a reported exception, only when a request is already running. Unlike the DFP
     * path, it does not check unseenAd. It builds the Flint query, resolves the returned ads
     * through NativeAdHelper, and hands the result to the shared callback.
     */
    private synchronized void requestFlintAd(boolean pauseAfterFetch,
                                             int indexLanded,
                                             String landedAdId,
                                             int pagesShownSinceLastAd,
                                             AdEvent event,
                                             List<String> logTrackingUrls,
                                             final List<String> fetchTrackingUrls,
                                             BrandSafetyTargetingKeys brandSafetyTargetingKeys,
                                             boolean landed) {

        if (adRequest != null) {
            RuntimeException ex = new RuntimeException("Tried to get an ad when there was already a request in progress");
            ex.printStackTrace();
            CrashReporter.reportException(ex, null);
            return;
        }

        final long startFetchTime = System.currentTimeMillis();
        log.info("[AD-REQUEST-START] Requesting ad from Flint...");

        String partnerID = feedItem != null ? feedItem.getPartnerID() : null;
        final String service;
        if (feedItem != null) {
            // In detail mode the query carries the user's account id for the item's service, in
            // addition to the partner ID.
            service = FlipboardManager.getInstance().getUser().getAccountIdForService(feedItem.getService());
        } else {
            service = null;
        }

        Section section = FlipboardManager.getInstance().getUser().findSectionByRemoteId(sectionId);
        String topicId = null;
        // Only boards that are not the root board send their root topic.
        if (section != null && section.isBoard() && !section.isRootBoard()) {
            topicId = section.getMeta().getRootTopic();
        }
        // When true, the query carries the landed ad id, the event key and the current time;
        // otherwise those three are sent as null.
        boolean isImpression = landedAdId != null || event != null;

        final Pair<Integer, Integer> size = getAdSizePx();
        final int width = size.first;
        final int height = size.second;

        // The ad unit from the section's ad hints goes into the ad request params
        AdHints adHints = section != null ? section.getMeta().getAdHints() : null;
        AdUnit adUnit = adHints != null ? NativeAdHelper.findDfpAdUnit(adHints) : null;

        // Ad Request Params
        Map<String, Object> requestParams = AdTracker.buildAdRequestParams(false, false, pageCount + 1, fillEnabled, adUnit, brandSafetyTargetingKeys, landed);

        // Get the main Flint API call
        io.reactivex.rxjava3.core.Observable<AdHolder> call = AdApiManager.adQuery(sectionId, partnerID, fetchTrackingUrls, indexLanded, isImpression ? landedAdId : null, isImpression ? event != null ? event.key : null : null,
                isImpression ? System.currentTimeMillis() : null, pagesShownSinceLastAd > 0 ? pagesShownSinceLastAd : null, service, topicId, pauseAfterFetch ? pauseAfterFetch : null,
                false, false, requestParams, fillEnabled, null)
                .subscribeOn(io.reactivex.rxjava3.schedulers.Schedulers.io())
                .doOnNext(new io.reactivex.rxjava3.functions.Consumer<FlintObject>() {

                    @Override
                    public void accept(FlintObject flintObject) {
                        List<? extends Ad> ads = flintObject.ads;
                        if (ads == null || ads.isEmpty()) {
                            // Turning an empty result into an error routes it to the callback's
                            // onError, so nothing is accepted.
                            throw new RuntimeException("No ad key in result object:");
                        }
                    }
                })
                .flatMap(new io.reactivex.rxjava3.functions.Function<FlintObject, io.reactivex.rxjava3.core.Observable<AdHolder>>() {
                    @Override
                    public io.reactivex.rxjava3.core.Observable<AdHolder> apply(FlintObject object) {
                        Ad dfpAdToTrack = null;
                        for (Ad ad : object.ads) {
                            // The first ad that is not a dfp_redirect decides the path. If it has
                            // flcpm, the single-ad resolver is used; otherwise the network
                            // resolver handles the whole list.
                            if (dfpAdToTrack == null && !"dfp_redirect".equals(ad.sub_type)) {
                                dfpAdToTrack = ad;
                            }
                            // Each ad records the time since this request started.
                            ad.setLoadingTime(System.currentTimeMillis() - startFetchTime);
                        }

                        boolean flcpm = dfpAdToTrack != null && dfpAdToTrack.flcpm != null;
                        if (flcpm) {
                            return NativeAdHelper.getSingleAdObservable(object.ads, width, height, false, fillEnabled, false, requestOptions, section, feedItem, pageCount + 1, brandSafetyTargetingKeys, landed);
                        } else {
                            return NativeAdHelper.getNetworkAdsObservable(object.ads, width, height, false, fillEnabled, false, requestOptions, section, feedItem, pageCount + 1, brandSafetyTargetingKeys, landed);
                        }
                    }
                })
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(new io.reactivex.rxjava3.functions.Action() {
                    @Override
                    public void run() {
                        adRequest = null;
                    }
                });

        // Submit the ad API call
        AdSubscriber<AdHolder> callback = createFetchCallback();
        call.subscribe(callback);
        adRequest = callback;

        // The landed ad's impression tracking URLs are sent after the query is submitted, and only
        // for IMPRESSION events.
        if (event == AdEvent.IMPRESSION && logTrackingUrls != null && !logTrackingUrls.isEmpty()) {
            logTrackingUrls(logTrackingUrls);
        }
    }

    /**
     * Size in pixels of the area ads fill. The fetch callback substitutes the screen size if
     * either dimension is zero, but getAdSizePx does not.
     */
    public interface SizeProvider {
        Point getSize();
    }

    /**
     * Returns the page range where the next ad is expected, or null when brand safety is off.
     * Normally it starts after max(lastAdPage + pacing, lastPageIndexShown): with lastAdPage 4,
     * pacing 7 and lastPageIndexShown 6, it starts at 12, and a range length of 3 gives (12, 14).
     * With landed set, it starts at lastPageIndexShown + adPrep + 1, so 6 + 2 + 1 = 9.
     */
    private Pair<Integer, Integer> getInsertionRange(Boolean landed) {
        int adIssuePace = computeAdPacing();
        int landedIndex = Math.max(lastAdPage + adIssuePace, lastPageIndexShown) + 1;

        if (landed) {
            landedIndex = lastPageIndexShown + AdTracker.getFlippingAdPrep() + 1;
        }

        return AdTracker.isBrandSafetyEnabled(false) ? new Pair<>(landedIndex, landedIndex + AdTracker.getFlippingInsertionRange() - 1) : null;
    }

    /**
     * Carries one ad through the callback, onAdReady and pendingAds. PendingAdMap treats a holder
     * with no asset as native.
     */
    public static class AdHolder {
        public final Ad ad;
        public Ad.Asset asset;
        public BrandSafetyKeys brandSafetyKeys;
        public View view;
        public FloaterView<? extends View> viewHolder;
        public Ad backupAd; // Backup Ad from Flint used in case of Brand Safety fail.
        public FeedItem feedItem;

        public AdHolder(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }

        /**
         * Chooses a new asset for the given size, passing true where the fetch callback passes
         * false.
         */
        public void updateAsset(int width, int height) {
            asset = ad.getBestAssetToDisplay(width, height, true);
        }

        public AdHolder(Ad ad) {
            this.ad = ad;
        }
    }

    /**
     * Pages are stored at doubled keys: a display ad on page p at 2p, a native ad (no asset) at 2p
     * - 1, so it sorts just before that page. A second ad at the same key replaces the first.
     */
    static class PendingAdMap {
        private TreeMap<Integer, AdHolder> ads = new TreeMap<>();

        /**
         * Both ends are exclusive, and the order of the arguments does not matter. Moving between
         * pages 3 and 6 covers keys 7 to 11, which returns the ads on pages 4 and 5 and a native
         * ad placed before page 6, but not the display ads on pages 3 or 6. Equal indexes return
         * nothing.
         */
        public Collection<AdHolder> getAdsInRange(int startPageIndex, int endPageIndex) {
            Map<Integer, AdHolder> map = endPageIndex > startPageIndex ? ads.subMap(startPageIndex * 2, false, endPageIndex * 2, false) :
                    ads.subMap(endPageIndex * 2, false, startPageIndex * 2, false);
            return map.values();
        }

        public void putAd(int pageIndex, AdHolder ad) {
            if (ad.asset == null) {
                // Native Ad.. put it just before the discrete pageIndex.
                ads.put(pageIndex * 2 - 1, ad);
            } else {
                ads.put(pageIndex * 2, ad);
            }
        }
    }

    public int getLastAdPage() {
        return lastAdPage;
    }

    public int getLastPageIndexShown() {
        return lastPageIndexShown;
    }

    public int getPagesSinceLastAd() {
        return pagesSinceLastAd;
    }

    /**
     * Call back from the viewpager when page is changed.
     *
     * @param landedPageIndex the page index landed on, may or may not be part of the current ad intervals.
     * @param ad              that was on the page we landed on, may be null.
     * @param groupedItems    list of current page grouped items
     */
    public void onPageChanged(int landedPageIndex, Ad ad, int numberOfSeenItems, FlipboardActivity flipActivity, List<String> impressionTrackingUrls, List<Group> groupedItems, kotlin.jvm.functions.Function1<Ad, kotlin.Unit> onAdShown) {

        if (!adsEnabled) {
            return;
        }

        // Before we do anything else, account for any pages we might have skipped.
        Collection<AdHolder> skippedAds = pendingAds.getAdsInRange(currentPageIndex, landedPageIndex);
        for (AdHolder ah : skippedAds) {
            updateAdPage(ah.ad, landedPageIndex, onAdShown);
            logImpression(ah.ad.getImpressionValue(), AdEvent.SKIPPED, ah.ad.impression_tracking_urls, false, ah.ad, null);
            pageCount++;
        }

        // A landed ad counts toward pageCount and lastAdPage only when the caller supplies
        // onAdShown.
        if (onAdShown != null && ad != null) {
            updateAdPage(ad, landedPageIndex, onAdShown);
            pageCount++;
        }

        final int adPacing = computeAdPacing();
        final int adPrep = AdTracker.getFlippingAdPrep();
        final int minNumberOfPagesSinceLastAdToBeCandidate;

        if (adPrep == -1) {
            // -1 means there is no ad prep, so keep it as zero.
            minNumberOfPagesSinceLastAdToBeCandidate = 0;
        } else {
            // Ensure recurrence is positive or zero numbers
            minNumberOfPagesSinceLastAdToBeCandidate = CollectionUtils.clamp(adPacing - adPrep, 0, adPacing);
        }

        // fetchNextAd is true if and only if
        // - deferFetch is false
        // - no ad request in progress
        // - no fetched ad is waiting to be placed
        // - the minimum number of pages was reached
        // - there is not another ad that waits to be seen
        // - there is room for the ad
        boolean fetchNextAd = false;
        Integer pagesShownSinceLastAd = null;
        synchronized (this) {
            currentPageIndex = landedPageIndex;
            if (ad != null) {
                // Landing on the waiting native ad clears unseenAd, which lets the next fetch
                // through.
                if (ad == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", ad);
                }
                // Needs a placed ad, and that the reader has not gone back before its page. The -1
                // left by reset counts as moving forward.
                boolean isContiguousOrForward = lastPlacedAd != null && (lastPageIndexShown == -1 || lastPageIndexShown >= lastPlacedAd.getPage());
                if (fetchedAd == null && adRequest == null && isContiguousOrForward && unseenAd == null && !fetchPending) {
                    log.info("landed last ad at index %s, minPagesShownToFetchAd %s", landedPageIndex, minNumberOfPagesSinceLastAdToBeCandidate);

                    // If adPacing-adPrep is 0, we can fetch at any rate and it will get consistent pacing
                    if (minNumberOfPagesSinceLastAdToBeCandidate == 0) {
                        fetchNextAd = true;
                    } else {
                        // Save that we want to fetch the next ad asap.
                        fetchPending = true;
                    }
                    // Landing on the ad restarts the page and item counts from this page.
                    pagesSinceLastAd = 0;
                    itemsSinceLastAd = 0;
                    lastPageIndexShown = landedPageIndex;
                }
            } else {
                // Only moves past the furthest page shown count as new pages. With
                // lastPageIndexShown 8, going back to 6 adds nothing, and 9 adds one.
                if (lastPageIndexShown < 0 || landedPageIndex > lastPageIndexShown) {
                    pagesSinceLastAd++;
                    itemsSinceLastAd += numberOfSeenItems;
                    lastPageIndexShown = landedPageIndex;
                }
                if (fetchedAd == null && adRequest == null && unseenAd == null) {
                    // Before any ad has been placed, the first plain flip fetches at once, unless
                    // the config disables it, in which case reset already prefetched.
                    if (lastPlacedAd == null && !ConfigSettingAccessor.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
                        log.info("landed on first flip");
                        fetchNextAd = true;
                    } else if (fetchPending) {
                        // A fetch deferred while landing on an ad fires once enough pages have
                        // been counted, for example on the fifth page with a threshold of 5.
                        if (pagesSinceLastAd >= minNumberOfPagesSinceLastAdToBeCandidate) {
                            fetchNextAd = true;
                        }
                    } else if (lastPlacedAd != null && landedPageIndex >= lastPlacedAd.getPage()) {
                        // skipped past our ad, try to get a new one in a reasonable interval
                        log.info("resetting page counting because we skipped past last ad, page index %s, minPagesShownToFetchAd=%s", landedPageIndex, minNumberOfPagesSinceLastAdToBeCandidate);
                        pagesSinceLastAd = 1;
                        itemsSinceLastAd = numberOfSeenItems;
                        lastPageIndexShown = landedPageIndex;
                        // Zero is reported to the request, and requestFlintAd sends it as null.
                        pagesShownSinceLastAd = 0;
                        // If adPacing-adPrep is 0, we can fetch at any rate and it will get consistent pacing
                        if (minNumberOfPagesSinceLastAdToBeCandidate <= 1) {
                            fetchNextAd = true;
                        } else {
                            // Save that we want to fetch the next ad asap.
                            fetchPending = true;
                        }
                    }
                }
            }

            // Fetch next ad, unless fetch has been deferred
            // Ensure that the brand safety enabled request options has room for the intended rendered ad
            fetchNextAd = fetchNextAd && !deferFetch && hasRoomForAd(groupedItems, false);
        }

        log.info("landed on page index=%s landedOnAd=%s, fetchNextAd=%s, pendingFetchAd=%s, pagesShownSinceLastAd=%s lastPageIndexShown=%s, groupedItems %s, itemsShownSinceLastAd=%s unseenNativeAd=%s nextAdToPlace=%s",
                landedPageIndex, (ad != null), fetchNextAd,
                fetchPending, pagesSinceLastAd, lastPageIndexShown, (groupedItems!=null ? groupedItems.size() : 0), itemsSinceLastAd, (unseenAd != null ? "true" : "false"),
                (fetchedAd != null ? fetchedAd.ad : null));

        AdEvent impressionEvent = AdEvent.IMPRESSION;

        // No impression tracking here for VAST, MRAID and DFP Native Custom Template ads
        boolean skipImpressionTrack = ad != null && ad.item != null && (ad.item.getVAST() != null || ad.item.isMraidAd() || ad.item.isMraidAdx() || ad.item.getDfpNativeCustomTemplateAd() != null);

        if (fetchNextAd) {
            // Cleared here so the next landing does not fetch again while this request runs.
            fetchPending = false;
            if (pagesShownSinceLastAd == null) pagesShownSinceLastAd = pagesSinceLastAd;

            if (ad != null && !skipImpressionTrack) {
                requestAd(false, landedPageIndex, ad, pagesShownSinceLastAd, impressionEvent, impressionTrackingUrls, groupedItems, false);
                // The Flint path marks the landed ad as logged without going through
                // logImpressionAtTime, so the analytics event is sent here.
                logAdEvent(ad, impressionEvent);
            } else {
                requestAd(false, landedPageIndex, null, pagesShownSinceLastAd, impressionEvent, impressionTrackingUrls, groupedItems, false);
            }
            // The debug toast is shown only when its preference is on.
            if (FlipboardManager.getInstance().getAppPreferences().getBoolean("pref_key_enable_ad_fetch_toast", false)) {
                Toaster.show(flipActivity, "Fetching next ad after " + pagesSinceLastAd + " pages since last ad, Ad Prep=" + adPrep + " Ad Pacing=" + adPacing);
            }
        } else if (ad != null && !skipImpressionTrack) {
            logImpression(ad.getImpressionValue(), impressionEvent, ad.impression_tracking_urls, false, ad, null);
        }
    }

    /**
     * Returns an ad to place if there is one, else null. Requests a new ad if the fetched one expired.
     *
     * @param indexToPlace the page index to place an ad
     * @return a ad holder to place next, null if none available
     */
    public synchronized AdHolder getNextAdToPlace(int indexToPlace, final List<String> trackingUrls, List<Group> groupedItems) {
        if (!adsEnabled || paused) {
            return null;
        }
        log.debug("next ad %s, currentPageIndex=%s", fetchedAd != null, indexToPlace);
        if (!isNextAdReady()) {
            return null;
        }

        final AdHolder toPlace = fetchedAd;
        Ad adRequestToMake = null;
        // Place the ad after whichever is further: the given index or the last page shown.
        final int rawNextAdFlipIndex = Math.max(indexToPlace, lastPageIndexShown) + 1;
        if (toPlace != null) {
            final Ad ad = toPlace.ad;
            final long now = System.currentTimeMillis();
            if (ad.isExpired(now)) {
                // Throw out the ad, fetch another.
                fetchedAd = null;
                adRequestToMake = ad;
                log.info("nextAdToPlace: discarding expired ad, %s ms ago", now - ad.getTime());
            } else {
                if (pagesSinceLastAd >= ad.min_pages_before_shown &&
                        ad.getPage() <= rawNextAdFlipIndex) {

                    log.info("next ad at page index=%s lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s", rawNextAdFlipIndex, lastPageIndexShown, pagesSinceLastAd, itemsSinceLastAd);
                    ad.setPage(rawNextAdFlipIndex);
                    // A flagged holder is returned but stays in fetchedAd and out of pendingAds,
                    // and pausing makes later calls return null until setPaused(false).
                    if (toPlace.brandSafetyKeys != null) {
                        // If the AdHolder has BrandSafetyKeys, it means that we hit a brand safety not OK scenario
                        // We should not fetch the next ad to hit brand safety again
                        setPaused(true);
                    } else {
                        fetchedAd = null;
                        // At this time, the we've decided to place it, no more timeouts.
                        lastPlacedAd = ad;
                        // Recorded so a later onPageChanged can detect that this ad was skipped.
                        pendingAds.putAd(rawNextAdFlipIndex, toPlace);
                    }
                    return toPlace;
                }
            }
        }
        if (adRequestToMake != null) {
            log.debug("No unplaced ad, trying to get a new one");
            requestAd(false, indexToPlace, adRequestToMake, pagesSinceLastAd, AdEvent.UNPLACED, trackingUrls, groupedItems, false);
        }
        return null;
    }

    /**
     * Discards any unplaced ad (a no-op on the first call, since ads are still off), then restores
     * every counter and marker to its starting value. -1 means unknown for the page markers. Ads
     * are turned on from the preference (default true), but not while touch exploration is on.
     */
    public void reset(int landedPageIndex, int pagesShownSinceLastAd, int itemsShownSinceLastAd, final List<String> trackingUrls, List<Group> groupedItems) {
        discardAd();

        log.debug("Reinit ad manager");
        fetchedAd = null;
        unseenAd = null;
        fetchPending = false;
        this.pagesSinceLastAd = pagesShownSinceLastAd;
        this.itemsSinceLastAd = itemsShownSinceLastAd;
        this.lastPageIndexShown = -1;
        lastPlacedAd = null;
        lastAdPage = -1;
        adRequest = null;
        currentPageIndex = -1;
        pageCount = 0;
        pendingAds = new PendingAdMap();

        adsEnabled = FlipboardManager.getInstance().getAppPreferences().getBoolean("pref_key_enable_ads", true);

        if (touchExplorationEnabled == null) {
            AccessibilityManager am = (AccessibilityManager) FlipboardManager.getInstance().getAppContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
            touchExplorationEnabled = am.isTouchExplorationEnabled();
        }

        // With touch exploration on, adsEnabled stays false, so the page, placement and discard
        // methods return early.
        adsEnabled &= !touchExplorationEnabled;

        // prefetch the first ad right away if flips before the first ad are not counted
        if (adsEnabled && ConfigSettingAccessor.getConfigSetting().getDisableRenderRateFlipBeforeFirstAd()) {
            // Prefetches with pauseAfterFetch set and no landed ad, because flips before the first
            // ad will not trigger a fetch.
            requestAd(true, landedPageIndex, null, pagesShownSinceLastAd, null, trackingUrls, groupedItems, false);
        }
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
    }

    public synchronized boolean isPaused() {
        return paused;
    }

    /**
     * Stops the ad request in progress and drops the unplaced ad; no ad is fetched until the next reset.
     */
    public synchronized void destroy() {
        adsEnabled = false;
        if (adRequest != null) {
            adRequest.dispose();
            adRequest = null;
        }
        fetchedAd = null;
    }

    /**
     * True when a fetched ad exists and is either expired or allowed by pacing. An expired ad
     * counts as ready so that getNextAdToPlace can replace it.
     */
    public boolean isNextAdReady() {
        if (!adsEnabled) {
            return false;
        }
        final AdHolder toPlace = fetchedAd;
        if (toPlace != null) {
            final Ad ad = toPlace.ad;
            final long now = System.currentTimeMillis();
            if (ad.isExpired(now) || pagesSinceLastAd >= ad.min_pages_before_shown) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records an ad placed by the caller at the ad's own page; unlike getNextAdToPlace, it takes
     * no lock and does not change the page.
     */
    public void markAdPlaced(AdHolder toPlace) {
        fetchedAd = null;

        final Ad ad = toPlace.ad;
        // At this time, the we've decided to place it, no more timeouts.
        lastPlacedAd = ad;
        pendingAds.putAd(ad.getPage(), toPlace);
    }

    @SuppressLint("CheckResult")
    public void onBrandSafetyDropped(FLAdManager.AdHolder droppedAd, int landedPageIndex, List<Group> groupedItems) {
        unseenAd = null;
        fetchedAd = null;

        String eventName = "brand_safety_dropped";
        if (droppedAd.backupAd != null) {
            log.debug("> Replacing it with the Flint backup Ad");
            droppedAd.backupAd.impressionReason = "brand_safety_flint_ad";
            List<Ad> list = new ArrayList<>();
            list.add(droppedAd.backupAd);
            NativeAdHelper.getNetworkAdsObservable(list, 0, 0, false, fillEnabled, false, requestOptions, null, feedItem, pageCount + 1, null, false)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(createFetchCallback());
            eventName = "brand_safety_flint_ad";
        } else if ("brand_safety_retry".equals(droppedAd.ad.impressionReason)) {
            log.debug("> Replacing it with a no-ad, this is already a retry ad");

            List<Ad> list = new ArrayList<>();
            // The dropped ad itself is changed, so below its item is null and content_type is sent
            // as an empty string.
            Ad noAd = droppedAd.ad;
            noAd.ad_type = "no-ad";
            noAd.item = null;
            noAd.impressionReason = "brand_safety_dropped";
            list.add(noAd);
            NativeAdHelper.getNetworkAdsObservable(list, 0, 0, false, fillEnabled, false, requestOptions, null, feedItem, pageCount + 1, null, false)
                    .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(createFetchCallback());
        } else {
            // No backup Ad, fetch a new ad right away.
            log.debug("> Replace it with a new Ad, fetch a new ad right away ...");
            requestAd(false, landedPageIndex, null, pagesSinceLastAd, null, null, groupedItems, true);
            // If this retry gets dropped as well, it is replaced with a no-ad.
            eventName = "brand_safety_retry";
        }

        // Publish an event with the drop method
        Bundle bundle = new Bundle();
        bundle.putString("content", droppedAd.ad.sub_type);
        bundle.putString("content_type", droppedAd.ad.item != null ? droppedAd.ad.item.getType() : "");
        bundle.putString("method", eventName);
        FlipboardManager.getInstance().getFirebaseAnalytics().logEvent("brand_safety_ad_dropped", bundle);
    }

    public void discardAd() {
        // Drops the waiting ad, or cancels a request that is running, without fetching again;
        // pageContext -1 is passed but not used on this path.
        discardUnplacedAd(-1, false, null);
    }

    /**
     * A waiting fetched ad takes priority over a request in progress. Its replacement request
     * reports it as UNPLACED; without fetchNext it is only logged as UNPLACED. A disposed request
     * is replaced only when fetchNext is set. Passing null groups means no brand safety keys are
     * collected.
     */
    public void discardUnplacedAd(int pageContext, boolean fetchNext, final List<String> impressionTrackingUrls) {
        if (!adsEnabled) {
            return;
        }

        boolean hasInProgressRequest = false;

        final AdHolder holderToClose;
        synchronized (this) {
            if (fetchedAd != null) {
                holderToClose = fetchedAd;
                fetchedAd = null;
            } else if (adRequest != null) {
                hasInProgressRequest = true;
                holderToClose = null;
                adRequest.dispose();
            } else {
                holderToClose = null;
            }
        }

        if (holderToClose != null) {
            log.debug("Discarding unplaced ad, replacing: " + fetchNext);
            final Ad adToClose = holderToClose.ad;
            if (fetchNext) {
                requestAd(false, pageContext, adToClose, pagesSinceLastAd,
                        AdEvent.UNPLACED, impressionTrackingUrls, null, false);
            } else {
                logImpression(adToClose.getImpressionValue(), AdEvent.UNPLACED, adToClose.impression_tracking_urls, false, adToClose, null);
            }
        } else if (fetchNext && hasInProgressRequest) {
            log.info("discarding in progress ad");
            requestAd(false, pageContext, null, pagesSinceLastAd, AdEvent.UNPLACED, impressionTrackingUrls, null, false);
        } else {
            log.debug("no ad to discard");
        }
    }

    /** Each ad seen by the user, posted whenever an impression is reported for it. */
    public static final AdViewedBus adViewedBus = new AdViewedBus();

    /** The ads seen, in the order their impressions are reported. */
    public static final class AdViewedBus {
        /**
         * Its observable is the stream returned by events(), and post emits each ad to it.
         */
        private final SubjectHolder<Ad> subject = new SubjectHolder<>();

        public io.reactivex.rxjava3.core.Observable<Ad> events() {
            return subject.getObservable();
        }

        public void post(Ad ad) {
            subject.emit(ad);
        }
    }
}
