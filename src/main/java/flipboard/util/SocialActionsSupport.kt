package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import androidx.fragment.app.DialogFragment
import app.usage.UsageLogger
import app.util.observeOnMainThread
import com.flipboard.bottomsheet.BaseViewTransformer
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.IdNamePair
import flipboard.activities.LoginResult
import flipboard.gui.MagazineShareSheet
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.BaseDialogFragment
import flipboard.gui.section.SectionLauncher
import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.model.NglFeedConfig
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.Account
import flipboard.service.FlapServiceClient
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceResultObserver
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.schedulers.Schedulers

// What the social actions need of the dialogs, the bottom sheet, the session and the API client,
// built on the members those classes have.

/**
 * Reports the dialog's positive button and its list items to a plain click [listener]: the button
 * as [DialogInterface.BUTTON_POSITIVE], an item by its index.
 */
fun BaseDialogFragment.setListener(listener: DialogInterface.OnClickListener) {
    setListener(object : ActionDialogFragment() {
        override fun onPositive(dialog: DialogFragment) {
            listener.onClick(dialog.dialog, DialogInterface.BUTTON_POSITIVE)
        }

        override fun onItemClick(dialog: DialogFragment, index: Int) {
            listener.onClick(dialog.dialog, index)
        }
    })
}

/** Shows [view] as the sheet; [slideConsumer] gets how far the sheet is up, from 0 to 1. */
fun BottomSheetLayout.showWithSheetView(view: View, slideConsumer: Consumer<Number>) {
    showWithSheetView(view, object : BaseViewTransformer() {
        override fun transformView(translation: Float, maxTranslation: Float, peekedTranslation: Float, parent: BottomSheetLayout, view: View) {
            val fraction = if (peekedTranslation <= 0f) 1f else (translation / peekedTranslation).coerceIn(0f, 1f)
            slideConsumer.accept(fraction)
        }
    })
}

/** Starts the login screen for [action]; [callback] gets its result. */
fun AccountLoginActivity.Companion.startForResult(
    activity: FlipboardActivity,
    navFrom: String?,
    action: IdNamePair?,
    callback: (LoginResult) -> Unit
) = startForResultFrom(activity, navFrom, action, callback = callback)

/** Liking, flipping and commenting need a signed-in user. */
fun isLoginRequired(): Boolean = FlipboardManager.instance.user.isNotLoggedIn

/** The briefing companion's user, which only its build has. */
val UserSession.isBriefingUser: Boolean
    get() = FlipboardManager.instance.isBriefingPlus()

/** Users who are not signed in can't report items or comments. */
val UserSession.isFlaggingHidden: Boolean
    get() = isNotLoggedIn

/** Counts a flip into a magazine (or takes one back) in the user's local counts. */
fun UserSession.trackFlip(flip: Boolean) = adjustLocalFlipCount(flip)

/** The closing of the flip sheet, as the magazine share sheet's dismissal. */
fun MagazineShareSheet.setOnCloseListener(listener: MagazineShareSheet.DismissListener) = setDismissListener(listener)

/** Opens the section the launcher was made for. */
fun SectionLauncher.launch(context: Context, navFrom: String) = openSection(context, navFrom)

/** Whether the section's author is blocked by the user. */
var Section.isBlocked: Boolean
    get() = isBlockedAuthor
    set(value) = setAuthorBlocked(value)

/** The user id of the section's author (a profile's owner). */
val Section.authorId: String?
    get() = userId

val Section.authorDisplayName: String?
    get() = authorName

val Section.feedConfig: NglFeedConfig?
    get() = nglFeedConfig

/** Takes [item] out of the section's items, and off the screens that show it (the user's hidden-item event they hear). */
fun Section.removeItem(item: FeedItem) {
    items = items.filter { it !== item && it.id != item.id }
    FlipboardManager.instance.user.hideItem(item)
}

/** The account's user on its service. */
val Account.userInfo
    get() = userService

/** A copy of the bitmap, transformed by [matrix] when one is given. */
fun Bitmap.createBitmap(matrix: Matrix?): Bitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)

private fun <T> Observable<T>.reportTo(observer: ServiceResultObserver): Unit where T : FlipboardBaseResponse {
    subscribeOn(Schedulers.io()).subscribe({
        if (it.success) observer.notifySuccess(mapOf("success" to true)) else observer.notifyFailure(it.errormessage ?: "")
    }, { observer.notifyFailure(it.message ?: it.toString()) })
}

/** Likes or unlikes [item] for [user]; [observer] is told the outcome. */
@Suppress("UNUSED_PARAMETER")
fun FlapServiceClient.likeItem(user: UserSession, like: Boolean, section: Section, item: FeedItem, observer: ServiceResultObserver) {
    val oid = item.flipboardSocialActivityId ?: item.socialId
    if (oid == null) {
        observer.notifyFailure("no social id")
        return
    }
    (if (like) network.likeItem(oid) else network.unlikeItem(oid)).reportTo(observer)
}

/**
 * Likes or unlikes [itemForLikes] (its social activity [oid]) at once on the device and then on
 * the server; a failed request puts the like back and reaches the stream's error handler, on the main thread.
 */
fun FlapServiceClient.postLike(
    contentItem: FeedItem,
    itemForLikes: FeedItem,
    section: Section,
    oid: String,
    like: Boolean,
    navFrom: String,
    fromDetail: Boolean
): Observable<FlapObjectResult<*>> {
    itemForLikes.setLiked(like)
    FlipboardManager.instance.user.trackLike(like)
    return (if (like) network.likeItem(oid) else network.unlikeItem(oid))
        .subscribeOn(Schedulers.io())
        .map<FlapObjectResult<*>> { result ->
            if (!result.success) throw IllegalStateException(result.errormessage)
            UsageLogger.buildItemEvent(UsageEvent.EventCategory.item,
                if (like) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike, section, contentItem, "flipboard")
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.type, if (fromDetail) "detail" else null)
                .submit()
            result
        }
        .observeOnMainThread()
        .doOnError {
            itemForLikes.setLiked(!like)
            FlipboardManager.instance.user.trackLike(!like)
        }
}

/** Reports the item, or the comment [oid] of it for the "reportComment" type, to the server. */
fun FlapServiceClient.flag(section: Section, item: FeedItem, oid: String?, type: String): Observable<FlipboardBaseResponse> =
    if (type == "reportComment") {
        network.flagComment(item.socialId, section.remoteId, item.sourceURL, type, oid)
    } else {
        network.flagItem(oid, section.remoteId, item.sourceURL, type)
    }

/** Shares [item] through its own service for [user]; [callback] is told the outcome. */
@Suppress("UNUSED_PARAMETER")
fun FlapServiceClient.shareItem(user: UserSession, section: Section, item: FeedItem, callback: ServiceResultObserver) {
    network.compose("", item.service, item.sourceURL, section.remoteId, emptyList(), null).reportTo(callback)
}

/** Whether a shortened link was made by the server. */
private fun FlipboardBaseResponse.checked(): FlipboardBaseResponse =
    if (success) this else throw IllegalStateException(errormessage)

/**
 * The section's shareable link, shortened by the server: first the short link, second the
 * section's full link.
 */
@Suppress("UNUSED_PARAMETER")
fun FlapServiceClient.getShortUrl(
    context: Context,
    sectionId: String,
    title: String?,
    imageUrl: String?,
    createAction: Boolean,
    rootTopic: String?
): Observable<Pair<String, String>> =
    network.shortenSection(sectionId, title, imageUrl, if (createAction) "create" else null, rootTopic)
        .subscribeOn(Schedulers.io())
        .map {
            it.checked()
            val longUrl = it.permalink ?: it.result ?: throw IllegalStateException("no link for $sectionId")
            Pair(it.result ?: longUrl, longUrl)
        }

/** Shares [item] through its own service for [user]; [callback] gets the server's answer. */
@Suppress("UNUSED_PARAMETER")
fun flipboard.service.AccountStore.shareItem(
    user: UserSession,
    section: Section,
    item: FeedItem,
    callback: flipboard.service.AccountStore.DataCallback<Map<String, Any>>
) {
    FlipboardManager.instance.flapClient.network.compose("", item.service, item.sourceURL, section.remoteId, emptyList(), null)
        .subscribeOn(Schedulers.io())
        .subscribe({
            if (it.success) callback.onSuccess(mapOf("result" to (it.result ?: ""))) else callback.onFailure(it.errormessage)
        }, { callback.onFailure(it.message) })
}

/** Opens the section the launcher was made for, as opened from [navFrom]. */
fun SectionLauncher.open(context: Context, navFrom: String) = openSection(context, navFrom)
