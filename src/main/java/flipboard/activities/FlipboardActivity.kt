package flipboard.activities

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.AppResources.IdRes
import app.util.DisplayUtil
import com.flipboard.bottomsheet.BottomSheetLayout
import com.trello.rxlifecycle4.android.ActivityEvent
import flipboard.gui.Toaster
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.actionbar.FLToolbar
import flipboard.model.FeedItem
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ActivityConsumer
import flipboard.util.FlipLog
import flipboard.util.NavigationUtil
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableTransformer
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject
import java.lang.ref.WeakReference
import kotlin.math.abs

/**
 * Base of the app's screens: an optional bottom sheet around the content, back presses offered to
 * registered listeners first, activity results delivered to per-request callbacks, runtime
 * permissions as streams, a swipe-right gesture that goes back, and the lifecycle as a stream.
 */
open class FlipboardActivity : AppCompatActivity() {

    /** Gets the activity's back presses before the activity; returns true when it used one. */
    fun interface BackPressedListener {
        fun onBackPressed(): Boolean
    }

    /** Gets the result of an activity started with [startActivityForResultWithCallback]. */
    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    }

    @JvmField
    val flipboardManager: FlipboardManager = FlipboardManager.instance

    /** Whether another screen of the app started this one (the intent says so). */
    @JvmField
    var launchedByFlipboard = false

    @JvmField
    var openedFromSeneca = false

    /** Sends the user to the first-launch screens while first launch is not done. */
    var firstLaunchCheckEnabled = true

    /** Whether leaving the screen plays the app's exit animation. */
    var applyDefaultTransition = true

    /** Whether setContentView puts the content inside [bottomSheetLayout]; set before it. */
    var isBottomSheetEnabled = false

    lateinit var bottomSheetLayout: BottomSheetLayout

    /** The flip view of the screen, if any: it takes horizontal gestures itself. */
    var flipView: View? = null

    /** Whether a swipe to the right goes back. */
    @JvmField
    var touchInterceptEnabled = true
    private var savedTouchInterceptEnabled = true
    private var touchInterceptUntilGestureEnd = false

    /** Time spent resumed before the current resume, and when that resume began (0 while paused). */
    @JvmField
    var activeTimeMillis = 0L
    @JvmField
    var resumeTimeMillis = 0L

    /** Between onStart and onStop. */
    @JvmField
    var visible = false
    val isVisible: Boolean
        get() = visible

    val isRunning: Boolean
        get() = !isFinishing && !isDestroyed

    val messageHelper: Toaster by lazy { Toaster(this) }

    val preferences: SharedPreferences
        get() = flipboardManager.appPreferences

    val contentView: ViewGroup
        get() = findViewById(android.R.id.content)

    open val toolbar: FLToolbar?
        get() = findViewById(IdRes.toolbar)

    /** The flip sheet is shown in the bottom sheet. */
    val canShowFlipSheet: Boolean
        get() = isBottomSheetEnabled

    open val screenName: String?
        get() = null

    open fun getCurrentSection(): Section? = null

    open fun getCurrentFeedItems(): List<FeedItem>? = null

    private lateinit var viewModel: ActivityStateViewModel
    private val resultListeners = mutableMapOf<Int, ActivityResultListener?>()
    private val backPressedListeners = mutableListOf<BackPressedListener>()
    private val permissionResults = PublishSubject.create<Pair<String, Boolean>>()
    private val lifecycleSubject = BehaviorSubject.create<ActivityEvent>()
    private var progressDialog: Dialog? = null
    private val swipeBackDetector by lazy {
        GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                val dx = e2.x - e1.x
                if (dx > 0 && abs(dx) > 2 * abs(e2.y - e1.y) && abs(velocityX) > abs(velocityY)) {
                    onBackPressed()
                    return true
                }
                return false
            }
        })
    }

    /** The view model that keeps the pending result callbacks across recreation. */
    open fun createViewModel(): ActivityStateViewModel = ViewModelProvider(this).get(ActivityStateViewModel::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instances.add(WeakReference(this))
        launchedByFlipboard = intent.getBooleanExtra("launched_by_flipboard_activity", false)
        openedFromSeneca = intent.getBooleanExtra("opened_from_seneca", false)
        viewModel = createViewModel()
        viewModel.getResultListeners()?.let { resultListeners.putAll(it) }
        updateOrientation()
        applyFullscreen()
        lifecycleSubject.onNext(ActivityEvent.CREATE)
    }

    override fun onStart() {
        super.onStart()
        visible = true
        lifecycleSubject.onNext(ActivityEvent.START)
    }

    override fun onResume() {
        super.onResume()
        resumeTimeMillis = System.currentTimeMillis()
        lifecycleSubject.onNext(ActivityEvent.RESUME)
        resumed = WeakReference(this)
        if (firstLaunchCheckEnabled && flipboardManager.isFirstLaunch) {
            startActivity(NavigationUtil.createFirstLaunchIntent(this))
            finish()
        }
        applyPendingExplore()
    }

    /** Opens the explore screen that a link asked for before this screen showed; none by default. */
    open fun applyPendingExplore() {}

    /** Back, as the system's back button. */
    fun navigateBack() = onBackPressed()

    /** The home of the app, opened from [navFrom]. */
    fun createHomeIntent(navFrom: String): Intent = LaunchActivity.createIntent(this, navFrom)

    fun startActivityAndFinish(intent: Intent) {
        startActivity(intent)
        finish()
    }

    /** Takes a picture of the screen, of the section and item it shows, and files a bug report with it. */
    fun captureScreenshotAndReport(section: Section?, item: FeedItem?) {
        val bitmap = takeScreenshot() ?: return
        flipboard.jira.BugReporter.start(this, bitmap, section, item)
    }

    /** An alert with the given texts, to show with its own buttons. */
    fun createAlertDialog(messageRes: Int, titleRes: Int) = AlertDialogFragment().apply {
        setTitle(titleRes)
        setMessage(messageRes)
    }

    override fun onPause() {
        lifecycleSubject.onNext(ActivityEvent.PAUSE)
        activeTimeMillis += System.currentTimeMillis() - resumeTimeMillis
        resumeTimeMillis = 0
        if (resumed?.get() === this) resumed = null
        super.onPause()
    }

    override fun onStop() {
        lifecycleSubject.onNext(ActivityEvent.STOP)
        visible = false
        super.onStop()
    }

    override fun onDestroy() {
        lifecycleSubject.onNext(ActivityEvent.DESTROY)
        viewModel.setResultListeners(if (isChangingConfigurations) resultListeners.toMap() else null)
        dismissProgressDialog()
        instances.removeAll { it.get() == null || it.get() === this }
        super.onDestroy()
    }

    fun lifecycleEvents(): Observable<ActivityEvent> = lifecycleSubject.hide()

    /** Puts the window in full screen or takes it out, as the "fullscreen" setting says. */
    fun applyFullscreen() {
        if (AppPreferences.settingsPreferences.getBoolean("fullscreen", false)) {
            DisplayUtil.applyFullscreen(this)
        } else {
            DisplayUtil.clearFullscreen(this)
        }
    }

    open fun onRefresh() {
    }

    /** Phones show the screens in portrait. */
    protected open fun updateOrientation() {
        requestedOrientation = if (flipboardManager.isPhone) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun setContentView(layoutResID: Int) {
        setContentView(layoutInflater.inflate(layoutResID, contentView, false))
    }

    override fun setContentView(view: View) {
        if (isBottomSheetEnabled) {
            bottomSheetLayout = BottomSheetLayout(this)
            bottomSheetLayout.setContentView(view)
            super.setContentView(bottomSheetLayout)
        } else {
            super.setContentView(view)
        }
    }

    fun registerOnBackPressedListener(listener: BackPressedListener) {
        backPressedListeners.add(listener)
    }

    fun unregisterOnBackPressedListener(listener: BackPressedListener) {
        backPressedListeners.remove(listener)
    }

    /** The listener registered last is asked first, then an open sheet is closed. */
    override fun onBackPressed() {
        if (backPressedListeners.asReversed().any { it.onBackPressed() }) {
            return
        }
        if (isBottomSheetEnabled && bottomSheetLayout.isSheetShowing) {
            bottomSheetLayout.dismissSheet()
            return
        }
        super.onBackPressed()
        onAfterBackPressed()
    }

    protected open fun onAfterBackPressed() {
        if (applyDefaultTransition) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right)
        }
    }

    override fun startActivity(intent: Intent) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode, options)
    }

    fun startActivityForResultWithCallback(intent: Intent, requestCode: Int, listener: ActivityResultListener) {
        startActivityForResultWithBundleCallback(intent, requestCode, listener, null)
    }

    fun startActivityForResultWithBundleCallback(intent: Intent, requestCode: Int, listener: ActivityResultListener, options: Bundle?) {
        resultListeners[requestCode] = listener
        startActivityForResult(intent, requestCode, options)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        resultListeners.remove(requestCode)?.onActivityResult(requestCode, resultCode, data)
    }

    /** Emits once whether the permission is granted, asking the user when it is not yet. */
    fun requestPermission(permission: String): Observable<Boolean> {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return Observable.just(true)
        }
        return permissionResults.filter { it.first == permission }.map { it.second }.take(1)
            .doOnSubscribe { ActivityCompat.requestPermissions(this, arrayOf(permission), PERMISSION_REQUEST_CODE) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            permissions.forEachIndexed { i, permission ->
                permissionResults.onNext(permission to (grantResults.getOrNull(i) == PackageManager.PERMISSION_GRANTED))
            }
        }
    }

    /**
     * Turns the swipe-back gesture on or off; [untilGestureEnd] limits the change to the current
     * gesture, otherwise [restoreTouchState] undoes it.
     */
    fun setTouchInterceptState(enabled: Boolean, untilGestureEnd: Boolean) {
        if (!touchInterceptUntilGestureEnd) {
            savedTouchInterceptEnabled = touchInterceptEnabled
        }
        touchInterceptUntilGestureEnd = untilGestureEnd
        touchInterceptEnabled = enabled
    }

    fun restoreTouchState() {
        touchInterceptEnabled = savedTouchInterceptEnabled
        touchInterceptUntilGestureEnd = false
    }

    /** An item that takes the swipes while it is active, as a carousel does, holds the swipe-back gesture off. */
    fun activateItem(enabled: Boolean, untilGestureEnd: Boolean) = setTouchInterceptState(enabled, untilGestureEnd)

    fun deactivateItem() = restoreTouchState()

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (touchInterceptEnabled && flipView == null && swipeBackDetector.onTouchEvent(ev)) {
            val cancel = MotionEvent.obtain(ev)
            cancel.action = MotionEvent.ACTION_CANCEL
            super.dispatchTouchEvent(cancel)
            cancel.recycle()
            return true
        }
        val handled = super.dispatchTouchEvent(ev)
        if (touchInterceptUntilGestureEnd && (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)) {
            restoreTouchState()
        }
        return handled
    }

    fun createProgressDialogBuilder() = ProgressDialogBuilder()

    fun dismissProgressDialog() {
        progressDialog?.let { dismissDialogSafely(it) }
        progressDialog = null
    }

    /** Shows the dialog unless the activity is going away. */
    fun showDialogSafely(dialog: Dialog) {
        if (isRunning) {
            dialog.show()
        }
    }

    /** Dismisses the dialog unless the activity is already gone, when its window is gone too. */
    fun dismissDialogSafely(dialog: DialogInterface) {
        if (!isDestroyed) {
            dialog.dismiss()
        }
    }

    /** The screen as it is drawn now, or null before it is laid out. */
    fun takeScreenshot(): Bitmap? {
        val view = window.decorView
        if (view.width == 0 || view.height == 0) {
            return null
        }
        return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    /** Builds the activity's one progress dialog; [dismissProgressDialog] closes it. */
    inner class ProgressDialogBuilder {
        private var titleResId = 0
        private var messageResId = 0
        private var indeterminate = true
        private var cancelable = true

        fun setTitleResId(resId: Int) = apply { titleResId = resId }
        fun setMessage(resId: Int) = apply { messageResId = resId }
        fun setIndeterminate(indeterminate: Boolean) = apply { this.indeterminate = indeterminate }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        fun show(): Dialog {
            dismissProgressDialog()
            val dialog = ProgressDialog(this@FlipboardActivity)
            if (titleResId != 0) dialog.setTitle(titleResId)
            if (messageResId != 0) dialog.setMessage(getString(messageResId))
            dialog.isIndeterminate = indeterminate
            dialog.setCancelable(cancelable)
            progressDialog = dialog
            showDialogSafely(dialog)
            return dialog
        }

        /** Shows the dialog while the stream it is composed into runs; its results come on the main thread. */
        fun <T : Any> build() = ObservableTransformer<T, T> { upstream ->
            upstream.observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).doOnSubscribe { showAfterDelay() }.doFinally { cancelPendingShow(); dismissProgressDialog() }
        }

        /** With [showOnDelay] the dialog shows only if the stream still runs after half a second. */
        private var showDelayMillis = 0L
        private var pendingShow: Runnable? = null
        private val delayHandler = android.os.Handler(android.os.Looper.getMainLooper())

        fun setShowOnDelay(showOnDelay: Boolean) = apply { showDelayMillis = if (showOnDelay) 500L else 0L }

        private fun showAfterDelay() {
            if (showDelayMillis <= 0L) {
                show()
                return
            }
            val runnable = Runnable { pendingShow = null; show() }
            pendingShow = runnable
            delayHandler.postDelayed(runnable, showDelayMillis)
        }

        private fun cancelPendingShow() {
            pendingShow?.let { delayHandler.removeCallbacks(it) }
            pendingShow = null
        }
    }

    /** The screen will close as soon as it resumes, for the first run (see [onResume]), so it need not set up. */
    val finishing: Boolean
        get() = firstLaunchCheckEnabled && flipboardManager.isFirstLaunch

    companion object {
        @JvmField
        val log: FlipLog = FlipLog.getLogger("activities")

        /** Intent extras of launches from the home-screen widget: its size and what was tapped. */
        const val EXTRA_WIDGET_TYPE = "extra_widget_type"
        const val EXTRA_WIDGET_TAP_TYPE = "extra_widget_tap_type"

        private const val PERMISSION_REQUEST_CODE = 7001

        private val instances = mutableListOf<WeakReference<FlipboardActivity>>()

        /** The last activity that was resumed and not yet paused. */
        private var resumed: WeakReference<FlipboardActivity>? = null

        @JvmStatic
        val resumedActivity: FlipboardActivity?
            get() = resumed?.get()

        /** Gives each live activity of the class to the consumer. */
        @JvmStatic
        fun <T : FlipboardActivity> forEachInstance(activityClass: Class<T>, consumer: ActivityConsumer<T>) {
            instances.mapNotNull { it.get() }.filter { activityClass.isInstance(it) }.forEach {
                consumer.accept(activityClass.cast(it)!!)
            }
        }
    }

    /** The view that shows the screen's main content (a player, a feed); the whole content by default. */
    open fun getMainView(): View? = contentView

    /** When the current resume began (0 while paused), as a getter. */
    fun getResumeTimeMillis(): Long = resumeTimeMillis
}
