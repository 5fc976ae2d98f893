/*
 * Routes Firebase Cloud Messaging tokens and data messages along one of two paths. Which path is
 * taken depends on userCanReceiveNotifications. When it returns true, tokens, messages and user
 * changes are emitted as FcmEvent objects. When it returns false, the token is registered with the
 * server and messages are shown as system notifications. Two flags guard registration: one backed
 * by settings preferences marks success, and one held in memory marks a request in flight. New
 * tokens and user changes both clear the success flag so the next registration is sent again.
 */
package flipboard.fcm

import android.content.Context
import app.store.JsonHelper
import app.util.boolean
import app.events.AdSubscriber
import app.events.SubjectHolder
import com.google.firebase.messaging.FirebaseMessaging
import flipboard.model.NotificationMessage
import flipboard.notifications.NotificationHelper
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.util.ActivityHelper
import flipboard.util.FlipLog
import flipboard.util.LauncherShortcutHelper
import io.reactivex.rxjava3.schedulers.Schedulers

object FcmManager {
    private val logger = FlipLog.getLogger("fcm")
    /**
     * Backed by the settings preferences; set after a successful registration and cleared by
     * onNewToken and onUserChanged.
     */
    private var fcmRegisteredWithFlap by AppPreferences.settingsPreferences.boolean()
    private val eventSubject = SubjectHolder<FcmEvent>()
    /**
     * True only while a registration request is running; doFinally resets it on both success and
     * error.
     */
    private var registeringWithFlap = false

    private fun canShowNotifications(): Boolean {
        // Returns false only in the Boxer build when the Flipboard app is also installed; every
        // other combination allows notifications.
        return !FlipboardManager.instance.isBoxerApp ||
            !LauncherShortcutHelper.isFlipboardInstalled(FlipboardManager.instance.appContext)
    }

    private var notificationsSuppressed = false

    private fun buildNotificationMessage(data: Map<String, String>): NotificationMessage {
        return NotificationMessage().apply {
            uid = data["uid"]
            title = data["title"]
            alert = data["alert"]
            actionURL = data["actionURL"]
            ignoreUid = data["ignoreUid"]
            smallImage = data["smallImage"]
            largeImage = data["largeImage"]
            // A non-numeric dateSent is logged and the message keeps its default; a missing key is
            // simply skipped.
            try {
                val dateSent = data["dateSent"]?.toLong()
                if (dateSent != null) {
                    this.dateSent = dateSent
                }
            } catch (e: NumberFormatException) {
                logger.w(e, "notification dateSent is not a number")
            }
            usage_event_type = data["usage_event_type"]
            flab_cell_id = data["flab_cell_id"]
            flab_experiment_id = data["flab_experiment_id"]
            try {
                val expireAt = data["expireAt"]?.toLong()
                if (expireAt != null) {
                    this.expireAt = expireAt
                }
            } catch (e: NumberFormatException) {
                logger.w(e, "notification expireAt is not a number")
            }
            val groupJson = data["group"]
            if (groupJson != null) {
                // A null parse result leaves the message's group as it was.
                val group = JsonHelper.fromJson(groupJson, NotificationMessage.Group::class.java)
                if (group != null) {
                    this.group = group
                }
            }
        }
    }

    @JvmStatic
    fun registerActiveUser() {
        FlipboardManager.instance.user.let {
            registerTokenWithFlap(it)
        }
    }

    @JvmStatic
    fun fetchFcmToken(onToken: (String?) -> Unit) {
        FirebaseMessaging.getInstance().token.addOnCompleteListener {
            // Reading the result of a failed task throws, so any failure reaches the callback as
            // null instead of propagating.
            try {
                onToken.invoke(it.result)
            } catch (ex: Exception) {
                onToken.invoke(null)
            }
        }
    }

    /**
     * Returns the user's shouldDeferSync() value; true sends tokens and messages to the event
     * stream instead of the server and notification tray.
     */
    private fun userCanReceiveNotifications(user: UserSession = FlipboardManager.instance.user): Boolean {
        return user.shouldDeferSync()
    }

    @Synchronized
    private fun registerTokenWithFlap(user: UserSession) {
        fetchFcmToken { token ->
            if (token == null) {
                logger.d("FCM token is null when trying to register")
            } else {
                logger.d("Trying to register with flap, already registered: $fcmRegisteredWithFlap, already registering something else: $registeringWithFlap")
                // Skips when already registered or while a request is running, so overlapping
                // triggers don't send another request.
                if (!fcmRegisteredWithFlap && !registeringWithFlap) {
                    logger.d("User logged in: ${user.hasUid()}, can show ${canShowNotifications()}")
                    // Requires a user with a uid, permitted notifications and the server path,
                    // meaning userCanReceiveNotifications is false.
                    if (user.hasUid() && canShowNotifications() && !userCanReceiveNotifications(user)) {
                        registeringWithFlap = true
                        logger.d("Actually starting to register with flap")
                        FlipboardManager.instance.flapClient.network
                            .registerNotificationToken(token)
                            .subscribeOn(Schedulers.io())
                            .compose(FlipboardManager.instance.ioClient.backgroundRequestTransformer("register fcm token"))
                            .doOnNext {
                                // Only a successful response marks registration done; after an
                                // error the flag stays false, so a later trigger retries.
                                fcmRegisteredWithFlap = true
                                logger.d("Successfully registered with flap")
                            }
                            .doOnError {
                                logger.w("registerNotification failed: $it")
                            }
                            .doFinally {
                                registeringWithFlap = false
                            }
                            .subscribe(AdSubscriber())
                    }
                }
            }
        }
    }

    private fun unregisterTokenFromFlap(user: UserSession) {
        // A user without a uid has nothing to unregister; the token passed on may be null if the
        // fetch failed.
        if (user.hasUid()) {
            fetchFcmToken { token ->
                FlipboardManager.instance.flapClient.network
                    .unregisterNotificationToken(user.uid, token)
                    .subscribeOn(Schedulers.io())
                    .doOnNext {
                        logger.d("Device unregistered on server: $user")
                    }
                    .doOnError {
                        logger.w("unregisterNotification failed: $it")
                    }
                    .subscribe(AdSubscriber())
            }
        }
    }

    fun onNewToken(token: String) {
        logger.d("Got a new token: $token, user anonymous: ${FlipboardManager.instance.user.isNotLoggedIn}")
        // A new token invalidates any earlier registration, so the flag is cleared before the path
        // is chosen.
        fcmRegisteredWithFlap = false
        if (userCanReceiveNotifications()) {
            logger.d("Sending token to Briefing")
            eventSubject.emit(TokenEvent(token))
        } else {
            logger.d("Sending token to Flipboard")
            registerTokenWithFlap(FlipboardManager.instance.user)
        }
        ActivityHelper.onNewToken(FlipboardManager.instance.appContext, token)
    }

    fun onMessageReceived(context: Context, data: Map<String, String>) {
        // ActivityHelper gets the first look; if it reports the message as handled, nothing else
        // runs.
        if (ActivityHelper.handleMessage(context, data)) {
            return
        }
        if (userCanReceiveNotifications()) {
            eventSubject.emit(DataMessageEvent(context, data))
            return
        } else if (canShowNotifications() && !notificationsSuppressed) {
            NotificationHelper.showNotification(context, buildNotificationMessage(data))
        }
    }

    fun onUserLogin(user: UserSession) {
        registerTokenWithFlap(user)
    }

    fun onUserChanged(current: UserSession, previous: UserSession?) {
        previous?.let {
            // The previous user's token is unregistered before the flag is reset; the emitted
            // event carries the current token, which may be null.
            unregisterTokenFromFlap(it)
        }
        fcmRegisteredWithFlap = false
        fetchFcmToken { token ->
            eventSubject.emit(UserChangeEvent(current, previous, token))
        }
        // Only the server path registers the new user; otherwise the emitted UserChangeEvent is
        // the only signal.
        if (!userCanReceiveNotifications()) {
            registerTokenWithFlap(current)
        }
    }
}
