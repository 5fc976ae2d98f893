/*
 * Defines a pooled analytics event: a category, an action, a product type and a map of string keys
 * to values, plus the enums and string constants that fill them. Callers get an event from create,
 * which reuses one from the shared RecycleBin when obtain returns one and builds a new one
 * otherwise. They then chain set calls and call submit, which passes the event to the shared
 * usageManager. Events come back to the pool through recycle, and onRemoveFromBin clears a reused
 * event's map and resets its Properties. The companion property usageManager must be assigned
 * before any of this runs.
 */
package flipboard.toolbox.usage

import androidx.collection.ArrayMap
import app.util.RecycleBin

/**
 * An object for pooling usage events so they can be recycled when finished. The UsageEvent will
 * clear up it's data automatically so that when you get an existing one you can just reuse it.
 */
class UsageEvent private constructor()
    : RecycleBin.Listener {

  /**
   * Key/value payload of the event; set writes into it, and submit passes it on with the rest of
   * the event. It is only null on an instance that neither create nor onRemoveFromBin has filled
   * in, and set then does nothing.
   */
  var event_data: ArrayMap<String, Any>? = null
  /**
   * Built from usageManager when an event is first created, and re-initialised with init on reuse
   * instead of being reallocated.
   */
  var properties: Properties? = null
  /**
   * Set on every create call, so a reused event never keeps the previous product type.
   */
  var prod_type: ProductType? = null
  /**
   * JvmField exposes these two as plain public fields to Java callers instead of getters and
   * setters; create overwrites both on each use.
   */
  @JvmField var event_category: EventCategory? = null
  @JvmField var event_action: EventAction? = null

  /**
   * Nothing is needed when an event goes into the bin; all cleanup happens in onRemoveFromBin.
   */
  override fun onAddToBin(bin: RecycleBin<*>) {
  }

  /**
   * Listener callback for leaving the RecycleBin; create relies on it to hand out an empty event,
   * since create only sets the three typed fields.
   */
  override fun onRemoveFromBin(bin: RecycleBin<*>) {
    // Clean up values but don't nuke the objects to save on memory allocations.
    if (event_data != null) {
      // Emptying the existing map keeps its allocation, so a reused event starts with no keys left
      // over from its previous use.
      event_data?.clear()
    } else {
      event_data = ArrayMap()
    }

    if (properties != null) {
      // Reads usageManager, so that property must be assigned before a pooled event is removed
      // from the bin.
      properties?.init(usageManager)
    } else {
      properties = Properties(usageManager)
    }
  }

  /**
   * A null key is ignored, and a null value deletes the key instead of storing null. For example,
   * event["item_id"] = "42" followed by event["item_id"] = null leaves no item_id entry. The
   * method returns this so calls can be chained.
   */
  operator fun set(key: String?, value: Any?): UsageEvent {
    if (key != null) {
      if (value == null) {
        event_data?.remove(key)
      } else {
        event_data?.put(key, value)
      }
    }
    return this
  }

  /**
   * Uses the enum constant's name as the key, so CommonEventData.nav_from writes under the key
   * "nav_from". Renaming a constant changes the key it writes.
   */
  operator fun set(key: CommonEventData, value: Any?): UsageEvent {
    return set(key.name, value)
  }

  /**
   * JvmOverloads also gives Java callers a no-argument submit() that passes false.
   */
  @JvmOverloads
  fun submit(alsoSendToFirebase: Boolean = false) {
    // The event itself, not a copy, is handed to usageManager, so the caller should not change it
    // afterwards unless the manager is known to have finished with it.
    usageManager.submit(this, alsoSendToFirebase)
  }

  enum class ProductType {

    /**
     * Lowercase constant names are kept as written; create stores one of these in prod_type.
     */
    android,
    briefing_plus,
    notification
  }

  enum class EventCategory {

    alert,
    app,
    email,
    firstlaunch,
    general,
    item,
    magazine,
    partner,
    profile,
    push_message,
    search,
    section,
    social,
    toc,
    user_comm,
    widget
  }

  enum class EventAction {

    accept_contributor_invite,
    activated,
    ad_placement,
    add_to_cart,
    associate_board,
    block,
    click,
    click_notification,
    comment,
    compose,
    connect_find_friends,
    crash_report,
    create,
    disable_notifications,
    display,
    display_error,
    display_item,
    display_page,
    edit,
    edit_home,
    enable_notifications,
    end_of_feed,
    enter,
    enter_bar,
    exit,
    favorite,
    flip,
    follow,

    hint,
    hint_tap,
    /**
     * Backticks escape the word init so that the constant's name is exactly init.
     */
    `init`,
    install_attribution,
    interact,
    invite_contributor,
    join_group,
    leave_group,
    like,
    link_webenter,
    link_webview,
    login,
    mute,
    navigate,
    open_flipboard,
    open_helpshift_chat,
    pagebox_display,
    pagebox_tap,
    playback,
    quartile,
    receive,
    receive_contributor_invite,
    reload,
    remove_flipboard_icon,
    report,
    save_image,
    schedule_notification,
    share,
    share_image_data,
    show_find_friends,
    show_hidden_comment,
    show_less,
    social_card_view,
    subscribe,
    swipe,
    system_notification,
    tap,
    tap_action,
    tap_adds,
    tap_create,
    tap_edit,
    tap_fast_section_switcher,
    tap_flip,
    tap_followers,
    tap_invite_contributor,
    tap_item_overflow,
    tap_likes,
    tap_magazines,
    tap_report,
    tap_save,
    tap_share,
    tap_show_less,
    tap_storyboards,
    tap_view_on_web,
    toggle_off,
    toggle_on,
    trigger_notification,
    unfavorite,
    unfollow,
    unlike,
    unsubscribe,
    use_preloaded_data,
    viewed,
    vote_comment
  }

  /**
   * These names become map keys through set(CommonEventData, Any?), so each constant's spelling is
   * the key that is stored.
   */
  enum class CommonEventData {

    accept,
    ad_id,
    ad_type,
    display_style,
    duration,
    flip_count,
    item_density_override,
    item_id,
    item_partner_id,
    item_type,
    item_why,
    layout_time_spent,
    magazine_category,
    magazine_id,
    magazine_list,
    magazine_name,
    magazine_settings,
    magazine_type,

    method,
    nav_from,

    num_items,
    number_items,
    page_num,
    partner_id,
    partner_paywall_access_level,
    partner_paywall_status,
    preroll_ad,
    promoted,
    refer_url,
    referring_section_id,
    search_term,
    section_id,
    server_properties,
    source,
    success,
    tap_count,
    target_id,
    time_spent,
    top_result_offered,
    top_result_selected,
    type,
    url,
    view_count
  }

  enum class EventDataType {

    add_another_magazine,
    add_to_home,
    adjust_deep_link,
    category_selector,
    change_cover,
    connect,
    create_account,
    curation_edu,
    delete,
    direct_response,
    edit_privacy,
    edit_sources,
    edit_title_description,
    empty_token,
    gps_prompt_location_services,
    gps_prompt_soft,
    gps_prompt_system,
    gps_reprompt,
    group_magazine_invite_accept,
    home_tab,
    local_category_selector,
    ngl_opt_in_settings,
    no_network,
    notification_settings,
    personalize,
    private_mag,
    public_mag,
    reader_mode,
    remove_from_home,
    reset_data_and_settings,
    settings,
    user_cancelled,
    user_cancelled_smartlock
  }

  enum class MethodEventData {

    anonymous_user,
    cover,
    existing_user,
    favorites_full,
    fetch_topics,
    group_magazine_invite_accept,
    home_carousel,
    magazine_view,
    mute_profile,
    new_user,
    overflow_menu,
    personalize,
    unknown
  }

  enum class EventDataMethod { with_caption, without_caption }

  enum class DisplayStyle {

    snackbar,
    story_roundup
  }

  enum class SourceData {

    id,
    original_id,
    original_service_id,
    service_id
  }

  enum class TargetId {

    briefing,
    email,
    flipboard,
    play_store,
    pull_down
  }

  /**
   * The constants name the 0, 25, 50, 75 and 100 percent points, matching the quartile action in
   * EventAction.
   */
  enum class QuartileEventData { q0, q25, q50, q75, q100 }

  enum class PlaybackStartMethodData { auto_next_countdown, auto_next_manual, item, manual_next, manual_previous }

  companion object {

    /**
     * Plain strings meant as the value for the nav_from key, either through set or through
     * create's navFrom overload.
     */
    const val NAV_FROM_ABOUT = "about"
    const val NAV_FROM_ADVERTISEMENT = "advertisement"
    const val NAV_FROM_APP_ICON = "app_icon"
    const val NAV_FROM_APP_LAUNCH = "app_launch"
    const val NAV_FROM_APP_LINK = "app_link"
    const val NAV_FROM_BACKGROUND = "background"
    const val NAV_FROM_BIXBY_HOME_FIRST_LAUNCH = "bixby_home_first_launch"
    const val NAV_FROM_BIXBY_HOME_CUSTOMIZE = "bixby_home_customize"
    const val NAV_FROM_BIXBY_VIEW_MORE = "bixby_view_more"
    const val NAV_FROM_BIXBY_FLIPBOARD_LOGO = "bixby_flipboard_logo"
    const val NAV_FROM_BOARDS = "boards"
    const val NAV_FROM_BOTTOM_NAV = "bottom_nav"
    const val NAV_FROM_BRIEFING = "briefing"
    const val NAV_FROM_BRIEFING_COVER = "briefing_cover"
    const val NAV_FROM_BRIEFING_LAYOUT = "briefing_layout"
    const val NAV_FROM_BRIEFING_PROFILE = "briefing_profile"
    const val NAV_FROM_BRIEFING_PUSH_NOTIFICATION = "briefing_push_notification"
    const val NAV_FROM_BRIEFING_READ_MORE = "briefing_read_more"
    const val NAV_FROM_BRIEFING_SEARCH = "briefing_search"
    const val NAV_FROM_BRIEFING_SECTION_LINK = "briefing_section_link"
    const val NAV_FROM_BRIEFING_TOC = "briefing_toc"
    const val NAV_FROM_BRIEFING_TOPIC_CARD = "briefing_topic_card"
    const val NAV_FROM_BRIEFING_TOPIC_TAG = "briefing_topic_tag"
    const val NAV_FROM_BRIEFING_TOP_STORIES = "briefing_top_stories"
    const val NAV_FROM_COMPLETE_PROFILE_MODAL = "complete_profile_modal"
    const val NAV_FROM_CONTINUE = "continue"
    const val NAV_FROM_CONTRIBUTOR_LIST = "contributor_list"

    const val NAV_FROM_DEFAULT_TOC = "default_toc"
    const val NAV_FROM_DETAIL = "detail"
    const val NAV_FROM_DETAIL_BUTTON = "detail_button"
    const val NAV_FROM_EDIT_HOME = "edit_home"
    const val NAV_FROM_EMAIL = "email"
    const val NAV_FROM_ENDCARD = "endcard"
    const val NAV_FROM_EXTERNAL_LINK = "external_link"
    const val NAV_FROM_FACEBOOK_APP = "facebook_app"
    const val NAV_FROM_FAST_SECTION_SWITCHER = "fast_section_switcher"

    const val NAV_FROM_FIND_FRIENDS = "find_friends"

    const val NAV_FROM_FIND_YOUR_PASSION = "find_your_passion"
    const val NAV_FROM_FOLLOW_DISCOVERY = "follow_discovery"
    const val NAV_FROM_FLIPBOARD_DATA_LIB = "flipboard_data_lib"
    const val NAV_FROM_FIND_FRIENDS_FLIPBOARD = "find_friends_flipboard"
    const val NAV_FROM_FIND_FRIENDS_CONTACTS = "find_friends_contacts"
    const val NAV_FROM_FIND_FRIENDS_TWITTER = "find_friends_twitter"
    const val NAV_FROM_FIND_FRIENDS_WEIBO = "find_friends_weibo"
    const val NAV_FROM_FIRSTLAUNCH = "firstlaunch"
    const val NAV_FROM_FLIPBOARD_TV_HOME = "flipboard_tv_home"
    const val NAV_FROM_FLIPBOARD_TV_MANAGEMENT = "flipboard_tv_management"
    const val NAV_FROM_FLIP_COMPOSE = "flip_compose"
    const val NAV_FROM_FLIP_FEED = "flip_feed"
    const val NAV_FROM_FLIP_UI = "flip_ui"
    const val NAV_FROM_FOLLOW_BUTTON = "follow_button"
    const val NAV_FROM_FOLLOWERS_LIST = "followers_list"
    const val NAV_FROM_FRANCHISE_MORE = "franchise_more"
    const val NAV_FROM_FRANCHISE_OPT_OUT = "franchise_opt_out"
    const val NAV_FROM_GROUP_MAGAZINE_INVITE_ACCEPT = "group_magazine_invite_accept"
    const val NAV_FROM_GROUP_MAGAZINE_NOT_NOW = "group_magazine_not_now"
    const val NAV_FROM_GROUP = "group"
    const val NAV_FROM_GROUP_MEMBER_LIST = "group_member_list"
    const val NAV_FROM_HOME_CAROUSEL = "home_carousel"
    const val NAV_FROM_INVITE = "invite"
    const val NAV_FROM_JOIN_GROUP_PROMPT = "join_group_prompt"
    const val NAV_FROM_LAYOUT = "layout"
    const val NAV_FROM_LAYOUT_END_OF_FEED = "layout_end_of_feed"
    const val NAV_FROM_LAYOUT_BUTTON = "layout_button"
    const val NAV_FROM_LAYOUT_ITEM = "layout_item"
    const val NAV_FROM_LAYOUT_NAV_BAR = "layout_nav_bar"
    const val NAV_FROM_LAYOUT_OVERFLOW = "layout_overflow"
    const val NAV_FROM_LOCAL_PROMPT = "local_prompt"
    const val NAV_FROM_LOGOUT = "logout"
    const val NAV_FROM_MAGAZINE_CONTRIBUTORS = "magazine_contributors"
    const val NAV_FROM_MAGAZINE_COVER = "magazine_cover"
    const val NAV_FROM_MAGAZINE_CREATE = "magazine_create"
    const val NAV_FROM_MAGAZINE_HEADER = "magazine_header"
    const val NAV_FROM_MAGAZINE_VIEW = "magazine_view"
    const val NAV_FROM_MAIN_SEARCH = "main_search"
    const val NAV_FROM_MEDIA_NOTIFICATION = "media_notification"
    const val NAV_FROM_MEDIA_PLAYER = "media_player"
    const val NAV_FROM_NGL_CAROUSEL = "ngl_carousel"
    const val NAV_FROM_NOTIFICATION = "notification"
    const val NAV_FROM_NOTIFICATION_LIST = "notification_list"
    const val NAV_FROM_OTHER_APP = "other_app"
    const val NAV_FROM_PACKAGE_AUTHOR = "package_author"
    const val NAV_FROM_PAGEBOX = "pagebox"
    const val NAV_FROM_PARTNER_END_CARD = "partner_end_card"

    const val NAV_FROM_PROFILE = "profile"
    const val NAV_FROM_PUSH_NOTIFICATION = "push_notification"
    const val NAV_FROM_RECENT_SEARCH = "recent_search"

    const val NAV_FROM_REMINDER_NOTIFICATION = "reminder_notification"
    /**
     * The value uses camelCase, unlike the other constants, so any string comparison must use this
     * exact spelling.
     */
    const val NAV_FROM_SECTIONLINK = "sectionLink"
    const val NAV_FROM_SECTION_ITEM = "section_item"
    const val NAV_FROM_SETTINGS = "settings"
    const val NAV_FROM_SHORTCUT_ACTION = "shortcut_action"
    const val NAV_FROM_SIGNIN = "signin"
    const val NAV_FROM_SIGNUP = "signup"
    const val NAV_FROM_SIMPLE_CONTENT_GUIDE = "simple_content_guide"
    const val NAV_FROM_SOCIAL_LOGIN = "social_login"
    const val NAV_FROM_SOCIAL_CARD = "social_card"
    const val NAV_FROM_SOCIAL_CARD_VIEW = "social_card_view"
    const val NAV_FROM_SPOTLIGHT = "spotlight"
    const val NAV_FROM_SSTREAM = "sstream"
    const val NAV_FROM_SSTREAM_DEFAULT = "sstream_default"
    const val NAV_FROM_STARTUP = "startup"
    const val NAV_FROM_STORY_BOARD = "story_board"
    const val NAV_FROM_STORY_ROUNDUP = "story_roundup"
    const val NAV_FROM_SUBTAB = "subtab"
    const val NAV_FROM_SYSTEM_SETTINGS = "system_settings"
    const val NAV_FROM_TOPIC_PICKER = "topic_picker"
    const val NAV_FROM_TOPIC_TAG = "topic_tag"
    const val NAV_FROM_TRENDING_SEARCH = "trending_search"
    const val NAV_FROM_TYPEAHEAD_SEARCH = "typeahead_search"
    const val NAV_FROM_UNKNOWN = "unknown"
    const val NAV_FROM_TOC = "toc"

    const val NAV_FROM_WIDGET = "widget"
    /**
     * This holds the same string as NAV_FROM_EMAIL, so the two cannot be told apart by value
     * alone.
     */
    const val SOURCE_EMAIL = "email"
    const val SOURCE_SINGLE_ITEM_BACK = "single_item_back"

    /**
     * Shared by every event for Properties, default product type and submit. Reading it before
     * assignment throws UninitializedPropertyAccessException, so it must be set during startup
     * before any create call.
     */
    lateinit var usageManager: UsageManager
    /**
     * A single pool for all events, keyed by UsageEvent::class.java in both obtain and add.
     */
    private val recycleBin = RecycleBin<Class<*>>(1, 15)

    /**
     * JvmOverloads exposes a Java overload without productType, which falls back to
     * usageManager.productType.
     */
    @JvmStatic
    @JvmOverloads
    fun create(eventAction: EventAction, eventCategory: EventCategory, productType: ProductType = usageManager.productType): UsageEvent {
      // obtain returns null when the pool has nothing to give, which is the only case where a new
      // instance is built.
      var event = recycleBin.obtain<UsageEvent>(UsageEvent::class.java, UsageEvent::class.java)
      if (event == null) {
        event = UsageEvent()
        // A new instance gets its map and Properties here, because the constructor leaves both
        // null and onRemoveFromBin does not run for it.
        event.event_data = ArrayMap()
        event.properties = Properties(usageManager)
      }
      // These three fields are set for both new and reused events; all other state comes from the
      // reset in onRemoveFromBin.
      event.prod_type = productType
      event.event_category = eventCategory
      event.event_action = eventAction
      return event
    }

    /**
     * This overload has no JvmStatic, so Java reaches it through UsageEvent.Companion. It always
     * uses usageManager's product type and stores navFrom under the key "nav_from".
     */
    fun create(eventAction: EventAction, eventCategory: EventCategory, navFrom: String): UsageEvent {
      val event = create(eventAction, eventCategory, usageManager.productType)
      event.set(CommonEventData.nav_from, navFrom)
      return event
    }

    /**
     * Each event goes back to the shared pool, where a later create call may hand it out again.
     * Callers must therefore drop all references to these events after calling this. Passing the
     * same event twice adds it twice.
     */
    fun recycle(usageEvents: List<UsageEvent>) {
      for (event in usageEvents) {
        recycleBin.add(UsageEvent::class.java, event)
      }
    }
  }

}
