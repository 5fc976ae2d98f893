/*
 * Holds server-supplied app settings as private fields and gives each one a getter that returns
 * the stored value exactly as it is, with no parsing, range checks or fallbacks. No method in the
 * class writes a field, so any value other than a field's declared initial one has to be set from
 * outside the class, as when config.json is read into it. Collections come back as the very
 * instances the object holds, so every caller that reads one shares it with every other caller.
 * The one setting reached without a getter is the public NGLFeedConfigs list.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.store.JsonModel;

/**
 * The app's settings from the server's config.json (ad pacing, feature switches, limits, links).
 * A value the file lacks keeps its Java default, or an empty list or map.
 */
public class ConfigSetting extends JsonModel {
    /**
     * Ad settings that have an NGL twin are stored as two independent fields with two getters, so
     * callers must pick the variant they need. Nothing here falls back from one to the other, so
     * an unset NGL value stays 0 even when the plain value is set.
     */
    private int adInsertionRange;
    private int adInsertionRangeNGL;
    private int adPrep;
    private int adPrepNGL;
    /**
     * The pacing maps are keyed by string. For a key config.json did not supply,
     * getAdPacing().get(key) returns null under the Map contract, even though the map itself
     * exists. Callers must therefore handle both an empty map and a missing key.
     */
    private Map<String, List<Integer>> adPacing = new HashMap<>();
    private Map<String, List<Integer>> adPacingNGL = new HashMap<>();
    private int adPlacementUsageEventPercentToLog;
    private Map<String, List<String>> adBrandSafetyUselessWords = new HashMap<>();
    private String adBrandSafetyMinAppVersion;
    /**
     * The ad kill switches and feature flags below are plain booleans. An absent flag reads as
     * false, so each disable flag leaves its feature on until the server sends true.
     */
    private boolean enableBrandSafetyPerformanceTracking;
    private boolean disableAmazonTAM;
    private boolean disableAmazonTAMBriefing;
    private boolean disableOpenMeasurementSDK;
    private boolean disableRenderRateFlipBeforeFirstAd;
    private boolean disableWhitespaceTapsInDFPNativeAds;
    private int dfpMraidAdsTimeoutSeconds;
    private int briefingMraidAdsTimeoutSeconds;
    /**
     * Minimum app versions, both the per-key banner maps and the single strings that follow, are
     * kept as unparsed strings. No comparison against the running app's version happens in this
     * class.
     */
    private Map<String, String> dfpMinAppVersionBanner = new HashMap<>();
    private Map<String, String> dfpMinAppVersionBannerBriefing = new HashMap<>();
    private String dfpMinAppVersionNative;
    private String dfpMinAppVersionNativeBriefing;
    private String dfpMinAppVersionNativeCustomTemplate;
    private String dfpMinAppVersionNativeCustomTemplateBriefing;
    private String dfpMinAppVersionFSACustomTemplate;
    private String dfpMinAppVersionPromotedCollectionCustomTemplate;
    private String dfpMinAppVersionPromotedStoryboardCustomTemplate;
    private boolean enableBriefingDfpPersistentVideoAds;
    private int showPersistentVideoTimeoutSeconds;
    private String prerollVideoAdTag;
    private String prerollVideoMinAppVersion;
    private int prerollVideoAdPacingPercentToCallAd;
    private int prerollVideoAdPacingMinSecondsBetweenAds;
    private int prerollVideoAdMinContentDuration;
    /**
     * Like the other lists, this one starts as an empty ArrayList rather than null. A caller can
     * iterate it without a null check as long as the parsed data has not put null here.
     */
    private List<String> allowedVideoFileExtensions = new ArrayList<>();
    private int playerAutoPlayCountDownSeconds;
    /**
     * This is the only public field and the only setting without a getter. Callers read it
     * directly and can also replace the list itself, which no other setting allows.
     */
    public List<NglFeedConfig> NGLFeedConfigs = new ArrayList<>();
    private List<String> buttonAdDomains = new ArrayList<>();
    private List<String> buttonMagazines = new ArrayList<>();
    private List<String> buttonPublisherDomains = new ArrayList<>();
    private List<ButtonDomainConfig> buttonDomainConfigs = new ArrayList<>();
    private boolean openLayoutLinksInButton;
    private boolean openLayoutLinksInButtonOnWifiOnly;
    private List<String> muteImmuneDomainList = new ArrayList<>();
    private List<String> imageAttributionDomainBlacklist = new ArrayList<>();
    private List<String> photoSaveDomainBlacklist = new ArrayList<>();
    private List<String> webViewAppIntentBlacklist = new ArrayList<>();
    /**
     * The one float setting. It defaults to 0.0f, and its meaning as a ratio difference is applied
     * only by the code that reads it.
     */
    private float imageMaxFullBleedRatioDifference;
    private boolean allowSharingImageData;
    private boolean allowUsingPreloadedArticleContent;
    private List<String> debugUsers = new ArrayList<>();
    private boolean readerEnabled;
    private boolean readerEduEnabled;
    private List<String> readerLocaleBlacklist = new ArrayList<>();
    private boolean disableLocationMonitoring;
    /**
     * The only setting held as a long. A millisecond interval above Integer.MAX_VALUE (2147483647
     * ms, about 24.8 days) still fits without overflow.
     */
    private long locationIntervalMs;
    private List<String> locationAvailableLocales = new ArrayList<>();
    private boolean disableNetworkingWhenPaused;
    private int refetchSectionsAndConfigJSONBackgroundDuration;
    private int maxStateRestoreAgeSeconds;
    private int undoScrollToTopThreshold;
    private int feedFetchInitialItemCount;
    private int feedFetchLoadMoreItemCount;
    private boolean logUpdateFeedFailuresCausedByNetworkErrors;
    private int notificationFetchLimitOverride;
    private boolean enableGroupNotification;
    private int maxFavoritesCount;
    private int maxSavedItemCount;
    private boolean enableStorySearch;
    private boolean enableSamsungSso;
    /**
     * This field and accountHelpURLString are the only String settings with an initializer. They
     * start as "" while every other String starts as null, so their getters return "" until a
     * value is set.
     */
    private String facebookSingleSignOnReadPermissions = "";
    private int passwordMinLength;
    private String accountHelpURLString = "";
    private String privacyPolicyURLString;
    private String termsOfUseURLString;
    private String copyrightUrl;
    private String trademarkUrl;
    private String defaultMagazineImageURLString;
    private String manageThanksSubscriptionsUrl;
    private String manageThanksSubscriptionsDevUrl;
    private boolean showThanks;
    private boolean showThanksForNonSamsungDevices;
    private String flipboardTvLocalRemoteId;
    private int flipboardTVMaxItemsToShow;
    private boolean installFlipboardShortcutFromBriefing;
    private boolean enableFlipboardIconInAppDrawerFromBriefing;
    private String appDownloadURL;
    private String appLatestVersion;
    private String appMinimumVersion;
    private String appRatingURL;
    private String appRatingBriefingURL;
    /**
     * The update and rate-me thresholds are raw ints with no range checks here. A zero or negative
     * value from the server reaches callers unchanged, and any clamping must happen at the point
     * of use.
     */
    private int maxUpdateAlerts;
    private int minLaunchesToDisplayUpdate;
    private int minLaunchesToDisplayRateMe;
    private int maxTimesToDisplayRateMe;
    private int minTimeToDisplayRateMe;
    private int minTimeToDisplayRateMeAfterRateLater;
    private int happyUserMinimumDaysSinceLastCrash;
    private int happyUserMinimumDetailViewsSinceLastCrash;
    private boolean happyUserHasOwnLocale;
    private int activeUserMinimumAppUsesPeriod;
    private int activeUserMinimumAppUsesLastPeriod;
    /**
     * The two usage hosts are stored side by side. This class does not choose between them, so the
     * caller decides which one to use.
     */
    private String usageV2Host;
    private String betaUsageV2Host;

    /**
     * Every getter from here on returns its field directly. Primitives are copied by value, but
     * collections and maps come back as the held instance.
     */
    public int getAdInsertionRange() {
        return adInsertionRange;
    }

    public int getAdInsertionRangeNGL() {
        return adInsertionRangeNGL;
    }

    public int getAdPrep() {
        return adPrep;
    }

    public int getAdPrepNGL() {
        return adPrepNGL;
    }

    /**
     * Returns the live HashMap, not a copy. A caller that adds or removes entries changes pacing
     * for every later reader of this settings object.
     */
    public Map<String, List<Integer>> getAdPacing() {
        return adPacing;
    }

    public Map<String, List<Integer>> getAdPacingNGL() {
        return adPacingNGL;
    }

    public int getAdPlacementUsageEventPercentToLog() {
        return adPlacementUsageEventPercentToLog;
    }

    public Map<String, List<String>> getAdBrandSafetyUselessWords() {
        return adBrandSafetyUselessWords;
    }

    public String getAdBrandSafetyMinAppVersion() {
        return adBrandSafetyMinAppVersion;
    }

    public boolean getEnableBrandSafetyPerformanceTracking() {
        return enableBrandSafetyPerformanceTracking;
    }

    public boolean getDisableAmazonTAM() {
        return disableAmazonTAM;
    }

    public boolean getDisableAmazonTAMBriefing() {
        return disableAmazonTAMBriefing;
    }

    public boolean getDisableOpenMeasurementSDK() {
        return disableOpenMeasurementSDK;
    }

    public boolean getDisableRenderRateFlipBeforeFirstAd() {
        return disableRenderRateFlipBeforeFirstAd;
    }

    public boolean getDisableWhitespaceTapsInDFPNativeAds() {
        return disableWhitespaceTapsInDFPNativeAds;
    }

    public int getDfpMraidAdsTimeoutSeconds() {
        return dfpMraidAdsTimeoutSeconds;
    }

    public int getBriefingMraidAdsTimeoutSeconds() {
        return briefingMraidAdsTimeoutSeconds;
    }

    public Map<String, String> getDfpMinAppVersionBanner() {
        return dfpMinAppVersionBanner;
    }

    public Map<String, String> getDfpMinAppVersionBannerBriefing() {
        return dfpMinAppVersionBannerBriefing;
    }

    public String getDfpMinAppVersionNative() {
        return dfpMinAppVersionNative;
    }

    public String getDfpMinAppVersionNativeBriefing() {
        return dfpMinAppVersionNativeBriefing;
    }

    public String getDfpMinAppVersionNativeCustomTemplate() {
        return dfpMinAppVersionNativeCustomTemplate;
    }

    public String getDfpMinAppVersionNativeCustomTemplateBriefing() {
        return dfpMinAppVersionNativeCustomTemplateBriefing;
    }

    public String getDfpMinAppVersionFSACustomTemplate() {
        return dfpMinAppVersionFSACustomTemplate;
    }

    public String getDfpMinAppVersionPromotedCollectionCustomTemplate() {
        return dfpMinAppVersionPromotedCollectionCustomTemplate;
    }

    public String getDfpMinAppVersionPromotedStoryboardCustomTemplate() {
        return dfpMinAppVersionPromotedStoryboardCustomTemplate;
    }

    public boolean getEnableBriefingDfpPersistentVideoAds() {
        return enableBriefingDfpPersistentVideoAds;
    }

    public int getShowPersistentVideoTimeoutSeconds() {
        return showPersistentVideoTimeoutSeconds;
    }

    public String getPrerollVideoAdTag() {
        return prerollVideoAdTag;
    }

    public String getPrerollVideoMinAppVersion() {
        return prerollVideoMinAppVersion;
    }

    public int getPrerollVideoAdPacingPercentToCallAd() {
        return prerollVideoAdPacingPercentToCallAd;
    }

    public int getPrerollVideoAdPacingMinSecondsBetweenAds() {
        return prerollVideoAdPacingMinSecondsBetweenAds;
    }

    public int getPrerollVideoAdMinContentDuration() {
        return prerollVideoAdMinContentDuration;
    }

    /**
     * The extension list is shared. Sorting or filtering it in place would change what every other
     * caller sees, so work on a copy instead.
     */
    public List<String> getAllowedVideoFileExtensions() {
        return allowedVideoFileExtensions;
    }

    public int getPlayerAutoPlayCountDownSeconds() {
        return playerAutoPlayCountDownSeconds;
    }

    public List<String> getButtonAdDomains() {
        return buttonAdDomains;
    }

    public List<String> getButtonMagazines() {
        return buttonMagazines;
    }

    public List<String> getButtonPublisherDomains() {
        return buttonPublisherDomains;
    }

    public List<ButtonDomainConfig> getButtonDomainConfigs() {
        return buttonDomainConfigs;
    }

    public boolean getOpenLayoutLinksInButton() {
        return openLayoutLinksInButton;
    }

    public boolean getOpenLayoutLinksInButtonOnWifiOnly() {
        return openLayoutLinksInButtonOnWifiOnly;
    }

    public List<String> getMuteImmuneDomainList() {
        return muteImmuneDomainList;
    }

    public List<String> getImageAttributionDomainBlacklist() {
        return imageAttributionDomainBlacklist;
    }

    public List<String> getPhotoSaveDomainBlacklist() {
        return photoSaveDomainBlacklist;
    }

    public List<String> getWebViewAppIntentBlacklist() {
        return webViewAppIntentBlacklist;
    }

    public float getImageMaxFullBleedRatioDifference() {
        return imageMaxFullBleedRatioDifference;
    }

    public boolean getAllowSharingImageData() {
        return allowSharingImageData;
    }

    public boolean getAllowUsingPreloadedArticleContent() {
        return allowUsingPreloadedArticleContent;
    }

    /**
     * Returns the same list object on every call. Membership checks against it are plain
     * List.contains calls with no case folding done here.
     */
    public List<String> getDebugUsers() {
        return debugUsers;
    }

    public boolean getReaderEnabled() {
        return readerEnabled;
    }

    public boolean getReaderEduEnabled() {
        return readerEduEnabled;
    }

    public List<String> getReaderLocaleBlacklist() {
        return readerLocaleBlacklist;
    }

    public boolean getDisableLocationMonitoring() {
        return disableLocationMonitoring;
    }

    /**
     * Returned as a long to match the field. Narrowing it to int at a call site would wrap any
     * interval above 2147483647 ms.
     */
    public long getLocationIntervalMs() {
        return locationIntervalMs;
    }

    public List<String> getLocationAvailableLocales() {
        return locationAvailableLocales;
    }

    public boolean getDisableNetworkingWhenPaused() {
        return disableNetworkingWhenPaused;
    }

    public int getRefetchSectionsAndConfigJSONBackgroundDuration() {
        return refetchSectionsAndConfigJSONBackgroundDuration;
    }

    public int getMaxStateRestoreAgeSeconds() {
        return maxStateRestoreAgeSeconds;
    }

    public int getUndoScrollToTopThreshold() {
        return undoScrollToTopThreshold;
    }

    public int getFeedFetchInitialItemCount() {
        return feedFetchInitialItemCount;
    }

    public int getFeedFetchLoadMoreItemCount() {
        return feedFetchLoadMoreItemCount;
    }

    public boolean getLogUpdateFeedFailuresCausedByNetworkErrors() {
        return logUpdateFeedFailuresCausedByNetworkErrors;
    }

    public int getNotificationFetchLimitOverride() {
        return notificationFetchLimitOverride;
    }

    public boolean getEnableGroupNotification() {
        return enableGroupNotification;
    }

    public int getMaxFavoritesCount() {
        return maxFavoritesCount;
    }

    public int getMaxSavedItemCount() {
        return maxSavedItemCount;
    }

    public boolean getEnableStorySearch() {
        return enableStorySearch;
    }

    public boolean getEnableSamsungSso() {
        return enableSamsungSso;
    }

    /**
     * Yields "" rather than null when no value was set, because the field starts empty. Callers
     * can therefore test isEmpty() without a null check.
     */
    public String getFacebookSingleSignOnReadPermissions() {
        return facebookSingleSignOnReadPermissions;
    }

    public int getPasswordMinLength() {
        return passwordMinLength;
    }

    /**
     * Starts as "", like the Facebook permissions string. An unset help link comes back empty
     * rather than null, while the neighbouring URL getters return null.
     */
    public String getAccountHelpURLString() {
        return accountHelpURLString;
    }

    public String getPrivacyPolicyURLString() {
        return privacyPolicyURLString;
    }

    public String getTermsOfUseURLString() {
        return termsOfUseURLString;
    }

    public String getCopyrightUrl() {
        return copyrightUrl;
    }

    public String getTrademarkUrl() {
        return trademarkUrl;
    }

    public String getDefaultMagazineImageURLString() {
        return defaultMagazineImageURLString;
    }

    public String getManageThanksSubscriptionsUrl() {
        return manageThanksSubscriptionsUrl;
    }

    public String getManageThanksSubscriptionsDevUrl() {
        return manageThanksSubscriptionsDevUrl;
    }

    public boolean getShowThanks() {
        return showThanks;
    }

    public boolean getShowThanksForNonSamsungDevices() {
        return showThanksForNonSamsungDevices;
    }

    public String getFlipboardTvLocalRemoteId() {
        return flipboardTvLocalRemoteId;
    }

    public int getFlipboardTVMaxItemsToShow() {
        return flipboardTVMaxItemsToShow;
    }

    public boolean getInstallFlipboardShortcutFromBriefing() {
        return installFlipboardShortcutFromBriefing;
    }

    public boolean getEnableFlipboardIconInAppDrawerFromBriefing() {
        return enableFlipboardIconInAppDrawerFromBriefing;
    }

    public String getAppDownloadURL() {
        return appDownloadURL;
    }

    public String getAppLatestVersion() {
        return appLatestVersion;
    }

    public String getAppMinimumVersion() {
        return appMinimumVersion;
    }

    public String getAppRatingURL() {
        return appRatingURL;
    }

    public String getAppRatingBriefingURL() {
        return appRatingBriefingURL;
    }

    public int getMaxUpdateAlerts() {
        return maxUpdateAlerts;
    }

    public int getMinLaunchesToDisplayUpdate() {
        return minLaunchesToDisplayUpdate;
    }

    public int getMinLaunchesToDisplayRateMe() {
        return minLaunchesToDisplayRateMe;
    }

    public int getMaxTimesToDisplayRateMe() {
        return maxTimesToDisplayRateMe;
    }

    public int getMinTimeToDisplayRateMe() {
        return minTimeToDisplayRateMe;
    }

    public int getMinTimeToDisplayRateMeAfterRateLater() {
        return minTimeToDisplayRateMeAfterRateLater;
    }

    public int getHappyUserMinimumDaysSinceLastCrash() {
        return happyUserMinimumDaysSinceLastCrash;
    }

    public int getHappyUserMinimumDetailViewsSinceLastCrash() {
        return happyUserMinimumDetailViewsSinceLastCrash;
    }

    public boolean getHappyUserHasOwnLocale() {
        return happyUserHasOwnLocale;
    }

    public int getActiveUserMinimumAppUsesPeriod() {
        return activeUserMinimumAppUsesPeriod;
    }

    public int getActiveUserMinimumAppUsesLastPeriod() {
        return activeUserMinimumAppUsesLastPeriod;
    }

    public String getUsageV2Host() {
        return usageV2Host;
    }

    public String getBetaUsageV2Host() {
        return betaUsageV2Host;
    }

    /** The searches offered as trending before the user types. */
    private List<String> trendingSearches = new ArrayList<>();

    /**
     * Returns the held list itself, which starts empty. An empty result means no trending searches
     * were supplied, or the parsed data left this list empty.
     */
    public List<String> getTrendingSearches() {
        return trendingSearches;
    }

    /** The groups of the TV home screen for a user with every subscription. */
    private List<FlipboardTvContentGroup> flipboardTvHomeContents = new ArrayList<>();
    /** The groups of the TV home screen for a user without them. */
    private List<FlipboardTvContentGroup> flipboardTvHomeContentsNoSub = new ArrayList<>();

    /**
     * The two TV home lists are independent, and this class never picks one. The caller decides
     * from the user's subscription state which getter to use.
     */
    public List<FlipboardTvContentGroup> getFlipboardTvHomeContents() {
        return flipboardTvHomeContents;
    }

    public List<FlipboardTvContentGroup> getFlipboardTvHomeContentsNoSub() {
        return flipboardTvHomeContentsNoSub;
    }

    /** The push notification settings the user can turn on and off, by group; null when none. */
    private PushNotificationSettingsGrouped pushNotificationSettingsGrouped;

    /**
     * Unlike the collection settings, this field has no initializer and no empty fallback. Callers
     * must null-check the result before reading any groups from it.
     */
    public PushNotificationSettingsGrouped getPushNotificationSettingsGrouped() {
        return pushNotificationSettingsGrouped;
    }
}
