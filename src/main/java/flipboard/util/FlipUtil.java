/*
 * Static helpers for Android UI, sharing and account code: building and showing snackbars,
 * launching the detail screen, choosing icon and layout direction from a service's config or a
 * language, resizing and saving share images, and broadcasting login state to companion packages.
 * Most methods read shared app state through the FlipboardManager singleton, such as the current
 * user, tokens and app context. Image sharing runs in a fixed order: resizeImageForShare or
 * getImagePathFromUri decodes the image, then saveShareImage writes one JPEG into the cache dir,
 * recycles the bitmap, and copies selected EXIF tags onto the new file.
 */
package flipboard.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;

import com.google.android.material.snackbar.Snackbar;

import app.res.R;
import app.util.AndroidUtilsKt;
import app.util.DisplayUtil;
import app.util.StringFormatter;

import androidx.exifinterface.media.ExifInterface;

import flipboard.gui.FLChameleonImageView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.UserSession;
import flipboard.service.AccountStore.DataCallback;
import flipboard.toolbox.usage.UsageEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FlipUtil {
    /**
     * Package names that receive the user sync broadcast in broadcastUserSync, one targeted send
     * per name.
     */
    private static final String[] syncPackages = new String[] { "sstream.app", "com.sec.android.magazinewidget", "com.samsung.android.internal.headlines", "com.samsung.android.app.headlines", "com.samsung.android.internal.providers.news", "flipboard.boxer.debug", "flipboard.boxer.internal", "flipboard.boxer.app" };
    /**
     * Packages whose presence makes isBoxerAppInstalled return true.
     */
    private static final String[] boxerPackages = new String[] { "flipboard.boxer.app", "flipboard.boxer.internal" , "flipboard.boxer.debug"};

    /**
     * The text is a string resource id, resolved through the context before the snackbar is built.
     */
    public static void showSnackbar(View view, Context context, int text, int duration) {
        makeSnackbar(view, context, text, duration).show();
    }

    public static void showSnackbarText(View view, CharSequence text, int duration) {
        makeSnackbarFromText(view, text, duration).show();
    }

    public static void showSnackbarWithAction(View view, Context context, int text, int actionText, View.OnClickListener listener) {
        // A positive duration is read by Snackbar as milliseconds, so the action stays on screen
        // for five seconds.
        Snackbar snackbar = makeSnackbar(view, context, text, 5000);
        snackbar.setAction(actionText, listener);
        snackbar.show();
    }

    public static void showSnackbarWithCallback(View view, Context context, int text, Snackbar.Callback callback) {
        // Snackbar.LENGTH_SHORT is passed straight through; the callback, when given, is attached before
        // showing so it sees the whole lifecycle.
        Snackbar snackbar = makeSnackbar(view, context, text, Snackbar.LENGTH_SHORT);
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }

    /**
     * Opens the detail screen on the given URL; the caller gets the result through
     * onActivityResult with request code 101, so its handler must check that code.
     */
    public static void openDetailForResult(Activity activity, String url, boolean wideViewport) {
        Intent intent = NavigationUtil.createDetailIntent(activity, null, null, true, null);
        intent.putExtra("detail_open_url", url);
        intent.putExtra("use_wide_viewport", wideViewport);
        activity.startActivityForResult(intent, 101);
    }

    /**
     * Like openDetailForResult but fire-and-forget, with no wide viewport extra and navFrom passed
     * on to the intent builder.
     */
    public static void openDetailUrl(Context context, String url, String navFrom) {
        Intent intent = NavigationUtil.createDetailIntent(context, null, navFrom, true, null);
        intent.putExtra("detail_open_url", url);
        context.startActivity(intent);
    }

    private static Snackbar makeSnackbar(View view, Context context, int text, int duration) {
        return makeSnackbarFromText(view, context.getString(text), duration);
    }

    private static Snackbar makeSnackbarFromText(View view, CharSequence text, int duration) {
        return Snackbar.make(view, text, duration);
    }

    private static boolean isArabicLocale() {
        // Matches any language code starting with "ar", so a default locale of "ar-EG" gives true.
        return Locale.getDefault().getLanguage().startsWith("ar");
    }

    /**
     * Finds the magazine target for a section, trying four sources in order and stopping at the
     * first non-null one: the item, the section meta, the user's magazine with the section's
     * remote id, then the first item that refers to this one. The section must be non-null; the
     * item may be null, which skips the first and last sources. Returns null when no source has a
     * target.
     */
    public static String resolveMagazineTarget(Section section, FeedItem item) {
        String result = null;
        if (item != null) {
            result = item.getMagazineTarget();
        }
        // Check target stored in section meta if not inside item
        if (result == null) {
            result = section.getMeta().getMagazineTarget();
        }
        // Check target stored in User's magazine list if not in section meta
        if (result == null) {
            Magazine magazine;
            magazine = FlipboardManager.getInstance().getUser().findMagazineByRemoteId(section.getRemoteId());
            if (magazine != null) {
                result = magazine.magazineTarget;
            }
        }
        // Fall back to the target of the first item that refers to this one
        if (result == null && item != null && item.hasReferredByItems()) {
            result = item.getReferredByItems().get(0).getMagazineTarget();
        }
        return result;
    }

    /**
     * Writes the bitmap as JPEG at quality 80. An IOException, including failure to open the file,
     * is logged and not thrown, so a caller cannot tell from this method whether the write worked.
     */
    public static void saveBitmapAsJpeg(Bitmap bmp, File shareFile) {
        try {
            OutputStream out = new FileOutputStream(shareFile);
            try {
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } finally {
                // Closing in finally releases the file handle even when compress throws.
                out.close();
            }
        } catch (IOException e) {
            FlipLog.main.errorThrowable(e);
        }
    }

    @SuppressLint("InlinedApi")
    private static String saveShareImage(Context context, Bitmap bitmap, ExifInterface oldExif) throws IOException {
        File dir = context.getCacheDir();
        StringBuilder sb = new StringBuilder(dir.getAbsolutePath());
        // Adds a trailing slash only when the cache path lacks one, so the file name is never
        // joined without a separator.
        if (sb.charAt(sb.length() - 1) != '/') {
            sb.append("/");
        }
        final File imageFile = new File(sb.append("share_image.jpg").toString());
        // The old file is deleted first so the JPEG is written into a fresh, empty file.
        imageFile.delete();
        imageFile.createNewFile();
        saveBitmapAsJpeg(bitmap, imageFile);
        bitmap.recycle();

        // EXIF is copied only when the caller passes the source image's tags; with null the saved
        // JPEG keeps whatever tags compress wrote.
        if (oldExif != null) {
            ExifInterface newExif = new ExifInterface(imageFile.getAbsolutePath());
            List<String> attrList = new ArrayList<>();
            attrList.add("FNumber");
            attrList.add("ExposureTime");
            attrList.add("ISOSpeedRatings");
            attrList.add("GPSAltitude");
            attrList.add("GPSAltitudeRef");
            attrList.add("DateTime");
            attrList.add("Flash");
            attrList.add("FocalLength");
            attrList.add("GPSDateStamp");
            attrList.add("GPSLatitude");
            attrList.add("GPSLatitudeRef");
            attrList.add("GPSLongitude");
            attrList.add("GPSLongitudeRef");
            attrList.add("GPSProcessingMethod");
            attrList.add("GPSTimeStamp");
            attrList.add("ImageLength");
            attrList.add("ImageWidth");
            attrList.add("Make");
            attrList.add("Model");
            attrList.add("Orientation");
            attrList.add("WhiteBalance");
            copyExifAttributes(oldExif, newExif, attrList);
        }

        return imageFile.getAbsolutePath();
    }

    /**
     * Reports a RuntimeException to the crash reporter instead of throwing, so work off the main
     * thread goes on running.
     */
    public static void assertUiThread(String tag) {
        if (!DisplayUtil.isMainThread()) {
            Exception e = new RuntimeException("checkUIThread failed");
            CrashReporter.reportException(e, null);
        }
    }

    /**
     * Clears the image disk cache, the URL cache and every web cookie; the null callback means the
     * cookie removal result is not awaited.
     */
    public static void clearSessionData() {
        ImageManager.clearDiskCache();
        UrlCache.clearCache();
        CookieManager.getInstance().removeAllCookies(null);
    }

    /**
     * Copies only the listed tags that the source actually has, then saveAttributes rewrites the
     * target file; tags missing from the source stay as they were in the copy.
     */
    private static void copyExifAttributes(ExifInterface original, ExifInterface copy, List<String> attrs) throws IOException {
        for (String attr : attrs) {
            String attrValue = original.getAttribute(attr);
            if (attrValue != null) {
                copy.setAttribute(attr, attrValue);
            }
        }
        copy.saveAttributes();
    }

    // English locale or text has been translated
    public static boolean shouldShowRemovalWarning() {
        String removalWarningText = FlipboardManager.getInstance().getAppContext().getString(R.string.remove_from_magazine_title);
        // Outside English, a resource still equal to the English sentence means the text is
        // untranslated, and the warning is hidden.
        return (Locale.getDefault().getLanguage().equals("en") || !removalWarningText.equals("All text and attachments will be removed."));
    }

    public static int getLayoutDirection(String language) {
        // Language codes starting with "ar" or "fa" give right-to-left, so "fa-IR" is RTL; null or
        // any other code gives left-to-right.
        if (language != null && (language.startsWith("ar") || language.startsWith("fa"))) {
            return View.LAYOUT_DIRECTION_RTL;
        } else {
            return View.LAYOUT_DIRECTION_LTR;
        }
    }

    /**
     * Tells the sync packages about a login or logout. A broadcast goes out on logout, or on login
     * when both access and refresh tokens are already held; otherwise, for a signed-in user, it
     * only asks the server for API tokens. The callbacks of that request only log.
     */
    public static void broadcastUserSync(UserSession userSession, String tuuid, String serviceName, boolean logout) {
        String userId = null;
        if (userSession != null) {
            userId = userSession.uid;
        }
        // The action id extra below is 1 for login and 0 for logout.
        boolean doLogin = !logout;

        String accessToken = FlipboardManager.getInstance().getAccessToken();
        String refreshToken = FlipboardManager.getInstance().getRefreshToken();

        // On logout the broadcast is sent even when the tokens are null, so receivers may get null
        // token extras.
        if (logout || (refreshToken != null && accessToken != null)) {
            Intent intent = new Intent("flipboard.app.broadcast.SYNC_USER_CHANGE");
            intent.putExtra("uid", userId);
            intent.putExtra("tuuid", tuuid);
            intent.putExtra("service_name", serviceName);
            intent.putExtra("sstream.api.action.id", doLogin ? 1 : 0);
            // Lets packages that are in the stopped state still receive the broadcast.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            intent.putExtra("sstream.api.access.token", accessToken);
            intent.putExtra("sstream.api.refresh.token", refreshToken);

            // Send the broadcast to each of the api libraries by package name
            for (String syncPackage : syncPackages) {
                // The same intent is reused and re-targeted on each pass, so each send reaches one
                // package, and only receivers holding the sync permission can get it.
                intent.setPackage(syncPackage);
                FlipboardManager.getInstance().getAppContext().sendBroadcast(intent, "sstream.app.broadcast.SYNC_USER");
                // The tokens are passed through FlipLog.mask before being logged.
                FlipLog.logStatic(FlipLog.LogLevel.DEBUG, "Broadcast sync intent to api lib package %s [userid: %s]  [service: %s]  [logout: %s] [accessToken: %s]  [refreshToken: %s]", syncPackage, userId, serviceName, logout, FlipLog.mask(6, accessToken), FlipLog.mask(6, refreshToken));
            }
        } else {
            // A uid of "0" counts as no signed-in user, so no token request is made.
            if (userId != null && !userId.equals("0")) {
                FlipLog.logStatic(FlipLog.LogLevel.DEBUG, "Send request to fetch api accesstoken from flap (uid is %s)", userId);
                FlipboardManager.getInstance().requestApiToken(userSession, new DataCallback<Map<String, Object>>() {

                    @Override
                    public void onSuccess(Map<String, Object> data) {
                        FlipLog.logStatic(FlipLog.LogLevel.DEBUG, "Successfully fetched api accesstoken from flap");
                    }

                    @Override
                    public void onFailure(String error) {
                        FlipLog.logStatic(FlipLog.LogLevel.ERROR, "Failed to fetch api accesstoken from flap: %s", error);
                    }

                });
            }
        }
    }

    /** A web view's own user agent with the app's name and version added. */
    public static String formatFlipboardAndroidUserAgent(String webViewUserAgent) {
        return getUserAgent(webViewUserAgent);
    }

    public static String getUserAgent(String webViewUserAgent) {
        // Appends " Flipboard/<app agent>" to the web view's agent, then ", Android" when the
        // result does not already name Android.
        String userAgent = StringFormatter.format("%s Flipboard/%s", webViewUserAgent, FlipboardManager.getInstance().getUserAgent());
        if (!userAgent.contains("Android")) userAgent = userAgent + ", Android";
        return userAgent;
    }

    public static String stripAuthPrefix(String url) {
        // "auth/" is five characters, so "auth/flipboard/x" becomes "flipboard/x"; null and other
        // strings are returned unchanged.
        if (url != null && url.startsWith("auth/")) {
            url = url.substring(5);
        }
        return url;
    }

    /**
     * The config must be non-null; only the id "twitter" gets its own icon, and every other
     * service gets the default.
     */
    public static int getServiceIconRes(ConfigService configService) {
        if ("twitter".equals(configService.id)) {
            return R.drawable.service_icon_twitter;
        } else {
            return R.drawable.service_icon_default;
        }
    }

    /**
     * Builds a new list and leaves the input untouched. An item is kept when the user has no
     * section with its remote id or does not follow that section; items of followed sections are
     * dropped.
     */
    public static List<FeedItem> filterOutRemovedSections(List<FeedItem> feedItems) {
        List<FeedItem> newFeedItems = new ArrayList<>();
        for (FeedItem item : feedItems) {
            Section section = FlipboardManager.getInstance().getUser().findSectionByRemoteId(item.getRemoteid());
            if (section == null || !section.isFollowing()) {
                newFeedItems.add(item);
            }
        }
        return newFeedItems;
    }

    public static int getLikeIconRes(ConfigService configService, boolean active) {
        String style = configService.likeIconStyle;
        // A missing style counts as "thumbsUp"; an unknown style returns 0, which is no drawable,
        // so callers must handle 0.
        if (style == null) {
            style = "thumbsUp";
        }
        switch (style) {
            case "thumbsUp": return active ? R.drawable.like_thumbs_up_active : R.drawable.like_thumbs_up;
            case "plusOne": return active ? R.drawable.like_plus_one_active : R.drawable.like_plus_one;
            case "star": return active ? R.drawable.like_star_active : R.drawable.like_star;
            case "heart": return active ? R.drawable.like_heart_active : R.drawable.like_heart;
            default: return 0;
        }
    }

    public static int getReplyIconRes(ConfigService configService) {
        if ("twitter".equals(configService.id)) {
            return R.drawable.reply_icon_twitter;
        } else {
            return R.drawable.reply_icon_default;
        }
    }

    public static int getDefaultIconRes() {
        return R.drawable.default_icon;
    }

    public static int getLikeOutlineIconRes(ConfigService configService) {
        String style = configService.likeIconStyle;
        // Null defaults to "thumbsUp"; any other style, "star" included, falls back to the default
        // outline icon.
        if (style == null) {
            style = "thumbsUp";
        }
        switch (style) {
            case "thumbsUp": return R.drawable.like_outline_thumbs_up;
            case "plusOne": return R.drawable.like_outline_plus_one;
            case "heart": return R.drawable.like_outline_heart;
            default: return R.drawable.like_outline_default;
        }
    }

    public static int getReblogIconRes(ConfigService configService) {
        if ("reblog".equals(configService.shareIconStyle)) {
            return R.drawable.reblog_icon_reblog;
        } else {
            return R.drawable.reblog_icon_default;
        }
    }

    /**
     * Turns a picked image URI into a readable file path. It tries the media store's DATA column,
     * then the URI's own path, then decodes the content stream and saves it as the cache share
     * image. Any exception is printed, and the path found so far, possibly null, is returned.
     */
    public static String getImagePathFromUri(Uri imageUri, Activity activity) {
        if (imageUri == null) {
            return null;
        }

        String imagePath = null;
        try {
            // Map the old gallery provider authority to the Google gallery one
            String fixedUri = imageUri.toString();
            // URIs from the old gallery provider are rewritten to the Google gallery authority
            // before querying.
            if (fixedUri.startsWith("content://com.android.gallery3d.provider")) {
                imageUri = Uri.parse(fixedUri.replace("com.android.gallery3d", "com.google.android.gallery3d"));
            }

            String[] projection = {MediaStore.Images.Media.DATA};
            // managedQuery ties the cursor to the activity's lifecycle, which is why it is not
            // closed here.
            Cursor cursor = activity.managedQuery(imageUri, projection, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                // An empty result returns null at once, skipping the stream decode fallback below.
                if (cursor.getCount() == 0) return null;
                imagePath = cursor.getString(columnIndex);
            } else {
                imagePath = imageUri.getPath();
            }

            // Reached when the DATA column held null or the URI had no path; the image is copied
            // to the cache so a file path still exists.
            if (imagePath == null) {
                try {
                    ContentResolver contentResolver = activity.getContentResolver();
                    InputStream stream = contentResolver.openInputStream(imageUri);
                    Bitmap bitmap;
                    try {
                        bitmap = BitmapFactory.decodeStream(stream);
                    } finally {
                        if (stream != null) {
                            stream.close();
                        }
                    }
                    if (bitmap != null) {
                        imagePath = saveShareImage(activity, bitmap, null);
                    }
                } catch (IOException e) {
                    FlipLog.main.warn("Error sharing image to somewhere else, %s", e);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return imagePath;
    }

    public static int getShareIconRes(ConfigService configService) {
        // Null defaults to "retweet"; a style other than "reblog" or "retweet" returns 0, meaning
        // no drawable.
        String shareIconStyle = configService.shareIconStyle;
        if (shareIconStyle == null) {
            shareIconStyle = "retweet";
        }
        if (shareIconStyle.equals("reblog")) {
            return R.drawable.share_icon_reblog;
        } else if (shareIconStyle.equals("retweet")) {
            return R.drawable.share_icon_retweet;
        } else {
            return 0;
        }
    }

    public static boolean isRtlEnabled() {
        // RTL applies only for an Arabic default locale on a non-tablet device.
        return isArabicLocale() && !FlipboardManager.getInstance().isTabletDevice();
    }

    public static boolean isRtlEnabledForUser() {
        return isArabicLocale() && !FlipboardManager.getInstance().isTabletDevice();
    }

    /**
     * Scans every installed package against the Boxer names; any exception, such as a package
     * manager failure, gives false.
     */
    public static boolean isBoxerAppInstalled() {
        try {
            List<PackageInfo> pkgList = FlipboardManager.getInstance().getAppContext().getPackageManager().getInstalledPackages(0);
            for (PackageInfo pi : pkgList) {
                for (String boxerPackage : boxerPackages) {
                    if (pi.packageName.equals(boxerPackage)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Scales the image down so its pixel count fits maxPixels, keeping the aspect ratio. Smaller
     * images return their own path untouched; larger ones are saved as the cache share image with
     * their EXIF tags copied. For 4000x3000 (12,000,000 px) and maxPixels 2,097,152, the ratio is
     * about 5.72, the linear ratio about 2.39, and the output is 1672x1254, 2,096,688 px.
     */
    public static String resizeImageForShare(Context context, String imagePath, int maxPixels) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode reads only the width and height, so the full bitmap is loaded only when
        // a resize is needed.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, options);
        int imagePixels = options.outWidth * options.outHeight;
        double ratio = (double) imagePixels / maxPixels;
        if (ratio > 1) {
            Bitmap oldBitmap = BitmapFactory.decodeFile(imagePath);
            ExifInterface oldExif = new ExifInterface(imagePath);
            // The square root turns the area ratio into a per-side factor, so dividing both sides
            // by it divides the pixel count by the ratio.
            double linearRatio = Math.sqrt(ratio);
            Bitmap newBitmap = Bitmap.createScaledBitmap(oldBitmap, (int) (options.outWidth / linearRatio), (int) (options.outHeight / linearRatio), true);
            // The full-size bitmap is freed as soon as the scaled copy exists; saveShareImage then
            // recycles the scaled one.
            oldBitmap.recycle();
            return saveShareImage(context, newBitmap, oldExif);
        } else {
            return imagePath;
        }
    }

    /**
     * Sends a magazine-create analytics event. magazine_type is set only for default magazines, as
     * "default_" plus the title; number_items is how many magazines the user has; the type marks
     * the magazine as public or private by its visibility.
     */
    public static void submitMagazineEvent(Magazine magazine, String navFrom) {
        // Analytics
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine);
        String id = FlipUtil.stripAuthPrefix(magazine.remoteid);
        if (magazine.magazineIsDefault) {
            String type = "default_" + magazine.title;
            event.set(UsageEvent.CommonEventData.magazine_type, type);
        }
        event.set(UsageEvent.CommonEventData.magazine_id, id)
            .set(UsageEvent.CommonEventData.magazine_category, magazine.magazineCategory)
            .set(UsageEvent.CommonEventData.magazine_name, magazine.title)
            .set(UsageEvent.CommonEventData.number_items, FlipboardManager.getInstance().getUser().getAllMagazines().size())
            .set(UsageEvent.CommonEventData.type, magazine.isMagazineVisible() ? UsageEvent.EventDataType.public_mag : UsageEvent.EventDataType.private_mag)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit();
    }

    /**
     * The first checked color is red when inverted and the theme's icon color otherwise; the
     * second is always white. The checked state then follows isLiked.
     */
    public static void updateLikeView(FLChameleonImageView view, boolean inverted, boolean isLiked) {
        Context context = view.getContext();
        boolean blaze = inverted;
        view.setCheckedColors(blaze ? AndroidUtilsKt.getColorCompat(context, R.color.flip_flap_red) : AndroidUtilsKt.getThemeColor(context, R.attr.iconColor), AndroidUtilsKt.getColorCompat(context, R.color.white));
        view.setChecked(isLiked);
    }

    /**
     * The id at the end of a remote id, after its last slash, plain or encoded:
     * "auth/flipboard/curator%2Fmagazine%2F42" gives "42". Null for a null remote id.
     */
    public static String idFromRemoteId(String remoteId) {
        if (remoteId == null) {
            return null;
        }
        // Both upper and lower case encoded slashes are decoded, so either form splits the same
        // way; with no slash at all, lastIndexOf gives -1 and the whole string is returned.
        String decoded = remoteId.replace("%2F", "/").replace("%2f", "/");
        return decoded.substring(decoded.lastIndexOf('/') + 1);
    }

    /** Opens [url] in the in-app browser, as a page opened from the section [sectionId]. */
    public static void openInWebView(android.app.Activity activity, String url, String sectionId) {
        // The page title is empty, and a null section id is sent as "social".
        NavigationUtil.openInAppBrowser(activity, "", url, sectionId != null ? sectionId : "social");
    }
}
