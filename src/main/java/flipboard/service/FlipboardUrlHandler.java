package flipboard.service;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import flipboard.activities.AccountLoginActivity;
import flipboard.activities.ConnectListItem;
import flipboard.activities.WebViewActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.UpdateAccountActivity;
import flipboard.app.CoreInitializer;
import flipboard.createMagazine.CreateCustomMagazineActivity;
import flipboard.gui.Toaster;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.gui.section.SectionLauncher;
import flipboard.gui.section.header.ConfirmEmailHeaderView;
import flipboard.home.TabletTocActivity;
import flipboard.model.ConfigService;
import flipboard.model.LengthenURLResponse;
import flipboard.notifications.NotificationHelper;
import flipboard.preference.FLPreferenceActivity;
import flipboard.remoteservice.RemoteItemLauncher;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.AccountSignInHelper;
import flipboard.util.BriefingLauncher;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardTvHelper;
import flipboard.util.LengthenedUrlHandler;
import flipboard.util.NavigationUtil;

import app.AppResources.StringRes;
import app.util.CollectionUtils;
import app.util.StringFormatter;
import app.util.UrlEncoder;
import app.events.AdSubscriber;
import io.reactivex.rxjava3.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Accepts flipboard:// and other Flipboard links and dispatches them.
 */
public class FlipboardUrlHandler extends Activity {

    /**
     * Call to handle a URL from within the app.
     * @return whether handled
     */
    public static boolean handleUrl(Context context, Uri uri, String navFrom, Intent intent) {
        // Calls from inside the app always count as internal and never as launched from another
        // app; the boolean result is dispatchUrl's.
        return dispatchUrl(context, uri, navFrom, intent, true, false);
    }

    /**
     * All the work of dealing with the actual URI should be done here.
     */
    private static boolean dispatchUrl(Context context, Uri uri, String navFrom, Intent intent, boolean internal, boolean launchedFromOtherFlipboardApp) {
        // Null and hierarchical URIs are processed; an opaque URI such as a scheme-specific
        // "mailto:" form falls through to the final return false.
        if (uri == null || uri.isHierarchical()) {
            if (uri != null) {
                // Remember the current url
                FlipboardManager.getInstance().setCurrentUrl(uri.toString());
            }
            FlipLog.LogLevel debugLevel = FlipLog.LogLevel.DEBUG;
            // The user id is logged only in masked form, next to the full URL.
            FlipLog.logStatic(debugLevel, "Handle url, app user id is %s, url is %s", FlipLog.mask(5, FlipboardManager.getInstance().getUser().uid), uri);
            // A deep link carrying adjust_reftag is recorded as an existing user entering the app,
            // before any routing happens.
            if (uri != null && uri.getQueryParameter("adjust_reftag") != null) {
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                        .set(UsageEvent.CommonEventData.url, uri.toString())
                        .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user)
                        .submit();
            }
            // Intent actions are checked before the URI, so these three system entry points win
            // even when the intent also carries data.
            if (intent != null) {
                String action = intent.getAction();
                // Voice or assistant search action: outside first launch it runs the query
                // directly; during first launch it shows a hint and reopens the launch screen.
                // Both paths report the link as handled.
                if ("com.google.android.gms.actions.SEARCH_ACTION".equals(action)) {
                    if (!FlipboardManager.getInstance().isFirstLaunch()) {
                        SearchPhoneActivity.launch(context, intent.getStringExtra(SearchManager.QUERY));
                    } else {
                        String message = StringFormatter.format(
                                context.getString(StringRes.first_launch_search_format),
                                context.getString(StringRes.first_launch_search_argument));
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();

                        Intent startActivity = new Intent(context, LaunchActivity.class);
                        // CLEAR_TOP with SINGLE_TOP reuses an existing launch screen instead of
                        // stacking a second one.
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        context.startActivity(startActivity);
                    }
                    return true;
                } else if ("android.intent.action.MANAGE_NETWORK_USAGE".equals(action)) {
                    // Network-usage settings open the preferences with a fixed dialog id.
                    FLPreferenceActivity.startWithDialog(context, 124);
                    return true;
                } else if (Intent.ACTION_MAIN.equals(action) && intent.hasCategory("android.intent.category.NOTIFICATION_PREFERENCES")) {
                    FLPreferenceActivity.startNotificationsOnly(context);
                    return true;
                }
            }

            if (uri == null || uri.getHost() == null || uri.getHost().length() == 0) {
                // No host: open the launch screen.
                Intent home = LaunchActivity.createIntent(context, navFrom);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                boolean hasJustSignedIn = false;
                if (uri != null) {
                    String email = uri.getQueryParameter("confirmedEmailAddress");
                    // A non-empty confirmedEmailAddress is forwarded to the launch screen and
                    // marks the user as just signed in.
                    if (!CollectionUtils.isNullOrEmpty(email)) {
                        home.putExtra("confirmedEmailAddress", email);
                        hasJustSignedIn = true;
                    }
                }
                context.startActivity(home);

                // Unless the user just confirmed an email, the default screen is opened too,
                // posted so it runs after the launch screen has been started; this needs an
                // Activity context.
                if (!hasJustSignedIn && context instanceof Activity) {
                    final Activity activity = (Activity) context;
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            NavigationUtil.openDefaultScreen(activity, navFrom);
                        }
                    });
                }

                return true;
            } else if (uri.getScheme().equals("sstream") && uri.getHost() != null && uri.getHost().equals("storyitem")) {
                FlipLog.logStatic(debugLevel, "Handle url from sstream/fliplib: %s", uri.toString());
                // "item_id" is the last segment of the URI
                String itemId = uri.getLastPathSegment();
                // The user is viewing itemId, and that item happens to be in section sectionId
                String sectionId = uri.getQueryParameter("source");
                // The item in sectionId is currently found in the section itemSectionId
                String itemSectionId = uri.getQueryParameter("item_section_id");

                // item_section_id falls back to source; with neither there is no section to open
                // the item in, so the link is rejected.
                if (itemSectionId == null) {
                    // If there is no item_section_id, sectionId is itemSectionId
                    itemSectionId = sectionId;
                    if (itemSectionId == null) {
                        return false;
                    }
                }

                Section section = FlipboardManager.getInstance().getUser().findSection(itemSectionId);
                // An unknown item section is created from the link's title, imageURL and private
                // parameters and stored, so the item screen can find it.
                if (section == null) {
                    // if it's not already in the user's list, add it
                    String title = uri.getQueryParameter("title");
                    boolean isPrivate = "true".equals(uri.getQueryParameter("private"));
                    String imageUrl = uri.getQueryParameter("imageURL");
                    Section newSection = new Section(itemSectionId, null, title, "twitter", imageUrl, isPrivate);
                    FlipboardManager.getInstance().getUser().putSection(newSection);
                }
                // The item screen is told to fetch fresh content and that it came from a story
                // link.
                Intent activityIntent = NavigationUtil.createItemIntent(context, itemId, itemSectionId, false, navFrom);
                activityIntent.putExtra("section_fetch_new", true);
                activityIntent.putExtra("extra_launched_by_sstream", true);
                activityIntent.putExtra("launched_by_flipboard_activity", true);

                // Only when the item lives in a section other than the one the user saw, as with A
                // and B above, is the origin section passed along and, if missing, created.
                if (sectionId != null && !itemSectionId.equals(sectionId)) {
                    activityIntent.putExtra("extra_origin_section_id", sectionId);

                    String detailActivitySectionTitle = uri.getQueryParameter("section_title");
                    String originForSamsung = uri.getQueryParameter("title");
                    if (originForSamsung != null) {
                        activityIntent.putExtra("extra_flipboard_button_title", originForSamsung);
                    }

                    // The origin title comes from section_title, then from title, then from a
                    // default string.
                    if (detailActivitySectionTitle == null) {
                        detailActivitySectionTitle = originForSamsung;
                        if (detailActivitySectionTitle == null) {
                            detailActivitySectionTitle = context.getString(StringRes.default_section_title);
                        }
                    }
                    // if the origin section is not already in the user's list, add it
                    Section originSection = FlipboardManager.getInstance().getUser().findSection(sectionId);
                    if (originSection == null) {
                        Section newSection = new Section(sectionId, null, detailActivitySectionTitle, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                        FlipboardManager.getInstance().getUser().putSection(newSection);
                    }
                }
                context.startActivity(activityIntent);
                // Any later navigation is reported as coming from sstream.
                FlipboardManager.getInstance().setPendingNavFrom("sstream");
                return true;
            }
            String host =  uri.getHost();
            // Web links on flipboard.com hosts; an accounts subdomain is refused, which makes
            // onCreate show the launch screen.
            if (host != null && host.endsWith("flipboard.com")) {
                String path = uri.getPath();
                if (host.startsWith("accounts")) {
                    return false;
                }
                // Path prefixes come from string resources and are checked in order: share,
                // section, profile, account, then anything else.
                if (path.startsWith(context.getString(StringRes.share_path))) {
                    // share action
                    String paramUrl = uri.getQueryParameter("url");
                    Intent shareIntent = new Intent(context, ShareActivity.class);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, paramUrl);
                    // The share screen receives the url parameter as text and reports the detail
                    // view as its source.
                    shareIntent.putExtra("flipboard.extra.navigating.from", "detail");
                    context.startActivity(shareIntent);
                    return true;
                } else if (path.startsWith(context.getString(StringRes.section_url_path)) || path.startsWith(context.getString(StringRes.section_url_path_alt))) {
                    String sectionUrl = uri.getQueryParameter("section_url");
                    if (sectionUrl != null) {
                        FlipLog logger = FlipLog.getLogger("urlhandler");
                        logger.debug("section_url: %s", sectionUrl);
                        String type;
                        type = uri.getQueryParameter("utm_medium");
                        String part = uri.getQueryParameter("part");
                        String position = uri.getQueryParameter("position");
                        String sub_part = uri.getQueryParameter("sub_part");
                        StringBuilder sb = new StringBuilder();

                        if (part != null) {
                            sb.append(part);
                        }
                        if (position != null) {
                            sb.append("/");
                            sb.append(position);
                        }
                        if (sub_part != null) {
                            sb.append("/");
                            sb.append(sub_part);
                        }
                        UsageEvent.create(UsageEvent.EventAction.click,
                                UsageEvent.EventCategory.email, UsageEvent.ProductType.notification)
                                .set(UsageEvent.CommonEventData.type, type)
                                .set(UsageEvent.CommonEventData.target_id, sb.toString())
                                .set(UsageEvent.CommonEventData.url, sectionUrl)
                                .set(UsageEvent.CommonEventData.method, UsageEvent.EventCategory.app)
                                .submit();

                        if (sectionUrl.startsWith("flipboard://")) {
                            // Recurse to handle the inner flipboard:// URL
                            return dispatchUrl(context, Uri.parse(sectionUrl), navFrom, intent, internal, launchedFromOtherFlipboardApp);
                        }
                    }
                } else if (path.startsWith(context.getString(StringRes.profile_path)) || path.startsWith(context.getString(StringRes.profile_path_alt))) {
                    NavigationUtil.openProfile(context, navFrom);
                    return true;
                } else if (path.startsWith(context.getString(StringRes.account_path))) {
                    // Account links open the carousel during first launch, the profile for a
                    // signed-in user, and account setup for anyone else.
                    if (FlipboardManager.getInstance().isFirstLaunch()) {
                        context.startActivity(HomeCarouselActivity.createIntent(context, navFrom));
                    } else if (FlipboardManager.getInstance().getUser().isSignedIn()) {
                        NavigationUtil.openProfile(context, navFrom);
                    } else {
                        context.startActivity(new Intent(context, UpdateAccountActivity.class));
                    }
                    return true;
                } else {
                    // Open the link as a section, with the single item behind it if given
                    String itemUrl = uri.getQueryParameter("item_url");
                    // Any other flipboard.com link is opened as a section that resolves the whole
                    // URL. When item_url is present, that section gets the "single_item_back"
                    // source and a second section resolving the item URL is opened after it.
                    SectionLauncher.fromSectionId("resolve/flipboard/url/" + UrlEncoder.encode(uri.toString()))
                            .openSection(context, itemUrl != null ? "single_item_back" : navFrom);
                    if (itemUrl != null) {
                        SectionLauncher.fromSectionId("resolve/flipboard/url/" + UrlEncoder.encode(itemUrl)).openSection(context, navFrom);
                    }
                    return true;
                }
            }

            // Handle the flip.it URL shortener.
            if (host != null && host.equalsIgnoreCase("flip.it")) {
                // The short link is expanded asynchronously, so true here only means the request
                // was started.
                resolveShortUrl(context, uri.toString(), navFrom, intent);
                return true;
            }

            // Make sure it has the flipboard scheme and handle it.
            if (!"flipboard".equalsIgnoreCase(uri.getScheme())) {
                FlipLog.main.warn("not a flipboard:// scheme; %s", uri);
                return false;
            }

            return handleFlipboardScheme(host, context, uri, navFrom, intent, internal, launchedFromOtherFlipboardApp);
        }
        return false;
    }

    // Adds the section named by the path of a flipboard://addSection link to the user's sections.
    public static boolean addSectionFromUrl(Context context, Uri uri) {
        // Section ids come from the path: "/abc" gives "abc", while "/" or an empty path is
        // rejected.
        FlipLog.getLogger("urlhandler").info("Add section from flipboard:// link: " + uri);

        String path = uri.getPath();
        // removes the '/' prefix
        if (path.length() <= 1) {
            FlipLog.main.warn("Bad flipboard URI: uri=%s", uri);
            return false;
        }
        String id = path.substring(1);
        Section section = FlipboardManager.getInstance().getUser().findSection(id);
        // An unknown id is built from the link's title, private and imageURL parameters; unlike
        // the showsection route, it is not stored with putSection before being added.
        if (section == null) {
            String title = uri.getQueryParameter("title");
            // omitting "private" means public, "true" means private, all other strings are public
            boolean isPrivate = "true".equals(uri.getQueryParameter("private"));
            section = new Section(id, null, title, "flipboard", uri.getQueryParameter("imageURL"), isPrivate);
        }
        // a section found among those opened before is added too (a followed one stays as it is)
        String from = uri.getQueryParameter("from");
        // Without a from parameter, the addition is reported as coming from "app_link".
        if (from == null) {
            from = "app_link";
        }
        FlipboardManager.getInstance().getUser().addSection(section, true, true, from, null, null);

        // The confirmation toast appears only when the caller is a FlipboardActivity; the section
        // is added either way.
        if (context instanceof FlipboardActivity) {
            FlipboardActivity activity = (FlipboardActivity) context;
            Toaster.showToast(activity, context.getResources().getString(StringRes.section_added_message));
        }

        return true;
    }

    /**
     * Asks the network client to expand a short URL. The request is subscribed on the io scheduler
     * and passed through the background request transformer, and its result is delivered on the
     * main thread, so the callbacks below can start activities and show toasts.
     */
    private static void resolveShortUrl(
            final Context context, String shortUrl,
            final String flipboardNavFrom, final Intent navigationIntent) {
        FlipboardManager.getInstance().getFlapClient().getNetwork().lengthenURL(shortUrl)
                .subscribeOn(Schedulers.io())
                .compose(FlipboardManager.getInstance().getIoClient().backgroundRequestTransformer("lengthen url"))
                .observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new AdSubscriber<LengthenURLResponse>() {
                    // Network failures and unsuccessful responses both end here and show the same
                    // error toast.
                    @Override
                    public void onError(Throwable e) {
                        Toaster toaster = new Toaster(context);
                        toaster.setText(StringRes.lengthen_url_error);
                        toaster.show();
                    }

                    @Override
                    public void onNext(LengthenURLResponse data) {
                        // A successful response is opened through LengthenedUrlHandler with the
                        // original nav source and intent.
                        if (LengthenedUrlHandler.isSuccessful(data)) {
                            LengthenURLResponse.Result result = data.result;
                            LengthenedUrlHandler.openLengthenedUrl(context, result, flipboardNavFrom, navigationIntent);
                        } else {
                            // An unsuccessful response is turned into an error so it follows the
                            // same toast path.
                            onError(new RuntimeException());
                        }
                    }
                });
    }

    // This method handles deep links for the flipboard scheme
    private static boolean handleFlipboardScheme(
            String host, Context context, Uri uri,
            String flipboardNavFrom, final Intent intent, final boolean internal,
            final boolean launchedFromOtherFlipboardApp) {
        switch (host.toLowerCase()) {
            case "showtoc":
                // This case and several below cast the context to Activity, so they need an
                // Activity caller.
                NavigationUtil.openToc((Activity) context, flipboardNavFrom);
                break;
            case "openurl":
                // openurl hands the url parameter to the platform as ACTION_VIEW; without one the
                // link is unhandled.
                String url = uri.getQueryParameter("url");
                if (url == null) {
                    return false;
                }
                Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(urlIntent);
                break;
            case "showhomefeed":
                // Users with the briefing-plus flag get the briefing in place of the home feed.
                if (FlipboardManager.getInstance().getUser().isBriefingPlus()) {
                    BriefingLauncher.openBriefing(context, "app_link", "briefing_plus_show_home_feed");
                } else {
                    NavigationUtil.openHomeFeed(context, flipboardNavFrom);
                }
                break;
            case "shownotificationsettings":
                FLPreferenceActivity.startNotificationsOnly(context);
                break;
            case "showcontentguide":
                NavigationUtil.openContentGuide((Activity) context, flipboardNavFrom);
                break;
            case "showcreategroupmagazine": {
                String topicId = uri.getQueryParameter("rootTopicId");
                String title = uri.getQueryParameter("title");
                String fromSectionId = null;
                if (intent != null) {
                    fromSectionId = intent.getStringExtra("extra_origin_section_id");
                }
                // When the intent names no origin section, the home feed is opened first and the
                // magazine creator is launched after it.
                if (fromSectionId == null) {
                    NavigationUtil.openHomeFeed(context, flipboardNavFrom);
                }
                CreateCustomMagazineActivity.Launcher.launch((Activity)context, CreateCustomMagazineActivity.MagazineType.GroupMagazine, false, flipboardNavFrom, 1338, topicId, title, fromSectionId, null, null);
                break;
            }
            case "showfriendfinder": {
                // The friend finder is opened for the current user's uid.
                NavigationUtil.openFindFriends(context, FlipboardManager.getInstance().getUser().uid, "app_link");
                break;
            }
            case "showconnectsocial": {
                NavigationUtil.openToc((Activity) context, flipboardNavFrom);
                break;
            }
            case "showlibraryitem": {
                String category = uri.getQueryParameter("category");
                String itemId = uri.getQueryParameter("itemId");
                String contentType = uri.getQueryParameter("contentType");
                String locale = uri.getQueryParameter("locale");
                // Library items are passed to RemoteItemLauncher by category, locale, content type
                // and item id, and its result decides whether the link counts as handled.
                return RemoteItemLauncher.launchItem(context, category, locale, contentType, itemId);
            }
            case "addsection":
                // add section
                return addSectionFromUrl(context, uri);
            case "authorize": {
                // The whole URI is passed on for authorization, with "app_link" as source.
                NavigationUtil.openAuthorization(context, uri, "app_link");
                break;
            }
            case "showsection": {
                // open section
                FlipLog logger = FlipLog.getLogger("urlhandler");
                logger.info("Launching section from flipboard:// link: " + uri);

                FlipLog.logStatic(FlipLog.LogLevel.DEBUG, "Handle url open section from flipboard:// link: %s", uri);

                String path = uri.getPath();

                // removes the '/' prefix
                if (path.length() <= 1) {
                    FlipLog.main.warn("Bad flipboard URI: uri=%s", uri);
                    return false;
                }
                final String backSectionId = uri.getQueryParameter("back");
                String id = path.substring(1);
                String itemId = null;
                // An id that holds a '?' is split: the full string becomes the pending item and
                // the part before '?' the section id. For example, a decoded path "/abc?x" gives
                // section "abc" and item "abc?x".
                int backItemPosition = id.indexOf('?');
                if (backItemPosition != -1) {
                    itemId = id;
                    id = id.substring(0, backItemPosition);
                }
                String feedType = uri.getQueryParameter("feedType");
                Section section = FlipboardManager.getInstance().getUser().findSection(id);
                // Missing sections are created and stored. The title comes from the intent's
                // section_title extra first, then the title parameter; feedType, imageURL and
                // private come from the link.
                if (section == null) {
                    String title = null;
                    if (intent != null) {
                        title = intent.getStringExtra("section_title");
                    }
                    if (title == null) {
                        title = uri.getQueryParameter("title");
                    }
                    section = new Section(id, feedType, title, "flipboard", uri.getQueryParameter("imageURL"), "true".equals(uri.getQueryParameter("private")));
                    FlipboardManager.getInstance().getUser().putSection(section);
                }
                // A pending item is set on the section, and its last update time is zeroed at the
                // same time.
                if (itemId != null) {
                    section.setPendingItemId(itemId);
                    section.setLastUpdateTime(0L);
                }

                String apiPartner = null;
                boolean launchedFromSamsung = false;
                // The partner flag is set when the intent's apiPartner matches a fixed partner
                // name and apiVersion is 2, or, with no partner extra, when the section id
                // contains "sstreamitem". A partner extra also sets the pending source to the data
                // library.
                if (intent != null) {
                    apiPartner = intent.getStringExtra("apiPartner");
                    int apiVersion = intent.getIntExtra("apiVersion", 0);
                    if (apiPartner != null) {
                        launchedFromSamsung = apiPartner.equalsIgnoreCase("samsung") && apiVersion == 2;
                        FlipboardManager.getInstance().setPendingNavFrom("flipboard_data_lib");
                    } else {
                        if (id.contains("sstreamitem")) {
                            launchedFromSamsung = true;
                        }
                    }
                    FlipLog.logStatic(FlipLog.LogLevel.DEBUG, "Handle url [apiVersion: %s] [apiPartner: %s]", apiVersion, apiPartner);
                }

                // With no partner extra, from=samsung_my_magazine sets the partner flag in the
                // same way.
                if (apiPartner == null) {
                    String from = uri.getQueryParameter("from");
                    if (from != null && from.equals("samsung_my_magazine")) {
                        launchedFromSamsung = true;
                        FlipboardManager.getInstance().setPendingNavFrom("flipboard_data_lib");
                    }
                }
                // A back section is opened first with the "single_item_back" source, before the
                // requested section is started.
                if (backSectionId != null) {
                    SectionLauncher.fromSectionId(backSectionId).openSection(context, "single_item_back");
                }
                // The flag is copied into a final local so the anonymous callback below can
                // capture it.
                final boolean samsungLaunch = launchedFromSamsung;
                // The callback adds three extras to the section intent before it starts: whether
                // another app opened the link, the partner flag, and whether the launch counts as
                // in-app, which is true when internal or when a back section was opened.
                SectionLauncher.fromSection(section).startActivityForSection(context, flipboardNavFrom, null, null, false, new Function1<Intent, Unit>() {
                    @Override
                    public Unit invoke(Intent intent) {
                        intent.putExtra("opened_from_seneca", launchedFromOtherFlipboardApp);
                        intent.putExtra("extra_launched_from_samsung", samsungLaunch);
                        intent.putExtra("launched_by_flipboard_activity", internal || (backSectionId != null));
                        return null;
                    }
                });
                // If first launch is still running, a preference flag is written synchronously
                // with commit so the launch flow can show its smart-link message.
                if (FlipboardManager.getInstance().isFirstLaunch()) {
                    FlipLog.logStatic(FlipLog.LogLevel.DEBUG, "Handle url: opened section but still in first launch mode");
                    FlipboardManager.getInstance().getAppPreferences().edit().putBoolean("show_firstlaunch_smartlink_message", true).commit();
                }
                break;
            }
            case "showsignin": {
                // Show sign in from external point
                String serviceName = uri.getQueryParameter("service");
                // Sign-in needs a service parameter; subscribe is true only for the value "true",
                // case ignored.
                if (serviceName == null) {
                    FlipLog.main.warn("No service launching sign in activity: uri=%s", uri);
                    return false;
                }
                String subscribeString = uri.getQueryParameter("subscribe");
                boolean subscribe = "true".equalsIgnoreCase(subscribeString);

                Intent loginIntent = new Intent(context, ServiceLoginActivity.class);
                loginIntent.putExtra("service", serviceName);
                String from = uri.getQueryParameter("from");
                if (from == null) {
                    // Without from, the login is recorded as opened from the social-login origin
                    // URL.
                    from = "usageSocialLoginOriginUrl";
                }
                loginIntent.putExtra("extra_usage_login_opened_from", from);
                if (subscribe) {
                    loginIntent.putExtra("subscribe", true);
                }
                // For one service, when the link comes from an article's end page inside a
                // WebViewActivity, that activity is finished before login starts.
                if ("nytimes".equalsIgnoreCase(serviceName)) {
                    // Coming from the end of an article: finish the DetailActivity so it is not left in the back stack
                    if ("flipmagEndOfArticleHTML".equalsIgnoreCase(uri.getQueryParameter("from")) && context instanceof WebViewActivity) {
                        Activity activity = (Activity) context;
                        activity.finish();
                    }
                }
                // A token parameter is forwarded unchanged to the login screen.
                String urlToken = uri.getQueryParameter("token");
                if (urlToken != null) {
                    loginIntent.putExtra("extra_query_parameter_token", urlToken);
                }
                context.startActivity(loginIntent);
                break;
            }
            case "showaccount":
                // Opens the account screen of the service matching the given url
                String uriString = uri.getQueryParameter("url");
                if (uriString == null || uriString.isEmpty()) {
                    return false;
                } else {
                    okhttp3.HttpUrl parsedUrl = okhttp3.HttpUrl.parse(uriString);
                    if (parsedUrl == null) {
                        return false;
                    }
                    String path = uri.getPath();
                    if (path == null || path.length() <= 1) {
                        return false;
                    }
                    String serviceIdString = path.substring(1).toLowerCase();
                    ConfigService service = FlipboardManager.getInstance().getConfigServiceFromDomain(parsedUrl.topPrivateDomain());

                    if (service == null || !serviceIdString.equals(service.id)) {
                        return false;
                    } else {
                        NavigationUtil.openAccount(context, null, parsedUrl.toString(), "app_link");
                    }
                    break;
                }
            case "showsignup": {
                // Sign-up is checked in order: an unskipped first launch restarts the first-launch
                // flow, briefing-plus users get the briefing, enabled account login opens the
                // account login screen, and everyone else gets the sign-up screen.
                if (FlipboardManager.getInstance().isFirstLaunch() && !FlipboardManager.getInstance().isFirstLaunchSkipped()) {
                    context.startActivity(NavigationUtil.createFirstLaunchIntent(context));
                } else if (FlipboardManager.getInstance().getUser().isBriefingPlus()) {
                    BriefingLauncher.openBriefing(context, "push_notification", "briefing_plus_show_sign_up");
                } else if (AccountSignInHelper.isAccountLoginEnabled()) {
                    ConnectListItem item = new ConnectListItem(null);
                    AccountLoginActivity.launchFromBriefing(context, false, false, "push_notification", item);
                } else {
                    NavigationUtil.openSignUp(context, flipboardNavFrom);
                }
                break;
            }
            case "showprofile": {
                // Profile is checked in order: briefing plus, then first launch, then carousel or
                // tablet layout.
                if (FlipboardManager.getInstance().getUser().isBriefingPlus()) {
                    BriefingLauncher.openBriefing(context, flipboardNavFrom, "briefing_plus_show_profile");
                } else if (FlipboardManager.getInstance().isFirstLaunch()) {
                    context.startActivity(NavigationUtil.createFirstLaunchIntent(context));
                } else if (FlipboardManager.getInstance().useHomeCarousel()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, flipboardNavFrom, new HomeCarouselActivity.Action.ProfileTarget()));
                } else {
                    context.startActivity(TabletTocActivity.Companion.createIntent(context, TabletTocActivity.ActionType.OPEN_PROFILE));
                }
                break;
            }
            case "showverifyemail": {
                // A verify-email request is flagged before the profile screen opens.
                ConfirmEmailHeaderView.onVerifyEmailRequested();
                NavigationUtil.openProfile((Activity) context, flipboardNavFrom);
                break;
            }
            case "showsearch": {
                // The tab parameter, which may be null, selects the content-guide group in both
                // layouts.
                String groupId = uri.getQueryParameter("tab");
                if (FlipboardManager.getInstance().useHomeCarousel()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, flipboardNavFrom, new HomeCarouselActivity.Action.ContentGuideAction(groupId)));
                } else {
                    Intent tocIntent = TabletTocActivity.Companion.createIntent(context, TabletTocActivity.ActionType.OPEN_EXPLORE);
                    // In the tablet layout the group id is sent in a bundle under
                    // extra_action_extras, and CLEAR_TOP brings an existing table of contents to
                    // the front.
                    tocIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("extra_content_guide_target_group_id", groupId);
                    tocIntent.putExtra("extra_action_extras", bundle);
                    context.startActivity(tocIntent);
                }
                break;
            }
            case "showfindpassion":
            case "showtopicpicker":
                // Both topic-picker hosts exist only in the carousel layout and are otherwise
                // unhandled.
                if (FlipboardManager.getInstance().useHomeCarousel()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, flipboardNavFrom, new HomeCarouselActivity.Action.CreateBoardAction()));
                } else {
                    return false;
                }
                break;
            case "showflipboardtvhome": {
                // The TV home is handled only when FlipboardTvHelper reports it enabled.
                if (FlipboardTvHelper.isEnabled()) {
                    context.startActivity(HomeCarouselActivity.createIntent(context, "app_link", new HomeCarouselActivity.Action.BriefingTarget()));
                } else {
                    return false;
                }
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Core initialization runs before any FlipboardManager use below.
        CoreInitializer.initialize(this);
        Intent intent = getIntent();

        boolean internal = false;
        String navFrom = "sstream";
        // The opened_from_seneca extra of the launching intent is read here and later copied onto
        // section intents.
        boolean launchedFromOtherFlipboardApp = getIntent().getBooleanExtra("opened_from_seneca", false);

        Uri uri = intent.getData();
        Bundle usageData = intent.getBundleExtra("extra_notification_usage");

        // Figure out internal and nav from
        if (usageData != null) {
            // push notification
            navFrom = "push_notification";
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message);
            event.set(UsageEvent.CommonEventData.method, "clicked");
            // Every entry of the notification bundle is copied into the usage event.
            for (String key : usageData.keySet()) {
                event.set(key, usageData.get(key));
            }
            long timeReceived = usageData.getLong("timeReceived", 0);
            // The time from delivery to tap is recorded only when timeReceived is positive; for
            // example, received 1500 ms before now gives time_spent 1500.
            if (timeReceived > 0) {
                long currentTime = System.currentTimeMillis();
                // time between receiving the notification and engaging
                long deltaTimeMs = currentTime - timeReceived;
                event.set(UsageEvent.CommonEventData.time_spent, deltaTimeMs);
            }
            event.submit();
            FlipboardManager.getInstance().setPendingNavFrom("push_notification");
            // The tapped notification is cancelled, with -1 as id when none was sent.
            NotificationHelper.cancelNotification(this, intent.getIntExtra("extra_notification_id", -1));
        } else if (uri != null && uri.getScheme() != null && uri.getScheme().equals("sstream")) {
            FlipboardManager.getInstance().setPendingNavFrom("sstream");
        } else if (uri != null && uri.getQueryParameter("from") != null) {
            // A from parameter becomes the nav source, while the pending source is recorded as the
            // data library.
            navFrom = uri.getQueryParameter("from");
            FlipboardManager.getInstance().setPendingNavFrom("flipboard_data_lib");
        } else if (uri != null && "email".equals(uri.getQueryParameter("utm_source"))) {
            navFrom = "email";
            FlipboardManager.getInstance().setPendingNavFrom("email");
        } else {
            String intentNavFrom = intent.getStringExtra("flipboard_nav_from");
            if (intentNavFrom == null) {
                intentNavFrom = "external_link";
            }
            navFrom = intentNavFrom;
            FlipboardManager.getInstance().setPendingNavFrom(intentNavFrom);
        }

        if (uri != null) {
            internal = !"flipboard".equals(uri.getScheme()) ? false : Boolean.parseBoolean(uri.getQueryParameter("internal"));
        }
        // When dispatch reports false, the launch screen opens so the user never ends on an empty
        // screen.
        if (!dispatchUrl(this, uri, navFrom, intent, internal, launchedFromOtherFlipboardApp)) {
            // Not handled: go back to the launch screen.
            Intent home = LaunchActivity.createIntent(this, navFrom);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        // This activity only routes links; it finishes after each launch, handled or not.
        finish();
    }
}
