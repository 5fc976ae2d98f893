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
        public static final int app_name = R.string.app_name;
        public static final int article_count_plural = R.string.article_count_plural;
        public static final int article_count_singular = R.string.article_count_singular;
        public static final int articles = R.string.articles;
        public static final int attribution_retweet_format = R.string.attribution_retweet_format;
        public static final int attribution_tweet_format = R.string.attribution_tweet_format;
        public static final int attribution_youtube = R.string.attribution_youtube;
        public static final int branded_tile_author = R.string.branded_tile_author;
        public static final int branded_tile_type_bundle = R.string.branded_tile_type_bundle;
        public static final int branded_tile_type_magazine = R.string.branded_tile_type_magazine;
        public static final int branded_tile_type_topic = R.string.branded_tile_type_topic;
        public static final int by_author = R.string.by_author;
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
        public static final int copy_link = R.string.copy_link;
        public static final int copyright_policy_title = R.string.copyright_policy_title;
        public static final int countSeparator = R.string.countSeparator;
        public static final int custom_url_confirm = R.string.custom_url_confirm;
        public static final int default_group_description = R.string.default_group_description;
        public static final int default_image_title = R.string.default_image_title;
        public static final int default_section_title = R.string.default_section_title;
        public static final int dot_separator = R.string.dot_separator;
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
        public static final int follow = R.string.follow;
        public static final int followed_message_format = R.string.followed_message_format;
        public static final int followers = R.string.followers;
        public static final int generic_error_message = R.string.generic_error_message;
        public static final int greeting_afternoon = R.string.greeting_afternoon;
        public static final int greeting_evening = R.string.greeting_evening;
        public static final int greeting_morning = R.string.greeting_morning;
        public static final int image_saved = R.string.image_saved;
        public static final int incompatible_device_message = R.string.incompatible_device_message;
        public static final int itemHidden = R.string.itemHidden;
        public static final int just_now = R.string.just_now;
        public static final int leave_section = R.string.leave_section;
        public static final int leave_section_message_format = R.string.leave_section_message_format;
        public static final int lengthen_url_error = R.string.lengthen_url_error;
        public static final int less_about_topic = R.string.less_about_topic;
        public static final int less_from_source_format = R.string.less_from_source_format;
        public static final int library_footer_description = R.string.library_footer_description;
        public static final int library_footer_title = R.string.library_footer_title;
        public static final int like = R.string.like;
        public static final int likeButtonLabel = R.string.likeButtonLabel;
        public static final int likeCountPlural = R.string.likeCountPlural;
        public static final int likeCountSingular = R.string.likeCountSingular;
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
        public static final int package_header_image_attribution_format = R.string.package_header_image_attribution_format;
        public static final int package_hidden_item_manage_muted_sources = R.string.package_hidden_item_manage_muted_sources;
        public static final int package_see_more = R.string.package_see_more;
        public static final int picker_confirm = R.string.picker_confirm;
        public static final int plusOneButtonLabel = R.string.plusOneButtonLabel;
        public static final int plusOneCount = R.string.plusOneCount;
        public static final int plusOneLabel = R.string.plusOneLabel;
        public static final int plusOneLabelCondensed = R.string.plusOneLabelCondensed;
        public static final int plusOnePromptFormat = R.string.plusOnePromptFormat;
        public static final int presented_by = R.string.presented_by;
        public static final int privacy_consent_collect = R.string.privacy_consent_collect;
        public static final int privacy_consent_pause = R.string.privacy_consent_pause;
        public static final int profile_path = R.string.profile_path;
        public static final int profile_path_alt = R.string.profile_path_alt;
        public static final int profile_title = R.string.profile_title;
        public static final int promote_item = R.string.promote_item;
        public static final int read_more_on_app = R.string.read_more_on_app;
        public static final int reader_mode = R.string.reader_mode;
        public static final int reading_list = R.string.reading_list;
        public static final int reason_magazine_format = R.string.reason_magazine_format;
        public static final int reason_no_magazine = R.string.reason_no_magazine;
        public static final int reason_person_liked = R.string.reason_person_liked;
        public static final int reblogLabel = R.string.reblogLabel;
        public static final int relogin_message_format = R.string.relogin_message_format;
        public static final int remove_from_board = R.string.remove_from_board;
        public static final int remove_from_group = R.string.remove_from_group;
        public static final int remove_from_magazine = R.string.remove_from_magazine;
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
        public static final int settings = R.string.settings;
        public static final int settings_pause_data_collection = R.string.settings_pause_data_collection;
        public static final int share = R.string.share;
        public static final int share_path = R.string.share_path;
        public static final int shareLabel = R.string.shareLabel;
        public static final int show_less = R.string.show_less;
        public static final int sign_in_to_follow = R.string.sign_in_to_follow;
        public static final int smartlink_message_text = R.string.smartlink_message_text;
        public static final int smartlink_message_title = R.string.smartlink_message_title;
        public static final int source_filter_magazines = R.string.source_filter_magazines;
        public static final int source_filter_profiles = R.string.source_filter_profiles;
        public static final int source_filter_topics = R.string.source_filter_topics;
        public static final int starButtonLabel = R.string.starButtonLabel;
        public static final int starLabel = R.string.starLabel;
        public static final int starLabelCondensed = R.string.starLabelCondensed;
        public static final int starPromptFormat = R.string.starPromptFormat;
        public static final int storyboard_indicator = R.string.storyboard_indicator;
        public static final int storyboard_item_type_label = R.string.storyboard_item_type_label;
        public static final int topic_selected = R.string.topic_selected;
        public static final int trademark_policy_title = R.string.trademark_policy_title;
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
        public static final int branded_tile_description = R.id.branded_tile_description;
        public static final int branded_tile_logo = R.id.branded_tile_logo;
        public static final int branded_tile_title = R.id.branded_tile_title;
        public static final int branded_tile_type = R.id.branded_tile_type;
        public static final int group_topic_widget_title = R.id.group_topic_widget_title;
        public static final int tile_byline = R.id.tile_byline;
        public static final int tile_byline_avatar = R.id.tile_byline_avatar;
        public static final int tile_byline_text = R.id.tile_byline_text;
        public static final int tile_image = R.id.tile_image;
        public static final int ad_sponsored_icon = R.id.ad_sponsored_icon;
        public static final int ad_sponsored_name = R.id.ad_sponsored_name;
    }

    public static final class LayoutRes {
        public static final int toast = R.layout.toast;
        public static final int choiceDialogView = R.layout.choice_dialog_view;
        public static final int edit_text_dialog = R.layout.edit_text_dialog;
        public static final int terms_dialog = R.layout.terms_dialog;
        public static final int dialogTextInput = R.layout.dialog_text_input;
        public static final int follow_button_layout = R.layout.follow_button_layout;
        public static final int group_topic_widget = R.layout.group_topic_widget;
        public static final int carousel_page_header = R.layout.carousel_page_header;
    }

    public static final class DrawableResIds {
        public static final int errorIcon = R.drawable.error_icon;
        public static final int infoIcon = R.drawable.info_icon;
        public static final int lock_icon = R.drawable.lock_icon;
        public static final int follow_button_background = R.drawable.follow_button_background;
        public static final int follow_button_background_inverted = R.drawable.follow_button_background_inverted;
        public static final int following_button_background = R.drawable.following_button_background;
        public static final int following_button_background_inverted = R.drawable.following_button_background_inverted;
        public static final int avatar_placeholder = R.drawable.avatar_placeholder;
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
        public static final int package_header_image_bottom_margin = R.dimen.package_header_image_bottom_margin;
    }

    public static final class AnimRes {
        public static final int flip_in = R.anim.flip_in;
        public static final int flip_out = R.anim.flip_out;
    }

    public static final class ColorRes {
        public static final int lock_icon_tint = R.color.lock_icon_tint;
        public static final int follow_text = R.color.follow_text;
        public static final int follow_text_inverted = R.color.follow_text_inverted;
        public static final int following_icon = R.color.following_icon;
        public static final int following_icon_inverted = R.color.following_icon_inverted;
        public static final int image_placeholder = R.color.image_placeholder;
        public static final int link_color = R.color.link_color;
    }

    public static final class BoolResIds {
        public static final int useMostEmailedNumberedTemplate = R.bool.useMostEmailedNumberedTemplate;
    }

    public static final class AttrRes {
        public static final int byline_color = R.attr.byline_color;
    }
}
