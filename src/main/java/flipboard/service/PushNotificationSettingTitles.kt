package flipboard.service

/** The title shown for the push notification setting [type]: the app's string named by the type. */
fun FlipboardManager.getPushNotificationSettingTitle(type: String): String = getDynamicString(type)
