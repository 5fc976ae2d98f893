package flipboard.model;

import java.util.List;

import app.store.JsonModel;
import flipboard.service.AdManager2;

/**
 * An ad the ad server handed out for a place in a feed: what to show (its item, or image assets),
 * how to count it (impression value and tracking URLs, metric values) and when to show it.
 */
public class Ad extends JsonModel {
    public String ad_id;
    public String flint_ad_id;
    public String ad_type;
    public String sub_type;
    public String unit_id;
    public String flcpm;
    public String flint_bidder;
    public String brandsafety;
    public FeedItem item;
    public List<Asset> assets;
    public List<CompanionAd> companion_ads;
    public AdMetricValues metric_values;
    public String impressionValue;
    public List<String> impression_tracking_urls;
    public List<VendorVerification> vendor_verification_scripts;
    public boolean deeplink_clicks;
    public Boolean opensdk_preembedded;
    public int position;
    public int min_pages_before_shown;
    public int min_items_before_shown;

    /**
     * Why the impression was logged or not (e.g. a fill failure), sent with the impression.
     */
    public transient String impressionReason;
    public transient boolean impressionLogged;
    /**
     * Milliseconds spent loading the ad's content, or -1 when it is not loaded up front.
     */
    public transient long loadingTime;
    /**
     * The ad a network delivered along with this one, shown next to it.
     */
    public transient AdManager2.AdHolder dfp_companion_ad;
    private transient int page;
    private transient long time;

    public String getImpressionValue() {
        return impressionValue;
    }

    /**
     * The page index the ad is to be placed at.
     */
    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * When the ad arrived, in milliseconds since the epoch.
     */
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public boolean isNoAd() {
        return "no-ad".equals(ad_type);
    }

    public boolean isNative() {
        return "native".equals(ad_type);
    }

    public boolean isFacebookAd() {
        return "facebook".equals(sub_type);
    }

    public boolean isVast() {
        return item != null && item.isVast();
    }

    /**
     * An image of the ad, with the size it was made for.
     */
    public static class Asset extends JsonModel {
        public String url;
        public int width;
        public int height;
    }

    /**
     * A video ad's video: its URL, whether it is upright, and what to count while it plays.
     */
    public static class VideoInfo extends JsonModel {
        public String url;
        public boolean vertical;
        public AdMetricValues metric_values;
    }

    /**
     * An ad shown with a carousel: at an index among its items (-3 after the last one), or, when
     * outside the carousel, on a page before (-2) or after it.
     */
    public static class CompanionAd extends JsonModel {
        public Ad companion_ad;
        public int index;
        public boolean isOutsideCarousel;
    }
}
