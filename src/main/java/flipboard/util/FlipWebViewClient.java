/*
 * Drives an article WebView: it answers some subresource requests from local caches, sends tapped
 * links to apps, intents or in-app handlers instead of loading them, and times page loads.
 * shouldInterceptRequest may swap a flipmag script URL through resolveFlipmagUrl and answer from
 * buildCachedResponse; otherwise the WebView handles the request itself. shouldOverrideUrlLoading
 * tries, in order: button purchase links, non-web schemes, flipmag: and flipboard: bridge URLs,
 * mailto:, the app URL handler, video URLs and other apps. onPageFinished shares the
 * pendingNavigation flag with shouldOverrideUrlLoading, and it shares loadStartTime with
 * markPaused and markResumed. Subclasses plug in through the protected handlers and the empty
 * hooks.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.AppResources;
import app.button.ButtonLinkHelper;
import app.store.JsonHelper;
import app.util.DisplayUtil;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLWebView;
import flipboard.gui.Toaster;
import flipboard.model.FeedItem;
import flipboard.service.ActivityTypes;
import flipboard.service.ConfigSettingAccessor;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import okhttp3.HttpUrl;
import okhttp3.MediaType;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class FlipWebViewClient extends WebViewClient {
    public static final FlipLog log = FlipLog.getLogger("FLWebViewClient");

    private static final Pattern videoUrlPattern = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    // Matches flipmag script file names
    private static final Pattern flipmagScriptPattern = Pattern.compile("flipmag-.*.js");
    /**
     * Toasts, video playback and sign-out cast this to FlipboardActivity, so those paths need an
     * activity of that type.
     */
    protected Context context;
    private boolean showErrorPage;
    private String sectionName;

    // keep track of navigations
    private boolean pendingNavigation = true;

    /**
     * May be null; then load timing and off-site redirect detection in onPageFinished are skipped,
     * and video launches pass null ids.
     */
    private final FeedItem item;
    private PageLoadListener pageListener;
    /**
     * Epoch milliseconds when the current timed load began, or -1 when nothing is being timed; set
     * only after an off-site page finishes loading, and moved forward by markResumed.
     */
    private long loadStartTime = -1;
    /**
     * Sum of every load time recorded by onPageFinished over this client's life; it is never
     * reset.
     */
    private long totalLoadTime = 0L;
    /**
     * -1 means not paused.
     */
    private long pauseStartTime = -1L;
    /**
     * These three flags are read once in the constructor, so later config changes do not affect an
     * existing client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowImageSharing;
    private final boolean debugLogging;

    public FlipWebViewClient(Context activity, String sectionName, FeedItem item) {
        this(activity, sectionName, item, true);
    }

    /**
     * Signed-in users pass flipmag-*.js URLs through unchanged and store them as
     * latest_flipmag_url; signed-out users get the stored URL instead, or their own URL when none
     * is stored. Other URLs and null are returned untouched, and the result is null if the stored
     * string no longer parses.
     */
    private static HttpUrl resolveFlipmagUrl(HttpUrl parsedUrl) {
        if (parsedUrl != null) {
            List<String> pathSegments = parsedUrl.pathSegments();
            if (pathSegments != null && !pathSegments.isEmpty()) {
                String last = pathSegments.get(pathSegments.size() - 1);
                if (flipmagScriptPattern.matcher(last).matches()) {
                    if (FlipboardManager.getInstance().getUser().isSignedIn()) {
                        // record latest flipmag js
                        FlipboardManager.getInstance().getAppPreferences().edit().putString("latest_flipmag_url", parsedUrl.toString()).apply();
                    } else {
                        // load latest recorded flipmag js
                        String urlString = FlipboardManager.getInstance().getAppPreferences().getString("latest_flipmag_url", parsedUrl.toString());
                        parsedUrl = HttpUrl.parse(urlString);
                    }
                }
            }
        }
        return parsedUrl;
    }

    /**
     * Only the end of the encoded path is checked, so /a/b.png matches but /a/b?f=png does not,
     * and letter case must match.
     */
    private static boolean isImageUrl(HttpUrl parsedUrl) {
        String path = parsedUrl.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }

    /**
     * Builds a MIME string such as text/html and drops parameters like charset; null input gives
     * null, which makes buildCachedResponse give up.
     */
    private static String contentType(MediaType fetchResult) {
        String contentType = null;
        if (fetchResult != null) {
            String type = fetchResult.type();
            String subType = fetchResult.subtype();
            if (type != null && subType != null) {
                contentType = type + "/" + subType;
            } else {
                contentType = type;
            }
        }
        return contentType;
    }

    /**
     * Gives the charset's canonical name, e.g. UTF-8 for text/html; charset=utf-8, or null when no
     * charset is given.
     */
    private static String charsetName(MediaType fetchResult) {
        if (fetchResult != null) {
            Charset charset = fetchResult.charset();
            return charset != null ? charset.name() : null;
        }
        return null;
    }

    /**
     * Example: flipboard:x?from=feed gives feed; a missing or empty parameter, or a null uri,
     * gives articleDetailView.
     */
    private static String fromParam(Uri uri) {
        if (uri != null) {
            String param = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(param)) {
                return param;
            }
        }
        return "articleDetailView";
    }

    /**
     * Serves image URLs from the ImageManager and all other URLs from the default UrlCache.
     * <p>
     * Returns null if there is no usable cached copy.
     */
    private WebResourceResponse buildCachedResponse(HttpUrl parsedUrl) {
        String contentType = null;
        String charset = null;
        byte[] data = null;

        // The cache is chosen by path extension alone, and a miss returns null.
        Pair<byte[], MediaType> fetched = isImageUrl(parsedUrl)
                ? ImageManager.createBuilder(this.context).load(parsedUrl.toString()).getCachedBytes()
                : UrlCache.getFromDefaultCache(parsedUrl.toString());

        if (fetched != null) {
            data = fetched.first;
            contentType = contentType(fetched.second);
            charset = charsetName(fetched.second);
        }

        // A zero-length body, or one with no type, also returns null, and the WebView then loads
        // the resource itself.
        if (data != null && contentType != null) {
            long byteSize = data.length;
            if (byteSize > 0) {
                AtomicInteger requests;
                AtomicLong bytes;
                // The counter is chosen by the served content type, not by the URL. Example: 2048
                // bytes of text/css for a flipmag item add 1 to flipmagRequests and 2048 to
                // flipmagBytes.
                if (contentType.startsWith("image")) {
                    requests = ActivityTypes.imageRequests;
                    bytes = ActivityTypes.imageBytes;
                } else if (item != null && item.isFlipmagItem()) {
                    requests = ActivityTypes.flipmagRequests;
                    bytes = ActivityTypes.flipmagBytes;
                } else {
                    requests = ActivityTypes.otherRequests;
                    bytes = ActivityTypes.otherBytes;
                }
                requests.incrementAndGet();
                bytes.addAndGet(byteSize);

                return new WebResourceResponse(contentType, charset, new ByteArrayInputStream(data));
            }
        }

        return null;
    }

    public long getTotalLoadTime() {
        return totalLoadTime;
    }

    /**
     * Paired with markResumed so that time spent paused is left out of the recorded load time.
     */
    public void markPaused() {
        pauseStartTime = System.currentTimeMillis();
    }

    /**
     * Example: a load starts at 1000 ms, is paused at 3000 and resumed at 5000, so the start moves
     * to 3000; a finish at 6000 then records 3000 ms rather than 5000.
     */
    public void markResumed() {
        if (pauseStartTime >= 0) {
            long pausedTime = System.currentTimeMillis() - pauseStartTime;
            log.debug("Site was paused for: %s ms", pausedTime);
            if (loadStartTime >= 0) {
                loadStartTime += pausedTime;
            }
            // Set to -1 so a second resume without a pause adds nothing;
            // pauseStartTime must be set again by markPaused first.
            pauseStartTime = -1L;
        }
    }

    public void setPageListener(PageLoadListener listener) {
        pageListener = listener;
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        // Each resource request and each page start is logged with the IO client.
        FlipboardManager.getInstance().getIoClient().logWebRequest(url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        String originalUrl = view.getOriginalUrl();
        // A time is recorded only while timing is active, an item exists and progress is 100;
        // resetting to -1 limits each start to one record.
        if (loadStartTime > -1 && item != null) {
            if (view.getProgress() == 100) {
                long loadTime = System.currentTimeMillis() - loadStartTime;
                totalLoadTime += loadTime;
                pageListener.onLoadTimeRecorded(loadTime);
                loadStartTime = -1;
            }
        }

        // While a navigation is pending, only the history size is reported, and redirect detection
        // waits.
        if (pendingNavigation) {
            WebBackForwardList history = view.copyBackForwardList();
            if (history != null) {
                onBackForwardSizeChanged(history.getSize());
            }
        } else if (originalUrl != null && item != null) {
            // A final URL that matches neither the source URL nor the AMP URL counts as off-site;
            // a fully loaded off-site page notifies the listener and starts a new load timer.
            if (!originalUrl.equals(item.getSourceURL()) && !originalUrl.equals(item.getSourceAMPURL())) {
                // we have been redirected off site
                pageListener.onRedirectDetected();
                if (view.getProgress() == 100) {
                    pageListener.onPageLoaded();
                    loadStartTime = System.currentTimeMillis();
                }
            }
        }

        HttpUrl parsed = HttpUrl.parse(url);
        // The flag can stay true but never turns true again: it survives only a finish on host
        // adjust.com whose query contains deep_link or redirect, so such tracking hops keep the
        // navigation pending.
        pendingNavigation = pendingNavigation & (parsed != null && "adjust.com".equals(parsed.host())
                && parsed.query() != null
                && (parsed.query().contains("deep_link") || parsed.query().contains("redirect")));

        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageFinished - Url: %s", url));
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getIoClient().logWebRequest(url);

        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - onPageStarted - Url: %s", url));
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        log.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);

        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient onReceivedError: %d Description: %s", errorCode, description));
        }

        // With error pages turned off, the failure is only logged.
        if (!showErrorPage) {
            return;
        }
        // clear the browser url
        view.loadUrl("about:blank");
        // The connection state at the time of the error picks between the offline message and the
        // general load-failure message.
        if (!FlipboardManager.getInstance().getIoClient().hasConnection()) {
            Toaster.show((FlipboardActivity) context, context.getResources().getString(AppResources.StringRes.offline_error_message));
        } else {
            Toaster.show((FlipboardActivity) context, context.getResources().getString(AppResources.StringRes.page_load_error_message));
        }
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // If parsing throws, the error is reported and parsedUrl stays null; HttpUrl.parse also
        // returns null for URLs that are not http(s). Either case skips the cache path.
        HttpUrl parsedUrl = null;
        try {
            parsedUrl = HttpUrl.parse(url);
        } catch (Throwable t) {
            CrashReporter.reportException(t, null);
        }

        WebResourceResponse response = null;
        boolean signedOut = !FlipboardManager.getInstance().getUser().isSignedIn();
        boolean isParsedImage = false;
        if (allowImageSharing) {
            isParsedImage = parsedUrl != null && isImageUrl(parsedUrl);
        }
        // Cached copies are used for signed-out users, when config allows preloaded content, or
        // for image URLs when image sharing is allowed.
        boolean useCachedContent = signedOut
                || allowPreloadedContent
                || isParsedImage;

        // Debug users skip the cache path entirely.
        if (!debugLogging && useCachedContent) {
            // alias flipmag script urls, then serve the request from cache
            try {
                HttpUrl resolvedUrl = resolveFlipmagUrl(parsedUrl);
                if (resolvedUrl != null) {
                    response = buildCachedResponse(resolvedUrl);
                }
            } catch (Throwable t) {
                CrashReporter.reportException(t, null);
            }
        }
        // When there is no cached response, the default WebViewClient behaviour applies.
        return response != null ? response : super.shouldInterceptRequest(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // Returning true cancels the WebView's own navigation, so file URLs in page content never
        // open.
        if (url.startsWith("file://")) {
            return true;
        }

        // The button helper's callback loads the URL in this WebView.
        if (ButtonLinkHelper.canOpenWithButton(url, false, sectionName, item, false, false, false, false)) {
            ButtonLinkHelper.openPurchasePath(url, context, null, item, "", false, false,
                    new Function0<Unit>() {
                        @Override
                        public Unit invoke() {
                            view.loadUrl(url);
                            return null;
                        }
                    });
            return true;
        }

        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();

        // Any scheme outside HANDLED_SCHEMES returns true even when nothing opens, so the WebView
        // never loads it.
        if (!FLWebView.HANDLED_SCHEMES.contains(scheme)) {
            boolean handled = false;
            if ("intent".equals(scheme)) {
                try {
                    Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    // web content may only start browsable activities, not a component of its choosing
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                    if (DisplayUtil.canHandleIntent(context, intent)) {
                        context.startActivity(intent);
                        handled = true;
                    } else {
                        // With no app to take the intent, its browser_fallback_url is loaded here
                        // and handled stays false; with no fallback, the link is dropped but
                        // counted as handled.
                        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
                        if (fallbackUrl != null) {
                            view.loadUrl(fallbackUrl);
                        } else {
                            handled = true;
                        }
                    }
                } catch (URISyntaxException e) {
                    FlipLog.main.errorThrowable(e);
                    Toaster.show((FlipboardActivity) context, context.getString(AppResources.StringRes.open_link_error_message));
                    handled = true;
                }
            } else if (FLWebView.EXTERNAL_SCHEMES.contains(scheme)) {
                DisplayUtil.openUri(context, uri);
                handled = true;
            }

            // The hook fires only while pendingNavigation is still true.
            if (handled && pendingNavigation) {
                onNavigationHandled();
            }

            return true;
        }

        // substring(8) and substring(10) strip the flipmag: and flipboard: prefixes, e.g.
        // flipboard:request-app-sign-out gives request-app-sign-out; the handlers' boolean result
        // is ignored.
        if (url.startsWith("flipmag:")) {
            DisplayUtil.evaluateJavascript(view, "FLBridge.setReady(true);");
            try {
                handleFlipmagUrl(url.substring(8), uri, view);
            } catch (UnsupportedEncodingException e) {
                FlipLog.main.errorThrowable(e);
            }
            return true;
        } else if (url.startsWith("flipboard:")) {
            DisplayUtil.evaluateJavascript(view, "FLBridge.setReady(true);");
            try {
                handleFlipboardUrl(url.substring(10), uri, view);
            } catch (UnsupportedEncodingException e) {
                FlipLog.main.errorThrowable(e);
            }
            return true;
        } else if (url.startsWith("mailto:")) {
            // Without an email app the tap is dropped, with a toast only when error pages are on.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setType("text/html");
            intent.setData(Uri.parse(url));
            if (DisplayUtil.canHandleIntent(context, intent)) {
                context.startActivity(intent);
            } else if (showErrorPage) {
                Toaster.show((FlipboardActivity) context, context.getString(AppResources.StringRes.no_email_app_message));
            }
            return true;
        } else if (FlipboardUrlHandler.handleUrl(context, uri, "detail", null)) {
            return true;
        } else {
            if (videoUrlPattern.matcher(url).find()) {
                String sectionId = item != null ? item.getSectionID() : null;
                String itemId = item != null ? item.getIdString() : null;
                VideoLauncher.playVideoUrl((FlipboardActivity) context, sectionId, itemId, url, "detail");
                return true;
            } else {
                // Apps on the config blacklist are excluded. If no app is found, or starting it
                // throws, control falls through to return false and the WebView loads the URL.
                Intent intent = DisplayUtil.findIntentForUrl(context, url, FlipboardManager.getInstance().getResources().getString(AppResources.StringRes.app_intent_label),
                        ConfigSettingAccessor.getConfigSetting().getWebViewAppIntentBlacklist());
                if (intent != null) {
                    try {
                        context.startActivity(intent);
                        if (pendingNavigation) {
                            onNavigationHandled();
                        }
                        return true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return false;
    }

    private FlipWebViewClient(Context activity, String sectionName, FeedItem item, boolean showErrorPage) {
        // True when the current user's uid is among config's debug users; it turns on Crashlytics
        // breadcrumbs and turns off the cache path.
        debugLogging = ConfigSettingAccessor.getConfigSetting().getDebugUsers().contains(FlipboardManager.getInstance().getUser().uid);
        this.context = activity;
        this.showErrorPage = showErrorPage;
        this.sectionName = sectionName;
        this.item = item;
        this.allowPreloadedContent = ConfigSettingAccessor.getConfigSetting().getAllowUsingPreloadedArticleContent();
        this.allowImageSharing = ConfigSettingAccessor.getConfigSetting().getAllowSharingImageData();
        if (debugLogging) {
            FirebaseCrashlytics.getInstance().log(String.format("FLWebViewClient - constructor - item: %s", JsonHelper.toJson(item)));
        }
    }

    /**
     * Returns false here; the caller ignores the result and consumes the flipmag URL regardless,
     * so only an override can act on it.
     */
    protected boolean handleFlipmagUrl(String path, Uri uri, WebView view) throws UnsupportedEncodingException {
        return false;
    }

    /**
     * request-app-sign-out logs out and restarts the app; any other path goes to the URL handler,
     * with the source taken from the from parameter.
     */
    protected boolean handleFlipboardUrl(String path, Uri uri, WebView view) throws UnsupportedEncodingException {
        if ("request-app-sign-out".equals(path)) {
            FlipboardManager.getInstance().logoutAndRestart((FlipboardActivity) context);
            return true;
        }
        return FlipboardUrlHandler.handleUrl(context, uri, fromParam(uri), null);
    }

    /**
     * Empty hook that onPageFinished calls with the back-forward list size while a navigation is
     * pending.
     */
    public void onBackForwardSizeChanged(int size) {
    }

    /**
     * Empty hook called when a link opens outside the WebView while a navigation is pending.
     */
    public void onNavigationHandled() {
    }

    /**
     * onPageFinished calls this listener whenever an item is set and the timing or redirect
     * conditions hold, so set one with setPageListener before such a page loads.
     */
    public interface PageLoadListener {
        void onPageLoaded();

        void onPageCleared();

        void onRedirectDetected();

        void onLoadTimeRecorded(long loadTime);
    }
}
