package app.feed.packages;

/**
 * The feed adapter's view types under the name the switch tables use for them
 * (PackageAdapter.Item.ViewType): the same constants as PackageFeedAdapter.Companion.ViewType.
 */
public final class PackageAdapter {
    private PackageAdapter() {
    }

    public static final class Item {
        private Item() {
        }

        public static final class ViewType {
            public static final PackageFeedAdapter.Companion.ViewType DIVIDER = PackageFeedAdapter.Companion.ViewType.DIVIDER;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_MAGAZINE = PackageFeedAdapter.Companion.ViewType.FEED_HEADER_MAGAZINE;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_PACKAGE = PackageFeedAdapter.Companion.ViewType.FEED_HEADER_PACKAGE;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_PROFILE = PackageFeedAdapter.Companion.ViewType.FEED_HEADER_PROFILE;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_TOPIC = PackageFeedAdapter.Companion.ViewType.FEED_HEADER_TOPIC;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_COMMUNITY = PackageFeedAdapter.Companion.ViewType.FEED_HEADER_COMMUNITY;
            public static final PackageFeedAdapter.Companion.ViewType FEED_HEADER_TODAY = PackageFeedAdapter.Companion.ViewType.FEED_HEADER_TODAY;
            public static final PackageFeedAdapter.Companion.ViewType FEED_ACTIONS = PackageFeedAdapter.Companion.ViewType.FEED_ACTIONS;
            public static final PackageFeedAdapter.Companion.ViewType FRANCHISE_CAROUSEL = PackageFeedAdapter.Companion.ViewType.FRANCHISE_CAROUSEL;
            public static final PackageFeedAdapter.Companion.ViewType FRANCHISE_SINGLE = PackageFeedAdapter.Companion.ViewType.FRANCHISE_SINGLE;
            public static final PackageFeedAdapter.Companion.ViewType GROUP_HEADER = PackageFeedAdapter.Companion.ViewType.GROUP_HEADER;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_HOME_CAROUSEL_COVER = PackageFeedAdapter.Companion.ViewType.ITEM_HOME_CAROUSEL_COVER;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_INTRO = PackageFeedAdapter.Companion.ViewType.ITEM_INTRO;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_SECTION = PackageFeedAdapter.Companion.ViewType.ITEM_SECTION;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_SECTION_STORYBOARD = PackageFeedAdapter.Companion.ViewType.ITEM_SECTION_STORYBOARD;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_SMALL = PackageFeedAdapter.Companion.ViewType.ITEM_POST_SMALL;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_MEDIUM = PackageFeedAdapter.Companion.ViewType.ITEM_POST_MEDIUM;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_LARGE = PackageFeedAdapter.Companion.ViewType.ITEM_POST_LARGE;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_POST_FULL_PAGE = PackageFeedAdapter.Companion.ViewType.ITEM_POST_FULL_PAGE;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_STATUS_SMALL = PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_SMALL;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_STATUS_MEDIUM = PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_MEDIUM;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_STATUS_SECTION = PackageFeedAdapter.Companion.ViewType.ITEM_STATUS_SECTION;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_VIDEO_SMALL = PackageFeedAdapter.Companion.ViewType.ITEM_VIDEO_SMALL;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_VIDEO_MEDIUM = PackageFeedAdapter.Companion.ViewType.ITEM_VIDEO_MEDIUM;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_IMAGE = PackageFeedAdapter.Companion.ViewType.ITEM_IMAGE;
            public static final PackageFeedAdapter.Companion.ViewType ITEM_IMAGE_FULL_PAGE = PackageFeedAdapter.Companion.ViewType.ITEM_IMAGE_FULL_PAGE;
            public static final PackageFeedAdapter.Companion.ViewType AD_MRAID = PackageFeedAdapter.Companion.ViewType.AD_MRAID;
            public static final PackageFeedAdapter.Companion.ViewType AD_MRAID_FULL_PAGE = PackageFeedAdapter.Companion.ViewType.AD_MRAID_FULL_PAGE;
            public static final PackageFeedAdapter.Companion.ViewType AD_VAST = PackageFeedAdapter.Companion.ViewType.AD_VAST;
            public static final PackageFeedAdapter.Companion.ViewType AD_CONSTRUCTED_NATIVE = PackageFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE;
            public static final PackageFeedAdapter.Companion.ViewType AD_CONSTRUCTED_NATIVE_STORYBOARD = PackageFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_STORYBOARD;
            public static final PackageFeedAdapter.Companion.ViewType AD_CONSTRUCTED_NATIVE_DFP = PackageFeedAdapter.Companion.ViewType.AD_CONSTRUCTED_NATIVE_DFP;
            public static final PackageFeedAdapter.Companion.ViewType AD_SHADOW = PackageFeedAdapter.Companion.ViewType.AD_SHADOW;
            public static final PackageFeedAdapter.Companion.ViewType AD_NO_AD = PackageFeedAdapter.Companion.ViewType.AD_NO_AD;
            public static final PackageFeedAdapter.Companion.ViewType SPONSOR_HEADER = PackageFeedAdapter.Companion.ViewType.SPONSOR_HEADER;
            public static final PackageFeedAdapter.Companion.ViewType HIDDEN_ITEM = PackageFeedAdapter.Companion.ViewType.HIDDEN_ITEM;
            public static final PackageFeedAdapter.Companion.ViewType SEE_MORE = PackageFeedAdapter.Companion.ViewType.SEE_MORE;

            private ViewType() {
            }

            public static PackageFeedAdapter.Companion.ViewType[] values() {
                return PackageFeedAdapter.Companion.ViewType.values();
            }
        }
    }
}
