/*
 * Gives Java code a second path, PackageAdapter.Item.ViewType, to the view types of the Kotlin
 * enum PackageFeedAdapter.Companion.ViewType. Each static field holds the very enum instance it
 * names, so ==, equals, ordinal() and name() agree with the original, and values() hands back the
 * enum's own list. Neither outer class can be instantiated; they exist only as namespaces around
 * the fields.
 */
package app.feed.packages;

import app.feed.packages.PackageFeedAdapter.Companion;

/**
 * The feed adapter's view types under the name the switch tables use for them
 * (PackageAdapter.Item.ViewType): the same constants as PackageFeedAdapter.Companion.ViewType.
 */
public final class PackageAdapter {
    /**
     * Private so that no PackageAdapter object is made; the class only carries the nested Item.
     */
    private PackageAdapter() {
    }

    /**
     * Item adds the middle step of the qualified name and holds nothing but ViewType.
     */
    public static final class Item {
        private Item() {
        }

        /**
         * The fields hold enum references, not compile-time constants, so they are read from the
         * enum when this class is initialized rather than copied into callers.
         */
        public static final class ViewType {
            /**
             * Field order here has no bearing on ordinal(); each constant's position comes from
             * the enum.
             */
            public static final PackageFeedAdapter.Companion.ViewType DIVIDER = Companion.ViewType.DIVIDER;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_MAGAZINE = Companion.ViewType.FEED_HEADER_MAGAZINE;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_PACKAGE = Companion.ViewType.FEED_HEADER_PACKAGE;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_PROFILE = Companion.ViewType.FEED_HEADER_PROFILE;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_TOPIC = Companion.ViewType.FEED_HEADER_TOPIC;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_COMMUNITY = Companion.ViewType.FEED_HEADER_COMMUNITY;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_TODAY = Companion.ViewType.FEED_HEADER_TODAY;
            public static final PackageFeedAdapter.Companion.ViewType FEED_ACTIONS = Companion.ViewType.FEED_ACTIONS;
            public static final PackageFeedAdapter.Companion.ViewType FRANCHISE_CAROUSEL = Companion.ViewType.FRANCHISE_CAROUSEL;
            public static final PackageFeedAdapter.Companion.ViewType FRANCHISE_SINGLE = Companion.ViewType.FRANCHISE_SINGLE;
            public static final PackageFeedAdapter.Companion.ViewType GROUP_HEADER = Companion.ViewType.GROUP_HEADER;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_HOME_CAROUSEL_COVER = Companion.ViewType.ITEM_HOME_CAROUSEL_COVER;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_INTRO = Companion.ViewType.ITEM_INTRO;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_SECTION = Companion.ViewType.ITEM_SECTION;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_SECTION_STORYBOARD = Companion.ViewType.ITEM_SECTION_STORYBOARD;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_SMALL = Companion.ViewType.ITEM_POST_SMALL;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_MEDIUM = Companion.ViewType.ITEM_POST_MEDIUM;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_LARGE = Companion.ViewType.ITEM_POST_LARGE;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_FULL_PAGE = Companion.ViewType.ITEM_POST_FULL_PAGE;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_STATUS_SMALL = Companion.ViewType.ITEM_STATUS_SMALL;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_STATUS_MEDIUM = Companion.ViewType.ITEM_STATUS_MEDIUM;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_STATUS_SECTION = Companion.ViewType.ITEM_STATUS_SECTION;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_VIDEO_SMALL = Companion.ViewType.ITEM_VIDEO_SMALL;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_VIDEO_MEDIUM = Companion.ViewType.ITEM_VIDEO_MEDIUM;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_IMAGE = Companion.ViewType.ITEM_IMAGE;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_IMAGE_FULL_PAGE = Companion.ViewType.ITEM_IMAGE_FULL_PAGE;
            public static final PackageFeedAdapter.Companion.ViewType AD_MRAID = Companion.ViewType.AD_MRAID;
            public static final PackageFeedAdapter.Companion.ViewType AD_MRAID_FULL_PAGE = Companion.ViewType.AD_MRAID_FULL_PAGE;
            /**
             * PersistentVideoAdItem passes this value to BaseAdPackageItem, so its rows carry this
             * type.
             */
            public static final PackageFeedAdapter.Companion.ViewType AD_VAST = Companion.ViewType.AD_VAST;
            /**
             * ConstructedNativeAdItem passes this value to BaseAdPackageItem for its rows.
             */
            public static final PackageFeedAdapter.Companion.ViewType AD_CONSTRUCTED_NATIVE = Companion.ViewType.AD_CONSTRUCTED_NATIVE;
            /**
             * SponsoredStoryboardAdItem uses this type for its rows.
             */
            public static final PackageFeedAdapter.Companion.ViewType AD_CONSTRUCTED_NATIVE_STORYBOARD = Companion.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD;
            public static final PackageFeedAdapter.Companion.ViewType AD_CONSTRUCTED_NATIVE_DFP = Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP;
            public static final PackageFeedAdapter.Companion.ViewType AD_SHADOW = Companion.ViewType.AD_SHADOW;
            /**
             * NoAdItem uses this type and also turns off its top and bottom spacing.
             */
            public static final PackageFeedAdapter.Companion.ViewType AD_NO_AD = Companion.ViewType.AD_NO_AD;
            public static final PackageFeedAdapter.Companion.ViewType SPONSOR_HEADER = Companion.ViewType.SPONSOR_HEADER;
            public static final PackageFeedAdapter.Companion.ViewType HIDDEN_ITEM = Companion.ViewType.HIDDEN_ITEM;
            public static final PackageFeedAdapter.Companion.ViewType SEE_MORE = Companion.ViewType.SEE_MORE;

            /**
             * Private as well; ViewType is only a holder of static fields and the values() mirror.
             */
            private ViewType() {
            }

            /**
             * Delegates to the enum's values(), so the result lists every enum constant, including
             * any without a field here, in ordinal order, as a new array on each call that callers
             * may change.
             */
            public static PackageFeedAdapter.Companion.ViewType[] values() {
                return Companion.ViewType.values();
            }
        }
    }
}
