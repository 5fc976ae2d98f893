/*
 * Reads feature flags and settings from Firebase Remote Config. Each getter falls back to its own
 * default when the key's string value is blank. fetchRemoteConfig fetches and activates new
 * values, and the getters read whatever values are active at the moment they are called.
 */
package app.experiments

import app.util.toNullIfBlank
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

/**
 * Feature flags read from Firebase Remote Config.
 */
object RemoteFlags {
    private fun getRemoteBoolean(key: String, defaultValue: Boolean): Boolean {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val value = firebaseRemoteConfig.getString(key)
        // A blank string means the key has no value, so the default applies. Otherwise getBoolean
        // interprets the same value.
        return if (value.isNullOrBlank()) defaultValue else firebaseRemoteConfig.getBoolean(key)
    }

    private fun getRemoteLong(key: String, defaultValue: Long): Long {
        val firebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
        val value = firebaseRemoteConfig.getString(key)
        // Same blank-check rule as getRemoteBoolean, using getLong for present values.
        return if (value.isNullOrBlank()) defaultValue else firebaseRemoteConfig.getLong(key)
    }

    @JvmStatic
    fun isOpenPopupInOriginalWebView(): Boolean {
        return getRemoteBoolean("open_popup_in_original_web_view", true)
    }

    @JvmStatic
    fun fetchRemoteConfig() {
        // Fetched values reach the getters only after activate, which runs only when the fetch
        // succeeds. A failed fetch leaves the current values in place.
        FirebaseRemoteConfig.getInstance().fetch().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                FirebaseRemoteConfig.getInstance().activate()
            }
        }
    }

    fun isBriefingPersistentVideoAds(): Boolean =
        getRemoteBoolean("briefing_show_persistent_video_ads", true)

    fun getButtonSdkBriefingAppId(): String? {
        // A blank or missing value falls back to the fixed string, so the result is never null
        // despite the String? type.
        return FirebaseRemoteConfig.getInstance().getString("button_sdk_briefing_app_id").toNullIfBlank() ?: "YOUR_BUTTON_BRIEFING_APP_ID"
    }

    fun getButtonSdkFlipboardAppId(): String? {
        // Same fallback rule as the briefing id, with its own key and fixed string.
        return FirebaseRemoteConfig.getInstance().getString("button_sdk_flipboard_app_id").toNullIfBlank() ?: "YOUR_BUTTON_FLIPBOARD_APP_ID"
    }

    fun isAllFlipmagDisabled() = getRemoteBoolean("disable_all_flipmag", false)

    fun isFlipmagDisabledIfPossible() = getRemoteBoolean("disable_flipmag_if_possible", true)

    fun isAdsPartnerSettingsEnabled(): Boolean {
        return getRemoteBoolean("enable_ads_partner_settings", true)
    }

    fun getInsertSimilarArticleDelaySeconds(): Long {
        // Returns -1 when the key has no value.
        return getRemoteLong("insert_similar_article_delay_seconds", -1L)
    }
    fun isNglForEditorialFeedsEnabled(): Boolean {
        return getRemoteBoolean("enable_ngl_for_editorial_feeds", true)
    }

    fun isButtonSdkEnabled(): Boolean =  getRemoteBoolean("use_button_sdk", true)
}
