/*
 * Decides whether the Thanks / Flipboard TV feature is shown, and keeps the user's Thanks
 * subscription in step with server-side eligibility. showThanksIfEligible reads the local
 * subscription level and asks for eligibility through fetchEligibility. On a mismatch it clears
 * the thanks sections and publishes on thanksSubject, which getThanksSubject and eventBus both
 * return. The other members are checks over the loaded config, the device and the user's thanks
 * account.
 */
package flipboard.util

import android.content.Context
import android.os.Build
import app.R
import app.events.AdSubscriber
import app.events.SubjectHolder
import app.util.subscribeOnIo
import flipboard.gui.board.HomeCarouselActivity
import flipboard.service.ConfigLoader
import flipboard.service.ConfigServiceRegistry
import flipboard.service.ConfigSettingAccessor
import flipboard.service.FlapBaseUrlOverride
import flipboard.service.FlipboardManager
import io.reactivex.rxjava3.core.Observable
import java.util.Locale

object FlipboardTvHelper {
    /**
     * Emits when the fetched Flipboard TV eligibility no longer matches the Thanks subscription state.
     */
    private val thanksSubject = SubjectHolder<ThanksEvent>()

    /**
     * Without a thanks account this answers false at once and makes no request; otherwise the
     * network call runs on the IO scheduler and only its eligibility flag is passed on.
     */
    private fun fetchEligibility(): Observable<Boolean> =
        when (getThanksAccount()) {
            null -> Observable.just(false)
            else -> {
                val request = FlipboardManager.instance.flapClient.network.isFlipboardTvEligible
                request.subscribeOnIo().map {
                    it.eligibility
                }
            }
        }

    /**
     * All three must hold: the config's showThanks flag, an English default language (only the
     * language is compared, so en-GB also passes), and either showThanksForNonSamsungDevices or
     * Build.MODEL listed in the thanks service's whitelistedDeviceNames, where a missing service
     * or list counts as not listed.
     */
    @JvmStatic
    fun shouldShowThanks() =
        (ConfigLoader.getConfig().showThanks &&
            Locale.getDefault().language == Locale.US.language &&
            (
                ConfigLoader.getConfig().showThanksForNonSamsungDevices ||
                    ConfigServiceRegistry.servicesById["thanks"]
                        ?.whitelistedDeviceNames?.contains(Build.MODEL) == true
                )
            )

    @JvmStatic
    fun openManageSubscriptions(context: Context, navFrom: String) {
        val isDev = FlapBaseUrlOverride.currentBaseUrl().contains("gumby")
        // takeIf yields null off the dev host, and a null dev URL falls back too, so the regular
        // manageThanksSubscriptionsUrl is used in both cases.
        val url = ConfigSettingAccessor.getConfigSetting().manageThanksSubscriptionsDevUrl.takeIf { isDev } ?: ConfigSettingAccessor.getConfigSetting().manageThanksSubscriptionsUrl
        NavigationUtil.openInAppBrowser(context, context.getString(R.string.manage_subscriptions), url, navFrom)
    }

    fun getThanksSubject(): SubjectHolder<ThanksEvent> = thanksSubject

    @JvmStatic
    fun showThanksIfEligible(c: Context?) {
        // Read before the fetch, so the comparison uses the level at call time; eligible with an
        // "all" level, or ineligible without one, counts as in step and does nothing.
        val isSubscribed = hasAllSubscription()

        fetchEligibility()
            .subscribeOnIo()
            .doOnNext { isEligible ->
                if (isEligible != isSubscribed) {
                    FlipboardManager.instance.removeSectionsForService("thanks")
                    getThanksSubject().emit(ThanksEligibilityChanged())
                    if (isEligible && c != null) {
                        c.startActivity(
                            HomeCarouselActivity.createIntent(
                                c,
                                "flipboard_tv_management",
                                HomeCarouselActivity.Action.BriefingTarget()
                            )
                        )
                    }
                }
            }
            .subscribe(AdSubscriber())
    }

    private fun getThanksAccount() = FlipboardManager.instance.user.findAccount("thanks")

    @JvmStatic
    fun hasThanksAccount() = getThanksAccount() != null

    fun hasNoneSubscription() = getThanksAccount()?.userService?.subscriptionLevel == "none"

    fun hasAllSubscription() = getThanksAccount()?.userService?.subscriptionLevel == "all"

    /** What listeners are told when the TV subscription state changes. */
    val eventBus: SubjectHolder<ThanksEvent>
        get() = thanksSubject

    /** The TV home can be shown when the config names its local section. */
    @JvmStatic
    fun isEnabled(): Boolean = !ConfigSettingAccessor.getConfigSetting().flipboardTvLocalRemoteId.isNullOrEmpty()
}
