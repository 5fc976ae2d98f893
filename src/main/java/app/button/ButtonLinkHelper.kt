/*
 * Routes link taps through the Button SDK purchase path when remote flags and the loaded config
 * allow it, and otherwise runs a caller-supplied fallback. Callers usually go through
 * openWithButtonOrFallback, which asks canOpenWithButton and then calls openPurchasePath. That
 * method rewrites the URL and starts an asynchronous fetch. Its result goes to
 * PurchaseCompleteListener and then PurchaseStartListener, which log usage and call the fallback
 * on failure. The same fallback lambda is passed down the whole chain, so it can run from any of
 * these stages. configure must run first to set up the SDK with an app id.
 */
package app.button

import android.content.Context
import app.experiments.RemoteFlags
import app.usage.UsageLogger
import com.usebutton.sdk.Button
import com.usebutton.sdk.purchasepath.PurchasePath
import com.usebutton.sdk.purchasepath.PurchasePathListener
import com.usebutton.sdk.purchasepath.PurchasePathRequest
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.ConfigLoader
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

object ButtonLinkHelper {
    @JvmStatic
    fun openPurchasePath(
        originalUrl: String,
        context: Context,
        section: Section?,
        sourceItem: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        isAdDomain: Boolean,
        openInBrowserIfPurchasePathFails: () -> Unit
    ) {
        // Captured before any work so time_spent in the usage event covers the whole
        // fetch-and-start round trip.
        val clickTime = System.currentTimeMillis()
        // A URL that okhttp cannot parse never reaches the SDK: the fallback runs and nothing else
        // happens.
        val uri = originalUrl.toHttpUrlOrNull() ?: run {
            openInBrowserIfPurchasePathFails()
            return
        }
        // Null when there is no source item or its sourceURL does not parse; the pub ref is then
        // left unset.
        val domain = sourceItem?.sourceURL?.toHttpUrlOrNull()?.topPrivateDomain()
        // Domains with a pub-ref parameter get it added to the url, mapped from the source item's host
        var url = uri.topPrivateDomain().let { domain2 ->
            ConfigLoader.getConfig().buttonDomainConfigs
                .firstOrNull { it.pubRefParam != null && domain2 in it.domains }
                ?.let { customConfig ->
                    val pubRefValue = customConfig.pubRefMapping[domain] ?: customConfig.pubRefMapping["*"] ?: domain
                    // The pub-ref value comes from the source item's domain entry, then from the
                    // "*" entry, then from the raw domain. For example, if the source domain is
                    // not in the mapping and "*" maps to "x", the parameter is set to "x". Any
                    // existing value of that parameter is replaced, not added to.
                    uri.newBuilder().apply {
                        setQueryParameter(customConfig.pubRefParam!!, pubRefValue)
                    }.toString()
                } ?: originalUrl
        }
        val purchasePathRequest = PurchasePathRequest(url).apply {
            // The SDK pub ref is set only when a source domain was found, whatever URL rewriting
            // happened.
            domain?.let { setPubRef(it) }
        }
        // The fetch is asynchronous, so the listener holds every piece of click context needed
        // later.
        Button.purchasePath().fetch(purchasePathRequest,
            PurchaseCompleteListener(context, originalUrl, isFirstClick, clickTime,
                sourceItem, section, navFrom, isAdDomain, openInBrowserIfPurchasePathFails))
    }

    /**
     * Checks four candidate remote ids against the configured button magazines. These are the
     * item's magazine link (or its primary item's), the franchise source (or its parent group's
     * detail link), the item's own detail link, and the section id. A candidate matches either the
     * bare magazine id or "auth/" plus that id.
     */
    private fun isButtonMagazine(sourceItem: FeedItem, sectionRemoteId: String?) = listOf(
        sourceItem.getMagazineSectionLink()?.remoteid ?: sourceItem.primaryItem.getMagazineSectionLink()?.remoteid,
        sourceItem.findAdditionalUsage()["franchise_source"] as? String ?: sourceItem.parentGroup?.getDetailSectionLink()?.remoteid,
        sourceItem.getDetailSectionLink()?.remoteid,
        sectionRemoteId
    ).any { remoteId ->
        ConfigLoader.getConfig().buttonMagazines.any { magazineId -> magazineId == remoteId || "auth/$magazineId" == remoteId }
    }

    private class PurchaseCompleteListener(
        private val context: Context,
        private val url: String,
        private val isFirstClick: Boolean,
        private val clickTime: Long,
        private val sourceItem: FeedItem?,
        private val section: Section?,
        private val navFrom: String,
        private val isAdDomain: Boolean,
        private val openInBrowserIfPurchasePathFails: () -> Unit
    ) : PurchasePathListener {
        /**
         * The throwable is reported even when a purchase path was returned, and the fallback runs
         * only when none was returned.
         */
        override fun onComplete(purchasePath: PurchasePath?, t: Throwable?) {
            if (purchasePath != null) {
                purchasePath.start(context, PurchaseStartListener())
            } else {
                openInBrowserIfPurchasePathFails()
            }
            t?.let {
                CrashReporter.reportException(t, "url: $url. Purchase path: $purchasePath")
            }
        }

        private inner class PurchaseStartListener : PurchasePath.Listener {
            override fun onStartResult(t: Throwable?) {
                // A null throwable from start counts as success, and the same flag drives both
                // usage events and the fallback.
                val success = t == null
                UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).apply {
                    set(UsageEvent.CommonEventData.type, "button")
                    set(UsageEvent.CommonEventData.url, url)
                    set(UsageEvent.CommonEventData.method, if (isFirstClick) "first_click" else "second_click")
                    set(UsageEvent.CommonEventData.time_spent, System.currentTimeMillis() - clickTime)
                    set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                    submit(true)
                }
                // A second event is tied to the source item so the result can be attributed to
                // that item.
                sourceItem?.let {
                    UsageLogger.buildItemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.enter, null, it, null).apply {
                        set(UsageEvent.CommonEventData.type, "button_original_item")
                        set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
                        submit(true)
                    }
                }
                // Item view events are logged only on a successful first click, so a second click
                // does not log the view again.
                if (success) {
                    if (isFirstClick) {
                        sourceItem?.let {
                            UsageLogger.logItemView(it, section, navFrom, "button", null, promoted = isAdDomain)
                            UsageLogger.logItemViewed(it, section, false, 1, 1, 0, navFrom, "button", promoted = isAdDomain)
                        }
                    }
                } else {
                    openInBrowserIfPurchasePathFails()
                }
            }
        }
    }

    @JvmStatic
    fun hasButtonForFranchise(franchiseItem: FeedItem): Boolean{
        // True if any child item has a parseable source URL and a source domain that match a
        // config needing a disclaimer. Each query parameter name is mapped to its list of values
        // before matching.
        return franchiseItem.items.orEmpty().any { item ->
            val url = item.sourceURL?.toHttpUrlOrNull() ?: return@any false
            val sourceDomain = item.sourceDomain ?: return@any false
            ConfigLoader.getConfig().buttonDomainConfigs.any { config ->
                config.requireDisclaimer && config.shouldOpenWithButton(sourceDomain, url.host, url.queryParameterNames.associateWith(url::queryParameterValues))
            }
        }
    }

    @JvmStatic
    fun canOpenWithButton(
        url: String,
        isFirstClick: Boolean,
        sectionId: String? = null,
        item: FeedItem? = null,
        hasRedirectDirectly: Boolean = false,
        forceOpenWithButton: Boolean = false,
        skipRedirectText: Boolean = false,
        checkAdDomains: Boolean = false
    ):Boolean {
        // Returns false if the SDK flag is off or the URL or its top private domain is missing.
        // With checkAdDomains set, the result is simply whether the domain is in buttonAdDomains,
        // and a null list gives false through the final == true.
        return RemoteFlags.isButtonSdkEnabled() && url.toHttpUrlOrNull()?.let { parsedUrl ->
            parsedUrl.topPrivateDomain()?.let { domain ->
                isFirstClick.not().let { isSecondClick ->
                    if(checkAdDomains) {
                        ConfigLoader.getConfig().buttonAdDomains?.contains(domain)
                    } else if (!(
                            isSecondClick && ConfigLoader.getConfig().buttonPublisherDomains.contains(item?.sourceDomain) ||
                            item != null && isButtonMagazine(item, sectionId)
                    )
                        && ConfigLoader.getConfig().buttonDomainConfigs.none { config ->
                            (config.requireDisclaimer.not() || isSecondClick || hasRedirectDirectly || skipRedirectText || forceOpenWithButton) &&
                                config.shouldOpenWithButton(domain, parsedUrl.host, parsedUrl.queryParameterNames.associateWith { parsedUrl.queryParameterValues(it) })
                        }
                    ) {
                        false
                    } else {
                        true
                    }
                }
            }
        } == true
    }

    @JvmStatic
    fun openWithButtonOrFallback(
        url: String?,
        context: Context,
        section: Section?,
        item: FeedItem?,
        navFrom: String,
        isFirstClick: Boolean,
        hasRedirectDirectly: Boolean,
        forceOpenWithButton: Boolean,
        skipRedirectText: Boolean,
        inAdSlot: Boolean,
        fallback: () -> Unit
    ) {
        // checkAdDomains keeps its false default here, and inAdSlot becomes openPurchasePath's
        // isAdDomain.
        if (url != null && canOpenWithButton(url, isFirstClick, section?.remoteId, item, hasRedirectDirectly, forceOpenWithButton, skipRedirectText)) {
            openPurchasePath(url, context, section, item, navFrom, isFirstClick, inAdSlot, fallback)
        } else {
            fallback()
        }
    }

    fun configure(context: Context) {
        try {
            // The Briefing app id is chosen when FlipboardManager reports the Boxer app. Both
            // thrown errors and the listener's result are discarded.
            Button.configure(
                context,
                if (FlipboardManager.instance.isBoxerApp) RemoteFlags.getButtonSdkBriefingAppId() else RemoteFlags.getButtonSdkFlipboardAppId(),
                object : Button.OnConfigureListener {
                    override fun onComplete(t: Throwable?) = Unit
                })
        } catch (e: Throwable) {
            // Configuration failures are ignored
        }
    }

    /** Whether [item]'s links go through the purchase path: it comes from one of the config's button magazines. */
    @JvmStatic
    fun hasButtonLink(item: FeedItem): Boolean = isButtonMagazine(item, null)
}
