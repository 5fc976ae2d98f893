/*
 * Sets up the Adjust SDK in its production environment, starts it, and registers activity
 * callbacks that forward each resume and pause to Adjust. When Adjust delivers a deferred deep
 * link, the listener reads its "from", "section_id" and "refer_url" query parameters. It submits
 * one usage event tagged as a new or existing user. It then copies those values into the
 * TermsManager first-launch fields and, for promotion links, saves the promotion id.
 */
package flipboard.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import onboarding.TermsManager
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import flipboard.service.AppPreferences
import flipboard.toolbox.usage.UsageEvent

object AdjustInitializer {
    @JvmStatic
    fun initialize(application: Application, appToken: String) {
        val config = AdjustConfig(application, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION)
        config.setOnDeeplinkResponseListener { deferredDeeplink ->
            val fromData = deferredDeeplink.getQueryParameter("from")
            val sectionId = deferredDeeplink.getQueryParameter("section_id")
            val referUrl = deferredDeeplink.getQueryParameter("refer_url")

            // any onboarding state other than 3 counts as a new user
            val isNewUser = OnboardingState.getOnboardingState() != 3

            // The url, type and method fields are always set; the three optional fields below are
            // added only when their query parameter is present, so an absent parameter leaves the
            // field unset rather than empty.
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.adjust_deep_link)
                .set(UsageEvent.CommonEventData.url, deferredDeeplink.toString())
                .set(UsageEvent.CommonEventData.method, if (isNewUser) UsageEvent.MethodEventData.new_user else UsageEvent.MethodEventData.existing_user)

            fromData?.let { usageEvent.set(UsageEvent.CommonEventData.nav_from, it) }
            sectionId?.let { usageEvent.set(UsageEvent.CommonEventData.section_id, it) }
            referUrl?.let { usageEvent.set(UsageEvent.CommonEventData.refer_url, it) }

            usageEvent.submit()

            TermsManager.firstLaunchTitle = fromData
            // A link with from=home and no section_id gets the subtitle "flipboard/coverstories";
            // any other link passes section_id through unchanged, including null.
            TermsManager.firstLaunchSubtitle = if (sectionId == null && fromData == "home") "flipboard/coverstories" else sectionId
            TermsManager.firstLaunchFooter = deferredDeeplink.toString()
            TermsManager.firstLaunchHeader = referUrl

            // Store the install promotion id
            deferredDeeplink.getQueryParameter("promotion_id")?.let { promoId ->
                if (fromData == "promotion") {
                    // Stored only when both promotion_id is present and from equals "promotion";
                    // apply() writes asynchronously.
                    AppPreferences.noBackupPreferences
                        .edit()
                        .putString("install_promotion_id", promoId)
                        .apply()
                }
            }

            // Returning false tells the Adjust SDK not to open the deferred link itself; this
            // listener only records it.
            false
        }
        // The listener is set on the config before Adjust.onCreate, so it is in place when the SDK
        // starts.
        Adjust.onCreate(config)
        application.registerActivityLifecycleCallbacks(ActivityLifecycleTracker())
    }

    /**
     * Only pause and resume are forwarded, for every activity in the app; the other callbacks are
     * deliberately empty.
     */
    private class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {

        }
    }
}
