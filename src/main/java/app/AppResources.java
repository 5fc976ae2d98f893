package app;

import flipboard.app.R;

/**
 * The app's resource ids under the names the code uses for them.
 */
public final class AppResources {
    public static final class StringRes {
        public static final int _1_hour_ago = R.string._1_hour_ago;
        public static final int _1_minute_ago = R.string._1_minute_ago;
        public static final int account_path = R.string.account_path;
        public static final int account_required_message = R.string.account_required_message;
        public static final int account_required_title = R.string.account_required_title;
        public static final int action_comment = R.string.action_comment;
        public static final int action_like = R.string.action_like;
        public static final int action_like_mute = R.string.action_like_mute;
        public static final int action_reset_dfp = R.string.action_reset_dfp;
        public static final int action_send = R.string.action_send;
        public static final int action_share = R.string.action_share;
        public static final int action_share_link = R.string.action_share_link;
        public static final int action_tuning = R.string.action_tuning;
        public static final int add_email_button = R.string.add_email_button;
        public static final int addedToMagazineFormat = R.string.addedToMagazineFormat;
        public static final int app_name = R.string.app_name;
        public static final int article_count_plural = R.string.article_count_plural;
        public static final int article_count_singular = R.string.article_count_singular;
        public static final int attributedTo = R.string.attributedTo;
        public static final int attributionFallback = R.string.attributionFallback;
        public static final int attributionWithTime = R.string.attributionWithTime;
        public static final int byline_author_and_one_other = R.string.byline_author_and_one_other;
        public static final int byline_author_and_others = R.string.byline_author_and_others;
        public static final int byline_single_author = R.string.byline_single_author;
        public static final int byline_two_authors = R.string.byline_two_authors;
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
        public static final int commentCountPlural = R.string.commentCountPlural;
        public static final int commentCountSingular = R.string.commentCountSingular;
        public static final int community_join = R.string.community_join;
        public static final int community_joined = R.string.community_joined;
        public static final int confirm = R.string.confirm;
        public static final int confirm_email_comment_message = R.string.confirm_email_comment_message;
        public static final int confirm_email_flip_message = R.string.confirm_email_flip_message;
        public static final int confirm_email_header_title = R.string.confirm_email_header_title;
        public static final int confirm_email_message = R.string.confirm_email_message;
        public static final int confirm_email_sent_message = R.string.confirm_email_sent_message;
        public static final int confirm_email_sent_title = R.string.confirm_email_sent_title;
        public static final int contentHidden = R.string.contentHidden;
        public static final int continue_button = R.string.continue_button;
        public static final int copy_link = R.string.copy_link;
        public static final int copyright_policy_title = R.string.copyright_policy_title;
        public static final int countSeparator = R.string.countSeparator;
        public static final int create_board = R.string.create_board;
        public static final int create_custom_magazine_anyone_can_add = R.string.create_custom_magazine_anyone_can_add;
        public static final int create_custom_magazine_board = R.string.create_custom_magazine_board;
        public static final int create_custom_magazine_cancel_warning_message = R.string.create_custom_magazine_cancel_warning_message;
        public static final int create_custom_magazine_cancel_warning_message_details = R.string.create_custom_magazine_cancel_warning_message_details;
        public static final int create_custom_magazine_continue = R.string.create_custom_magazine_continue;
        public static final int create_custom_magazine_only_you_can_contribute = R.string.create_custom_magazine_only_you_can_contribute;
        public static final int create_custom_magazine_public_subtitle = R.string.create_custom_magazine_public_subtitle;
        public static final int create_custom_magazine_title = R.string.create_custom_magazine_title;
        public static final int custom_url_confirm = R.string.custom_url_confirm;
        public static final int default_image_title = R.string.default_image_title;
        public static final int default_section_title = R.string.default_section_title;
        public static final int discard = R.string.discard;
        public static final int dot_separator = R.string.dot_separator;
        public static final int error_creating_magazine_message = R.string.error_creating_magazine_message;
        public static final int favorite_count_plural = R.string.favorite_count_plural;
        public static final int favorite_count_singular = R.string.favorite_count_singular;
        public static final int favoriteButtonLabel = R.string.favoriteButtonLabel;
        public static final int favoriteCountPlural = R.string.favoriteCountPlural;
        public static final int favoriteCountSingular = R.string.favoriteCountSingular;
        public static final int favoriteLabel = R.string.favoriteLabel;
        public static final int favoriteLabelCondensed = R.string.favoriteLabelCondensed;
        public static final int favoritePromptFormat = R.string.favoritePromptFormat;
        public static final int first_launch_path_prefix = R.string.first_launch_path_prefix;
        public static final int first_launch_reminder_text = R.string.first_launch_reminder_text;
        public static final int first_launch_reminder_title = R.string.first_launch_reminder_title;
        public static final int first_launch_search_argument = R.string.first_launch_search_argument;
        public static final int first_launch_search_format = R.string.first_launch_search_format;
        public static final int flip = R.string.flip;
        public static final int flipboard_tv_group_categories = R.string.flipboard_tv_group_categories;
        public static final int flipboard_tv_group_publishers = R.string.flipboard_tv_group_publishers;
        public static final int flippedThisStory = R.string.flippedThisStory;
        public static final int follow = R.string.follow;
        public static final int followed_message_format = R.string.followed_message_format;
        public static final int generic_error_message = R.string.generic_error_message;
        public static final int greeting_afternoon = R.string.greeting_afternoon;
        public static final int greeting_evening = R.string.greeting_evening;
        public static final int greeting_morning = R.string.greeting_morning;
        public static final int image_saved = R.string.image_saved;
        public static final int incompatible_device_message = R.string.incompatible_device_message;
        public static final int inline_activity_separator = R.string.inline_activity_separator;
        public static final int invalid_section_error = R.string.invalid_section_error;
        public static final int itemHidden = R.string.itemHidden;
        public static final int just_now = R.string.just_now;
        public static final int leave_section = R.string.leave_section;
        public static final int leave_section_message_format = R.string.leave_section_message_format;
        public static final int lengthen_url_error = R.string.lengthen_url_error;
        public static final int less_about_topic = R.string.less_about_topic;
        public static final int less_from_source_format = R.string.less_from_source_format;
        public static final int like = R.string.like;
        public static final int like_count_plural = R.string.like_count_plural;
        public static final int like_count_singular = R.string.like_count_singular;
        public static final int likeButtonLabel = R.string.likeButtonLabel;
        public static final int likeCountPlural = R.string.likeCountPlural;
        public static final int likeCountSingular = R.string.likeCountSingular;
        public static final int likedThis = R.string.likedThis;
        public static final int likeLabel = R.string.likeLabel;
        public static final int likeLabelCondensed = R.string.likeLabelCondensed;
        public static final int likeNamePromptFormat = R.string.likeNamePromptFormat;
        public static final int likePromptFormat = R.string.likePromptFormat;
        public static final int limited_access_ft_subscriber_message = R.string.limited_access_ft_subscriber_message;
        public static final int limited_access_ft_subscriber_title = R.string.limited_access_ft_subscriber_title;
        public static final int limited_access_ft_title = R.string.limited_access_ft_title;
        public static final int limited_access_nytimes_message = R.string.limited_access_nytimes_message;
        public static final int limited_access_nytimes_title = R.string.limited_access_nytimes_title;
        public static final int limited_access_subscribe_message = R.string.limited_access_subscribe_message;
        public static final int loading_title = R.string.loading_title;
        public static final int log_in = R.string.log_in;
        public static final int log_in_button = R.string.log_in_button;
        public static final int login_required_message = R.string.login_required_message;
        public static final int login_required_title = R.string.login_required_title;
        public static final int magazine_count_plural = R.string.magazine_count_plural;
        public static final int magazine_count_singular = R.string.magazine_count_singular;
        public static final int make_profile_public_button = R.string.make_profile_public_button;
        public static final int make_profile_public_comment_title = R.string.make_profile_public_comment_title;
        public static final int make_profile_public_flip_title = R.string.make_profile_public_flip_title;
        public static final int make_profile_public_message = R.string.make_profile_public_message;
        public static final int make_profile_public_title = R.string.make_profile_public_title;
        public static final int mark_unread = R.string.mark_unread;
        public static final int mediaPlaybackChannelName = R.string.mediaPlaybackChannelName;
        public static final int mute = R.string.mute;
        public static final int muted = R.string.muted;
        public static final int n_days_ago = R.string.n_days_ago;
        public static final int n_days_ago_short = R.string.n_days_ago_short;
        public static final int n_hours_ago = R.string.n_hours_ago;
        public static final int n_hours_ago_short = R.string.n_hours_ago_short;
        public static final int n_minutes_ago = R.string.n_minutes_ago;
        public static final int n_minutes_ago_short = R.string.n_minutes_ago_short;
        public static final int navigate_home = R.string.navigate_home;
        public static final int no_button_title = R.string.no_button_title;
        public static final int no_network_message = R.string.no_network_message;
        public static final int no_network_title = R.string.no_network_title;
        public static final int not_now_button = R.string.not_now_button;
        public static final int notification_channel_general = R.string.notification_channel_general;
        public static final int off_topic_header = R.string.off_topic_header;
        public static final int off_topic_item_format = R.string.off_topic_item_format;
        public static final int ok_button = R.string.ok_button;
        public static final int open_mail_button = R.string.open_mail_button;
        public static final int package_count_plural = R.string.package_count_plural;
        public static final int package_count_singular = R.string.package_count_singular;
        public static final int picker_confirm = R.string.picker_confirm;
        public static final int placeholder_title = R.string.placeholder_title;
        public static final int plusOneButtonLabel = R.string.plusOneButtonLabel;
        public static final int plusOneCount = R.string.plusOneCount;
        public static final int plusOneLabel = R.string.plusOneLabel;
        public static final int plusOneLabelCondensed = R.string.plusOneLabelCondensed;
        public static final int plusOnePromptFormat = R.string.plusOnePromptFormat;
        public static final int posted_by_format = R.string.posted_by_format;
        public static final int privacy_consent_collect = R.string.privacy_consent_collect;
        public static final int privacy_consent_pause = R.string.privacy_consent_pause;
        public static final int profile_path = R.string.profile_path;
        public static final int profile_path_alt = R.string.profile_path_alt;
        public static final int promote_item = R.string.promote_item;
        public static final int provenance_and_more = R.string.provenance_and_more;
        public static final int read_more_on_app = R.string.read_more_on_app;
        public static final int reader_mode = R.string.reader_mode;
        public static final int reblogLabel = R.string.reblogLabel;
        public static final int referredByManyFormat = R.string.referredByManyFormat;
        public static final int referredByTwoFormat = R.string.referredByTwoFormat;
        public static final int relogin_message_format = R.string.relogin_message_format;
        public static final int remove_from_board = R.string.remove_from_board;
        public static final int remove_from_group = R.string.remove_from_group;
        public static final int remove_from_magazine = R.string.remove_from_magazine;
        public static final int reply_on_service_format = R.string.reply_on_service_format;
        public static final int reply_prompt = R.string.reply_prompt;
        public static final int report = R.string.report;
        public static final int report_copyright = R.string.report_copyright;
        public static final int report_header = R.string.report_header;
        public static final int report_infringement = R.string.report_infringement;
        public static final int report_intrusive_ads = R.string.report_intrusive_ads;
        public static final int report_nsfw = R.string.report_nsfw;
        public static final int report_objectionable = R.string.report_objectionable;
        public static final int report_off_topic = R.string.report_off_topic;
        public static final int report_offensive = R.string.report_offensive;
        public static final int report_trademark = R.string.report_trademark;
        public static final int repostLabel = R.string.repostLabel;
        public static final int require_email_comment_message = R.string.require_email_comment_message;
        public static final int require_email_flip_message = R.string.require_email_flip_message;
        public static final int require_email_message = R.string.require_email_message;
        public static final int retry = R.string.retry;
        public static final int retweetedBy = R.string.retweetedBy;
        public static final int retweetLabel = R.string.retweetLabel;
        public static final int samsung_need_agree_to_disclaimer_error = R.string.samsung_need_agree_to_disclaimer_error;
        public static final int samsung_not_logged_in_error = R.string.samsung_not_logged_in_error;
        public static final int save_image = R.string.save_image;
        public static final int save_image_failed = R.string.save_image_failed;
        public static final int save_image_permission_denied = R.string.save_image_permission_denied;
        public static final int saving_image = R.string.saving_image;
        public static final int section_added_message = R.string.section_added_message;
        public static final int section_limit_message = R.string.section_limit_message;
        public static final int section_unsubscribe_toast_error = R.string.section_unsubscribe_toast_error;
        public static final int section_url_path = R.string.section_url_path;
        public static final int section_url_path_alt = R.string.section_url_path_alt;
        public static final int send_button = R.string.send_button;
        public static final int server_timeout = R.string.server_timeout;
        public static final int settings = R.string.settings;
        public static final int settings_pause_data_collection = R.string.settings_pause_data_collection;
        public static final int settings_widget_update_interval = R.string.settings_widget_update_interval;
        public static final int share = R.string.share;
        public static final int share_path = R.string.share_path;
        public static final int shareLabel = R.string.shareLabel;
        public static final int show_less = R.string.show_less;
        public static final int sign_in_to_follow = R.string.sign_in_to_follow;
        public static final int smartlink_message_text = R.string.smartlink_message_text;
        public static final int smartlink_message_title = R.string.smartlink_message_title;
        public static final int starButtonLabel = R.string.starButtonLabel;
        public static final int starLabel = R.string.starLabel;
        public static final int starLabelCondensed = R.string.starLabelCondensed;
        public static final int starPromptFormat = R.string.starPromptFormat;
        public static final int toc_logged_out_subtitle = R.string.toc_logged_out_subtitle;
        public static final int toc_logged_out_title = R.string.toc_logged_out_title;
        public static final int toc_magazine_count_plural = R.string.toc_magazine_count_plural;
        public static final int toc_magazine_count_single = R.string.toc_magazine_count_single;
        public static final int topic_picker_load_error = R.string.topic_picker_load_error;
        public static final int topic_picker_select_more = R.string.topic_picker_select_more;
        public static final int topic_selected = R.string.topic_selected;
        public static final int trademark_policy_title = R.string.trademark_policy_title;
        public static final int twitterHandleFormat = R.string.twitterHandleFormat;
        public static final int unfollow = R.string.unfollow;
        public static final int unfollow_confirm_message_format = R.string.unfollow_confirm_message_format;
        public static final int unfollow_confirm_title = R.string.unfollow_confirm_title;
        public static final int unfollowed_message = R.string.unfollowed_message;
        public static final int unfollowing = R.string.unfollowing;
        public static final int unlike = R.string.unlike;
        public static final int update_app_message = R.string.update_app_message;
        public static final int update_button = R.string.update_button;
        public static final int video_count_plural = R.string.video_count_plural;
        public static final int video_count_singular = R.string.video_count_singular;
        public static final int view_on_web = R.string.view_on_web;
        public static final int widget_update_interval_half_day = R.string.widget_update_interval_half_day;
        public static final int widget_update_interval_half_hour = R.string.widget_update_interval_half_hour;
        public static final int widget_update_interval_hour = R.string.widget_update_interval_hour;
        public static final int widget_update_interval_never = R.string.widget_update_interval_never;
        public static final int yes_button_title = R.string.yes_button_title;
        public static final int yesterday = R.string.yesterday;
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
        public static final int follow_button = R.id.follow_button;
        public static final int following_button = R.id.following_button;
        public static final int following_button_flipper = R.id.following_button_flipper;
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
        public static final int topic_picker_login_button = R.id.topic_picker_login_button;
        public static final int topic_picker_continue_button = R.id.topic_picker_continue_button;
        public static final int topic_picker_terms_text = R.id.topic_picker_terms_text;
        public static final int topic_picker_retry_button = R.id.topic_picker_retry_button;
        public static final int topic_picker_list = R.id.topic_picker_list;
    }

    public static final class LayoutRes {
        public static final int toast = R.layout.toast;
        public static final int choiceDialogView = R.layout.choice_dialog_view;
        public static final int edit_text_dialog = R.layout.edit_text_dialog;
        public static final int terms_dialog = R.layout.terms_dialog;
        public static final int dialogTextInput = R.layout.dialog_text_input;
        public static final int follow_button_layout = R.layout.follow_button_layout;
        public static final int feedItemCard = R.layout.feed_item_card;
        public static final int item_action_bar = R.layout.item_action_bar;
        public static final int itemActionBarAttribution = R.layout.item_action_bar_attribution;
        public static final int attribution_small = R.layout.attribution_small;
        public static final int activity_topic_picker = R.layout.activity_topic_picker;
        public static final int topic_picker_loading = R.layout.topic_picker_loading;
        public static final int view_topic_tag = R.layout.view_topic_tag;
    }

    public static final class DimenRes {
        public static final int home_carousel_large_spacing = R.dimen.home_carousel_large_spacing;
        public static final int home_carousel_small_spacing = R.dimen.home_carousel_small_spacing;
    }

    public static final class ColorRes {
        public static final int mediaNotificationColor = R.color.media_notification_color;
        public static final int button_disabled = R.color.button_disabled;
        public static final int button_enabled = R.color.button_enabled;
        public static final int lock_icon_tint = R.color.lock_icon_tint;
        public static final int follow_text = R.color.follow_text;
        public static final int follow_text_inverted = R.color.follow_text_inverted;
        public static final int following_icon = R.color.following_icon;
        public static final int following_icon_inverted = R.color.following_icon_inverted;
        public static final int itemSpace = R.dimen.item_space;
        public static final int attributionPublisherDrawablePadding = R.dimen.attribution_publisher_drawable_padding;
        public static final int attributionAvatarSize = R.dimen.attribution_avatar_size;
        public static final int attributionBadgeStrokeWidth = R.dimen.attribution_badge_stroke_width;
        public static final int attribution_small_padding_start = R.dimen.attribution_small_padding_start;
        public static final int titleSizeSmall = R.dimen.title_size_small;
        public static final int titleSizeMedium = R.dimen.title_size_medium;
        public static final int titleSizeLarge = R.dimen.title_size_large;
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

    public static final class DrawableResIds {
        public static final int mediaNotificationIcon = R.drawable.media_notification_icon;
        public static final int errorIcon = R.drawable.error_icon;
        public static final int infoIcon = R.drawable.info_icon;
        public static final int lock_icon = R.drawable.lock_icon;
        public static final int follow_button_background = R.drawable.follow_button_background;
        public static final int follow_button_background_inverted = R.drawable.follow_button_background_inverted;
        public static final int following_button_background = R.drawable.following_button_background;
        public static final int following_button_background_inverted = R.drawable.following_button_background_inverted;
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
        public static final int toolbarHeight = R.dimen.toolbar_height;
        public static final int follow_button_width = R.dimen.follow_button_width;
    }

    public static final class AnimRes {
        public static final int flip_in = R.anim.flip_in;
        public static final int flip_out = R.anim.flip_out;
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
