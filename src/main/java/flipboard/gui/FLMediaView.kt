/*
 * Shows one image in a FrameLayout and creates its three children lazily: an ImageView, a busy
 * indicator and a tap-to-load icon. Callers pass a natural image size through setImageSize, and
 * onMeasure uses it to keep the view at the image's aspect ratio; reset clears the size along with
 * the content so the view can be reused. A request given to setOnDemandImageUrl is held until the
 * load icon is tapped, and only then is it displayed into this view. Animated drawables are
 * started and stopped by setActive. Once the view is attached, a flip-start subscription also
 * stops them, and that subscription ends when the view detaches.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.core.R
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import app.storage.AdSessionListener
import flipboard.app.flipping.FlipEvents
import flipboard.app.flipping.event.FlipEvent
import flipboard.app.flipping.event.FlipEventType
import flipboard.util.ImageManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.functions.Predicate

class FLMediaView : FrameLayout, AdSessionListener, View.OnClickListener {
    private var imageView: ImageView? = null
    private var busyView: FLBusyView? = null
    private var loadView: FLChameleonImageView? = null

    /**
     * Natural image size set by setImageSize; if either value is zero or negative, onMeasure falls
     * back to the plain FrameLayout measurement.
     */
    private var imageWidth: Int = 0
    private var imageHeight: Int = 0
    /**
     * Pending tap-to-load request; it is non-null only while the load icon waits for a tap, and
     * both onClick and reset clear it.
     */
    private var onDemandLoader: ImageManager.ImageRequest? = null
    private var active: Boolean = false
    private var attached: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    // Stops a running animated drawable once a flip starts
    private fun subscribeFlipStart() {
        // Subscribing only after attach matters because bindView ties the subscription to this
        // view's attach state and disposes it when the view detaches.
        if (attached) {
            // imageView is read when each event arrives, not when subscribing, so an ImageView
            // created after attach is still covered; subscribe() takes no consumer because the
            // work happens in doOnNext.
            FlipEvents.events().filter(FlipStartedFilter)
                    .subscribeOn(AndroidSchedulers.mainThread())
                    .doOnNext { event -> imageView?.let { FLMediaView.AnimationStopper(it).accept(event) } }
                    .compose(RxLifecycleAndroid.bindView(this))
                    .subscribe()
        }
    }

    /**
     * Built on first use as a centered square of busy_view_size and added once; later calls return
     * the same instance.
     */
    private fun getOrCreateBusyView(): FLBusyView {
        var view = busyView
        if (view == null) {
            view = FLBusyView(context, null, android.R.style.Widget_Holo_Light_ProgressBar_Large)
            busyView = view
            val minimumProgressBarSize = resources.getDimensionPixelSize(R.dimen.busy_view_size)
            view.layoutParams = FrameLayout.LayoutParams(minimumProgressBarSize, minimumProgressBarSize, Gravity.CENTER)
            addView(view)
        }
        return view
    }

    /**
     * Built on first use, centered at wrap-content size, with this view as its click listener so
     * that tapping the icon reaches onClick.
     */
    private fun getOrCreateLoadView(): View {
        var view = loadView

        if (view == null) {
            view = FLChameleonImageView(context)
            loadView = view

            view.setImageResource(R.drawable.load_image_icon)
            view.setColors(
                    ContextCompat.getColor(context, R.color.load_view_tint),
                    ContextCompat.getColor(context, R.color.load_view_tint_alt)
            )
            view.layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            )
            view.setOnClickListener(this)
            addView(view)
        }

        return view
    }

    /**
     * Every content setter goes through this getter, so the ImageView exists only once content is
     * given; it starts as CENTER_CROP, which setScaleType can change.
     */
    val orCreateImageView: ImageView
        get() {
            var view = imageView
            if (view == null) {
                view = ImageView(getContext())
                imageView = view
                view.scaleType = ImageView.ScaleType.CENTER_CROP
                addView(view)
            }
            return view
        }

    val drawable: Drawable?
        get() = imageView?.drawable

    /**
     * Returns the view to an empty state for rebinding: the drawable is cleared, the indicators
     * are hidden, the pending request is dropped and the size hint is zeroed; the scale type is
     * left unchanged.
     */
    fun reset() {
        val e = imageView
        if (e != null) {
            e.setImageDrawable(null)
        }
        val busyView = busyView
        busyView?.visibility = INVISIBLE

        onDemandLoader = null
        val loadView = loadView
        loadView?.visibility = INVISIBLE

        imageHeight = 0
        imageWidth = imageHeight
    }

    fun getActive(): Boolean {
        return active
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        subscribeFlipStart()
    }

    /**
     * Acts only while a request is pending: it reloads while skipping the memory cache, hides the
     * icon and clears the request, so a second tap does nothing.
     */
    override fun onClick(v: View) {
        val loader = onDemandLoader
        if (loader != null) {
            loader.skipMemory()
            loader.display(this)
            val loadView = loadView
            loadView?.visibility = INVISIBLE
            onDemandLoader = null
        }
    }

    /**
     * Sizes the view to the image's aspect ratio. Example: a 800x600 image with an exact width of
     * 400 and an unspecified height gives 400*600/800 = 300; with AT_MOST 250 for the height, the
     * result is 250 and the center-crop hides the difference.
     */
    protected override fun onMeasure(width: Int, height: Int) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            super.onMeasure(width, height)

            return
        }

        var specifiedWidth: Int
        var specifiedHeight: Int
        if (MeasureSpec.getMode(width) == MeasureSpec.EXACTLY) {
            specifiedWidth = MeasureSpec.getSize(width)
            if (MeasureSpec.getMode(height) == MeasureSpec.EXACTLY) {
                specifiedHeight = MeasureSpec.getSize(height)
            } else {
                // Integer division truncates, so 333*600/800 becomes 249, not 249.75.
                specifiedHeight = specifiedWidth * imageHeight / imageWidth
                if (MeasureSpec.getMode(height) == MeasureSpec.AT_MOST) {
                    specifiedHeight = minOf(specifiedHeight, MeasureSpec.getSize(height))
                }
            }
        } else if (MeasureSpec.getMode(height) == MeasureSpec.EXACTLY) {
            specifiedHeight = MeasureSpec.getSize(height)
            specifiedWidth = specifiedHeight * imageWidth / imageHeight
            if (MeasureSpec.getMode(width) == MeasureSpec.AT_MOST) {
                specifiedWidth = minOf(specifiedWidth, MeasureSpec.getSize(width))
            }
        } else {
            // With neither side exact, the natural size is used, clamped by any AT_MOST limit on
            // each side.
            specifiedWidth = imageWidth
            if (MeasureSpec.getMode(width) == MeasureSpec.AT_MOST) {
                specifiedWidth = minOf(specifiedWidth, MeasureSpec.getSize(width))
            }
            specifiedHeight = imageHeight
            if (MeasureSpec.getMode(height) == MeasureSpec.AT_MOST) {
                specifiedHeight = minOf(specifiedHeight, MeasureSpec.getSize(height))
            }
        }

        // The ImageView is forced to the computed size exactly, while the busy and load views are
        // measured against the parent's original specs.
        val mv = imageView
        mv?.measure(
                MeasureSpec.makeMeasureSpec(specifiedWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(specifiedHeight, MeasureSpec.EXACTLY)
        )
        busyView?.also { measureChild(it, width, height) }
        loadView?.also { measureChild(it, width, height) }
        setMeasuredDimension(specifiedWidth, specifiedHeight)
    }

    /**
     * Stores the flag and starts or stops the current drawable only if it is Animatable; returns
     * the value it was given.
     */
    override fun setActive(active: Boolean): Boolean {
        this.active = active
        val view = imageView
        if (view != null) {
            val drawable = view.drawable
            if (drawable != null) {
                if (drawable is Animatable) {
                    if (active) {
                        drawable.start()
                    } else {
                        drawable.stop()
                    }
                }
            }
        }
        return active
    }

    fun setBitmap(res: Int) {
        orCreateImageView.setImageResource(res)
    }

    fun setBitmap(bitmap: Bitmap) {
        orCreateImageView.setImageBitmap(bitmap)
    }

    /**
     * Values in [0, 1) show progress, creating the indicator if needed; anything else, such as 1.0
     * or a negative value, hides an existing indicator without creating one.
     */
    fun setDownloadProgress(percent: Float) {
        if (percent >= 0 && percent < 1) {
            getOrCreateBusyView().setProgressPercent(percent)
        } else {
            val busyView = busyView
            busyView?.visibility = INVISIBLE
        }
    }

    fun setDrawable(drawable: Drawable?) {
        orCreateImageView.setImageDrawable(drawable)
    }

    override fun setForeground(drawable: Drawable?) {
        super.setForeground(drawable)
    }

    fun setImageResource(res: Int) {
        orCreateImageView.setImageResource(res)
    }

    fun setImageSize(width: Int, height: Int) {
        imageWidth = width
        imageHeight = height
    }

    /**
     * Only shows the load icon; nothing is fetched until the user taps it.
     */
    fun setOnDemandImageUrl(loader: ImageManager.ImageRequest) {
        onDemandLoader = loader
        val view = getOrCreateLoadView()
        view.visibility = VISIBLE
    }

    fun setScaleType(type: ImageView.ScaleType) {
        orCreateImageView.scaleType = type
    }

    /**
     * Stops whatever drawable the ImageView holds when the event arrives, if that drawable is
     * animated.
     */
    private class AnimationStopper(private val view: ImageView) : Consumer<FlipEvent> {
        override fun accept(event: FlipEvent) {
            val drawable = view.drawable
            if (drawable is Animatable) {
                drawable.stop()
            }
        }
    }

    /**
     * Passes only FLIP_STARTED events, compared by reference.
     */
    private object FlipStartedFilter : Predicate<FlipEvent> {
        override fun test(event: FlipEvent): Boolean {
            return event.type === FlipEventType.FLIP_STARTED
        }
    }
}

/** How the image is scaled into the view. */
var FLMediaView.scaleType: ImageView.ScaleType
    get() = orCreateImageView.scaleType
    set(value) = setScaleType(value)
