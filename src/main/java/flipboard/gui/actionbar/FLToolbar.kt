/*
 * A custom app bar that takes its look from XML attributes, builds optional child views (title,
 * follow button, busy spinner, centered custom view) and fills its menu for a feed item or a web
 * page. Construction first resolves a style-wrapped context, then readAttributes sets the flags
 * that setupToolbar, initChildViews and the tinting code read afterwards. Every menu click reaches
 * one dispatcher installed on the superclass, and handlers are registered through addMenuListener
 * into menuListeners, newest first. setupSectionMenu clears and re-inflates the menu, prunes items
 * the user or item cannot use, swaps out its earlier listener and like observer, and tints the
 * icons. When the divider is enabled, dispatchDraw paints a one-pixel line over the children.
 */
package flipboard.gui.actionbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import com.google.android.gms.ads.MobileAds
import app.res.R
import app.usage.UsageLogger
import app.util.ColorUtils
import app.util.SynchronizedLazy
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.getThemeBoolean
import flipboard.gui.FLBusyView
import flipboard.gui.FLTextView
import flipboard.gui.FollowButton
import flipboard.gui.ShareTextFormatter
import flipboard.gui.community.CommunityJoinButton
import flipboard.gui.item.DetailView
import flipboard.gui.section.FeedItemActions
import flipboard.gui.section.SectionLauncher
import flipboard.model.ConfigService
import flipboard.model.FeedItem
import flipboard.preference.FLPreferenceActivity
import flipboard.service.AppPreferences
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.AccountStore.DataCallback
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BriefingLauncher
import flipboard.util.FeedTextFormatter
import flipboard.util.FlipLog
import flipboard.util.FlipUtil
import flipboard.util.NativeAdHelper
import flipboard.util.ReaderFeatures
import flipboard.util.SocialActions
import flipboard.util.findActivity
import flipboard.util.ImageSaver
import flipboard.util.allowedToSaveImage

/**
 * The superclass is built on a context wrapped in a style chosen from the same attributes (see
 * getThemedContext), so theme-dependent defaults inside Toolbar already resolve with that style.
 */
class FLToolbar(context: Context, attrs: AttributeSet) :
    Toolbar(getThemedContext(context, attrs, 0), attrs) {
    /**Whether the up arrow is shown and navigates back. */
    var isNavigationEnabled = false
        private set
    /**
     * When true, setupNavigation centers a "read more" view and clearMenuActions moves the menu
     * into the overflow.
     */
    private var showFlipboardLogo = false
    /**
     * Every color choice reads this when it is made; the property has no setter logic, so a later
     * change shows only after the next tinting call.
     */
    var isInverted = false
    private var useDarkIcons = false
    private var title: String? = null
    /**
     * Bit flags read by initChildViews: 1 adds the title, 2 the follow button and 4 the busy view,
     * so 5 gives a title and a spinner but no follow button.
     */
    private var showElements = 0
    var dividerEnabled = false
        set(dividerEnabled) {
            field = dividerEnabled
            updateDividerPaint()
        }
    /**
     * -1 is the "not set" marker; refreshChildColors swaps it for the default color from
     * getDefaultDividerColor.
     */
    private var dividerColor = -1
    /**
     * The listener from the latest setupSectionMenu call, kept so the next call can take it out of
     * menuListeners.
     */
    private var sectionMenuListener: OnMenuItemClickListener? = null
    /**
     * The attach listener that binds the current like item to the like icon; setupSectionMenu
     * detaches it before binding a new item.
     */
    private var likeAttachObserver: AttachStateObserver? = null
    /**
     * Sent as the usage_partner_id extra when the centered "read more" view opens the home screen.
     */
    private var partnerId: String? = null
    private var followButton: FollowButton? = null
    private var communityLabel: TextView? = null
    private var titleView: FLTextView? = null
    private var busyView: FLBusyView? = null
    private var customView: View? = null
    /**
     * Set by setWebDetailView. The reader-mode handler toggles this view and logs the tap, and
     * does neither while it is null.
     */
    private var webDetailView: DetailView? = null
    private var isReaderModeTapped = false
    /**
     * Inset applied on both the left and the right of the divider; an XML attribute can override
     * this dimension default.
     */
    private var dividerMargin: Int = getContext().resources.getDimensionPixelSize(R.dimen.toolbar_divider_margin)
    /**
     * Measured height is zero until the first layout, so 56dp is used while it is not yet known,
     * as in edit mode.
     */
    private var busyViewSize: Int by SynchronizedLazy { if (isInEditMode || measuredHeight == 0) (56 * resources.displayMetrics.density).toInt() else measuredHeight }
    /**
     * Read by the dispatcher; addMenuListener inserts at index 0, so the newest handler is first
     * in the list.
     */
    internal val menuListeners = ArrayList<OnMenuItemClickListener>()
    /**
     * The only listener handed to the superclass; setOnMenuItemClickListener ignores any other
     * one.
     */
    private val menuClickListener = MenuItemClickDispatcher(this)
    private val dividerPaint = Paint()

    /**
     * The property initializers above run before this block, so the dispatcher and the paint exist
     * here. readAttributes must come before setupToolbar, because setupToolbar reads the flags it
     * fills.
     */
    init {
        readAttributes(attrs)
        setupToolbar()
    }

    private fun readAttributes(attrs: AttributeSet) {
        // Every read falls back to the field's current value, so an attribute missing from the XML
        // keeps the default declared above.
        val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, 0, 0)
        isNavigationEnabled = a.getBoolean(R.styleable.FLToolbar_fl__isNavEnabled, isNavigationEnabled)
        showFlipboardLogo = a.getBoolean(R.styleable.FLToolbar_fl__showFlipboardLogo, showFlipboardLogo)
        // Inverted if either the theme's inverted_toolbar flag or the XML attribute says so; the
        // theme is checked first.
        isInverted = context.getThemeBoolean(R.attr.inverted_toolbar, false) || a.getBoolean(R.styleable.FLToolbar_fl__invertedToolbar, isInverted)
        useDarkIcons = a.getBoolean(R.styleable.FLToolbar_fl__darkIcons, useDarkIcons)
        // getString returns null for a missing attribute, and the existing title is then kept.
        title = a.getString(R.styleable.FLToolbar_fl__title) ?: title
        showElements = a.getInt(R.styleable.FLToolbar_fl__showElements, showElements)
        // This runs the setter while dividerColor is still -1, so the paint briefly gets -1;
        // refreshChildColors later sets the real color.
        dividerEnabled = a.getBoolean(R.styleable.FLToolbar_fl__dividerEnabled, dividerEnabled)
        // The default is -1, so a missing divider color (or exactly -1, opaque white) is replaced
        // with the theme default.
        dividerColor = a.getColor(R.styleable.FLToolbar_fl__dividerColor, dividerColor)
        dividerMargin = a.getDimensionPixelSize(R.styleable.FLToolbar_fl__dividerMargin, dividerMargin)
        // The TypedArray has to be recycled after the last read and must not be touched
        // afterwards.
        a.recycle()
    }

    /**
     * Order matters: the dispatcher goes in first, navigation and child views are built from the
     * attribute flags, colors are applied to those children, and the default handler is registered
     * last.
     */
    fun setupToolbar() {
        setOnMenuItemClickListener(menuClickListener)
        setupNavigation()
        initChildViews()
        refreshChildColors()
        // Handles up navigation, the bug-report capture and settings. It returns false for any
        // other id so the click is left to other handlers.
        addMenuListener(OnMenuItemClickListener { item ->
            when (item.itemId) {
                android.R.id.home -> findActivity().navigateBack()
                R.id.debugCaptureScreenAction -> {
                    findActivity().captureScreenshotAndReport(null, null)
                }
                R.id.settings -> FLPreferenceActivity.startWithDialog(context)
                else -> return@OnMenuItemClickListener false
            }
            true
        })
        // Internal builds offer the bug report (debugCaptureScreenAction) in each toolbar's menu.
        if (FlipboardManager.instance.hasInternalBuild()) addMenuItem(R.id.debugCaptureScreenAction, "Report a bug")
    }

    /**
     * The layout is inflated against this toolbar for its params but not attached; setCustomView
     * replaces any earlier custom view and adds it centered at full height.
     */
    fun setCustomTitleView(resId: Int) {
        val customTitle = LayoutInflater.from(context).inflate(resId, this, false)
        setCustomView(customTitle, centeredLayoutParams)
    }

    /**
     * Removes the like item completely and sends every remaining item to the overflow. For
     * example, share and comment icons shown as actions become overflow entries.
     */
    private fun clearMenuActions() {
        val menu: Menu = getMenu()
        menu.removeItem(likeMenuId)
        val count = menu.size()
        for (i in 0 until count) {
            val item = menu.getItem(i)
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
    }

    private fun updateDividerPaint() {
        dividerPaint.color = dividerColor
        invalidate()
    }

    /**
     * Inverted toolbars use the brand color for the divider, and all others use the toolbar
     * divider color.
     */
    private fun getDefaultDividerColor(): Int {
        return context.getColorCompat(if (isInverted) R.color.flip_brand_brand else R.color.toolbar_divider)
    }

    /**
     * Removes only the view tracked in customView; any other child stays.
     */
    private fun clearCustomView() {
        val customView = this.customView
        if (customView != null) {
            removeView(customView)
        }
        this.customView = null
    }

    private fun setCustomView(child: View, layoutParams: ViewGroup.LayoutParams) {
        clearCustomView()
        customView = child
        addView(child, layoutParams)
    }

    /**
     * Liked wins over every other case: a liked item is orange even on an inverted toolbar.
     * Otherwise the order is white when inverted, dark gray for dark icons, and black.
     */
    private fun resolveIconColor(liked: Boolean): Int {
        return if (liked) {
            context.getColorCompat(R.color.orange)
        } else if (isInverted) {
            Color.WHITE
        } else if (useDarkIcons) {
            context.getColorCompat(R.color.gray_dark)
        } else {
            Color.BLACK
        }
    }

    private val hasBusyView: Boolean
        get() = busyView != null

    /**
     * Each child is created only if its bit in showElements is set; children that are not created
     * stay null, and the methods that use them then do nothing.
     */
    private fun initChildViews() {
        val showFollowButton = (showElements and 2) == 2
        val showTitleText = (showElements and 1) == 1
        val showBusyView = (showElements and 4) == 4
        // The start content inset is reused as the busy view's top and bottom margin.
        val keyline = contentInsetStart
        if (showFollowButton) {
            // No follow button is created on the first launch, even when bit 2 is set.
            if (!FlipboardManager.instance.isFirstLaunch) {
                val followButton = FollowButton(findActivity())
                followButton.setInverted(isInverted)
                val lp = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.END or Gravity.CENTER_VERTICAL)
                lp.marginEnd = resources.getDimensionPixelSize(R.dimen.follow_button_margin_end)
                addView(followButton, lp)
                this.followButton = followButton
            }
        }
        if (showBusyView) {
            val busyView = FLBusyView(findActivity())
            // The spinner starts hidden. The progress id lets it be found with findViewById, and
            // getLoadingIndicator hands it out.
            busyView.visibility = GONE
            busyView.setId(R.id.progress)
            // The spinner is square, sized to the toolbar height or to 56dp before the first
            // layout.
            val lp = LayoutParams(busyViewSize, busyViewSize, Gravity.START or Gravity.CENTER_VERTICAL)
            lp.setMargins(0, keyline, 0, keyline)
            addView(busyView, lp)
            this.busyView = busyView
        }
        if (showTitleText) {
            val titleView = FLTextView(context)
            titleView.setTextColor(
                context.getColorCompat(
                    if (isInverted) R.color.text_light else R.color.text_standard
                )
            )
            titleView.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                resources.getDimension(R.dimen.toolbar_title_text_size)
            )
            // The title may wrap to two lines. Autosizing then shrinks it in 1px steps between the
            // minimum and the standard title size.
            titleView.setMaxLines(2)
            if (!isInEditMode) {
                titleView.typeface = FlipboardManager.instance.mediumTypeface
            }
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                titleView,
                resources.getDimensionPixelSize(R.dimen.toolbar_title_min_text_size),
                resources.getDimensionPixelSize(R.dimen.toolbar_title_text_size),
                1,
                TypedValue.COMPLEX_UNIT_PX
            )
            addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            this.titleView = titleView
            // Shows the title read from the attributes; setTitle does nothing before titleView
            // exists.
            setTitle(title)
        }
    }

    /**
     * Reapplies the inversion-dependent colors to the children that exist and resolves the divider
     * color marker.
     */
    private fun refreshChildColors() {
        followButton?.setInverted(isInverted)
        titleView?.let {
            it.setTextColor(
                context.getColorCompat(
                    if (isInverted) R.color.text_light else R.color.text_standard
                )
            )
        }
        if (dividerColor == -1) {
            dividerColor = getDefaultDividerColor()
        }
        if (dividerEnabled) {
            updateDividerPaint()
        }
    }

    /**
     * Configures the "up" arrow and the "Read more on Flipboard" link.
     *
     * @param enabled       whether to turn on "up" arrow
     * @param showFlipboard whether to show the "Read more on Flipboard" link
     */
    fun configureNavigation(enabled: Boolean, showFlipboard: Boolean, partnerId: String?) {
        // setupNavigation rebuilds the up arrow. With showFlipboard true it also replaces any
        // custom view with the "read more" view and demotes the menu items.
        isNavigationEnabled = enabled
        showFlipboardLogo = showFlipboard
        this.partnerId = partnerId
        setupNavigation()
    }

    /**
     * Does nothing if the menu has no item with this id.
     */
    fun setMenuItemTitle(menuId: Int, title: String) {
        val item: MenuItem = getMenu().findItem(menuId) ?: return
        item.setTitle(title)
    }

    /**Show or hide an item in the menu. If visible, it also applies tint color.*/
    fun setMenuItemVisible(menuId: Int, visible: Boolean) {
        val item: MenuItem = getMenu().findItem(menuId) ?: return
        if (item.isVisible != visible) {
            item.isVisible = visible
            if (visible && (item.itemId != likeMenuId || !item.isChecked)) {
                val icon: Drawable? = item.icon
                if (icon != null) {
                    val iconColor: Int
                    if (isInverted) {
                        iconColor = Color.WHITE
                    } else if (useDarkIcons) {
                        iconColor = context.getColorCompat(R.color.gray_dark)
                    } else {
                        iconColor = Color.BLACK
                    }
                    ColorUtils.tintDrawable(icon, iconColor)
                    item.icon = icon
                }
            }
        }
    }

    /**Show/hide an item in the menu and set how it is shown in the action bar.*/
    fun setMenuItemVisibility(menuId: Int, visible: Boolean, howDisplay: Int) {
        val item: MenuItem? = getMenu().findItem(menuId)
        if (item != null) {
            item.setShowAsAction(howDisplay)
        }
        setMenuItemVisible(menuId, visible)
    }

    /**
     * Does nothing when no follow button was created (bit 2 off or first launch); otherwise it
     * binds the section and makes the button visible.
     */
    fun bindFollowButton(section: Section, navFrom: String) {
        followButton?.let {
            it.setSection(section)
            it.setFeedId(section.remoteId)
            it.from = navFrom
            it.visibility = VISIBLE
        }
    }

    /**
     * Pins the reader-mode item to the bar and enables it, if the current menu has that item.
     */
    fun enableReaderModeItem() {
        val readerModeItem: MenuItem? = menu.findItem(readerModeMenuId)
        if (readerModeItem != null) {
            readerModeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            readerModeItem.isEnabled = true
        }
    }

    /**
     * Uses the same color order as resolveIconColor for an item that is not liked, skips a checked
     * like item, and also tints the overflow icon. Each icon is set back on its item after
     * tinting.
     */
    fun tintMenuIcons() {
        val iconColor: Int
        if (isInverted) {
            iconColor = Color.WHITE
        } else if (useDarkIcons) {
            iconColor = context.getColorCompat(R.color.gray_dark)
        } else {
            iconColor = Color.BLACK
        }
        val menu = menu
        val count = menu.size()
        for (i in 0 until count) {
            val item = menu.getItem(i)
            if (item.itemId != likeMenuId || !item.isChecked) {
                val icon = item.icon
                if (icon != null) {
                    ColorUtils.tintDrawable(icon, iconColor)
                    item.icon = icon
                }
            }
        }
        overflowIcon?.let {
            ColorUtils.tintDrawable(it, iconColor)
            setOverflowIcon(it)
        }
    }

    /**
     * mutate gives this drawable its own state, so the tint does not spread to other users of the
     * same resource. The !! throws if the resource cannot be loaded.
     */
    fun getLikeIcon(configService: ConfigService, userLiked: Boolean): Drawable {
        val iconColor = resolveIconColor(userLiked)
        val iconRes = FlipUtil.getLikeIconRes(configService, userLiked)
        val icon = ResourcesCompat.getDrawable(resources, iconRes, null)!!.mutate()
        ColorUtils.tintDrawable(icon, iconColor)
        return icon
    }

    /**Like: set visible/checked icon and bind so it changes as necessary without
     * having to refresh the menu. Share: set drawable and title.*/
    fun setupSectionMenu(section: Section, feedItem: FeedItem, detailMode: Boolean, enableCommentButton: Boolean, usageItem: FeedItem,
                         navFrom: String, hasTuningOptions: Boolean) {
        // All labels and icons below come from the config service registered under this key.
        val configService = FlipboardManager.instance.getConfigService("flipboard")
        val commentaryObserver = CommentaryObserver(this, configService)
        val signedIn = FlipboardManager.instance.user.isSignedIn
        // Share and like need both a signed-in user and detail mode; the other items have their
        // own checks below.
        val addSocialButtons = signedIn && detailMode
        val menu = menu
        // The section menu listener from an earlier call is replaced; the new listener goes to the
        // front, so it handles these ids first.
        menu.clear()
        // A fresh copy of the full item set is inflated each time, and each branch below removes
        // what does not apply to this item.
        findActivity().menuInflater.inflate(R.menu.section_feeditem, menu)
        if (addSocialButtons && usageItem.canShare(configService)) {
            val shareItem = menu.findItem(shareMenuId)
            shareItem.title = StringFormatter.format(configService.singularShareItemString())
            // Share gets a config-specific singular label and icon.
            shareItem.setIcon(FlipUtil.getShareIconRes(configService))
        } else {
            menu.removeItem(shareMenuId)
        }
        //Handle share messenger button
        if (!usageItem.canShareLink) {
            menu.removeItem(shareLinkMenuId)
        } else {
            // When messenger sharing is on, the share-link item gets the messenger icon, and the
            // handler below sends the link there instead of opening the share sheet.
            if (FacebookMessengerProxy.isMessengerShareEnabled) {
                val shareLinkItem = menu.findItem(shareLinkMenuId)
                shareLinkItem?.setIcon(R.drawable.ic_messenger_white)
            }
        }
        // May be null, in which case the like item is removed and the like handler does nothing.
        val likeItem = feedItem.itemForFlipboardLike
        val isGuestMode = FlipboardManager.instance.user.isNotLoggedIn()
        // The like observer of an earlier call is replaced, and taken off its item.
        likeAttachObserver?.let { removeOnAttachStateChangeListener(it); it.onViewDetachedFromWindow(this) }
        likeAttachObserver = null
        // Like also needs a like target and a user who is not in guest mode.
        if (addSocialButtons && likeItem != null && !isGuestMode) {
            val userLiked = likeItem.isLiked()
            val likeMenuItem = menu.findItem(likeMenuId)
                .setTitle(StringFormatter.format(ShareTextFormatter.likeActionButtonLabel(findActivity(), configService)))
                .setIcon(getLikeIcon(configService, userLiked))
            // The checked state tells tintMenuIcons and setMenuItemVisible to leave this orange or
            // liked icon alone.
            likeMenuItem.isChecked = userLiked
            //Add attach listener AttachStateObserver
            likeAttachObserver = AttachStateObserver(likeItem, commentaryObserver).also { addOnAttachStateChangeListener(it) }
        } else {
            menu.removeItem(likeMenuId)
        }
        // The comment item needs the primary item to allow replies and the caller to ask for the
        // button.
        if (feedItem.primaryItem.canReply && enableCommentButton) {
            val commentIcon = FlipUtil.getServiceIconRes(configService)
            menu.findItem(commentMenuId).setIcon(commentIcon)
        } else {
            menu.removeItem(commentMenuId)
        }
        if (ReaderFeatures.isReaderAvailable()) {
            menu.findItem(readerModeMenuId).setIcon(R.drawable.ic_reader_mode_white_24)
        } else {
            menu.removeItem(readerModeMenuId)
        }
        // The flip item reuses the generic share label.
        if (usageItem.canShareLink) {
            val flipItem = menu.findItem(flipMenuId)
            flipItem.title = StringFormatter.format(resources.getString(R.string.action_share))
        } else {
            menu.removeItem(flipMenuId)
        }
        // The send item saves the item's image, so it is kept only when saving is allowed.
        if (!usageItem.allowedToSaveImage()) {
            menu.removeItem(sendMenuId)
        }
        // The link is the first URL, or the source URL when urls is null or empty; if that is null
        // or blank, copy-link goes.
        if ((usageItem.urls?.firstOrNull() ?: usageItem.sourceURL).isNullOrBlank()) {
            menu.removeItem(copyLinkMenuId)
        }
        // Only show mark as unread when canRead & canUnread flags are set and the item is read
        if (!usageItem.canRead || !usageItem.canUnread || !usageItem.isRead) {
            menu.removeItem(markUnreadMenuId)
        }
        if (!hasTuningOptions) {
            menu.removeItem(tuningMenuId)
        }
        // Reads as !hasTuningOptions || (!canMute && !(topic locale && special view)). For
        // example, with tuning options, canMute false, a topic locale and a special view, mute
        // stays.
        if (!hasTuningOptions || !usageItem.canMute && !(FlipboardManager.instance.isTopicLocale && section.isSpecialView)) {
            menu.removeItem(muteMenuId)
        }
        // May inflate the debug item into this same menu after the pruning; inflateMenu then tints
        // that menu.
        setupAdDebugMenu(section)
        sectionMenuListener?.let { menuListeners.remove(it) }
        // Every id handled below returns true, including like when likeItem is null; any other id
        // returns false.
        addMenuListener(OnMenuItemClickListener { item ->
            if (item.itemId == shareMenuId) {
                SocialActions.shareWithLoginCheck(findActivity(), section, usageItem, navFrom)
            } else if (item.itemId == shareLinkMenuId) {
                if (FacebookMessengerProxy.isMessengerShareEnabled) {
                    FacebookMessengerProxy.shareToMessenger(section, usageItem)
                } else {
                    SocialActions.showShareSheet(findActivity(), usageItem, section, navFrom)
                }
            } else if (item.itemId == likeMenuId) {
                likeItem?.let {
                    SocialActions.likeOrUnlikeItem(findActivity(), section, usageItem, likeItem, navFrom)
                }
            } else if (item.itemId == commentMenuId) {
                SocialActions.openComments(feedItem, section, findActivity(), "detail_button", false)
            } else if (item.itemId == flipMenuId) {
                // Falls back to the topic link; the flip UI gets a null title when neither link
                // exists.
                var feedSectionLink = usageItem.getAuthorSectionLink()
                if (feedSectionLink == null) {
                    feedSectionLink = usageItem.getTopicSectionLink()
                }
                val detailNav = if (detailMode) "detail" else "social_card"
                SocialActions.showFlipUi(findActivity(), findActivity().contentView, section, usageItem,
                    detailNav,
                    feedSectionLink?.title)
            } else if (item.itemId == readerModeMenuId) {
                // The tap is recorded even when no web detail view is bound.
                setReaderModeTappedAtleastOnce(true)
                webDetailView?.let { webDetailView ->
                    webDetailView.toggleReaderMode()
                    UsageLogger.buildItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.tap_action, section, feedItem, feedItem.service).set(UsageEvent.CommonEventData.nav_from, navFrom).set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.reader_mode).submit()
                }
            } else if (item.itemId == sendMenuId) {
                ImageSaver.saveImageWithPermission(findActivity(), usageItem, section)
            } else if (item.itemId == copyLinkMenuId) {
                SocialActions.openInBrowser(findActivity(), usageItem)
                UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, usageItem, usageItem.service).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()
            } else if (item.itemId == muteMenuId) {
                val reasonText = FeedItemActions.getReasonText(findActivity(), usageItem, section, navFrom)
                FeedItemActions.showShowLessDialog(findActivity(), usageItem, section, reasonText, navFrom)
            } else if (item.itemId == tuningMenuId) {
                FeedItemActions.showReportMenu(findActivity(), usageItem, section, navFrom)
            } else if (item.itemId == markUnreadMenuId) {
                // The local flag is cleared before the server call; both callbacks only log, so a
                // failed call leaves the item marked unread on the device.
                usageItem.isRead = false
                val callback: DataCallback<Map<String, Any>> = object : DataCallback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>) {
                        val log = FlipLog.main
                        if (log.isEnabled) {
                            Log.i(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                "successfully mark unread item: " + usageItem.id)
                        }
                    }

                    override fun onFailure(message: String?) {
                        val log = FlipLog.main
                        if (log.isEnabled) {
                            Log.w(if (log == FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name,
                                "failed to mark unread item: " + usageItem.id)
                        }
                    }
                }
                FlipboardManager.instance.accountStore.markItemsUnread(
                        FlipboardManager.instance.user, section.remoteId, listOf(usageItem),
                        callback)
            } else {
                return@OnMenuItemClickListener false
            }
            true
        }.also { sectionMenuListener = it })
        // Tinting runs after all removals and the possible debug inflate, so it covers the final
        // item set.
        tintMenuIcons()

        //Don't show Like/Comment button when Flipboard branding is on, show "Read More.."
        if (showFlipboardLogo) {
            clearMenuActions()
        }
    }

    /**
     * Replaces the menu with the web-detail items. With no section argument, setupAdDebugMenu
     * finds no ad unit and adds nothing.
     */
    fun setupWebDetailMenu(webDetailView: DetailView, section: Section?, navFrom: String) {
        val menu = menu
        menu.clear()
        // Inflates into the menu that was just cleared above.
        findActivity().menuInflater.inflate(R.menu.section_web_detail_items, getMenu())
        setupAdDebugMenu()
        addMenuListener(OnMenuItemClickListener { item ->
            if (item.itemId == flipMenuId) {
                UsageLogger.buildMagazineTapEvent(section?.feedType, navFrom).submit()
                SocialActions.openShareActivity(findActivity(), webDetailView.getCurrentUrl(), section, navFrom)
                true
            } else if (item.itemId == shareLinkMenuId) {
                // A blank FeedItem that carries only the page's current URL, so the share sheet
                // can share the page with no section.
                val feedItem = FeedItem()
                feedItem.sourceURL = webDetailView.getCurrentUrl()
                SocialActions.showShareSheet(findActivity(), feedItem, null, navFrom)
                true
            } else {
                false
            }
        })
        tintMenuIcons()
    }

    fun hideCommunityLabel() {
        communityLabel?.visibility = GONE
    }

    /**
     * The join button is created and added once; later calls only make it visible again.
     */
    fun showCommunityLabel(section: Section, navFrom: String) {
        if (communityLabel == null) {
            communityLabel = CommunityJoinButton(findActivity(), section, navFrom).joinButton
            val layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                (if (FlipboardManager.instance.isPhone) Gravity.END else Gravity.START) or Gravity.CENTER_VERTICAL)
            addView(communityLabel, layoutParams)
        }
        communityLabel?.visibility = VISIBLE
    }

    /**
     * The up arrow is white on inverted toolbars and black otherwise; the dark-icon option does
     * not apply here.
     */
    private fun setupNavigation() {
        if (isNavigationEnabled) {
            val drawable = context.getDrawableCompat(R.drawable.ic_arrow_back)
            ColorUtils.tintDrawable(drawable, if (isInverted) Color.WHITE else Color.BLACK)
            navigationIcon = drawable
            setNavigationContentDescription(R.string.navigate_home)
            setNavigationOnClickListener { findActivity().navigateBack() }
        } else {
            navigationIcon = null
        }
        if (showFlipboardLogo) {
            val logoView = LayoutInflater.from(context).inflate(R.layout.read_more_on_flipboard, this, false)
            val readMoreOnFlipboard: TextView = logoView.findViewById<FLTextView>(R.id.toolbar_up_text)
            readMoreOnFlipboard.text = FeedTextFormatter.buildReadMoreText(context)
            readMoreOnFlipboard.setTextColor(if (isInverted) Color.WHITE else Color.BLACK)
            logoView.setOnClickListener {
                // When isBoxerApp is true, the briefing screen opens and this activity finishes;
                // otherwise the home intent replaces this activity.
                if (FlipboardManager.instance.isBoxerApp) {
                    BriefingLauncher.openBriefing(context, "single_item_back", "briefing_plus_read_more_on_flipboard")
                    findActivity().overridePendingTransition(R.anim.action_default_in, R.anim.action_default_out)
                    findActivity().finish()
                } else {
                    val intent = findActivity().createHomeIntent("single_item_back")
                    intent.putExtra("usage_partner_id", partnerId)
                    findActivity().startActivityAndFinish(intent)
                }
            }
            // Replaces any earlier custom view, such as one from setCustomTitleView, and demotes
            // the menu items.
            setCustomView(logoView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
            clearMenuActions()
        } else {
            // Clears only the Toolbar logo; a custom view added earlier stays.
            logo = null
        }
    }

    /**
     * The divider is drawn after the children, so it lies on top of them. The scroll offsets keep
     * it at the visible bottom edge. For height 168, paddingBottom 0, width 1080 and margin 16,
     * the rect runs from 16 to 1064 horizontally and from 167 to 168 vertically.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (dividerEnabled) {
            val bottom = scrollY + height - paddingBottom
            val top = bottom - dividerHeight
            val left = scrollX + dividerMargin
            val right = width + scrollX - dividerMargin
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), top.toFloat() + dividerHeight, dividerPaint)
        }
    }

    /**
     * The title is shown by titleView and no subtitle is supported, so this and the subtitle
     * overrides below ignore their input.
     */
    override fun setTitleTextAppearance(context: Context, resId: Int) {
        //Do nothing
    }

    override fun setSubtitleTextAppearance(context: Context, resId: Int) {
        //Do nothing
    }

    /**
     * Always null, matching the ignored setSubtitle calls.
     */
    override fun getSubtitle(): CharSequence? {
        return null
    }

    override fun setSubtitle(subtitle: CharSequence) {
        //Do nothing
    }

    override fun setSubtitle(resId: Int) {
        //Do nothing
    }

    override fun setSubtitleTextColor(color: Int) {
        //Do nothing
    }

    override fun setOnMenuItemClickListener(listener: OnMenuItemClickListener) {
        // Only the dispatcher is installed; other listeners go through addMenuListener
        if (listener === menuClickListener) {
            super.setOnMenuItemClickListener(listener)
        }
    }

    /**
     * Inserting at index 0 puts newer handlers ahead: after setupToolbar and one setupSectionMenu
     * call, the list is [section handler, default handler].
     */
    fun addMenuListener(menuListener: OnMenuItemClickListener) {
        menuListeners.add(0, menuListener)
    }

    /**
     * Null when no title view was created (bit 1 off).
     */
    override fun getTitle() = titleView?.text

    override fun setTitle(titleId: Int) {
        setTitle(resources.getString(titleId))
    }

    /**
     * Does nothing without a title view, so the toolbar shows no text.
     */
    override fun setTitle(title: CharSequence?) {
        titleView?.text = title
    }

    /**
     * Turns off the autosizing set up in initChildViews, leaving the current text size as it is.
     */
    fun resetTitleAutoSize() {
        titleView?.let {
            TextViewCompat.setAutoSizeTextTypeWithDefaults(it, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
        }
    }

    /**
     * Puts a back button named after the author or section at the first child slot. The button and
     * the navigation icon both relaunch the origin section and finish this activity.
     */
    fun addOriginButton(originSection: Section, from: String, authorName: String?) {
        val originId = if (isInverted) R.layout.origin_button_style_overlay else R.layout.origin_button
        val originButton = findActivity().layoutInflater.inflate(originId, this, false) as Button
        originButton.maxLines = 1
        // The button text shrinks between 11sp and 14sp so the name fits on a single line.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(originButton, 11, 14, 1, TypedValue.COMPLEX_UNIT_SP)
        originButton.text = authorName ?: originSection.displayTitle
        originButton.setPadding(originButton.paddingLeft, 0, originButton.paddingRight, 0)
        addView(originButton, 0, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.START or Gravity.CENTER_VERTICAL))
        val onClickListener = View.OnClickListener {
            SectionLauncher.fromSection(originSection).startActivityForSection(context, from) { intent ->
                intent.putExtra("launched_by_flipboard_activity", false)
            }
            findActivity().overridePendingTransition(R.anim.out_left, R.anim.out_right)
            findActivity().finish()
        }
        originButton.setOnClickListener(onClickListener)
        setNavigationOnClickListener(onClickListener)
        // The busy view is removed, so getLoadingIndicator throws from then on.
        if (hasBusyView) {
            removeView(busyView)
            busyView = null
        }
    }

    @Suppress("unused")
    fun addMenuItem(itemId: Int, title: CharSequence): MenuItem {
        return menu.add(0, itemId, 0, title)
    }

    /**
     * Falls back to the custom view (for example the "read more" view) when there is no title
     * view.
     */
    fun getTitleView(): View? {
        return titleView ?: customView
    }

    /**
     * Throws unless bit 4 of showElements created the spinner and addOriginButton has not removed
     * it.
     */
    fun getLoadingIndicator(): FLBusyView? {
        if (!hasBusyView) {
            throw RuntimeException("No FLBusyView in this FLToolbar")
        }
        return busyView
    }

    fun setFollowButtonVisibility(visibility: Int) {
        followButton?.visibility = visibility
    }

    /**
     * Finds the view carrying the reader-mode item's id among this toolbar's views; null when
     * there is none.
     */
    fun getReaderModeIconView(): View? {
        return findViewById(R.id.reader_mode)
    }

    fun setReaderModeTappedAtleastOnce(isTapped: Boolean) {
        isReaderModeTapped = isTapped
    }

    fun isReaderModeTapped(): Boolean {
        return isReaderModeTapped
    }

    /**
     * Also pins and enables the reader-mode item, if the current menu has one.
     */
    fun setWebDetailView(detailView: DetailView) {
        enableReaderModeItem()
        this.webDetailView = detailView
    }

    /**
     * Every inflate is followed by tinting the whole menu, so newly added icons match the toolbar.
     */
    override fun inflateMenu(resId: Int) {
        super.inflateMenu(resId)
        tintMenuIcons()
    }

    /**Adds the ad debug menu item when the section has a DFP ad unit and the debug preference is on.*/
    fun setupAdDebugMenu(section: Section? = null) {
        val metaDfpId = section?.meta?.adHints?.let { NativeAdHelper.findDfpAdUnit(it) }?.unit_id

        if (metaDfpId != null && AppPreferences.settingsPreferences
                .getBoolean("pref_key_enable_dfp_debug_menu_in_toolbar", false)) {
            inflateMenu(R.menu.debug)
            addMenuListener(OnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.action_reset_dfp -> {
                        MobileAds.initialize(findActivity())
                        MobileAds.openDebugMenu(findActivity(), metaDfpId)
                        true
                    }
                    else -> false
                }
            })
        }
    }

    companion object {
        /**
         * One shared params instance, used by setCustomTitleView: wrap width, full height,
         * centered.
         */
        private val centeredLayoutParams: LayoutParams =
            LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER)
        val likeMenuId = R.id.action_like
        val commentMenuId = R.id.action_comment
        val shareMenuId = R.id.action_share
        val shareLinkMenuId = R.id.action_share_link
        val flipMenuId = R.id.action_flip
        val readerModeMenuId = R.id.reader_mode
        @JvmField
        val sendMenuId = R.id.action_send
        val copyLinkMenuId = R.id.copy_link
        val muteMenuId = R.id.action_like_mute
        val tuningMenuId = R.id.action_tuning
        val markUnreadMenuId = R.id.mark_unread
        /**
         * Divider thickness in pixels.
         */
        private const val dividerHeight = 1

        /**
         * Runs before the instance exists, so it reads the attributes on its own. Dark icons win
         * over inverted, and only the XML attribute counts here, while readAttributes also honours
         * the theme's inverted_toolbar flag.
         */
        private fun getThemedContext(context: Context, attrs: AttributeSet, defStyleAttr: Int): Context {
            val a = context.obtainStyledAttributes(attrs, R.styleable.FLToolbar, defStyleAttr, 0)
            val lightTheme = a.getBoolean(R.styleable.FLToolbar_fl__invertedToolbar, false)
            val darkIcons = a.getBoolean(R.styleable.FLToolbar_fl__darkIcons, false)
            a.recycle()
            val restyle: Int
            if (darkIcons) {
                restyle = R.style.toolbar_dark_icons
            } else if (lightTheme) {
                restyle = R.style.toolbar_inverted
            } else {
                restyle = R.style.toolbar_default
            }
            return ContextThemeWrapper(context, restyle)
        }
    }
}
