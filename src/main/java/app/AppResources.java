package app;

import flipboard.app.R;

/**
 * The app's resource ids under the names the code uses for them.
 */
public final class AppResources {
    public static final class StringRes {
        public static final int account_path = R.string.account_path;
        public static final int account_required_message = R.string.account_required_message;
        public static final int account_required_title = R.string.account_required_title;
        public static final int add_email_button = R.string.add_email_button;
        public static final int addedToMagazineFormat = R.string.addedToMagazineFormat;
        public static final int app_name = R.string.app_name;
        public static final int article_count_plural = R.string.article_count_plural;
        public static final int article_count_singular = R.string.article_count_singular;
        public static final int attributedTo = R.string.attributedTo;
        public static final int attributionFallback = R.string.attributionFallback;
        public static final int attributionWithTime = R.string.attributionWithTime;
        public static final int cache_cleared = R.string.cache_cleared;
        public static final int cache_location = R.string.cache_location;
        public static final int cache_location_external = R.string.cache_location_external;
        public static final int cache_location_internal = R.string.cache_location_internal;
        public static final int cache_size = R.string.cache_size;
        public static final int cancel = R.string.cancel;
        public static final int cancel_button = R.string.cancel_button;
        public static final int clear_cache = R.string.clear_cache;
        public static final int clear_cache_message = R.string.clear_cache_message;
        public static final int comment_count_plural = R.string.comment_count_plural;
        public static final int comment_count_singular = R.string.comment_count_singular;
        public static final int confirm = R.string.confirm;
        public static final int confirm_email_comment_message = R.string.confirm_email_comment_message;
        public static final int confirm_email_flip_message = R.string.confirm_email_flip_message;
        public static final int confirm_email_header_title = R.string.confirm_email_header_title;
        public static final int confirm_email_message = R.string.confirm_email_message;
        public static final int confirm_email_sent_message = R.string.confirm_email_sent_message;
        public static final int confirm_email_sent_title = R.string.confirm_email_sent_title;
        public static final int contentHidden = R.string.contentHidden;
        public static final int custom_url_confirm = R.string.custom_url_confirm;
        public static final int default_section_title = R.string.default_section_title;
        public static final int favorite_count_plural = R.string.favorite_count_plural;
        public static final int favorite_count_singular = R.string.favorite_count_singular;
        public static final int first_launch_path_prefix = R.string.first_launch_path_prefix;
        public static final int first_launch_reminder_text = R.string.first_launch_reminder_text;
        public static final int first_launch_reminder_title = R.string.first_launch_reminder_title;
        public static final int first_launch_search_argument = R.string.first_launch_search_argument;
        public static final int first_launch_search_format = R.string.first_launch_search_format;
        public static final int flippedThisStory = R.string.flippedThisStory;
        public static final int generic_error_message = R.string.generic_error_message;
        public static final int incompatible_device_message = R.string.incompatible_device_message;
        public static final int inline_activity_separator = R.string.inline_activity_separator;
        public static final int itemHidden = R.string.itemHidden;
        public static final int lengthen_url_error = R.string.lengthen_url_error;
        public static final int like_count_plural = R.string.like_count_plural;
        public static final int like_count_singular = R.string.like_count_singular;
        public static final int likedThis = R.string.likedThis;
        public static final int limited_access_ft_subscriber_message = R.string.limited_access_ft_subscriber_message;
        public static final int limited_access_ft_subscriber_title = R.string.limited_access_ft_subscriber_title;
        public static final int limited_access_ft_title = R.string.limited_access_ft_title;
        public static final int limited_access_nytimes_message = R.string.limited_access_nytimes_message;
        public static final int limited_access_nytimes_title = R.string.limited_access_nytimes_title;
        public static final int limited_access_subscribe_message = R.string.limited_access_subscribe_message;
        public static final int log_in_button = R.string.log_in_button;
        public static final int magazine_count_plural = R.string.magazine_count_plural;
        public static final int magazine_count_singular = R.string.magazine_count_singular;
        public static final int make_profile_public_button = R.string.make_profile_public_button;
        public static final int make_profile_public_comment_title = R.string.make_profile_public_comment_title;
        public static final int make_profile_public_flip_title = R.string.make_profile_public_flip_title;
        public static final int make_profile_public_message = R.string.make_profile_public_message;
        public static final int make_profile_public_title = R.string.make_profile_public_title;
        public static final int no_network_message = R.string.no_network_message;
        public static final int no_network_title = R.string.no_network_title;
        public static final int not_now_button = R.string.not_now_button;
        public static final int notification_channel_general = R.string.notification_channel_general;
        public static final int ok_button = R.string.ok_button;
        public static final int open_mail_button = R.string.open_mail_button;
        public static final int package_count_plural = R.string.package_count_plural;
        public static final int package_count_singular = R.string.package_count_singular;
        public static final int picker_confirm = R.string.picker_confirm;
        public static final int profile_path = R.string.profile_path;
        public static final int profile_path_alt = R.string.profile_path_alt;
        public static final int referredByManyFormat = R.string.referredByManyFormat;
        public static final int referredByTwoFormat = R.string.referredByTwoFormat;
        public static final int relogin_message_format = R.string.relogin_message_format;
        public static final int reply_on_service_format = R.string.reply_on_service_format;
        public static final int reply_prompt = R.string.reply_prompt;
        public static final int require_email_comment_message = R.string.require_email_comment_message;
        public static final int require_email_flip_message = R.string.require_email_flip_message;
        public static final int require_email_message = R.string.require_email_message;
        public static final int retweetedBy = R.string.retweetedBy;
        public static final int samsung_need_agree_to_disclaimer_error = R.string.samsung_need_agree_to_disclaimer_error;
        public static final int samsung_not_logged_in_error = R.string.samsung_not_logged_in_error;
        public static final int section_added_message = R.string.section_added_message;
        public static final int section_url_path = R.string.section_url_path;
        public static final int section_url_path_alt = R.string.section_url_path_alt;
        public static final int send_button = R.string.send_button;
        public static final int share_path = R.string.share_path;
        public static final int smartlink_message_text = R.string.smartlink_message_text;
        public static final int smartlink_message_title = R.string.smartlink_message_title;
        public static final int twitterHandleFormat = R.string.twitterHandleFormat;
        public static final int update_app_message = R.string.update_app_message;
        public static final int update_button = R.string.update_button;
        public static final int video_count_plural = R.string.video_count_plural;
        public static final int video_count_singular = R.string.video_count_singular;
    }

    public static final class IdRes {
        public static final int toastIcon = R.id.toastIcon;
        public static final int toastText = R.id.toastText;
        public static final int choiceList = R.id.choice_dialog_list;
        public static final int messageView = R.id.choice_dialog_message;
        public static final int negativeButton = R.id.choice_dialog_negative_button;
        public static final int positiveButton = R.id.choice_dialog_positive_button;
        public static final int titleView = R.id.choice_dialog_title;
        public static final int dialog_edit_text = R.id.dialog_edit_text;
        public static final int terms_dialog_continue_button = R.id.terms_dialog_continue_button;
        public static final int terms_dialog_text = R.id.terms_dialog_text;
        public static final int toolbar = R.id.toolbar;
        public static final int textInput = R.id.text_input;
        public static final int cardTopicTag = R.id.cardTopicTag;
        public static final int cardPlaybackDuration = R.id.cardPlaybackDuration;
        public static final int cardTitle = R.id.cardTitle;
        public static final int cardExcerpt = R.id.cardExcerpt;
        public static final int cardPublisherAttribution = R.id.cardPublisherAttribution;
        public static final int cardImage = R.id.cardImage;
        public static final int cardImageAttribution = R.id.cardImageAttribution;
        public static final int cardVideo = R.id.cardVideo;
        public static final int cardVideoIcon = R.id.cardVideoIcon;
        public static final int cardItemActionBar = R.id.cardItemActionBar;
        public static final int cardSmallAttribution = R.id.cardSmallAttribution;
        public static final int item_action_bar_flip_button = R.id.item_action_bar_flip_button;
        public static final int item_action_bar_like_button = R.id.item_action_bar_like_button;
        public static final int item_action_bar_more_button = R.id.item_action_bar_more_button;
        public static final int item_action_bar_social_text = R.id.item_action_bar_social_text;
        public static final int item_action_bar_attribution = R.id.item_action_bar_attribution;
        public static final int item_action_bar_caption = R.id.item_action_bar_caption;
        public static final int item_action_bar_comment_box_decoration = R.id.item_action_bar_comment_box_decoration;
        public static final int avatarView = R.id.avatarView;
        public static final int badgeView = R.id.badgeView;
        public static final int subtitleView = R.id.subtitleView;
        public static final int attribution_title = R.id.attribution_title;
        public static final int attribution_topic = R.id.attribution_topic;
        public static final int attribution_share_icon = R.id.attribution_share_icon;
    }

    public static final class LayoutRes {
        public static final int toast = R.layout.toast;
        public static final int choiceDialogView = R.layout.choice_dialog_view;
        public static final int edit_text_dialog = R.layout.edit_text_dialog;
        public static final int terms_dialog = R.layout.terms_dialog;
        public static final int dialogTextInput = R.layout.dialog_text_input;
        public static final int feedItemCard = R.layout.feed_item_card;
        public static final int item_action_bar = R.layout.item_action_bar;
        public static final int itemActionBarAttribution = R.layout.item_action_bar_attribution;
        public static final int attribution_small = R.layout.attribution_small;
    }

    public static final class DrawableResIds {
        public static final int errorIcon = R.drawable.error_icon;
        public static final int infoIcon = R.drawable.info_icon;
        public static final int item_action_bar_background = R.drawable.item_action_bar_background;
        public static final int attributionAddIcon = R.drawable.attribution_add_icon;
        public static final int attributionCommentIcon = R.drawable.attribution_comment_icon;
        public static final int attributionLikeIcon = R.drawable.attribution_like_icon;
        public static final int attributionTweetIcon = R.drawable.attribution_tweet_icon;
        public static final int high_quality_indicator = R.drawable.high_quality_indicator;
        public static final int touch_background = R.drawable.touch_background;
        public static final int touch_background_inverted = R.drawable.touch_background_inverted;
    }

    public static final class app_android_ResIds {
        public static final int statusTextSize = R.dimen.statusTextSize;
        public static final int statusLineHeight = R.dimen.statusLineHeight;
        public static final int captionTextSize = R.dimen.captionTextSize;
        public static final int itemMargin = R.dimen.itemMargin;
        public static final int imageTitleTextSizeTablet = R.dimen.imageTitleTextSizeTablet;
        public static final int imageTextSize = R.dimen.imageTextSize;
        public static final int postTitleTextSize = R.dimen.postTitleTextSize;
        public static final int postTitleLineHeightTablet = R.dimen.postTitleLineHeightTablet;
        public static final int postTitleLineHeightPhone = R.dimen.postTitleLineHeightPhone;
        public static final int excerptTextSize = R.dimen.excerptTextSize;
        public static final int excerptLineHeight = R.dimen.excerptLineHeight;
    }

    public static final class ResIds {
        public static final int columnCount = R.integer.columnCount;
        public static final int itemSpace = R.dimen.item_space;
        public static final int attributionPublisherDrawablePadding = R.dimen.attribution_publisher_drawable_padding;
        public static final int attributionAvatarSize = R.dimen.attribution_avatar_size;
        public static final int attributionBadgeStrokeWidth = R.dimen.attribution_badge_stroke_width;
        public static final int attribution_small_padding_start = R.dimen.attribution_small_padding_start;
        public static final int titleSizeSmall = R.dimen.title_size_small;
        public static final int titleSizeMedium = R.dimen.title_size_medium;
        public static final int titleSizeLarge = R.dimen.title_size_large;
    }

    public static final class ColorRes {
        public static final int fullBleedForeground = R.color.full_bleed_foreground;
        public static final int textFullBleed = R.color.text_full_bleed;
        public static final int attributionTextInverted = R.color.attribution_text_inverted;
        public static final int inverted_text_color = R.color.inverted_text_color;
        public static final int comment_box_stroke_inverted = R.color.comment_box_stroke_inverted;
        public static final int inverseLink = R.color.inverse_link;
        public static final int attributionBadgeBackground = R.color.attribution_badge_background;
        public static final int attributionTweetBackground = R.color.attribution_tweet_background;
        public static final int inverted_text = R.color.inverted_text;
    }

    public static final class ColorIds {
        public static final int textPrimary = R.attr.textPrimary;
        public static final int attributionTextColor = R.attr.attributionTextColor;
        public static final int itemActionBarTextColor = R.attr.itemActionBarTextColor;
        public static final int comment_box_stroke = R.attr.comment_box_stroke;
        public static final int primaryText = R.attr.primaryText;
        public static final int link = R.attr.link;
        public static final int handle = R.attr.handle;
        public static final int text_secondary = R.attr.text_secondary;
    }

    public static final class AttrResIds {
        public static final int[] AttributionSmall = R.styleable.AttributionSmall;
        public static final int AttributionSmall_styleFlag = R.styleable.AttributionSmall_styleFlag;
    }

    public static final class BoolResIds {
        public static final int useMostEmailedNumberedTemplate = R.bool.useMostEmailedNumberedTemplate;
    }
}
