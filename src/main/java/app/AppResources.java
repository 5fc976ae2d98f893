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
        public static final int app_name = R.string.app_name;
        public static final int article_count_plural = R.string.article_count_plural;
        public static final int article_count_singular = R.string.article_count_singular;
        public static final int cache_cleared = R.string.cache_cleared;
        public static final int cache_location = R.string.cache_location;
        public static final int cache_location_external = R.string.cache_location_external;
        public static final int cache_location_internal = R.string.cache_location_internal;
        public static final int cache_size = R.string.cache_size;
        public static final int cancel = R.string.cancel;
        public static final int cancel_button = R.string.cancel_button;
        public static final int clear_cache = R.string.clear_cache;
        public static final int clear_cache_message = R.string.clear_cache_message;
        public static final int confirm = R.string.confirm;
        public static final int confirm_email_comment_message = R.string.confirm_email_comment_message;
        public static final int confirm_email_flip_message = R.string.confirm_email_flip_message;
        public static final int confirm_email_header_title = R.string.confirm_email_header_title;
        public static final int confirm_email_message = R.string.confirm_email_message;
        public static final int confirm_email_sent_message = R.string.confirm_email_sent_message;
        public static final int confirm_email_sent_title = R.string.confirm_email_sent_title;
        public static final int contentHidden = R.string.contentHidden;
        public static final int continue_button = R.string.continue_button;
        public static final int custom_url_confirm = R.string.custom_url_confirm;
        public static final int default_section_title = R.string.default_section_title;
        public static final int favorite_count_plural = R.string.favorite_count_plural;
        public static final int favorite_count_singular = R.string.favorite_count_singular;
        public static final int first_launch_path_prefix = R.string.first_launch_path_prefix;
        public static final int first_launch_reminder_text = R.string.first_launch_reminder_text;
        public static final int first_launch_reminder_title = R.string.first_launch_reminder_title;
        public static final int first_launch_search_argument = R.string.first_launch_search_argument;
        public static final int first_launch_search_format = R.string.first_launch_search_format;
        public static final int generic_error_message = R.string.generic_error_message;
        public static final int incompatible_device_message = R.string.incompatible_device_message;
        public static final int itemHidden = R.string.itemHidden;
        public static final int lengthen_url_error = R.string.lengthen_url_error;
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
        public static final int relogin_message_format = R.string.relogin_message_format;
        public static final int require_email_comment_message = R.string.require_email_comment_message;
        public static final int require_email_flip_message = R.string.require_email_flip_message;
        public static final int require_email_message = R.string.require_email_message;
        public static final int samsung_need_agree_to_disclaimer_error = R.string.samsung_need_agree_to_disclaimer_error;
        public static final int samsung_not_logged_in_error = R.string.samsung_not_logged_in_error;
        public static final int section_added_message = R.string.section_added_message;
        public static final int section_url_path = R.string.section_url_path;
        public static final int section_url_path_alt = R.string.section_url_path_alt;
        public static final int send_button = R.string.send_button;
        public static final int share_path = R.string.share_path;
        public static final int smartlink_message_text = R.string.smartlink_message_text;
        public static final int smartlink_message_title = R.string.smartlink_message_title;
        public static final int topic_picker_load_error = R.string.topic_picker_load_error;
        public static final int topic_picker_select_more = R.string.topic_picker_select_more;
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
        public static final int activity_topic_picker = R.layout.activity_topic_picker;
        public static final int topic_picker_loading = R.layout.topic_picker_loading;
        public static final int view_topic_tag = R.layout.view_topic_tag;
    }

    public static final class ColorRes {
        public static final int button_disabled = R.color.button_disabled;
        public static final int button_enabled = R.color.button_enabled;
    }

    public static final class DrawableResIds {
        public static final int errorIcon = R.drawable.error_icon;
        public static final int infoIcon = R.drawable.info_icon;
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
    }

    public static final class BoolResIds {
        public static final int useMostEmailedNumberedTemplate = R.bool.useMostEmailedNumberedTemplate;
    }
}
