package app.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Rect
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Surface
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import com.google.firebase.crashlytics.FirebaseCrashlytics
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object DisplayUtil {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The metrics of the device's display.
     */
    @JvmStatic
    val displayMetrics: DisplayMetrics
        get() = Resources.getSystem().displayMetrics

    @JvmStatic
    fun getScreenWidth(): Int = displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(): Int = displayMetrics.heightPixels

    /** The width of the area section pages fill: the display's width. */
    fun getContentWidth(): Int = getScreenWidth()

    /** The height of the area section pages fill: the display's height. */
    fun getContentHeight(): Int = getScreenHeight()

    /**
     * Converts density-independent pixels to whole pixels on [context]'s display, rounded to the
     * nearest.
     */
    @JvmStatic
    fun dpToPx(dp: Float, context: Context): Int = (dp * context.resources.displayMetrics.density).roundToInt()

    @JvmStatic
    fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

    /**
     * Mixes two colors channel by channel, alpha included: a [ratio] of 0 gives [color1], 1 gives
     * [color2].
     */
    @JvmStatic
    @JvmOverloads
    fun blendColors(color1: Int, color2: Int, ratio: Float = 0.5f): Int {
        fun channel(shift: Int): Int {
            val c1 = color1 shr shift and 0xff
            val c2 = color2 shr shift and 0xff
            return (c1 + (c2 - c1) * ratio).roundToInt() shl shift
        }
        return channel(24) or channel(16) or channel(8) or channel(0)
    }

    @JvmStatic
    val isMainThread: Boolean
        get() = Looper.myLooper() == Looper.getMainLooper()

    /**
     * Runs [runnable] at once on the main thread, or posts it there from any other thread.
     */
    @JvmStatic
    fun runOnMainThread(runnable: Runnable) {
        if (isMainThread) {
            runnable.run()
        } else {
            mainHandler.post(runnable)
        }
    }

    /**
     * Runs [runnable] on the main thread after [delayMillis].
     */
    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    /**
     * Runs [script] in the page of [webView]; WebView must be called on the main thread.
     */
    @JvmStatic
    fun evaluateJavascript(webView: WebView, script: String) {
        runOnMainThread(Runnable { webView.evaluateJavascript(script, null) })
    }

    /**
     * Adds [event] to the log sent with the next crash report.
     */
    @JvmStatic
    fun logEvent(event: String) {
        FirebaseCrashlytics.getInstance().log(event)
    }

    /**
     * The activity that [context] is or wraps, or null.
     */
    @JvmStatic
    fun findActivity(context: Context?): Activity? {
        var c = context
        while (c is ContextWrapper) {
            if (c is Activity) {
                return c
            }
            c = c.baseContext
        }
        return null
    }

    @JvmStatic
    fun hideSoftKeyboard(activity: Activity?) {
        activity ?: return
        val view = activity.currentFocus ?: activity.window.decorView
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @JvmStatic
    fun showSoftKeyboard(context: Context, view: View, flags: Int) {
        view.requestFocus()
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, flags)
    }

    /**
     * Whether some installed app takes [intent].
     */
    @JvmStatic
    fun canHandleIntent(context: Context, intent: Intent): Boolean =
        context.packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isNotEmpty()

    @JvmStatic
    fun copyToClipboard(context: Context, text: CharSequence?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(null, text))
    }

    /**
     * A short side-to-side shake of [view], to show that its input was refused.
     */
    @JvmStatic
    fun shakeAnimation(view: View): Animator =
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 25f, -25f, 25f, -25f, 15f, -15f, 6f, -6f, 0f).setDuration(500)

    @JvmStatic
    fun applyFullscreen(activity: Activity) {
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    @JvmStatic
    fun clearFullscreen(activity: Activity) {
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    /**
     * The screen's current orientation as one of the ActivityInfo.SCREEN_ORIENTATION_ values,
     * telling the reverse orientations apart by the display's rotation.
     */
    @JvmStatic
    @Suppress("DEPRECATION")
    fun getScreenOrientation(activity: Activity): Int {
        val rotation = activity.windowManager.defaultDisplay.rotation
        val portrait = activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
        // A display whose natural orientation is landscape reports portrait at 90 and 270 degrees.
        val naturalPortrait = portrait == (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
        val reversed = if (naturalPortrait) {
            rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270
        } else {
            rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180
        }
        return when {
            portrait && reversed -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
            portrait -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            reversed -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    /**
     * The nearest parent of [view] that is a [type], or null.
     */
    @JvmStatic
    fun <T> findAncestor(view: View, type: Class<T>): T? {
        var parent = view.parent
        while (parent != null) {
            if (type.isInstance(parent)) {
                return type.cast(parent)
            }
            parent = parent.parent
        }
        return null
    }

    /**
     * Whether an animation in [view] may start by itself: the view is shown and at least part of
     * it is on screen.
     */
    @JvmStatic
    fun shouldAutoPlay(view: View): Boolean = view.isShown && view.getGlobalVisibleRect(Rect())

    /**
     * A file named [name] in the [dir] folder of the app's cache, or null when that folder can't
     * be made.
     */
    @JvmStatic
    fun createCacheFile(context: Context, dir: String, name: String): File? {
        val folder = File(context.cacheDir, dir)
        return if (folder.isDirectory || folder.mkdirs()) File(folder, name) else null
    }

    /**
     * Hands [uri] to whichever app takes it; nothing happens when no app does.
     */
    @JvmStatic
    fun openUri(context: Context, uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW, uri)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * Whether the app was installed from an app bundle, as a base APK with split APKs.
     */
    @JvmStatic
    fun hasAppBundle(context: Context): Boolean = !context.applicationInfo.splitSourceDirs.isNullOrEmpty()

    /**
     * The views that share a parent with [view] or with one of its parents, up to and inside
     * [ancestor]: everything under [ancestor] that neither holds nor is [view].
     */
    @JvmStatic
    fun viewsNotContaining(view: View, ancestor: View): List<View> {
        val views = ArrayList<View>()
        var child = view
        var parent = view.parent
        while (parent is ViewGroup) {
            for (i in 0 until parent.childCount) {
                parent.getChildAt(i).takeIf { it !== child }?.let { views.add(it) }
            }
            if (parent === ancestor) {
                break
            }
            child = parent
            parent = parent.parent
        }
        return views
    }

    /**
     * Sets whether each parent of [view], up to and including [ancestor], clips its children.
     */
    @JvmStatic
    fun setClipChildrenUpTo(view: View, ancestor: View, clip: Boolean) {
        var parent = view.parent
        while (parent is ViewGroup) {
            parent.clipChildren = clip
            if (parent === ancestor) {
                break
            }
            parent = parent.parent
        }
    }

    /**
     * The web addresses found in [text] from index [start] on, in order.
     */
    @JvmStatic
    fun getUrlsFromText(text: String, start: Int): List<String> {
        val matcher = Patterns.WEB_URL.matcher(text)
        val urls = ArrayList<String>()
        var from = start
        while (from <= text.length && matcher.find(from)) {
            urls.add(matcher.group())
            from = matcher.end()
        }
        return urls
    }

    /** [text] with its HTML markup (bold, italics, links ...) turned into styles. */
    @JvmStatic
    fun toStyledText(text: String): android.text.Spanned = androidx.core.text.HtmlCompat.fromHtml(text, androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY)

    /** How far a peeked bottom sheet rises: two thirds of the screen height. */
    @JvmStatic
    fun getPeekSheetTranslation(): Float = getScreenHeight() * 2f / 3f

    /** Draws [paint]'s text smoothly, in the primary text colour of [context]'s theme. */
    @JvmStatic
    fun applyTextStyle(context: Context, paint: android.graphics.Paint) {
        paint.isAntiAlias = true
        paint.isSubpixelText = true
        val attributes = context.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary))
        paint.color = attributes.getColor(0, paint.color)
        attributes.recycle()
    }
    /** [dp] in pixels of the display, at most [height] px: a height or margin that must fit in [height]. */
    @JvmStatic
    fun dpToPxWithinHeight(dp: Float, height: Int): Int = min((dp * displayMetrics.density).roundToInt(), max(height, 0))

    /**
     * The factor an image of [width] x [height] px is scaled by to fit on the display: 1 when it
     * fits, less when it is wider or taller than the screen. Images are never enlarged.
     */
    @JvmStatic
    fun imageScale(width: Int, height: Int): Float {
        if (width <= 0 || height <= 0) return 1f
        return min(1f, min(getScreenWidth().toFloat() / width, getScreenHeight().toFloat() / height))
    }

    /** A scaled image width in whole pixels, at most the display's width. */
    @JvmStatic
    fun imageWidthToPx(width: Float): Int = min(width.roundToInt(), getScreenWidth())

    /** A scaled image height in whole pixels, at most [maxHeight]. */
    @JvmStatic
    fun imageHeightToPx(height: Float, maxHeight: Int): Int = min(height.roundToInt(), max(maxHeight, 0))

    /** [dpToPx] for a whole number of dp. */
    @JvmStatic
    fun dpToPx(dp: Int, context: Context): Int = dpToPx(dp.toFloat(), context)
    /** The height in pixels of the display that [context] shows on. */
    @JvmStatic
    fun getDisplayHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /**
     * Sets [view]'s layer type ([View.LAYER_TYPE_NONE], [View.LAYER_TYPE_SOFTWARE] or
     * [View.LAYER_TYPE_HARDWARE]), e.g. a hardware layer while the view moves.
     */
    @JvmStatic
    fun setViewMode(view: View, layerType: Int) {
        view.setLayerType(layerType, null)
    }

    /**
     * An intent that opens [url] in another app, leaving out this app and the packages of
     * [excludedPackages]: the one app's own intent, a chooser titled [chooserTitle] when several
     * apps can, or null when none can.
     */
    @JvmStatic
    fun findIntentForUrl(context: Context, url: String, chooserTitle: String, excludedPackages: List<String>?): android.content.Intent? {
        val viewIntent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(url))
        val targets = context.packageManager.queryIntentActivities(viewIntent, 0)
            .map { it.activityInfo.packageName }
            .distinct()
            .filter { it != context.packageName && excludedPackages?.contains(it) != true }
        return when (targets.size) {
            0 -> null
            1 -> android.content.Intent(viewIntent).setPackage(targets[0])
            else -> {
                val intents = targets.map { android.content.Intent(viewIntent).setPackage(it) }
                android.content.Intent.createChooser(intents[0], chooserTitle)
                    .putExtra(android.content.Intent.EXTRA_INITIAL_INTENTS, intents.drop(1).toTypedArray())
            }
        }
    }
}
