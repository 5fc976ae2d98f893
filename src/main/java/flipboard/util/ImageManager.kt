/*
 * Sets up one shared Picasso instance over an OkHttp client with a size-limited disk cache, and
 * hands out request objects that collect display settings and then load an image as a bitmap, raw
 * bytes or a response, or into an ImageView or media view. A request takes its url from an image
 * model or a fallback string. It then picks one of three paths: an on-demand cache check, an
 * animated GIF decoded into a Movie, or a Picasso bitmap load sized to the view. GIF decoding is
 * shared per url through drawableCache and kept weakly in movieCache, and both maps are guarded by
 * one lock. All settings must be made before a load method runs, since each load reads the
 * request's fields at that moment.
 */
package flipboard.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Movie
import android.graphics.PointF
import android.graphics.drawable.Animatable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.Pair
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.collection.ArrayMap
import com.jakewharton.rxbinding4.view.globalLayouts
import com.jakewharton.rxbinding4.view.layoutChanges
import com.squareup.picasso.Callback
import com.squareup.picasso.LruCache
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator
import com.squareup.picasso.Target
import common.core.R
import app.util.CollectionUtils
import app.util.DisplayUtil
import app.events.AdSubscriber
import app.events.LoggingObserver
import app.events.ValueHolder
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import flipboard.app.views.GifAnimator
import flipboard.gui.FLMediaView
import flipboard.gui.MovieDrawable
import flipboard.model.Image
import flipboard.model.ValidImage
import flipboard.preference.CacheSettingsFragment
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Emitter
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.core.ObservableOnSubscribe
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.LinkedHashSet
import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.ForwardingSource
import okio.buffer

object ImageManager {
    /**
     * Created on first use of httpClient, which the init block forces. The size in bytes is the
     * configured megabytes but never less than 32: a setting of 16 gives 32 * 1024 * 1024 =
     * 33554432 bytes, and a setting of 100 gives 104857600.
     */
    private val diskCache: Cache by lazy {
        val context: Context = FlipboardManager.instance.appContext
        Cache(
            UrlCache.resolveCacheDir(context, "image-download-cache", true),
            (maxOf(32, CacheSettingsFragment.loadCacheSize().sizeMegabytes) * 1024 * 1024).toLong()
        )
    }
    /**
     * True when the VM allows at least 64 MiB (67108864 bytes) of heap; shouldAnimateGifs uses it
     * as the default for the animate_gifs setting.
     */
    val isLargeHeap: Boolean = Runtime.getRuntime().maxMemory() >= 1024 * 1024 * 64
    /**
     * Decoded GIF movies per url, held weakly so the collector can reclaim them; read and written
     * only inside synchronized(movieCache).
     */
    val movieCache: ArrayMap<String, WeakReference<Movie>> = ArrayMap(16)
    /**
     * In-flight shared GIF decode per url, so concurrent requests for one url subscribe to a
     * single download. Every access in this file locks on movieCache, not on this map, and entries
     * are removed in doFinally.
     */
    val drawableCache: MutableMap<String, Observable<out Drawable>> = ArrayMap()
    var gifLogger: FlipLog = FlipLog.getOrCreateLogger("gif_loading")
        private set
    private var diskCacheDirName = "image_manager_disk_cache"
    private var glideCacheClearedKey = "has_cleared_old_glide_cache"
    /**
     * Derived from the app's shared client so it keeps that client's settings, and adds the image
     * disk cache. The network interceptor runs only for real network traffic; the application
     * interceptor runs on every call, cached or not.
     */
    val httpClient: OkHttpClient by lazy {
        FlipboardManager.instance.ioClient.httpClient.newBuilder().apply {
            cache(diskCache)
            networkInterceptors().add(CacheNetworkInterceptor())
            addInterceptor(RequestHeaderInterceptor())
        }.build()
    }
    /**
     * Picasso's in-memory bitmap cache, kept here so clearMemoryCache can empty it; assigned in
     * init.
     */
    private var picassoCache: LruCache

    /**
     * Runs once, on first access to the object. Picasso accepts only one setSingletonInstance
     * call, so this must stay the only place that sets it. The OkHttp downloader makes Picasso's
     * downloads share httpClient's disk cache and interceptors.
     */
    init {
        val context = FlipboardManager.instance.appContext
        picassoCache = LruCache(context)
        val downloader = OkHttp3Downloader(httpClient)
        val built = Picasso.Builder(context)
            .memoryCache(picassoCache)
            .downloader(downloader)
            .build()
        Picasso.setSingletonInstance(built)

        // One-time removal of the disk cache directory left behind by the previous image loader
        if (!FlipboardManager.instance.appPreferences.getBoolean(glideCacheClearedKey, false)) {
            // The flag is written only after the deletion has run, so if the process ends before
            // the delay elapses, the removal is tried again on a later start.
            FlipboardManager.instance.runDelayedFunction(1000, {
                context.cacheDir?.let { cacheDir ->
                    File(cacheDir, diskCacheDirName).deleteRecursively()
                }
                FlipboardManager.instance.appPreferences.edit()
                    .putBoolean(glideCacheClearedKey, true)
                    .apply()
            })
        }
    }

    /**
     * Holds strong references to bitmap targets until they finish or are cancelled. It is
     * initialised after the init block because properties initialise in textual order, so init
     * must not use it.
     */
    private val pendingTargets: MutableSet<Target> = LinkedHashSet()

    /**
     * Evicts every entry in the OkHttp disk cache. Failures are only logged at debug level, and
     * the caller gets no result to check.
     */
    @JvmStatic
    fun clearDiskCache() {
        try {
            diskCache.evictAll()
        } catch (e: IOException) {
            // The tag is the plain FlipLog tag for the main logger, or that tag followed by the
            // logger name for any other; every log call in this file uses the same pattern.
            val log = FlipLog.main
            if (log.isEnabled) {
                Log.d(
                    if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                    "And exception occurred when clearing image disk cache", e
                )
            }
        } catch (e: InterruptedException) {
            val log = FlipLog.main
            if (log.isEnabled) {
                Log.d(
                    if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                    "And exception occurred when clearing image disk cache", e
                )
            }
        }
    }

    @JvmStatic
    fun clearMemoryCache() {
        // Empties only Picasso's memory cache; movieCache and the disk cache are left as they are.
        picassoCache.clear()
    }

    @JvmStatic
    fun createBuilder(application: Context): ImageRequestBuilder {
        return ImageRequestImpl(application)
    }

    fun shouldAnimateGifs(): Boolean {
        // Defaults to isLargeHeap, so devices with a small heap do not animate GIFs unless the
        // user turns the setting on.
        return AppPreferences.settingsPreferences.getBoolean("animate_gifs", isLargeHeap)
    }

    /**
     * Ignores normal results and only prints the stack trace of an error. It subscribes to load
     * chains whose outcome no caller needs.
     */
    class ErrorPrintingSubscriber : AdSubscriber<View>() {
        override fun onError(e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Carries GIF download progress from the decoding thread to a media view on the main thread.
     * It tags imageView with itself, so a runnable created later for the same view takes over the
     * tag.
     */
    class DownloadProgressRunnable(private var view: FLMediaView?, private var imageView: ImageView?) :
        Runnable {
        private var progress = 0f

        init {
            imageView?.setTag(R.id.downloadProgressTag, this)
        }

        /**
         * If the view's tag no longer points at this runnable, the view has passed to another
         * load, so both references are dropped and every later call does nothing. Otherwise the
         * newest value is stored and run is posted; several quick posts may all show that newest
         * value.
         */
        fun setProgress(value: Float) {
            if (view != null) {
                if (imageView?.getTag(R.id.downloadProgressTag) == this) {
                    progress = value
                    FlipboardManager.instance.runOnMainThread(this)
                } else {
                    view = null
                    imageView = null
                }
            }
        }

        override fun run() {
            view?.setDownloadProgress(progress)
        }
    }

    /**
     * Mutable settings for one load. Each setter returns this so calls can chain, and every load
     * method reads the fields when it runs.
     */
    private class ImageRequestImpl(context: Context) : ImageRequest {
        var flMediaView: FLMediaView? = null
            private set
        /**
         * 0 means no resource placeholder, and every use checks placeholderResId > 0; a
         * placeholderDrawable, when set, always wins over it.
         */
        private var placeholderResId: Int = 0
        private var placeholderDrawable: Drawable? = null

        private var networkOnly: Boolean = false
        private var scaleType: ImageView.ScaleType? = null

        /**
         * width 0 with height -1 is the pair resetSize passes; these values are applied only when
         * hasOverrideSize is true.
         */
        var hasOverrideSize: Boolean = false
            private set
        var overrideWidth: Int = 0
            private set
        var overrideHeight: Int = -1
            private set

        private var skipGifCheck: Boolean = false

        /**
         * Within this class the flag is read only by the two on-demand checks.
         */
        private var skipMemoryCache: Boolean = false
        var useArgb8888: Boolean = false
            private set

        /**
         * Model-backed source of urls, original size, focus point and dominant colors. When it is
         * null, fallbackUrl is the only url source.
         */
        private var imageInfo: ImageDisplayInfo? = null
        /**
         * Used when imageInfo is null or yields no url for the size asked.
         */
        private var fallbackUrl: String? = null
        private var fadeEnabled = true
        private var circleCrop = false
        private var borderWidth = 0
        private var borderColor = 0

        /**
         * load, loadImage and setImage all replace imageInfo; a later call overwrites an earlier
         * one, and a null image clears it.
         */
        override fun load(image: Image?) = setImage(image)

        override fun load(image: ValidImage?) = setValidImage(image)

        /**
         * Sets only fallbackUrl, so if an image was also given, its urls still take precedence.
         */
        override fun load(url: String?) = setFallbackUrl(url)

        override fun loadUrl(url: String?) = setFallbackUrl(url)

        override fun loadImage(image: Image?) = setImage(image)

        override fun circleCrop() = apply {
            circleCrop = true
        }

        override fun circle() = circleCrop()

        override fun withBorder(width: Int, color: Int) = apply {
            borderWidth = width
            borderColor = color
        }

        override fun cropCircle() = circleCrop()

        override fun centerInside() = fitCenter()

        /**
         * Combines a circle crop with the avatar placeholder; a later placeholder call replaces
         * the resource.
         */
        override fun forAvatar() = circleCrop().placeholder(R.drawable.avatar_placeholder)

        /**
         * Loads a still image: GIF animation is skipped.
         */
        override fun asBitmap() = apply {
            skipGifCheck = true
        }

        /**
         * Same as getBitmap, so both sizes must be positive.
         */
        override fun asBitmap(width: Int, height: Int) = getBitmap(width, height)

        override fun into(imageView: ImageView) = loadIntoImageView(imageView)

        override fun into(mediaView: FLMediaView) = display(mediaView)

        override fun intoImageView(imageView: ImageView) = loadIntoImageView(imageView)

        override fun intoMediaView(mediaView: FLMediaView) = display(mediaView)

        override fun skipMemory() = apply {
            skipMemoryCache = true
        }

        override fun networkOnly() = apply {
            networkOnly = true
        }

        override fun centerCrop() = apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
        }

        /**
         * Still sets hasOverrideSize, so later loads add OverrideSizeTransformation with width 0
         * and height -1.
         */
        override fun resetSize() = apply {
            overrideSize(0, -1)
        }

        override fun overrideSize(width: Int, height: Int) = apply {
            hasOverrideSize = true
            overrideWidth = width
            overrideHeight = height
        }

        override fun fitCenter() = apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
        }

        override fun skipGifDetection() = apply {
            skipGifCheck = true
        }

        override fun disableFade() = apply {
            fadeEnabled = false
        }

        override fun placeholder(resId: Int) = apply {
            placeholderResId = resId
        }

        override fun placeholderDrawable(drawable: Drawable) = apply {
            placeholderDrawable = drawable
        }

        override fun useArgb8888Config() = apply {
            useArgb8888 = true
        }

        /**
         * Builds a Picasso request sized to width x height, adds the same transformations as view
         * loads, then emits the one decoded bitmap and completes, or emits the load error. If no
         * url resolves, the exception is reported when getBitmap is called and the returned
         * observable fails on subscription.
         */
        override fun getBitmap(width: Int, height: Int): Observable<Bitmap> {
            // The lazy message block logs the bad size before require throws
            // IllegalArgumentException. maxSize passes Integer.MAX_VALUE for both sizes, which
            // passes this check.
            require(width > 0 && height > 0) {
                val log = FlipLog.main
                if (log.isEnabled) {
                    Log.e(
                        if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                        "Width and height are ${width}x$height"
                    )
                }
                "Width and height must be > 0"
            }

            // This is the best-fit url for the screen size, not for width x height; the requested
            // size only drives resizing.
            val url = resolveImageUrl()
            if (url == null) {
                val exception = RuntimeException("No valid image to load")
                exception.printStackTrace()
                CrashReporter.reportException(exception, null)
                return Observable.error(exception)
            }

            return Observable.create(ObservableOnSubscribe<Bitmap> { emitter ->
                val creator: RequestCreator = Picasso.get().load(url).priority(getPriority())
                applyResize(width, height, creator)

                if (hasOverrideSize) {
                    creator.transform(OverrideSizeTransformation(overrideWidth, overrideHeight))
                }

                if (circleCrop) {
                creator.transform(CircleCropTransformation())
            }

            // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888 and has no alpha channel, so
            // images that need transparency need useArgb8888Config.
            creator.config(if (useArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)
                // Each target removes itself from pendingTargets on success or failure, so the set
                // does not keep finished targets.
                val target = object : Target {
                    override fun onBitmapFailed(e: Exception, errorDrawable: Drawable?) {
                        emitter.onError(e)
                        pendingTargets.remove(this)
                    }

                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        emitter.onNext(bitmap)
                        emitter.onComplete()
                        pendingTargets.remove(this)
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    }
                }

                // Cancellation is posted to the main thread, where Picasso's cancelRequest must
                // run; it also releases the strong reference to the target.
                emitter.setCancellable {
                    FlipboardManager.instance.runFunctionOnMainThread {
                        Picasso.get().cancelRequest(target)
                        pendingTargets.remove(target)
                    }
                }

                // Picasso only keeps weak references to targets
                pendingTargets.add(target)
                // Picasso's into must be called on the main thread. The subscribeOn below also
                // puts the whole subscribe step there.
                FlipboardManager.instance.runFunctionOnMainThread {
                    creator.into(target)
                }
            }).subscribeOn(AndroidSchedulers.mainThread())
        }

        /**
         * fitCenter sets a scale type, so applyResize skips the focus crop and uses onlyScaleDown
         * with centerInside. With bounds of Integer.MAX_VALUE the bitmap keeps its decoded size
         * and is never enlarged. The fitCenter setting stays on this request for later loads.
         */
        override fun maxSize(): Observable<Bitmap> {
            fitCenter()
            return getBitmap(Integer.MAX_VALUE, Integer.MAX_VALUE)
        }

        override fun fetchResponse(): Observable<ResponseBody> {
            // Fails with NullPointerException when no url resolves, where fetchBytes returns null
            // instead.
            return resolveImageUrl()?.let { url ->
                UrlCache.observeResponse(url, httpClient)
            } ?: Observable.error(NullPointerException("url is null"))
        }

        /**
         * Returns null, not an error observable, when no url resolves, so callers such as prefetch
         * must check for null.
         */
        override fun fetchBytes(): Observable<ValueHolder<Pair<ByteArray, String>?>>? {
            val url = resolveImageUrl()
            if (url == null) {
                RuntimeException("No valid image to load")
                return null
            }
            return UrlCache.observeBytesWith(url, httpClient)
        }

        override fun setFallbackUrl(url: String?) = apply {
            fallbackUrl = url
        }

        /**
         * Storing the media view turns on the on-demand and GIF paths of loadIntoImageView; the
         * load then targets the image view that orCreateImageView supplies.
         */
        override fun display(mediaView: FLMediaView) {
            this.flMediaView = mediaView
            loadIntoImageView(mediaView.orCreateImageView)
        }

        override fun isCached(width: Int, height: Int): Boolean {
            // Checks the url best fitting width x height, which can differ from the screen-size
            // url used by the other loads; returns false when no url resolves.
            return resolveUrl(width, height)?.let { UrlCache.hasInCache(it, httpClient) } ?: false
        }

        override fun setImage(image: Image?) = apply {
            imageInfo = if (image != null) ImageMedia(image) else null
        }

        override fun getCachedBytes(): Pair<ByteArray, MediaType?>? {
            return resolveImageUrl()?.let { UrlCache.getFromCache(it, httpClient) }
        }

        override fun setValidImage(image: ValidImage?) = apply {
            imageInfo = if (image != null) ValidImageSource(image) else null
        }

        /**
         * Like display but returns the load as an Observable. It goes through loadIntoView, which
         * shows the placeholder when the url is blank.
         */
        override fun loadInto(mediaView: FLMediaView): Observable<View> {
            this.flMediaView = mediaView
            return loadIntoView(mediaView.orCreateImageView)
        }

        /**
         * Decided only by the url extension, never by content; a tagged image whose isStill is
         * true is never treated as a GIF.
         */
        override fun isGif(): Boolean {
            // For example, a largest url ending in /photo.gif gives "gif" and counts, while
            // /photo.jpg gives "jpg" and does not.
            return imageInfo?.isStill != true &&
                    MimeTypeMap.getFileExtensionFromUrl(resolveGifUrl()) == "gif"
        }

        /**
         * Order matters: an on-demand, cache-allowed request with a media view defers to the cache
         * check; then GIFs; then an immediate bitmap load when laid out, otherwise a wait for
         * layout.
         */
        override fun loadIntoImageView(imageView: ImageView) {
            // Gives the media view the original size first, so it can lay out before any pixels
            // arrive.
            imageInfo?.let { tag ->
                flMediaView?.setImageSize(tag.originalWidth, tag.originalHeight)
            }
            val url = resolveImageUrl()
            val mediaView = flMediaView

            // In the data-usage "on-demand" mode, when the url is not yet cached the view shows a
            // placeholder and the media view is handed this request to load on demand.
            if (url != null && mediaView != null && !skipMemoryCache && FlipboardManager.instance.ioClient.isOnDemandMode()) {
                // Errors are only printed by ErrorPrintingSubscriber, and the method returns
                // without reporting the outcome.
                url.loadWithCacheCheck(imageView, mediaView)
                    .subscribe(ErrorPrintingSubscriber())
                return
            }

            // A failed GIF load falls back to the static bitmap path through onErrorResumeNext,
            // and bindView ends the GIF chain if the view detaches.
            if (ImageManager.shouldAnimateGifs() && !skipGifCheck && mediaView != null && isGif()) {
                tryLoadGifWithMovie(imageView)
                    .compose(RxLifecycleAndroid.bindView(imageView))
                    .onErrorResumeNext {
                        imageView.loadStaticImage()
                    }
                    .subscribe(ErrorPrintingSubscriber())
                return
            }

            // An already laid-out view loads at once, sized to its current width and height.
            if (imageView.width > 0 && imageView.height > 0) {
                loadBitmapInto(imageView)
                return
            }

            // Wait until the view has been laid out with a real size
            imageView.globalLayouts()
                .filter { imageView.width > 0 && imageView.height > 0 }
                .firstElement()
                .doOnSuccess {
                    // firstElement takes only the first sized layout, so the bitmap loads once;
                    // bindView drops the wait if the view detaches first.
                    loadBitmapInto(imageView)
                }
                .compose(RxLifecycleAndroid.bindView(imageView))
                .subscribe(LoggingObserver<Any>())
        }

        /**
         * Checks the disk cache on the io scheduler and returns to the main thread before touching
         * views. A cached url loads normally. Otherwise the placeholder is shown, the media view
         * receives this request to load later, and the image view is emitted at once.
         */
        private fun String.loadWithCacheCheck(imageView: ImageView, mediaView: FLMediaView): Observable<View> {
            return Observable.just(this)
                .subscribeOn(Schedulers.io())
                .map {
                    UrlCache.hasInCache(it, httpClient)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .flatMap<View> { fromCache ->
                    if (fromCache) {
                        imageView.loadGifOrStatic()
                    } else {
                        imageView.showPlaceholder()
                        mediaView.setOnDemandImageUrl(this@ImageRequestImpl)
                        Observable.just(imageView)
                    }
                }
        }

        /**
         * Follows the same order as loadIntoImageView but has no layout wait of its own, because
         * loadStaticImage waits for a size. A null or blank url shows the placeholder and emits
         * the view instead of failing.
         */
        private fun loadIntoView(view: ImageView): Observable<View> {
            val mediaView = flMediaView
            imageInfo?.let { tag ->
                mediaView?.setImageSize(tag.originalWidth, tag.originalHeight)
            }
            val url = resolveImageUrl()

            if (!url.isNullOrBlank()) {
                if (mediaView != null && !skipMemoryCache && FlipboardManager.instance.ioClient.isOnDemandMode()) {
                    return url.loadWithCacheCheck(view, mediaView)
                }
                return view.loadGifOrStatic()
            }

            view.showPlaceholder()
            return Observable.just<View>(view)
        }

        /**
         * Reads the view's current size, so it must run only after layout has given a positive
         * width and height; with a focus point, applyResize fails on a zero size. With an emitter,
         * success emits the view and completes and failure emits the error; without one, nothing
         * reports the result.
         */
        private fun loadBitmapInto(view: ImageView, emitter: ObservableEmitter<View>? = null) {
            val tag = imageInfo
            // resolveUrl uses the view size, so a 300x200 view asks imageInfo for the url best
            // fitting 300x200, then falls back to fallbackUrl.
            val creator: RequestCreator = Picasso.get().load(resolveUrl(view.width, view.height))
                .priority(getPriority())
            applyResize(view.width, view.height, creator)

            // Placeholder order: the explicit drawable, then the resource id, then the image's
            // first dominant color, otherwise none.
            placeholderDrawable?.let {
                creator.placeholder(it)
            } ?: run {
                if (placeholderResId > 0) {
                    creator.placeholder(placeholderResId)
                } else if (tag != null && tag.dominantColors.isNotEmpty()) {
                    creator.placeholder(ColorDrawable(tag.dominantColors[0]))
                }
            }

            if (!fadeEnabled) {
                creator.noFade()
            }

            // Transformations run in the order they are added: size override, then circle crop,
            // then border, so the border is drawn on the already cropped image.
            if (hasOverrideSize) {
                creator.transform(OverrideSizeTransformation(overrideWidth, overrideHeight))
            }

            if (circleCrop) {
                creator.transform(CircleCropTransformation())
            }

            if (borderWidth > 0) {
                creator.transform(BorderTransformation(borderWidth, borderColor))
            }

            creator.config(if (useArgb8888) Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565)

            if (emitter != null) {
                creator.into(view, object : Callback {
                    override fun onSuccess() {
                        emitter.onNext(view)
                        emitter.onComplete()
                    }

                    override fun onError(e: Exception) {
                        emitter.onError(e)
                    }
                })
            } else {
                creator.into(view)
            }
        }

        /**
         * Fails at once when no url resolves. Otherwise it waits for the view to have a positive
         * size, either now or at a later layout change, and starts one bitmap load whose emitter
         * is stored in imageRequestTag.
         */
        private fun ImageView.loadStaticImage(): Observable<View> {
            val exception = if (this@ImageRequestImpl.resolveImageUrl() == null) {
                RuntimeException("No valid image to load")
            } else {
                null
            }
            if (exception != null) {
                return Observable.error(exception)
            }

            // Complete the load that is still pending for this view
            (getTag(R.id.imageRequestTag) as Emitter<*>?)?.onComplete()
            // Holds this load's emitter, so doFinally clears the tag only while the tag still
            // belongs to this load and not to a newer load that replaced it.
            var holder: ObservableEmitter<View>? = null

            // Observable.just covers a view that is already sized, layoutChanges covers one that
            // is not, and take(1) keeps the first sized emission so only one load starts.
            return Observable.just(this)
                .mergeWith(layoutChanges().map { this@loadStaticImage })
                .filter { it.width > 0 && it.height > 0 }
                .take(1)
                .flatMap { view ->
                    Observable.create(ObservableOnSubscribe<View> {
                        holder = it
                        this@loadStaticImage.setTag(R.id.imageRequestTag, it)
                        this@ImageRequestImpl.loadBitmapInto(view, it)
                    })
                }
                .doFinally {
                    if (holder === getTag(R.id.imageRequestTag)) {
                        setTag(R.id.imageRequestTag, null)
                    }
                }
                .compose(RxLifecycleAndroid.bindView(this))
        }

        private fun ImageView.loadGifOrStatic(): Observable<View> {
            // Uses the same GIF test as loadIntoImageView; any GIF failure, including an invalid
            // movie, falls back to loadStaticImage.
            return if (ImageManager.shouldAnimateGifs() && !skipGifCheck &&
                flMediaView != null && isGif()
            ) {
                tryLoadGifWithMovie(this)
                    .compose(RxLifecycleAndroid.bindView(this))
                    .onErrorResumeNext {
                        loadStaticImage()
                    }
            } else {
                loadStaticImage()
            }
        }

        /**
         * Shows the placeholder and resets progress to 0, then looks for a decoded Movie in
         * movieCache. On a miss it joins or starts the shared download for the largest url. Each
         * drawable it emits is set on the view and, if animatable, started under the conditions
         * below.
         */
        private fun tryLoadGifWithMovie(imageView: ImageView): Observable<View> {
            placeholderDrawable?.let {
                imageView.setImageDrawable(it)
            } ?: run {
                if (placeholderResId > 0) {
                    imageView.setImageResource(placeholderResId)
                }
            }

            flMediaView?.setDownloadProgress(0f)
            // Null when there is no media view, so no progress is reported.
            val progressRunnable = flMediaView?.let {
                DownloadProgressRunnable(it, imageView)
            }

            val url = resolveGifUrl() ?: return Observable.error(NullPointerException("gifUrl is null"))

            val movieDrawable: MovieDrawable? = synchronized(movieCache) {
                // The collector may already have cleared the weakly held Movie, in which case
                // get() yields null and the download runs again.
                movieCache.get(url)?.get()?.let { MovieDrawable(it) }
            }

            val drawableObservable: Observable<out Drawable> = if (movieDrawable != null) {
                val log = gifLogger
                if (log.isEnabled) {
                    Log.d(
                        if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                        "Already had drawable for url: $url"
                    )
                }
                Observable.just<MovieDrawable>(movieDrawable)
            } else {
                // Requests for the same url share one download
                synchronized(movieCache) {
                    // When no decode is in flight, a new chain is built: it downloads through the
                    // cached client, decodes on the computation scheduler, stores the Movie weakly
                    // and delivers on the main thread. share() lets every requester of the url use
                    // one download while any subscriber remains. Only the request that built the
                    // chain gets its progressRunnable used.
                    val createdObservable: Observable<out Drawable> = drawableCache[url]
                        ?: UrlCache.observeResponse(url, httpClient)
                            .observeOn(Schedulers.computation())
                            .map { body ->
                                val movie = Movie.decodeStream(object : ForwardingSource(body.source()) {
                                    private var total: Long = 0

                                    @Throws(IOException::class)
                                    override fun read(sink: Buffer, byteCount: Long): Long {
                                        val read = super.read(sink, byteCount)
                                        // read returns -1 at the end of the stream, which adds
                                        // nothing to the total.
                                        total += if (read != -1L) read else 0
                                        val length = body.contentLength()
                                        // contentLength is -1 when unknown, so no progress is
                                        // reported then. For example, 50000 bytes read of 200000
                                        // gives 0.25.
                                        if (length > 0) {
                                            progressRunnable?.setProgress(total.toFloat() / length)
                                        }
                                        return read
                                    }
                                }.buffer().inputStream())
                                CollectionUtils.closeQuietly(body)

                                // A null or zero-length movie throws, which fails the observable
                                // and lets callers fall back to the static image.
                                if (movie == null || movie.duration() <= 0) {
                                    throw RuntimeException("Invalid movie")
                                }

                                synchronized(movieCache) {
                                    val log = gifLogger
                                    if (log.isEnabled) {
                                        Log.d(
                                            if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                                            "Saving Movie to weak cache for url: $url"
                                        )
                                    }
                                    movieCache.put(url, WeakReference(movie))
                                }

                                MovieDrawable(movie)
                            }
                            .doFinally {
                                // Runs when the chain terminates or the last subscriber of the
                                // shared chain leaves. A later request for the url then starts
                                // fresh or finds the Movie in movieCache.
                                synchronized(movieCache) {
                                    drawableCache.remove(url)
                                    val log = gifLogger
                                    if (log.isEnabled) {
                                        Log.d(
                                            if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                                            "Unsubscribed, removing observable, for url: $url, ${drawableCache.size} left"
                                        )
                                    }
                                }
                            }
                            .observeOn(AndroidSchedulers.mainThread())
                            .share()
                    val log = gifLogger
                    if (log.isEnabled) {
                        Log.d(
                            if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                            "Caching observable for url: $url, ${drawableCache.size} cached"
                        )
                    }
                    // Stored under the same lock as the lookup, so two requests cannot both start
                    // a download for one url.
                    drawableCache[url] = createdObservable
                    createdObservable
                }
            }

            return drawableObservable
                .doOnNext { drawable ->
                    val log = gifLogger
                    if (log.isEnabled) {
                        Log.d(
                            if (log == FlipLog.main) FlipLog.tag else "${FlipLog.tag}: ${log.name}",
                            "Got result for url: $url"
                        )
                    }
                    imageView.setImageDrawable(drawable)

                    if (drawable is Animatable) {
                        // active starts true, so with no media view the animation starts whenever
                        // DisplayUtil.shouldAutoPlay allows. With a media view, its active state
                        // decides, any GifAnimator ancestor is started and progress is set to
                        // full.
                        var active = true
                        flMediaView?.let { mediaView ->
                            active = mediaView.getActive()

                            val animator = DisplayUtil.findAncestor(mediaView, GifAnimator::class.java)
                            animator?.start()
                            mediaView.setDownloadProgress(1.0f)
                        }
                        if (active && DisplayUtil.shouldAutoPlay(imageView)) {
                            drawable.start()
                        }
                    }
                }.map<View> { imageView }
        }

        /**
         * Uses the same order as loadBitmapInto's placeholder. When none applies, it clears the
         * view's current drawable.
         */
        private fun ImageView.showPlaceholder() {
            val tag = imageInfo
            placeholderDrawable?.let {
                setImageDrawable(it)
            } ?: run {
                if (placeholderResId > 0) {
                    setImageResource(placeholderResId)
                } else if (tag != null && tag.dominantColors.isNotEmpty()) {
                    setImageDrawable(ColorDrawable(tag.dominantColors[0]))
                } else {
                    setImageDrawable(null)
                }
            }
        }

        /**
         * With a focus point and no scale type, the image is cropped to exactly width x height
         * around that point, so both must be positive. Otherwise it is resized to fit within width
         * x height without being enlarged. CENTER_CROP and no scale type both crop, FIT_CENTER
         * fits inside, and any other scale type adds no crop or fit option.
         */
        private fun applyResize(width: Int, height: Int, creator: RequestCreator) {
            val tag = imageInfo
            val origin: PointF? = tag?.focusPoint

            if (origin != null && scaleType == null) {
                require(width > 0 && height > 0) { "Invalid width or height $width x $height" }
                creator.transform(FocusedCropTransformation(width, height, origin))
            } else {
                creator.resize(width, height).onlyScaleDown()

                scaleType?.let {
                    when(it) {
                        ImageView.ScaleType.CENTER_CROP -> {
                            creator.centerCrop()
                        }
                        ImageView.ScaleType.FIT_CENTER  -> {
                            creator.centerInside()
                        }
                        else -> {

                        }
                    }
                } ?: run {
                    creator.centerCrop()
                }
            }
        }

        private fun resolveUrl(width: Int, height: Int): String? {
            // View-sized url, used for bitmap loads into views and by isCached.
            return imageInfo?.bestFitUrl(width, height) ?: fallbackUrl
        }

        private fun resolveGifUrl(): String? {
            // GIFs always use the largest url, whatever the view size.
            return imageInfo?.largestUrl ?: fallbackUrl
        }

        private fun getPriority(): Picasso.Priority {
            // An active media view gets HIGH, an inactive one LOW, and no media view NORMAL.
            return flMediaView?.let {
                if (it.getActive()) Picasso.Priority.HIGH else Picasso.Priority.LOW
            } ?: Picasso.Priority.NORMAL
        }

        private fun resolveImageUrl(): String? {
            // Screen-sized url. Other code uses it to test that any url exists, and it is the url
            // for bytes, responses and getBitmap.
            return imageInfo?.bestFitUrl(DisplayUtil.getScreenWidth(), DisplayUtil.getScreenHeight()) ?: fallbackUrl
        }
    }

    private class RequestHeaderInterceptor : Interceptor {
        /**
         * Rebuilds each request with its url set from its own string form, then proceeds with the
         * rebuilt request.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val url = request.url.toString()
            val builder = request.newBuilder()
            builder.url(url)
            return chain.proceed(builder.build())
        }
    }

    /**
     * Narrows the builder's setters so they return ImageRequest, and adds the load operations;
     * each load uses the settings made before it is called.
     */
    interface ImageRequest : ImageRequestBuilder {
        fun skipMemory(): ImageRequest

        fun networkOnly(): ImageRequest

        fun centerCrop(): ImageRequest

        override fun resetSize(): ImageRequest

        override fun overrideSize(width: Int, height: Int): ImageRequest

        override fun fitCenter(): ImageRequest

        override fun placeholder(@DrawableRes resId: Int): ImageRequest

        override fun placeholderDrawable(drawable: Drawable): ImageRequest

        fun getBitmap(width: Int, height: Int): Observable<Bitmap>

        fun maxSize(): Observable<Bitmap>

        fun fetchResponse(): Observable<ResponseBody>

        fun fetchBytes(): Observable<ValueHolder<Pair<ByteArray, String>?>>?

        fun display(mediaView: FLMediaView)

        fun isCached(width: Int, height: Int): Boolean

        fun getCachedBytes(): Pair<ByteArray, MediaType?>?

        fun loadInto(mediaView: FLMediaView): Observable<View>

        fun isGif(): Boolean

        fun loadIntoImageView(imageView: ImageView)

        fun asBitmap(width: Int, height: Int): Observable<Bitmap>

        fun into(imageView: ImageView)

        fun into(mediaView: FLMediaView)

        fun intoImageView(imageView: ImageView)

        fun intoMediaView(mediaView: FLMediaView)

        /** The finished request, for callers that end a chain of settings before loading. */
        fun build(): ImageRequest = this
        /** Loads the image into the cache ahead of its display; failures are dropped. */
        fun prefetch() {
            // When no url resolves, fetchBytes returns null and nothing is fetched.
            fetchBytes()?.subscribe({ }, { })
        }
    }

    /**
     * Setters that can be used before a source is chosen. Choosing a source through load, setImage
     * or similar returns an ImageRequest, which offers the load methods.
     */
    interface ImageRequestBuilder {
        fun resetSize(): ImageRequestBuilder

        fun overrideSize(width: Int, height: Int): ImageRequestBuilder

        fun fitCenter(): ImageRequestBuilder

        fun skipGifDetection(): ImageRequestBuilder

        fun disableFade(): ImageRequestBuilder

        fun placeholder(@DrawableRes resId: Int): ImageRequestBuilder

        /** Draws a ring of [width] pixels in [color] around the (round) image. */
        fun withBorder(width: Int, color: Int): ImageRequestBuilder

        fun placeholderDrawable(drawable: Drawable): ImageRequestBuilder

        fun useArgb8888Config(): ImageRequestBuilder

        fun setFallbackUrl(url: String?): ImageRequest

        fun setImage(image: Image?): ImageRequest

        fun setValidImage(image: ValidImage?): ImageRequest

        fun load(image: Image?): ImageRequest

        fun load(image: ValidImage?): ImageRequest

        fun load(url: String?): ImageRequest

        fun loadUrl(url: String?): ImageRequest

        fun loadImage(image: Image?): ImageRequest

        fun circleCrop(): ImageRequest

        fun circle(): ImageRequest

        fun cropCircle(): ImageRequest

        fun asBitmap(): ImageRequest

        fun centerInside(): ImageRequest

        fun forAvatar(): ImageRequest

        /** Starts from the default sizing: no fixed size, so the image keeps its own. */
        fun withDefaults(): ImageRequestBuilder = resetSize()
    }
}
