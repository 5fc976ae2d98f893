/*
 * Carries out the app's social actions on feed items, sections, comments and users: sharing,
 * liking, flipping into magazines, reporting, muting, blocking and emailing invitations. Most
 * public methods first check connectivity, login or membership. They then either show an
 * AlertDialogFragment, whose small listener classes carry the needed state until a button is
 * tapped, or call the flap client directly. Requests are Observables subscribed with AdSubscriber
 * or reported through ServiceResultObserver callbacks. Like and mute state is often changed
 * locally before the server answers, and like state is rolled back on failure. The share sheet and
 * flip preview register bottom-sheet listeners that undo their view changes and remove themselves
 * when the sheet hides.
 */
package flipboard.util

import android.animation.ArgbEvaluator
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentManager

import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.commons.IntentPickerSheetView

import flipboard.activities.AccountLoginActivity
import flipboard.activities.CommentsActivity
import flipboard.activities.ConnectListItem
import flipboard.activities.FlipboardActivity
import flipboard.activities.LoginResult
import flipboard.activities.ShareActivity
import flipboard.app.bitmaps.BitmapPool
import flipboard.core.R
import flipboard.gui.MagazineShareSheet as FlipSheet
import flipboard.gui.Toaster
import flipboard.gui.ShareTextFormatter
import flipboard.gui.board.BoardUsageHelper
import flipboard.gui.community.JoinGroupPrompt
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.section.SectionLauncher
import app.store.JsonHelper
import flipboard.model.Commentary
import flipboard.model.ConfigService
import flipboard.gui.section.FeedItemActions
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Magazine
import flipboard.model.UserState
import flipboard.service.Account
import flipboard.service.FLAdManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceResultObserver
import flipboard.service.flap.ResultObserver
import flipboard.sharepackages.SharePackageHelper
import app.util.DisplayUtil
import app.util.getLocationRelativeTo
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.observeOnMainThread
import app.events.AdSubscriber
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import app.util.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import app.usage.UsageLogger

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Action
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import java.util.Arrays

object SocialActions {
    /**
     * Gates the verbose success and failure logs below. When this logger is not the main one, its
     * name is appended to the log tag.
     */
    val logger = FlipLog.getLogger("SocialHelper")
    val manager: FlipboardManager = FlipboardManager.instance

    // orders share targets by how often they have been picked before
    private val sortComparator = Comparator<IntentPickerSheetView.ActivityInfo> { lhs, rhs ->
        val preferences = manager.appPreferences
        // Subtracts lhs's count from rhs's, so higher counts sort first. With rhs picked 5 times
        // and lhs 2 times, the result is 3, which places lhs after rhs. A target never picked
        // reads as 0.
        preferences.getInt(getUsageKey(rhs), 0) - preferences.getInt(getUsageKey(lhs), 0)
    }

    /**
     * Called after a flagged comment has been sent and its author muted, so the caller can update
     * its list.
     */
    interface FlagCommentListener {
        fun onCommentFlagged()
    }

    /**
     * Receives the outcome of the login started from showLoginDialog, together with the service
     * the user was asked to connect.
     */
    interface LoginObserver {
        fun loginComplete(loginSuccessful: Boolean, service: ConfigService)
    }

    /**
     * Dialog listener that mutes the profile's user locally. It builds a muted-author record from
     * the section link's user id, title and service.
     */
    private class MuteProfileDialogAction(
        private val activity: FlipboardActivity,
        private val profileSectionLink: FeedSectionLink
    ) : DialogInterface.OnClickListener {
        override fun onClick(symbols: DialogInterface?, which: Int) {
            val author = UserState.MutedAuthor()
            author.authorID = profileSectionLink.userID
            author.authorDisplayName = profileSectionLink.title
            author.serviceName = profileSectionLink.service
            FlipboardManager.instance.user.muteAuthors(listOf(author))
        }
    }

    /**
     * Dialog listener that subscribes to the block request prepared in toggleBlock. Subscribing
     * here, and nowhere else, is what sends the block once the dialog calls the listener.
     */
    private class SubscribeDialogAction(
        private val activity: FlipboardActivity,
        private val section: Section,
        private val blockObservable: Observable<*>,
    ) : DialogInterface.OnClickListener {
        override fun onClick(symbols: DialogInterface?, which: Int) {
            blockObservable.subscribe(AdSubscriber())
        }
    }

    /**
     * Used as the completion action of a block or unblock request. isBlocked therefore changes
     * only after the request completes, never on error.
     */
    private class ToggleSectionRunnable(val section: Section) : Action {
        override fun run() {
            section.isBlocked = !section.isBlocked
        }
    }

    /**
     * Dialog listener that flags the comment, mutes its author through reportComment, and then
     * tells the caller.
     */
    private class CommentDeleteDialogAction(
        private val commentary: Commentary,
        private val section: Section,
        private val item: FeedItem,
        private val flagCommentView: View,
        private val flagCommentListener: FlagCommentListener
    ) : DialogInterface.OnClickListener {
        override fun onClick(symbols: DialogInterface?, which: Int) {
            reportComment(commentary, section, item, flagCommentView)
            flagCommentListener.onCommentFlagged()
        }
    }

    private class FlipboardBottomSheetStateListener(
        private val activity: FlipboardActivity,
        private val view: View,
        private val backgroundDrawable: Drawable?
    ) :
        BottomSheetLayout.OnSheetStateChangeListener {
        /**
         * Restores the previewed view's original background once the flip sheet is hidden, then
         * unregisters itself. Each preview therefore adds one listener that lives for exactly one
         * sheet.
         */
        override fun onSheetStateChanged(state: BottomSheetLayout.State) {
            if (state == BottomSheetLayout.State.HIDDEN) {
                // restore background
                view.background = backgroundDrawable

                // remove callback
                activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
            }
        }
    }

    private class FlipboardBottomSheetSlideCallback constructor(private val activity: FlipboardActivity, private val view: View, private val childViews: List<View>) :
        BottomSheetLayout.OnSheetSlideListener {
        override fun onSheetSlide(fraction: Float) {
            // A fraction of 1 means the sheet has finished opening. The hardware layers set for
            // the preview animation are dropped, and the slide listener is cleared so this runs
            // once.
            if (fraction == 1.0f) {
                view.setLayerType(View.LAYER_TYPE_NONE, null)
                for (childView in childViews) {
                    childView.setLayerType(View.LAYER_TYPE_NONE, null)
                }
                activity.bottomSheetLayout.setOnSheetSlideListener(null)
            }
        }
    }

    /**
     * Applies one animation fraction to the flip preview. The view is moved and scaled in
     * proportion to the fraction, and its backdrop colour is blended toward the sheet colour.
     * Fraction 0 leaves the view where it was.
     */
    private class RestorePostedViewProperties constructor(
        private val view: View,
        private val translationX: Float,
        private val translationY: Float,
        private val scale: Float,
        private val childViews: List<View>,
        private val view2Background: ColorDrawable,
        private val argbEvaluator: ArgbEvaluator,
        private val view2Colour: Int,
        private val bottomSheetPrimaryColour: Int
    ) : Consumer<Number> {
        override fun accept(value: Number) {
            // The incoming Number is read as a float in the range used by the sheet, where 0 means
            // untouched and 1 means fully moved.
            val fraction = value!!.toFloat()
            view.translationX = fraction * translationX
            view.translationY = fraction * translationY
            // Interpolates from scale 1 at fraction 0 to the target scale at fraction 1. With
            // scale 0.76 and fraction 0.5, toScale is 0.5 × (0.76 − 1) + 1 = 0.88.
            val toScale = fraction * (scale - 1.0f) + 1.0f
            view.scaleX = toScale
            view.scaleY = toScale
            // The evaluator returns an Int for colour arguments. Children are invalidated so their
            // hardware layers redraw over the new backdrop.
            view2Background.color = argbEvaluator.evaluate(fraction, view2Colour, bottomSheetPrimaryColour) as Int
            for (child in childViews) {
                child.invalidate()
            }
        }
    }

    /**
     * Offline users get a toast and nothing else. For a running activity, sharing needs an account
     * on the primary item's service. Without one, a login prompt is shown, and its OK button
     * starts login followed by the share options. With one, the share options open directly.
     */
    @JvmStatic
    fun shareWithLoginCheck(activity: FlipboardActivity?, section: Section, feedItem: FeedItem, navFrom: String) {
        if (!FlipboardManager.instance.ioClient.hasConnection()) {
            Toaster(activity!!, activity.resources.getString(R.string.network_unavailable)).show()
            return
        }
        if (activity != null && activity.isRunning) {
            // The primary item's service decides which account is needed and which share option is
            // offered.
            val primaryItem = feedItem.primaryItem
            val service = manager.getServiceForName(primaryItem.service)
            if (manager.user.findAccount(service.id) == null) {
                val alertFragment = AlertDialogFragment()
                alertFragment.setTitle(R.string.login_required_title)
                alertFragment.setMessage(ShareTextFormatter.getLoginToShareMessage(activity, service))
                alertFragment.setNegativeButton(R.string.cancel_button)
                alertFragment.setPositiveButton(R.string.ok_button)
                alertFragment.setListener(ShareLoginDialogAction(activity, service, section, primaryItem, navFrom))
                alertFragment.show(activity.supportFragmentManager, "login")
            } else {
                showShareOptions(activity, section, primaryItem, navFrom)
            }
        }
    }

    /**
     * Toggles the like on the primary item through its social service. The new state is the
     * inverse of the current one. Being offline, an unsupported unlike, or a missing account stops
     * the action before any request; sendLikeAction makes the actual request.
     */
    @JvmStatic
    fun handleLikeButton(contentItem: FeedItem, activity: FlipboardActivity, section: Section, navFrom: String) {
        val primaryItem = contentItem.primaryItem
        val like = !primaryItem.isLiked()
        val service = manager
            .getServiceForName(primaryItem.socialServiceName())
        if (!FlipboardManager.instance.ioClient.hasConnection()) {
            // like is the inverse of the current state, so !like writes back the state the item
            // already has and the button stays unchanged.
            primaryItem.setLiked(!like)
            Toaster(activity, activity.resources.getString(R.string.network_unavailable)).show()
            return
        }
        // Some services cannot undo a like. The error dialog names the service, and the item is
        // kept marked as liked.
        if (!like && !primaryItem.canUnlike(service)) {
            val alertFragment = AlertDialogFragment()
            alertFragment.setTitle(R.string.unlike_error_title)
            alertFragment.setMessage(
                StringFormatter.format(activity.getString(R.string.unlike_error_message_format), service.name)
            )
            alertFragment.setPositiveButton(R.string.ok_button)
            alertFragment.show(activity.supportFragmentManager, "error_like")
            primaryItem.setLiked(true)
            return
        }
        if (manager.user.findAccount(service.id) == null) {
            // Without an account there is nothing to undo remotely, so an unlike only marks the
            // item as unliked locally.
            if (!like) {
                primaryItem.setLiked(false)
                return
            }

            // ask the user to log in first
            val alertFragment = AlertDialogFragment()
            alertFragment.setTitle(R.string.login_required_title)
            alertFragment.setMessage(
                ShareTextFormatter.getLoginToLikeMessage(activity, service)
            )
            alertFragment.setNegativeButton(R.string.cancel_button)
            alertFragment.setPositiveButton(R.string.ok_button)
            // The listener's contentItem slot receives primaryItem and its actionItem slot
            // receives the outer contentItem. A failed login therefore rolls back the primary
            // item's flag, while the like request uses the item that was passed in.
            alertFragment.setListener(ServiceLoginDialogAction(
                    activity,
                    service,
                    primaryItem,
                    like,
                    navFrom,
                    contentItem,
                    section)
            )
            alertFragment.show(activity.supportFragmentManager, "login")
        } else {
            // With an account in place, the like goes straight to the service with no prompt.
            sendLikeAction(
                service,
                contentItem,
                like,
                activity,
                section,
                navFrom)
        }
    }

    private class ServiceLoginDialogAction(
        private val activity: FlipboardActivity,
        private val service: ConfigService,
        private val contentItem: FeedItem,
        private val like: Boolean,
        private val navFrom: String,
        private val actionItem: FeedItem,
        private val section: Section
    ) : DialogInterface.OnClickListener {
        /**
         * Starts account login for the service. On success the like is sent; on failure
         * contentItem is set back to !like, the state it had before the tap.
         */
        override fun onClick(symbols: DialogInterface?, which: Int) {
            AccountLoginActivity.startForResult(
                activity,
                navFrom,
                ConnectListItem(service.id),
            ) { loginResult: LoginResult ->
                if (loginResult.success) {
                    sendLikeAction(
                        service,
                        actionItem,
                        like,
                        activity,
                        section,
                        navFrom)
                } else {
                    contentItem.setLiked(!like)
                }
            }
        }
    }

    private class ShareLoginDialogAction(
        private val activity: FlipboardActivity,
        private val service: ConfigService,
        private val section: Section,
        private val item: FeedItem,
        private val navFrom: String
    ) : DialogInterface.OnClickListener {
        /**
         * Starts login for the item's service and opens the share options only after a successful
         * login. A failed or cancelled login does nothing further.
         */
        override fun onClick(symbols: DialogInterface?, which: Int) {
            AccountLoginActivity.startForResult(
                activity,
                navFrom,
                ConnectListItem(service.id),
            ) { loginResult: LoginResult ->
                if (loginResult.success) {
                    showShareOptions(activity, section, item, navFrom)
                }
            }
        }
    }

    private class ServiceLoginCallbackAction(
        private val activity: FlipboardActivity,
        private val service: ConfigService,
        private val loginObserver: LoginObserver
    ) : DialogInterface.OnClickListener {
        /**
         * Starts login with no navFrom, and hands the outcome, successful or not, to the observer
         * together with the service.
         */
        override fun onClick(symbols: DialogInterface?, which: Int) {
            AccountLoginActivity.startForResult(
                activity,
                null,
                ConnectListItem(service.id),
            ) { result: LoginResult ->
                val success = result.success
                loginObserver.loginComplete(success, service)
            }
        }
    }

    /**
     * Prompts the user to log in to cService, with the service name filled into the message
     * format. The observer hears back only if the user starts the login from this dialog.
     */
    @JvmStatic
    fun showLoginDialog(activity: FlipboardActivity, cService: ConfigService, loginObserver: LoginObserver) {
        val alertFragment = AlertDialogFragment()
        alertFragment.setTitle(R.string.login_required_title)
        alertFragment.setMessage(StringFormatter.format(activity.getString(R.string.login_to_service_format), cService.name))
        alertFragment.setNegativeButton(R.string.cancel_button)
        alertFragment.setPositiveButton(R.string.ok_button)
        alertFragment.setListener(ServiceLoginCallbackAction(activity, cService, loginObserver))
        alertFragment.show(activity, "login")
    }

    /**
     * Passing 0, 0 to overridePendingTransition turns off the activity transition animation, so
     * the comments screen appears without one.
     */
    @JvmStatic
    fun openComments(item: FeedItem, section: Section, activity: Activity, socialCardNavFrom: String, focusInput: Boolean) {
        activity.startActivity(CommentsActivity.createIntent(activity, section, item, socialCardNavFrom, focusInput))
        activity.overridePendingTransition(0, 0)
    }

    /**
     * Shows the system share picker in the activity's bottom sheet. The tap is logged first. The
     * picked app then receives the item through SharePackageHelper, behind a delayed progress
     * dialog. Each pick's use count reorders later sheets. While showBackground is true, the
     * content view is tinted while the sheet is up and restored when it hides.
     */
    @JvmOverloads
    @JvmStatic
    fun showShareSheet(
        activity: FlipboardActivity?,
        item: FeedItem?,
        section: Section?,
        navFrom: String,
        shareTitleRes: Int = R.string.share_sheet_title,
        showBackground: Boolean = true,
        callback: IntentPickerSheetView.OnIntentPickedListener? = null,
        isSectionShare: Boolean = false
    ) {
        // Does nothing for a null or stopped activity. A null item is reported to the crash
        // reporter instead of being thrown.
        if (activity == null || !activity.isRunning) {
            return
        }
        if (item == null) {
            CrashReporter.reportException(IllegalArgumentException("Item is null when trying to share using intent"))
            return
        }

        // log the share tap
        val sourceTypeEvent = if (item.isSection()) {
            UsageEvent.EventCategory.section
        } else {
            UsageEvent.EventCategory.item
        }
        val eventAction = UsageEvent.EventAction.tap_share
        // Section items are logged under the section category and all other items under the item
        // category, each with navFrom attached.
        val event = UsageLogger.buildItemEvent(sourceTypeEvent, eventAction, section, item, null)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.submit()

        // exclude some components from the share sheet
        val packagesToExclude = arrayListOf("flipboard.app", "flipboard.internal", "flipboard.app.debug",
            "flipboard.cn", "flipboard.cn.internal", "flipboard.cn.internal.debug", "com.android.bluetooth", "com.android.nfc")
        val customMixins = ArrayList<IntentPickerSheetView.ActivityInfo>(manager.user.accounts.size)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        // FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET drops the target app's activity from this task when
        // the task is reset from the launcher.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET)

        // build intent
        val builder = IntentPickerSheetView(
            activity,
            intent,
            shareTitleRes,
            object : IntentPickerSheetView.OnIntentPickedListener {
                override fun onIntentPicked(activityInfo: IntentPickerSheetView.ActivityInfo) {
                    // The pick is counted before sharing, so this target sorts higher next time
                    // even if the share fails.
                    recordShareTargetUse(activityInfo)
                    val url = item.sourceURL
                    if (!TextUtils.isEmpty(url)) {
                        // Append tracking tags if the share is for a section
                        if (item.isSection() && url != null && url.contains("social.example")) {
                            val uri = url.toHttpUrlOrNull()
                            val webEntityId = section?.remoteId
                            val isCreatorSection = webEntityId?.startsWith("auth/", ignoreCase = true) ?: false
                            item.sourceURL = uri?.newBuilder()?.let {
                                it.addQueryParameter("from", "share")
                                it.addQueryParameter("utm_source", "flipboard")
                                it.addQueryParameter("utm_medium", if (isCreatorSection) "curator_share" else "share")
                                it.toString()
                            } ?: url
                        }

                        // getConcreteIntent aims the base send intent at the picked app. The share
                        // runs behind a progress dialog that cannot be cancelled and appears only
                        // after a delay. A failure shows the share error toast.
                        val shareIntent = activityInfo.getConcreteIntent(intent)
                        val shareObservable = SharePackageHelper.share(activity, section, item, shareIntent, navFrom, isSectionShare)
                        val progressBuilder = activity.createProgressDialogBuilder()
                        progressBuilder.setShowOnDelay(true)
                        progressBuilder.setCancelable(false)
                        shareObservable.compose(progressBuilder.build())
                            .doOnError { _: Throwable ->
                                Toaster(activity, activity.getString(R.string.share_error)).show()
                            }
                            .subscribe(AdSubscriber())
                    } else {
                        // An empty or null source URL cannot be shared. The user sees an error,
                        // and the item's JSON is reported with the screen it came from.
                        Toaster(activity, activity.getString(R.string.share_error)).show()
                        CrashReporter.reportException(
                            IllegalArgumentException("Source URL is null when trying to share"),
                            "Opened from " + navFrom + "\n\n" + JsonHelper.toJson(item))
                    }

                    // optional callback
                    callback?.onIntentPicked(activityInfo)

                    // ad metrics
                    val flintAd = item.getFlintAd()
                    // Ad items report the share to the ad manager only when the ad, its metric
                    // values and the share metric are all present.
                    val adMetrics = item.metricValues
                    if (flintAd != null && adMetrics != null && adMetrics.share != null) {
                        FLAdManager.sendMetricBasic(adMetrics.share, flintAd, true, false)
                    }
                    // The sheet is dismissed after every pick, whether or not a share started. The
                    // HIDDEN listener below then restores the background.
                    activity.bottomSheetLayout.dismissSheet()
                }
            })
        builder.setFilter(object : IntentPickerSheetView.Filter {
            // If you want to remove a certain share option you need to filter it out.
            override fun include(activityInfo: IntentPickerSheetView.ActivityInfo): Boolean {
                // Only the package name is compared, so every activity of an excluded package is
                // hidden. The list covers the app's own builds and the Bluetooth and NFC system
                // packages.
                val componentName = activityInfo.componentName
                val packageName = componentName.packageName
                return !packagesToExclude.contains(packageName)
            }
        })
        builder.setMixins(customMixins)
        // Targets are ordered by the use counts recorded in app preferences, most used first.
        builder.setSortMethod(sortComparator)

        // wrap the sheet width on tablets
        val params = FrameLayout.LayoutParams(
            if (FlipboardManager.instance.isTabletDevice) ViewGroup.LayoutParams.WRAP_CONTENT else ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)
        // On tablets the sheet wraps its content width instead of spanning the screen; it always
        // wraps its height.
        builder.setLayoutParams(params)

        // show the sheet
        activity.bottomSheetLayout.setPeekSheetTranslation((activity.bottomSheetLayout.height / 2).toFloat())
        // The peek translation set just before is half the layout's height, so the sheet first
        // rises half way.
        activity.bottomSheetLayout.showWithSheetView(builder)
        val allChildItems = activity.contentView
        // onFinish holds the content view's original background only when showBackground is true.
        // Otherwise it stays null and is never written back.
        var onFinish: Drawable? = null
        if (showBackground) {
            onFinish = allChildItems.background
            val backgroundDrawable = ColorDrawable(activity.getThemeColor(R.attr.share_sheet_background))
            allChildItems.background = backgroundDrawable
        }
        val finalOnFinish = onFinish
        // Restores the saved background when the sheet hides and removes itself, so each call
        // registers one listener that serves one sheet.
        activity.bottomSheetLayout.addOnSheetStateChangeListener(object : BottomSheetLayout.OnSheetStateChangeListener {
            override fun onSheetStateChanged(state: BottomSheetLayout.State) {
                if (state == BottomSheetLayout.State.HIDDEN) {
                    // restoring activity background
                    if (showBackground) {
                        allChildItems.background = finalOnFinish
                    }

                    // removing listener
                    activity.bottomSheetLayout.removeOnSheetStateChangeListener(this)
                }
            }
        })
    }

    @JvmStatic
    @JvmOverloads
    fun showFlipUi(
        activity: FlipboardActivity,
        itemView: View?,
        section: Section?,
        rootItem: FeedItem,
        navFrom: String,
        loginContext: String?,
        backgroundView: View? = null,
        backgroundColorAttr: Int = 0,
        compactMode: Boolean = false,
        logTapEvent: Boolean = true
    ) {
        // A retry after login passes logTapEvent = false, so a single tap is logged only once.
        if (logTapEvent) {
            UsageLogger.buildMagazineTapEvent(section?.feedType, navFrom).submit()
        }
        if (FlipboardManager.instance.user.isBriefingUser) {
            BriefingFlipHelper.startFlip(activity, rootItem, itemView, backgroundView, navFrom, "briefing_plus_flip")
        } else if (isLoginRequired()) {
            AccountLoginActivity.startForResult(
                activity,
                navFrom,
                ConnectListItem(loginContext),
            ) { loginResult: LoginResult ->
                if (loginResult.success) {
                    // The retry leaves backgroundView, backgroundColorAttr and compactMode at
                    // their defaults.
                    showFlipUi(activity, itemView, section, rootItem, navFrom, loginContext, logTapEvent = false)
                }
            }
        } else {
            // Without a parent view there is no backdrop to tint, so the ShareActivity fallback is
            // used. The same happens when the activity cannot show the flip sheet.
            val parentView = itemView?.parent as? View
            if (activity.canShowFlipSheet && parentView != null) {
                // A zero attribute means none was given, and the theme's flip preview background
                // is used instead.
                val backgroundColor = activity.getThemeColor(
                    if (backgroundColorAttr == 0) R.attr.flip_preview_background else backgroundColorAttr)
                showViewPreview(activity, itemView!!, section, rootItem, navFrom, backgroundView ?: parentView, backgroundColor, compactMode)
            } else {
                // An item whose primary item has no source URL is skipped without any message.
                val sourceURL = rootItem.primaryItem.sourceURL
                if (sourceURL != null) {
                    openShareActivity(activity, sourceURL, section, navFrom)
                }
            }
        }
    }

    /**
     * Opens ShareActivity with the URL as the share text. The section id extra is added only when
     * a section is known.
     */
    @JvmStatic
    fun openShareActivity(activity: FlipboardActivity, url: String, section: Section?, navFrom: String) {
        val intent = Intent(activity, ShareActivity::class.java)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        if (section != null) {
            intent.putExtra("extra_section_id", section.remoteId)
        }
        intent.putExtra("flipboard.extra.navigating.from", navFrom)
        activity.startActivity(intent)
    }

    /**
     * Saves the bitmap, scaled down to at most 600px wide, and returns a shareable uri for it.
     */
    private fun saveBitmapToUri(
        activity: FlipboardActivity,
        bitmap: Bitmap?
    ): Uri? {
        if (bitmap == null) {
            return null
        }
        val shareDirectory = "share_images"
        // The cache file is named after the current time in milliseconds and placed in the share
        // images directory.
        val bFile = DisplayUtil.createCacheFile(
            activity,
            shareDirectory,
            "${System.currentTimeMillis()}.jpg")
        // A file that cannot be created gives a null uri, just as a null bitmap does.
        if (bFile != null) {
            if (bitmap.width > 600) {
                // Keeps the aspect ratio using integer maths. A 1200×900 bitmap gives 900 × 600 /
                // 1200 = 450, so the saved image is 600×450, with any fraction truncated.
                val newHeight = bitmap.height * 600 / bitmap.width
                val scaledBitmap = Bitmap.createScaledBitmap(bitmap, 600, newHeight, true)
                FlipUtil.saveBitmapAsJpeg(scaledBitmap, bFile)
                // Only the scaled copy is recycled. The bitmap passed in stays owned by the
                // caller.
                scaledBitmap.recycle()
            } else {
                FlipUtil.saveBitmapAsJpeg(bitmap, bFile)
            }
            // FileProvider turns the cache file into a content uri under the app's provider
            // authority, so other apps can read it when granted access.
            return FileProvider.getUriForFile(
                activity,
                activity.resources.getString(R.string.file_provider_authority), bFile)
        }
        return null
    }

    /**
     * Share targets backed by an account are keyed by their service, and all others by activity
     * class name. For a service named x, the key is times_used_compose_x.
     */
    private fun getUsageKey(activityInfo: IntentPickerSheetView.ActivityInfo): String {
        val tag = activityInfo.tag
        val target = if (tag is Account) {
            "compose_" + tag.service
        } else {
            activityInfo.componentName.className
        }
        return "times_used_$target"
    }

    /**
     * Reads the count, adds one and writes it back. apply() updates the in-memory preferences at
     * once and writes to disk later, so the next sort already sees the new count.
     */
    private fun recordShareTargetUse(activityInfo: IntentPickerSheetView.ActivityInfo) {
        val key = getUsageKey(activityInfo)
        FlipboardManager.instance.appPreferences.edit()
            .putInt(key, FlipboardManager.instance.appPreferences.getInt(key, 0) + 1)
            .apply()
    }

    // scales the item view into the space above the flip sheet and shows the sheet
    private fun showViewPreview(
        act: FlipboardActivity,
        view: View,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        backgroundView: View,
        backgroundColor: Int,
        compactMode: Boolean
    ) {
        // An item without a source URL cannot be flipped, and only a generic error is shown.
        if (item.sourceURL != null) {
            // Both the sheet's done action and its close listener dismiss the bottom sheet.
            val flipSheet = FlipSheet(act, section, item, null, navFrom, { act.bottomSheetLayout.dismissSheet() }, compactMode)
            flipSheet.setOnCloseListener { act.bottomSheetLayout.dismissSheet() }
            // The item view gets a solid backdrop while it is previewed.
            // FlipboardBottomSheetStateListener puts the old one back when the sheet hides.
            val originalBackground = view.background
            view.background = ColorDrawable(backgroundColor)
            act.bottomSheetLayout.addOnSheetStateChangeListener(FlipboardBottomSheetStateListener(act, view, originalBackground))
            val margin = act.resources.getDimension(R.dimen.flip_preview_margin)
            val doubleMargin = 2 * margin
            // The preview box is the top third of the content view, minus a margin on every side.
            val maxHeight = (act.contentView.height / 3).toFloat() - doubleMargin
            val maxWidth = act.contentView.width - doubleMargin
            // The scale fits the view into the box along its tighter axis and never enlarges it.
            // With content 1080×1920 and margin 16, the box is 1048×608. A 1000×800 view has
            // ratios 0.95 and 1.32, so height decides and scale is 608 / 800 = 0.76.
            val scale = if (view.width / maxWidth > view.height / maxHeight) {
                if (!(view.width < maxWidth)) maxWidth / view.width else 1.0f
            } else if (!(view.height < maxHeight)) {
                maxHeight / view.height
            } else {
                1.0f
            }
            val location = IntArray(2).also { getLocationRelativeTo(view, act.contentView, it) }
            // The translation moves the view's centre onto the box's centre. The position is
            // measured relative to the content view, so ancestors' offsets are included.
            val centerX = location[0] + view.width / 2.0f
            val centerY = location[1] + view.height / 2.0f
            val translationX = maxWidth / 2.0f + margin - centerX
            val translationY = maxHeight / 2.0f + margin - centerY
            // The views listed by DisplayUtil.viewsNotContaining get hardware layers during the
            // animation and are invalidated at every step. The list is empty when the previewed
            // view is the content view itself.
            val childViews: List<View> = if (act.contentView != view) {
                val views = DisplayUtil.viewsNotContaining(view, act.contentView)
                DisplayUtil.setClipChildrenUpTo(view, act.contentView, false)
                views
            } else {
                ArrayList()
            }
            // These layers stay on until the slide callback sees the sheet fully open.
            for (childView in childViews) {
                childView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
            }
            act.bottomSheetLayout.setPeekSheetTranslation(0.0f)
            act.bottomSheetLayout.setOnSheetSlideListener(FlipboardBottomSheetSlideCallback(act, view, childViews))
            // The animation starts from the backdrop's current colour, or from 0 (fully
            // transparent) when the backdrop is not a plain ColorDrawable.
            val previousColor = (backgroundView.background as? ColorDrawable)?.color ?: 0
            val dominantColor = item.availableImage?.dominantColors?.getOrNull(0)
            // The sheet colour is the item image's first dominant colour blended with the overlay
            // colour. When the image has no dominant colours, the plain sheet background colour is
            // used.
            val sheetColor = if (dominantColor != null) {
                DisplayUtil.blendColors(act.getColorCompat(R.color.flip_sheet_overlay), dominantColor)
            } else {
                act.getColorCompat(R.color.flip_sheet_background)
            }
            val animatedBackground = ColorDrawable(previousColor)
            backgroundView.background = animatedBackground
            val argbEvaluator = ArgbEvaluator()
            val transformer = RestorePostedViewProperties(
                view, translationX, translationY, scale, childViews, animatedBackground, argbEvaluator, previousColor, sheetColor)
            // The sheet is shown with the transformer, which applies each animation fraction to
            // the preview and its backdrop.
            act.bottomSheetLayout.showWithSheetView(flipSheet.view, transformer)
        } else {
            act.messageHelper.showError(act.getString(R.string.flip_error_generic))
        }
    }

    /**
     * Opens ShareActivity with the first element of the short-URL pair. The second element is not
     * read here.
     */
    private class FetchAndShareConsumer constructor(
        private val section: Section,
        private val activity: FlipboardActivity,
        private val navFrom: String,
        private val titleRes: Int
    ) : Consumer<Pair<String, String>> {
        override fun accept(result: Pair<String, String>) {
            openShareActivity(activity, result.first, section, navFrom)
        }
    }

    /**
     * A comment can be flagged only when flagging is not hidden for the user, it came from the
     * flipboard service (case ignored), it has an id, and it is not the user's own. A comment with
     * a null userid counts as someone else's.
     */
    @JvmStatic
    fun canFlagComment(commentary: Commentary): Boolean {
        val isFlipboardServiceComment = commentary.service?.equals("flipboard", ignoreCase = true) ?: false
        val isMyComment = commentary.userid != null && commentary.userid == FlipboardManager.instance.user.uid
        val hideFlagging = FlipboardManager.instance.user.isFlaggingHidden
        return !hideFlagging && isFlipboardServiceComment && commentary.id != null && !isMyComment
    }

    /**
     * Marks the primary item as liked or unliked at once, then sends the request. Either failure
     * callback sets the flag back to !like. On success, the action is logged with navFrom, an ad
     * like metric is sent for likes, and the user's like is tracked. Only likes show the service's
     * past-tense toast, and only when the service has one.
     */
    @JvmStatic
    fun sendLikeAction(
        service: ConfigService,
        contentItem: FeedItem,
        like: Boolean,
        activity: FlipboardActivity,
        section: Section,
        navFrom: String
    ) {
        val alertTitle = service.pastTenseLikeAlertTitle()
        if (like && alertTitle != null) {
            FlipboardManager.instance.runFunctionOnMainThread {
                val toaster = activity.messageHelper
                toaster.showWithIcon(0, alertTitle)
                val contentView = activity.contentView
                if (contentView != null) {
                    // Top and horizontally centred; the toast sits one sixth of the way down the
                    // content view.
                    toaster.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, contentView.height / 6)
                }
            }
        }
        // resultLogger is never handed to the client. likeObserver forwards to it for logging and
        // for the error toast.
        val resultLogger = object : ServiceResultObserver() {
            override fun notifySuccess(obj: Map<String, Any>) {
                if (logger.isEnabled) {
                    // When the logger is the main one, the bare tag is used; otherwise the
                    // logger's name is appended, as in "tag: name".
                    Log.i(
                        if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "successful " + (if (like) "like" else "unlike") + ", obj: " + obj)
                }
            }

            override fun getActivity(): FlipboardActivity = activity

            override fun notifyFailure(msg: String) {
                if (logger.isEnabled) {
                    Log.w(
                        if (logger == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + logger.name,
                        "failed to " + (if (like) "like" else "unlike") + " item: " + msg)
                }
                val error = ShareTextFormatter.getLikeErrorMessage(activity, service, like)
                Toaster(activity, error).show()
            }
        }
        val primaryItem = contentItem.primaryItem
        // The flag is set before the request so the button reflects the tap without waiting for
        // the server.
        primaryItem.setLiked(like)
        val likeObserver = object : ServiceResultObserver() {
            override fun notifySuccess(obj: Map<String, Any>) {
                val action = if (like) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike
                val event = UsageLogger.buildItemEvent(
                    UsageEvent.EventCategory.item, action, section, contentItem, contentItem.service)
                // Section items also record the section's remote id as the event method.
                if (contentItem.isSection()) {
                    event.set(UsageEvent.CommonEventData.method, contentItem.section?.remoteid)
                }
                event.set(UsageEvent.CommonEventData.nav_from, navFrom)
                event.submit(true)
                val adMetricValues = contentItem.getAdMetricValues()
                if (like && adMetricValues != null) {
                    FLAdManager.sendMetricBasic(adMetricValues.like, contentItem.getFlintAd(), true, false)
                }
                FlipboardManager.instance.user.trackLike(like)
                resultLogger.notifySuccess(obj)
            }

            // Service failures roll back the flag as well, before forwarding to resultLogger.
            override fun notifyServiceFailure(service1: String, errorMessage: String) {
                primaryItem.setLiked(!like)
                resultLogger.notifyServiceFailure(service1, errorMessage)
            }

            override fun getActivity(): FlipboardActivity = activity

            override fun notifyFailure(msg1: String) {
                primaryItem.setLiked(!like)
                resultLogger.notifyFailure(msg1)
            }
        }
        val user = FlipboardManager.instance.user
        FlipboardManager.instance.flapClient.likeItem(user, like, section, primaryItem, likeObserver)
    }

    @JvmStatic
    fun flipIntoMagazine(activity: FlipboardActivity, magazine: Magazine, url: String, caption: String) {
        // The compose request runs on IO, is tied to the activity's lifecycle and delivers on the
        // main thread. A reply with success false is turned into an error that carries the
        // server's message.
        val flipObservable = FlipboardManager.instance.flapClient.network
            .compose(caption, magazine.service, url, magazine.remoteid, listOf(magazine.magazineTarget), null)
            .subscribeOnIo()
            .map { result ->
                if (!result.success) {
                    throw IllegalStateException(result.errormessage)
                }
                result
            }
            .bindToActivity(activity)
            .observeOnMainThread()
        val progressBuilder = activity.createProgressDialogBuilder()
        progressBuilder.setMessage(R.string.flip_progress)
        progressBuilder.setShowOnDelay(true)
        // A success shows a confirmation naming the magazine and tracks the flip. Completion
        // closes the activity with RESULT_OK. Any error shows an offline or a generic message.
        flipObservable.compose(progressBuilder.build())
            .doOnNext {
                activity.messageHelper.showInfo(
                    StringFormatter.format(activity.getString(R.string.flipped_into_format), magazine.title))
                FlipboardManager.instance.user.trackFlip(true)
            }
            .doOnComplete {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
            .doOnError {
                // Connectivity is checked when the error arrives, to choose between the offline
                // message and the generic one.
                val error = activity.getString(
                    if (!FlipboardManager.instance.ioClient.hasConnection()) R.string.flip_error_offline else R.string.flip_error_generic)
                activity.messageHelper.showError(error)
            }
            .subscribe(AdSubscriber())
    }

    /**
     * Builds the invitation email and opens an email chooser for it. The invite tap is logged
     * first. The pending broadcast lets InviteContributorReceiver hear about the chosen app on
     * releases where the chooser accepts an IntentSender.
     */
    @JvmStatic
    fun inviteContributor(
        callingActivity: FlipboardActivity,
        authorDisplayName: String,
        title: String,
        inviteLink: String,
        magazineLink: String,
        uri: Uri?,
        remoteId: String,
        target: String?,
        navFrom: String
    ) {
        val subject = StringFormatter.format(
            callingActivity.getString(R.string.invite_contributor_subject_format), authorDisplayName, title)
        val footer = StringFormatter.format(
            callingActivity.getString(R.string.invite_contributor_footer_format), "https://links.example/now")
        // The body format receives the author name, the title and each link twice. The footer is
        // then appended after three HTML line breaks.
        val body = StringFormatter.format(
            "%s<BR/><BR/><BR/>%s",
            StringFormatter.format(
                callingActivity.getString(R.string.invite_contributor_body_format),
                authorDisplayName, title, inviteLink, inviteLink, magazineLink, magazineLink),
            footer)
        BoardUsageHelper.logInviteEvent(UsageEvent.EventAction.tap_invite_contributor, remoteId, target, inviteLink, navFrom)
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and replaces its
        // extras with this invite's. FLAG_IMMUTABLE stops the extras from being changed by whoever
        // fires it.
        val pendingIntent = PendingIntent.getBroadcast(
            callingActivity,
            0,
            InviteContributorReceiver.createIntent(callingActivity, remoteId, target, inviteLink, navFrom),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        sendEmail(callingActivity, subject, body, uri, pendingIntent.intentSender)
    }

    /**
     * Opens a chooser for an email. The subject, attachment uri and HTML body are each added only
     * when non-null.
     */
    @JvmStatic
    fun sendEmail(context: Context, subject: String?, body: String?, uri: Uri?, sender: IntentSender? = null) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
        // The message/rfc822 type narrows the chooser to apps that handle email.
        intent.type = "message/rfc822"
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (uri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, uri)
        }
        if (body != null) {
            // The body is parsed as HTML into styled text, so tags such as <BR/> become line
            // breaks.
            intent.putExtra(Intent.EXTRA_TEXT, HtmlCompat.fromHtml(body, HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
        // createChooser with an IntentSender exists only from API 22. Older releases get a chooser
        // without that callback, so the sender is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            context.startActivity(
                Intent.createChooser(intent, context.resources.getString(R.string.email_chooser_title), sender))
        } else {
            context.startActivity(
                Intent.createChooser(intent, context.resources.getString(R.string.email_chooser_title)))
        }
    }

    /**
     * Like or unlike an item in social.
     *
     * @param flipboardActivity The calling activity.
     * @param section The section the item is shown in.
     * @param contentItem The first item in the chain this item was in.
     * @param itemForLikes The feed item to be liked or unliked.
     * @param navFrom Navigation from.
     */
    @JvmStatic
    @JvmOverloads
    fun likeOrUnlikeItem(
        flipboardActivity: FlipboardActivity,
        section: Section,
        contentItem: FeedItem,
        itemForLikes: FeedItem,
        navFrom: String,
        fromDetail: Boolean = false
    ) {
        // Login comes first when it is required. The retry after a successful login leaves
        // fromDetail at its default of false.
        if (isLoginRequired()) {
            AccountLoginActivity.startForResult(
                flipboardActivity,
                navFrom,
                ConnectListItem(null),
            ) { loginResult: LoginResult ->
                if (loginResult.success) {
                    likeOrUnlikeItem(flipboardActivity, section, contentItem, itemForLikes, navFrom)
                }
            }
            return
        }
        // Community sections require membership. Non-members are asked to join, and nothing is
        // liked.
        if (section.isCommunity && !section.meta.isMember) {
            JoinGroupPrompt.showJoinPrompt(flipboardActivity, section, navFrom)
            return
        }
        // The like request targets the social activity id. An item without one is reported with
        // its JSON and not liked.
        val oid = itemForLikes.flipboardSocialActivityId
        if (oid == null) {
            CrashReporter.reportException(
                IllegalStateException("Cannot like/unlike an item without oid"),
                "section: " + section.remoteId + ", item: " + JsonHelper.toJson(itemForLikes))
            return
        }
        // like is the inverse of the current state. An error shows the like or unlike failure
        // message for the flipboard service.
        val like = !itemForLikes.isLiked()
        FlipboardManager.instance.flapClient.postLike(
            contentItem,
            itemForLikes,
            section,
            oid,
            like,
            navFrom,
            fromDetail)
            .doOnError {
                val error = ShareTextFormatter.getLikeErrorMessage(
                    flipboardActivity, FlipboardManager.instance.getServiceForName("flipboard"), like)
                Toaster(flipboardActivity, error).show()
            }
            .subscribe(AdSubscriber())
        // The ad like metric is sent only if the item reads as liked at this point, right after
        // postLike is called, and only when the ad and its like metric are present.
        if (itemForLikes.isLiked()) {
            // check for metrics
            val ad = contentItem.getFlintAd()
            val metricValues = contentItem.metricValues
            if (ad != null && metricValues != null && metricValues.like != null) {
                FLAdManager.sendMetricBasic(metricValues.like, ad, true, false)
            }
        }
    }

    /**
     * Sends the flag on IO, bound to the view so it is disposed when the view detaches. The author
     * is then muted locally right away, without waiting for the server.
     */
    fun reportComment(comment: Commentary, section: Section, item: FeedItem, flagCommentView: View) {
        manager.flapClient.flag(section, item, comment.id, "reportComment")
            .subscribeOn(Schedulers.io())
            .compose(RxLifecycleAndroid.bindView(flagCommentView))
            .subscribe(AdSubscriber())
        muteCommentAuthor(comment)
    }

    /**
     * Add offending comment author's user id to list of muted authors.
     */
    private fun muteCommentAuthor(comment: Commentary) {
        val author = UserState.MutedAuthor()
        author.authorUsername = comment.authorUsername
        author.authorDisplayName = comment.authorDisplayName
        author.authorID = comment.userid
        author.serviceName = comment.service
        FlipboardManager.instance.user.muteAuthors(Arrays.asList(author))
    }

    /**
     * Opens the section behind the item. This is the primary item's detail section link when there
     * is one; otherwise a section is built from the item and its primary item.
     */
    @JvmStatic
    fun openItemSection(item: FeedItem, act: FlipboardActivity, from: String) {
        val primaryItem: FeedItem = item.primaryItem
        val sectionLink: FeedSectionLink? = primaryItem.getDetailSectionLink()
        if (sectionLink == null) {
            // For a status without a link, the first child that has no referring items gets the
            // primary item as its referrer. The loop stops there, so at most one child changes.
            if (primaryItem.isStatus()) {
                val childItems = item.items
                if (childItems != null) {
                    for (childItem in childItems) {
                        if (childItem.referredByItems == null) {
                            childItem.referredByItems = listOf(primaryItem)
                            break
                        }
                    }
                }
            }
            SectionLauncher.fromSection(Section(item, primaryItem)).launch(act, from)
        } else {
            SectionLauncher.fromSectionLink(sectionLink).launch(act, from)
        }
    }

    /**
     * Shares a section by wrapping it in a new FeedItem of type section and showing the share
     * sheet. Sections with a feed config are marked with feedType bundle; all others keep the
     * section's own feed type.
     */
    fun shareSection(
        activity: FlipboardActivity,
        section: Section,
        navFrom: String,
        titleRes: Int = R.string.share_sheet_title
    ) {
        val title = section.title
        val item = FeedItem()
        item.type = "section"
        if (section.feedConfig != null) {
            item.feedType = "bundle"
        } else {
            item.feedType = section.feedType
        }
        item.title = title
        // The description comes from the feed config's header when there is one, and otherwise
        // from the table-of-contents entry.
        item.description = section.feedConfig?.headerDescription ?: section.tocSection.description
        val sourceURL = section.meta.sourceURL
        // A section without a source URL first fetches a short URL, bound to the activity, and
        // opens the sheet when the URL arrives.
        if (sourceURL != null) {
            item.sourceURL = sourceURL
            showShareSheet(activity, item, section, navFrom, titleRes)
        } else {
            FlipboardManager.instance.flapClient.getShortUrl(activity, section.remoteId, title, section.imageUrl, false, null)
                .doOnNext { result ->
                    item.sourceURL = result.first
                    showShareSheet(activity, item, section, navFrom, titleRes)
                }
                .bindToActivity(activity)
                .subscribe(AdSubscriber())
        }
    }

    /**
     * Asks the user to confirm muting the profile, naming it in the message. The listener records
     * the user as a muted author locally.
     */
    fun showMuteProfileDialog(activity: FlipboardActivity, profileSectionLink: FeedSectionLink) {
        val alertFragment = AlertDialogFragment()
        alertFragment.setTitle(R.string.mute_profile_title)
        alertFragment.setMessage(
            StringFormatter.format(activity.resources.getString(R.string.mute_profile_message_format), profileSectionLink.title))
        alertFragment.setNegativeButton(R.string.cancel_button)
        alertFragment.setPositiveButton(R.string.mute_button)
        alertFragment.setListener(MuteProfileDialogAction(activity, profileSectionLink))
        alertFragment.show(activity, "mute_profile")
    }

    /**
     * The current isBlocked picks the request: unblock when the section is blocked, block
     * otherwise. section.authorId must be non-null, or !! throws before any request is built.
     */
    fun toggleBlock(section: Section, activity: FlipboardActivity) {
        val blockRequest = if (section.isBlocked) {
            val network = FlipboardManager.instance.flapClient.network
            network.unblock(listOf(section.authorId!!), "flipboard")
        } else {
            val network = FlipboardManager.instance.flapClient.network
            network.block(listOf(section.authorId!!), "flipboard")
        }
        // The request runs on IO, is bound to the activity and delivers on the main thread. The
        // flag flips only on completion, and errors show a generic message.
        val blockObservable = blockRequest.subscribeOn(Schedulers.io())
            .bindToActivity(activity)
            .observeOn(AndroidSchedulers.mainThread())
            .doOnComplete(ToggleSectionRunnable(section))
            .doOnError { activity.messageHelper.showError(activity.getString(R.string.flip_error_generic)) }
        // Unblocking starts at once. Blocking waits for the user to confirm in the dialog, whose
        // listener subscribes to the same observable.
        if (section.isBlocked) {
            blockObservable.subscribe(AdSubscriber())
        } else {
            val alertFragment = AlertDialogFragment()
            alertFragment.setTitle(activity.getString(R.string.block_title_format, section.authorDisplayName))
            alertFragment.setMessage(activity.resources.getString(R.string.block_message))
            alertFragment.setNegativeButton(R.string.block_cancel_button)
            alertFragment.setPositiveButton(R.string.block_confirm_button)
            alertFragment.setListener(SubscribeDialogAction(activity, section, blockObservable))
            alertFragment.show(activity, "block")
        }
    }

    /**
     * Nothing happens for a null item or for an item without a source URL. The first entry of
     * urls, when present, wins over the source URL.
     */
    fun openInBrowser(activity: FlipboardActivity, item: FeedItem?) {
        if (item?.sourceURL != null) {
            val url = item.urls?.firstOrNull() ?: item.sourceURL
            // When the user has an account with user info for the item's content service, the URL
            // opens in the in-app web view and no external browser is used.
            if (item.contentService != null) {
                val account = manager.user.findAccount(item.contentService)
                if (account != null && account.userInfo != null) {
                    FlipUtil.openInWebView(activity, url, item.sectionID)
                    return
                }
            }
            val uri = Uri.parse(url)
            val host = uri.host
            // Hosts on the social domain get a browser selector intent, so a browser opens them
            // rather than an app registered for that host. All other hosts use a plain VIEW
            // intent.
            val intent = if (host != null && host.endsWith("social.example")) {
                Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_BROWSER)
            } else {
                Intent(Intent.ACTION_VIEW)
            }
            intent.data = uri
            // These are the browser's application-id and new-tab extras. They ask a browser to
            // open a new tab tagged with this app's id.
            intent.putExtra("com.android.browser.application_id", "flipboard")
            intent.putExtra("create_new_tab", true)
            activity.startActivity(intent)
        }
    }

    /**
     * Sends the vote by the enum constant's name on IO. The result is not read, and the comment is
     * not changed locally.
     */
    fun vote(comment: Commentary, vote: Commentary.CommentVote) {
        val client = FlipboardManager.instance.flapClient.network
        client.voteComment(comment.id, vote.name)
            .subscribeOn(Schedulers.io())
            .subscribe(AdSubscriber())
    }

    /**
     * Shows the report dialog for a comment. Its listener flags the comment, mutes the author and
     * then calls onFlagCommentListener. view bounds how long the flag request lives.
     */
    fun showFlagCommentDialog(
        comment: Commentary,
        section: Section,
        item: FeedItem,
        supportFragmentManager: FragmentManager,
        onFlagCommentListener: FlagCommentListener,
        view: View
    ) {
        val alertFragment = AlertDialogFragment()
        alertFragment.setTitle(R.string.report_title)
        alertFragment.setMessage(R.string.report_message)
        alertFragment.setNegativeButton(R.string.cancel_button)
        alertFragment.setPositiveButton(R.string.report_confirm_button)
        alertFragment.setListener(CommentDeleteDialogAction(comment, section, item, view, onFlagCommentListener))
        alertFragment.show(supportFragmentManager, "flag_comment")
    }

    /**
     * Fetches the section's short URL and opens ShareActivity with it. No scheduler or lifecycle
     * binding is set here, so threading follows getShortUrl.
     */
    fun fetchAndShareSection(activity: FlipboardActivity, section: Section, navFrom: String, titleRes: Int = 0) {
        FlipboardManager.instance.flapClient.getShortUrl(activity, section.remoteId, section.title, section.imageUrl, false, null)
            .doOnNext(FetchAndShareConsumer(section, activity, navFrom, titleRes))
            .subscribe(AdSubscriber())
    }

    /**
     * Returns a shareable uri for a screenshot of the activity. The result is null when no
     * screenshot is taken or the file cannot be saved.
     */
    fun createScreenshotUri(callingActivity: FlipboardActivity): Uri? {
        val screenshot = callingActivity.takeScreenshot()
        var uri: Uri? = null
        if (screenshot != null) {
            // Screenshots wider than 600px are scaled by 600 / width on both axes, so 1200×2000
            // becomes 600×1000. Narrower ones are copied unscaled. Either way, the copy never
            // needs resizing again in saveBitmapToUri.
            val bitmap = if (screenshot.width > 600) {
                val matrix = Matrix()
                matrix.setScale(600.0f / screenshot.width, 600.0f / screenshot.width)
                screenshot.createBitmap(matrix)
            } else {
                screenshot.createBitmap(null)
            }
            uri = saveBitmapToUri(callingActivity, bitmap)
            BitmapPool.release(screenshot)
        }
        return uri
    }

    /**
     * Reporting of users and items. Each dialog action sends a flag request, and reporting a user
     * also mutes them locally.
     */
    object UserFlagger {
        private class ReportUserDialogAction(
            private val activity: FlipboardActivity,
            private val userId: String,
            private val section: Section,
            private val authorBadges: String?
        ) : DialogInterface.OnClickListener {
            override fun onClick(symbols: DialogInterface?, which: Int) {
                flagUser(userId, section, activity, authorBadges)
            }
        }

        private class FlagItemDialogAction(
            private val showFlipboardPage: Boolean,
            private val item: FeedItem,
            private val section: Section,
            private val type: String,
            private val flagClickListener: View.OnClickListener?,
            private val viewSourceClickListener: View.OnClickListener?
        ) : DialogInterface.OnClickListener {
            /**
             * The flag is sent on IO first, whatever follows. Then exactly one listener runs, each
             * called with a null view: the view-source listener when showFlipboardPage is true,
             * the flag listener otherwise.
             */
            override fun onClick(symbols: DialogInterface?, which: Int) {
                FlipboardManager.instance.flapClient.flag(section, item, item.id, type)
                    .subscribeOn(Schedulers.io())
                    .subscribe(AdSubscriber())
                if (showFlipboardPage) {
                    viewSourceClickListener?.onClick(null)
                } else {
                    flagClickListener?.onClick(null)
                }
            }
        }

        /**
         * Reports the user on IO, with toasts on completion or error delivered on the main thread.
         * The user is muted locally at once, without waiting for the result.
         */
        private fun flagUser(authorId: String, section: Section, activity: FlipboardActivity, authorBadges: String?) {
            FlipboardManager.instance.flapClient.network.flagUser(authorId, section.remoteId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { }
                .doOnComplete {
                    Toaster(activity, activity.getString(R.string.report_success)).show()
                }
                .doOnError {
                    Toaster(activity, activity.getString(R.string.report_error)).show()
                }
                .subscribe(AdSubscriber())

            // add user to muted authors
            val mutedUser = UserState.MutedAuthor()
            mutedUser.authorID = authorId
            // When authorBadges is given, it is stored as the muted username; otherwise the
            // section title is.
            mutedUser.authorUsername = if (authorBadges == null) section.title else authorBadges
            mutedUser.serviceName = "flipboard"
            FlipboardManager.instance.user.muteAuthors(listOf(mutedUser))
        }

        fun showFlagItemDialog(
            activity: FlipboardActivity,
            section: Section,
            item: FeedItem,
            type: String,
            showFlipboardPage: Boolean,
            flagClickListener: View.OnClickListener?,
            viewSourceClickListener: View.OnClickListener?
        ) {
            val alertFragment = AlertDialogFragment()
            alertFragment.setTitle(R.string.flag_item_title)
            alertFragment.setMessage(R.string.flag_item_message)
            alertFragment.setNegativeButton(R.string.cancel_button)
            alertFragment.setPositiveButton(R.string.report_confirm_button)
            alertFragment.setListener(FlagItemDialogAction(
                showFlipboardPage,
                item,
                section,
                type,
                flagClickListener,
                viewSourceClickListener)
            )
            alertFragment.show(activity.supportFragmentManager, "flag")
        }

        fun showReportUserDialog(activity: FlipboardActivity, userId: String, authorBadges: String?, section: Section) {
            val alertFragment = AlertDialogFragment()
            alertFragment.setTitle(R.string.report_title)
            alertFragment.setMessage(activity.resources.getString(R.string.report_message))
            alertFragment.setNegativeButton(R.string.cancel_button)
            alertFragment.setPositiveButton(R.string.report_confirm_button)
            alertFragment.setListener(ReportUserDialogAction(
                activity,
                userId,
                section,
                authorBadges))
            alertFragment.show(activity.supportFragmentManager, "report_user_confirmation_dialog")
        }

        /** Reports the user [userId] of [section] and mutes them. */
        fun flagAuthor(userId: String, section: Section, activity: FlipboardActivity, navFrom: String) {
            // Flags without a confirmation dialog. With no authorBadges, the muted username falls
            // back to the section title.
            flagUser(userId, section, activity, null)
        }
    }

    /**
     * Logs a share event tagged with the service id on success. A failure shows the share error
     * toast.
     */
    private class ShareResultCallback(
        private val item: FeedItem,
        private val section: Section,
        private val navFrom: String,
        private val service: ConfigService,
        private val activity: FlipboardActivity
    ) : ServiceResultObserver() {
        override fun notifySuccess(obj: Map<String, Any>) {
            val event = UsageLogger.buildItemEvent(
                UsageEvent.EventCategory.item, UsageEvent.EventAction.share, section, item, service.id)
            event.set(UsageEvent.CommonEventData.nav_from, navFrom)
            event.submit()
        }

        override fun getActivity(): FlipboardActivity = activity

        override fun notifyFailure(msg: String) {
            Toaster(activity, activity.getString(R.string.share_error)).show()
        }
    }

    /**
     * Posts the item's share through the user's account on its service. The outcome goes to
     * callback.
     */
    private class SectionItemDialogClickListener(
        private val section: Section,
        private val item: FeedItem,
        private val callback: ServiceResultObserver
    ) : DialogInterface.OnClickListener {
        override fun onClick(symbols: DialogInterface?, which: Int) {
            FlipboardManager.instance.flapClient.shareItem(FlipboardManager.instance.user, section, item, callback)
        }
    }

    private class ListDialogClickDispatcher(
        private val listeners: List<DialogInterface.OnClickListener>
    ) : DialogInterface.OnClickListener {
        override fun onClick(symbols: DialogInterface?, which: Int) {
            // which is the tapped row, so listeners must be in the same order as the titles shown.
            listeners[which].onClick(symbols, which)
        }
    }

    /**
     * At most one option is added, and only when the service has a primary share button title.
     * With no option, nothing happens.
     */
    fun showShareOptions(act: FlipboardActivity, section: Section, item: FeedItem, navFrom: String) {
        val service = manager.getServiceForName(item.service)
        val itemActionTitles = arrayListOf<String>()
        val itemActionListeners = arrayListOf<DialogInterface.OnClickListener>()
        val itemActionCallback = ShareResultCallback(item, section, navFrom, service, act)
        service.primaryShareButtonTitle()?.let {
            itemActionTitles.add(it)
            itemActionListeners.add(SectionItemDialogClickListener(section, item, itemActionCallback))
        }
        // A single option runs at once, as if row 0 were tapped. The list dialog appears only for
        // two or more titles.
        if (itemActionListeners.size == 1) {
            itemActionListeners[0].onClick(null, 0)
        } else if (itemActionTitles.size > 1) {
            val fragment = AlertDialogFragment()
            fragment.setItems(itemActionTitles.toTypedArray<CharSequence>())
            fragment.setListener(ListDialogClickDispatcher(itemActionListeners))
            fragment.show(act.supportFragmentManager, "choose")
        }
    }

    /**
     * Sends the hide, then removes the item from the section right away. The observer only logs,
     * so a failed hide still leaves the item removed locally.
     */
    fun hideItem(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        FeedbackHelper.sendHide(section, item, object : ResultObserver {
            override fun notifySuccess(obj: Map<String, Any>) {
                if (logger.isEnabled) {
                    Log.i(FlipLog.tag, "hid item in " + section.remoteId + " (" + navMethod + ", " + navFrom + ")")
                }
            }

            override fun notifyFailure(msg: String) {
                if (logger.isEnabled) {
                    Log.w(FlipLog.tag, "failed to hide item: $msg")
                }
            }
        })
        section.removeItem(item)
    }

    /**
     * Unlike hideItem, the item is removed only after the server reports success. A failure shows
     * a generic error.
     */
    fun showLessLikeThis(activity: FlipboardActivity, item: FeedItem, section: Section) {
        FeedbackHelper.sendLessLikeThis(section, item, object : ResultObserver {
            override fun notifySuccess(obj: Map<String, Any>) {
                section.removeItem(item)
            }

            override fun notifyFailure(msg: String) {
                Toaster(activity, activity.getString(R.string.flip_error_generic)).show()
            }
        })
    }

    /**
     * Opens the menu of [item] from [view], with liking and flipping offered in place; the menu is headed by the
     * reason the item is in the feed. [title] (the author's or the topic's name) only goes to the log.
     */
    fun showItemMenu(activity: FlipboardActivity, view: View, section: Section, item: FeedItem, navFrom: String, title: String?,
                     titleTextView: View? = null, magazineScrimColor: Int = 0) {
        if (logger.isEnabled) {
            Log.d(FlipLog.tag, "item menu for ${item.id} from $navFrom ($title)")
        }
        // title is only logged, and navFrom is not passed to the overflow menu. view serves as
        // both the anchor and the item view.
        FeedItemActions.showItemOverflowMenu(activity, view, item, section, view, titleTextView, magazineScrimColor,
            likeInPlace = true, shareInPlace = true)
    }

    /** Shares [item]: with [shareMenuOnly] straight to the system's share sheet, else through the service's share options. */
    fun share(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String, shareMenuOnly: Boolean = false) {
        if (shareMenuOnly) {
            showShareSheet(activity, item, section, navFrom)
        } else {
            showShareOptions(activity, section, item, navFrom)
        }
    }

    /** Takes [item] out of the magazine [section]; the section hides it once the server agrees. */
    fun removeItem(activity: FlipboardActivity, item: FeedItem, section: Section) {
        MagazineActions.removeItemFromMagazine(section, item, RemoveFromMagazineCallback(section, item, activity))
    }

    /** Makes [item] the cover of the magazine [section], and logs the edit. */
    fun promoteItem(item: FeedItem, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Without a magazine target, nothing is sent.
        val target = FlipUtil.resolveMagazineTarget(section, item) ?: return
        // The edit is logged whatever the response says, with success recorded as 1 or 0 from the
        // response's flag.
        manager.flapClient.network.promoteToCover(target, item.socialId)
            .subscribeOnIo()
            .observeOnMainThread()
            .doOnNext { response ->
                UsageLogger.buildItemEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section, item, target)
                    .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.change_cover)
                    .set(UsageEvent.CommonEventData.method, navMethod)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.success, if (response.success) 1 else 0)
                    .submit()
            }
            .subscribe(AdSubscriber())
    }

    /** Reports of items as unwanted content. */
    object Reports {
        /**
         * Asks the user to confirm reporting [item] as [flagType]. On confirmation the item is
         * flagged, hidden from [section] when [deletable], and [onConfirm] runs; otherwise
         * [onCancel] runs.
         */
        fun showReportConfirmation(activity: FlipboardActivity, section: Section, item: FeedItem, flagType: String?, deletable: Boolean,
                                   onConfirm: View.OnClickListener, onCancel: View.OnClickListener) {
            val alertDialog = AlertDialogFragment()
            alertDialog.setTitle(R.string.report_confirmation_title)
            alertDialog.setMessage(R.string.report_confirmation_message)
            alertDialog.setPositiveButton(R.string.report)
            alertDialog.setNegativeButton(R.string.cancel_button)
            alertDialog.setListener(object : flipboard.gui.dialog.ActionDialogFragment() {
                override fun onPositive(dialog: androidx.fragment.app.DialogFragment) {
                    // The flag request runs on IO and is not awaited. The removal and onConfirm
                    // happen right away.
                    manager.flapClient.network.flagItem(item.socialId, section.remoteId, item.sourceURL, flagType)
                        .subscribeOnIo()
                        .subscribe(AdSubscriber())
                    if (deletable) {
                        section.removeItem(item)
                    }
                    // Both listeners receive the dialog fragment's view as the clicked view.
                    onConfirm.onClick(dialog.view)
                }

                override fun onNegative(dialog: androidx.fragment.app.DialogFragment) {
                    onCancel.onClick(dialog.view)
                }
            })
            alertDialog.show(activity.supportFragmentManager, "report_item")
        }
    }

    /** The key under which a share target's use count is stored. */
    @JvmStatic
    fun getShareTargetKey(activityInfo: IntentPickerSheetView.ActivityInfo): String = getUsageKey(activityInfo)

    /** The flip sheet for [item], previewing [itemView] above it. */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun showFeedItemPreview(
        activity: FlipboardActivity,
        itemView: View?,
        section: Section?,
        item: FeedItem,
        navFrom: String,
        loginContext: String?,
        index: Int = 0
    ) {
        // Forwards to showFlipUi with the default background, colour and compact settings, so the
        // tap is logged.
        showFlipUi(activity, itemView, section, item, navFrom, loginContext)
    }

    /** The share sheet for [item], titled [titleRes] when one is given. */
    @JvmStatic
    fun shareFeedItem(activity: FlipboardActivity, item: FeedItem, section: Section?, navFrom: String, titleRes: Int = 0) {
        // 0 means no title was given, and the default share sheet title is used.
        showShareSheet(activity, item, section, navFrom, if (titleRes != 0) titleRes else R.string.share_sheet_title)
    }

    /** Lets the user pick an app to share [text] with, titled [title], with [subject] for apps that take one. */
    @JvmStatic
    fun showShareDialog(context: Context, subject: String?, title: String?, text: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        // The text falls back to the subject, then to an empty string, so EXTRA_TEXT is always
        // set. createChooser accepts a null title.
        intent.putExtra(Intent.EXTRA_TEXT, text ?: subject ?: "")
        context.startActivity(Intent.createChooser(intent, title))
    }
}
