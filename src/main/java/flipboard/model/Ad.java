package flipboard.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.android.gms.ads.MediaContent;

import app.store.JsonModel;
import flipboard.service.FLAdManager;

/**
 * An ad the ad server handed out for a place in a feed: what to show (its item, or image assets),
 * how to count it (impression value and tracking URLs, metric values) and when to show it.
 */
public class Ad extends JsonModel {
    public int ad_id;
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
    public String click_value;
    public List<String> click_tracking_urls;
    public List<VendorVerification> vendor_verification_scripts;
    public boolean deeplink_clicks;
    public Boolean opensdk_preembedded;
    public int position;
    public int min_pages_before_shown;
    public int min_items_before_shown;
    public String placement_id;
    /**
     * Seconds the ad stays good for after it arrived; 0 when it does not expire.
     */
    public long expires_in;

    /**
     * The short names usage events give the ad networks DFP mediates to, by adapter class name.
     */
    public static final Map<String, String> MEDIATION_ADAPTER_CLASS_NAMES = new HashMap<>();

    static {
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.admob.AdMobAdapter", "admob");
        MEDIATION_ADAPTER_CLASS_NAMES.put("com.google.ads.mediation.facebook.FacebookMediationAdapter", "facebook");
    }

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
    public transient FLAdManager.AdHolder dfp_companion_ad;
    /**
     * The class of the mediation adapter that served the ad through DFP, "" when none did.
     */
    public transient String mediationAdapterClassName;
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

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLoadingTime(long loadingTime) {
        this.loadingTime = loadingTime;
    }

    public String getMediationAdapterClassName() {
        return mediationAdapterClassName;
    }

    public AdMetricValues getMetricValues() {
        return metric_values;
    }

    public boolean isExpired(long now) {
        return expires_in > 0 && now - time >= expires_in * 1000;
    }

    /**
     * Something to show: an item or image assets, or the word that there is no ad.
     */
    public boolean isValid() {
        return isNoAd() || item != null || isFullPage();
    }

    /**
     * An ad drawn from image assets, on a page of its own.
     */
    public boolean isFullPage() {
        return assets != null && !assets.isEmpty();
    }

    /**
     * An ad whose content another network (DFP, Facebook) serves, loaded before it is shown.
     */
    public boolean isThirdPartyNetworkAd() {
        return isFacebookAd() || item != null && (item.isDfpRedirect() || item.isNativeAdx() || item.isMraidAdx());
    }

    /**
     * An ad DFP served through a mediation adapter.
     */
    public boolean isDfpMediationAd() {
        return mediationAdapterClassName != null && !mediationAdapterClassName.isEmpty();
    }

    public boolean isOutstreamAd() {
        return "outstream".equals(sub_type);
    }

    /**
     * A DFP native ad that plays a video.
     */
    public boolean isDfpVideoAd() {
        MediaContent content = item != null ? item.getDfpMediaContent() : null;
        return content != null && content.hasVideoContent();
    }

    /**
     * A video ad DFP served, shown floating over the feed.
     */
    public boolean isDfpPersistentVideo() {
        return "video".equals(ad_type) && isDfpVideoAd();
    }

    public boolean is300x250Mraid() {
        return isMraidOfSize(300, 250);
    }

    public boolean is300x600Mraid() {
        return isMraidOfSize(300, 600);
    }

    /**
     * The served DFP size for adx, the item size for plain MRAID.
     */
    private boolean isMraidOfSize(int width, int height) {
        if (item == null) {
            return false;
        }
        if (item.isMraidAdx()) {
            return item.getDfp_ad_sizes() != null && !item.getDfp_ad_sizes().isEmpty()
                    && item.getDfp_ad_sizes().get(0).getWidth() == width && item.getDfp_ad_sizes().get(0).getHeight() == height;
        }
        return item.isMraidAd() && item.getSize() != null && item.getSize().getWidth() == width && item.getSize().getHeight() == height;
    }

    /**
     * The largest asset that fits in width x height; when none fits, the smallest one if asked
     * to fall back, else null.
     */
    public Asset getBestAssetToDisplay(int width, int height, boolean fallBackToSmallest) {
        if (assets == null) {
            return null;
        }
        Asset best = null;
        Asset smallest = null;
        for (Asset asset : assets) {
            if (asset.width <= width && asset.height <= height && (best == null || asset.width * asset.height > best.width * best.height)) {
                best = asset;
            }
            if (smallest == null || asset.width * asset.height < smallest.width * smallest.height) {
                smallest = asset;
            }
        }
        return best != null || !fallBackToSmallest ? best : smallest;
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
