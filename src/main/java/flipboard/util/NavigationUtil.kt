package flipboard.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import flipboard.activities.FirstLaunchCoverActivity
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.toValidItem

/**
 * Builds the intents that open the app's screens.
 */
object NavigationUtil {
    /** The first run's first screen, its cover. */
    @JvmStatic
    fun createFirstLaunchIntent(context: Context) = Intent(context, FirstLaunchCoverActivity::class.java)

    /** Opens [url] in the in-app browser, the item screen titled [title]; nothing opens without a URL. */
    @JvmStatic
    fun openInAppBrowser(context: Context, title: String, url: String?, navFrom: String) {
        url ?: return
        val intent = createDetailIntent(context, null, navFrom, false, null)
            .putExtra("detail_open_url", url)
            .putExtra("detail_title", title)
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    /**
     * The intent of the item screen that shows the item [itemId] of the section [sectionId], with
     * the ids, where it was opened from and whether the screen animates in reverse as extras.
     */
    @JvmStatic
    fun createItemIntent(context: Context, itemId: String?, sectionId: String?, reverseAnimated: Boolean, navFrom: String?): Intent {
        return Intent(context, flipboard.activities.DetailActivity::class.java)
            .putExtra("sid", sectionId)
            .putExtra("extra_current_item", itemId)
            .putExtra("extra_reverse_animated", reverseAnimated)
            .putExtra("flipboard_nav_from", navFrom)
    }

    /** An item opens sliding in from the start side when the screen reads right to left. */
    @JvmStatic
    fun shouldAnimateReverse(context: Context, item: flipboard.model.FeedItem): Boolean =
        context.resources.configuration.layoutDirection == android.view.View.LAYOUT_DIRECTION_RTL

    /** Opens the item screen of [intent] for a result with [options]; the crash report notes the item and section. */
    @JvmStatic
    fun startItemActivityWithOptions(activity: android.app.Activity, item: flipboard.model.FeedItem, section: flipboard.service.Section,
                                     intent: Intent, requestCode: Int, options: android.os.Bundle?) {
        noteOpenedItem(item, section)
        activity.startActivityForResult(intent, requestCode, options)
    }

    /** Opens the item screen of [intent] for a result; the crash report notes the item and section. */
    @JvmStatic
    fun startItemActivityForResult(activity: android.app.Activity, item: flipboard.model.FeedItem, section: flipboard.service.Section,
                                   intent: Intent, requestCode: Int) {
        noteOpenedItem(item, section)
        activity.startActivityForResult(intent, requestCode)
    }

    private fun noteOpenedItem(item: flipboard.model.FeedItem, section: flipboard.service.Section) {
        val crashInfo = flipboard.service.FlipboardManager.instance.crashInfo
        crashInfo.lastSectionId = section.remoteId
        crashInfo.lastItemId = item.id
        crashInfo.lastItemSourceUrl = item.sourceURL
    }

    /** Lists the contributors of the magazine [remoteId] in its section sheet, with the invite action. */
    @JvmStatic
    fun showMagazineContributors(context: Context, remoteId: String, navFrom: String) {
        val activity = context as? flipboard.activities.FlipboardActivity ?: return
        val section = flipboard.service.FlipboardManager.instance.user.findSectionByRemoteId(remoteId) ?: return
        flipboard.gui.section.FastSectionSwitcher(activity, section, navFrom = navFrom).show()
    }

    /** Opens the settings of the magazine [remoteId], where its owner manages who contributes. */
    @JvmStatic
    fun openContributorSettings(activity: flipboard.activities.FlipboardActivity, remoteId: String, navFrom: String) {
        val user = flipboard.service.FlipboardManager.instance.user
        val section = user.findSectionByRemoteId(remoteId) ?: return
        val magazine = user.findMagazineByRemoteId(remoteId) ?: return
        flipboard.gui.board.BoardMagazineActions.showMagazineSettingsMenu(activity, section, magazine,
            flipboard.toolbox.usage.UsageEvent.MethodEventData.overflow_menu, navFrom)
    }

    /** Opens the notifications over [context]'s screen. */
    @JvmStatic
    fun openNotifications(context: Context, navFrom: String) {
        val activity = context as? androidx.fragment.app.FragmentActivity ?: return
        flipboard.home.NotificationsFragment().show(activity, "notifications")
    }

    /** Opens the items the user [uid] liked: the signed-in user's own likes, or another user's. */
    @JvmStatic
    fun openLikes(context: Context, uid: String, navFrom: String) {
        val sectionId = if (uid == flipboard.service.FlipboardManager.instance.user.uid) "auth/flipboard/curator%2Flikes" else "flipboard/curator%2Flikes%2F$uid"
        flipboard.gui.section.SectionLauncher.fromSectionId(sectionId).openSection(context, navFrom)
    }

    /** Opens [magazine] as a section. */
    @JvmStatic
    fun openMagazine(context: Context, magazine: flipboard.model.Magazine, navFrom: String) {
        flipboard.gui.section.SectionLauncher.fromSectionId(magazine.remoteid, magazine.title, magazine.description, "flipboard", magazine.image?.largestAvailableUrl)
            .openSection(context, navFrom)
    }

    /** Opens explore, where the user [uid] can look for people to follow. */
    @JvmStatic
    fun openFindFriends(context: Context, uid: String, navFrom: String) {
        if (uid != flipboard.service.FlipboardManager.instance.user.uid) return
        context.startActivity(flipboard.gui.board.HomeCarouselActivity.createIntent(context, navFrom, flipboard.gui.board.HomeCarouselActivity.Action.ExploreTarget()))
    }

    /** Opens the profile of the user [uid], where their accounts and what they follow are listed. */
    @JvmStatic
    fun openUserAccounts(context: Context, uid: String, navFrom: String) {
        flipboard.gui.section.SectionLauncher.fromSectionId(UserLinkBuilder.buildUserPath(uid)).openSection(context, navFrom)
    }

    /**
     * Opens a single item outside any section: a video plays in the player chosen for its URL, any
     * other item opens its source in a browser tab.
     */
    @JvmStatic
    fun openItem(activity: FlipboardActivity, item: FeedItem, navFrom: String) {
        if (item.isVideo()) {
            VideoLauncher.playVideoItem(activity, null, null, null, item, navFrom, false)
        } else {
            openInAppBrowser(activity, item.title ?: "", item.sourceURL, navFrom)
        }
    }

    /** Opens the app's own login screen, as opened from [navFrom]. */
    @JvmStatic
    fun openFlipboardLogin(context: Context, navFrom: String?) {
        context.startActivity(flipboard.activities.AccountLoginActivity.createIntent(context, true, false, navFrom))
    }

    /**
     * Opens [item] of [section] on its own page, as opened from [navFrom]; nothing opens without
     * an item or a section, or from a screen that is not the app's.
     */
    @JvmStatic
    @Suppress("UNUSED_PARAMETER")
    fun openItemPage(
        context: Context,
        section: flipboard.service.Section?,
        item: flipboard.model.FeedItem?,
        navFrom: String,
        launchedByFlipboard: Boolean,
        isNotification: Boolean,
        referrerName: String?
    ) {
        val activity = context as? flipboard.activities.FlipboardActivity ?: return
        val validItem = item?.toValidItem() ?: return
        section ?: return
        flipboard.gui.section.SectionItemNavigator.dispatchItem(validItem, section, 0, null, activity, launchedByFlipboard, null, navFrom, false)
    }

    /** Opens the profile section [profileSection]; nothing opens without one. */
    @JvmStatic
    fun openProfile(context: Context, profileSection: flipboard.service.Section?, navFrom: String) {
        profileSection ?: return
        flipboard.gui.section.SectionLauncher.fromSection(profileSection).openSection(context, navFrom)
    }

    /** Opens [url] over the app, titled [title] when one is given; nothing opens without a URL. */
    @JvmStatic
    fun openUrl(context: Context, title: String?, url: String?, navFrom: String) =
        openInAppBrowser(context, title.orEmpty(), url, navFrom)

    /** Opens the help and support page over the app. */
    @JvmStatic
    fun openSupport(context: Context, navFrom: String) =
        openInAppBrowser(context, context.getString(flipboard.app.R.string.help), flipboard.service.ConfigLoader.getConfig().accountHelpURLString, navFrom)

    /**
     * Opens the magazines of the profile [profileSection]: the signed-in user's own profile page,
     * whose first board lists them, or another user's profile section.
     */
    @JvmStatic
    fun openMagazines(context: Context, profileSection: flipboard.service.Section?, navFrom: String) {
        val user = flipboard.service.FlipboardManager.instance.user
        if (profileSection == null || profileSection.userId == user.uid) {
            context.startActivity(flipboard.gui.board.HomeCarouselActivity.createIntent(context, navFrom, flipboard.gui.board.HomeCarouselActivity.Action.ProfileTarget()))
        } else {
            openProfile(context, profileSection, navFrom)
        }
    }

    /**
     * Opens the favorites of the user [uid]: the signed-in user's own favorites carousel, or the
     * profile of another user, where theirs are shown; nothing opens without a user.
     */
    @JvmStatic
    fun openFavorites(context: Context, uid: String?, navFrom: String) {
        uid ?: return
        if (uid == flipboard.service.FlipboardManager.instance.user.uid) {
            context.startActivity(flipboard.gui.board.HomeCarouselActivity.createIntent(context, navFrom, flipboard.gui.board.HomeCarouselActivity.Action.DefaultTarget()))
        } else {
            openUserAccounts(context, uid, navFrom)
        }
    }
    /** The home carousel's intent, over [context] even when it is not a screen. */
    private fun homeIntent(context: Context, navFrom: String, action: flipboard.gui.board.HomeCarouselActivity.Action? = null): Intent =
        flipboard.gui.board.HomeCarouselActivity.createIntent(context, navFrom, action).apply {
            if (context !is android.app.Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

    /** Opens the app's first screen: the first run's cover until it is done, else the home. */
    @JvmStatic
    fun openDefaultScreen(activity: android.app.Activity, navFrom: String) {
        val manager = flipboard.service.FlipboardManager.instance
        activity.startActivity(if (manager.isFirstLaunch) createFirstLaunchIntent(activity) else homeIntent(activity, navFrom))
    }

    /** Opens the home feed. */
    @JvmStatic
    fun openHomeFeed(context: Context, navFrom: String) = context.startActivity(homeIntent(context, navFrom))

    /** Opens the table of contents: the tablet's own screen on a tablet, the home on a phone. */
    @JvmStatic
    fun openToc(activity: android.app.Activity, navFrom: String) {
        if (flipboard.service.FlipboardManager.instance.isPhone) {
            activity.startActivity(homeIntent(activity, navFrom))
        } else {
            activity.startActivity(flipboard.home.TabletTocActivity.createIntent(activity))
        }
    }

    /** Opens the content guide (explore). */
    @JvmStatic
    fun openContentGuide(activity: android.app.Activity, navFrom: String) =
        activity.startActivity(homeIntent(activity, navFrom, flipboard.gui.board.HomeCarouselActivity.Action.ContentGuideAction()))

    /** Opens the signed-in user's own profile. */
    @JvmStatic
    fun openProfile(context: Context, navFrom: String) =
        openUserAccounts(context, flipboard.service.FlipboardManager.instance.user.uid, navFrom)

    /** Authorizes the service token of [uri] over [context]'s screen, or on a screen of its own from a link's handler. */
    @JvmStatic
    fun openAuthorization(context: Context, uri: Uri, navFrom: String) {
        val activity = context as? androidx.fragment.app.FragmentActivity
            ?: return context.startActivity(flipboard.activities.GenericFragmentActivity.createIntent(context, null,
                flipboard.activities.GenericFragmentActivity.FRAGMENT_AUTHORIZE, navFrom).setData(uri))
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, flipboard.activities.AuthorizeFragment.createWithUri(uri), "authorize")
            .commitAllowingStateLoss()
    }

    /** Opens the account page [url] of [service] (titled by its name when one is given). */
    @JvmStatic
    fun openAccount(context: Context, service: flipboard.model.ConfigService?, url: String?, navFrom: String) =
        openInAppBrowser(context, service?.name ?: "", url, navFrom)

    /** Opens the sign-up (account creation) screen. */
    @JvmStatic
    fun openSignUp(context: Context, navFrom: String) {
        context.startActivity(flipboard.activities.AccountLoginActivity.createIntent(context, false, false, navFrom))
    }

    /**
     * The intent that shows [item] of [section] on its page (its ids, where it was opened from and
     * whether it animates in reverse as extras); callers may add a URL to open instead.
     */
    @JvmStatic
    fun createDetailIntent(context: Context, item: FeedItem?, navFrom: String?, reverseAnimated: Boolean, section: flipboard.service.Section?): Intent =
        createItemIntent(context, item?.id, section?.remoteId, reverseAnimated, navFrom)

    /** Opens the click-through [url] of [ad] over the app, titled by the [section] it showed in. */
    @JvmStatic
    fun openUrl(context: Context, url: String?, ad: flipboard.model.Ad?, section: flipboard.service.Section?) =
        openInAppBrowser(context, section?.title ?: "", url, "advertisement")
}
