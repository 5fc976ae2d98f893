/*
 * Decides whether a feed item may be shown near a given ad. It rejects the item if any of its
 * texts matches the keyword regex for the item's language, or if its source domain or URL contains
 * a forbidden domain. Results are cached per item id and per ad. Concurrent callers lock on the
 * item so each pair is computed at most once. The group helpers pick which ad and keys to check
 * against from a preceding regular group. verifyBrandSafety runs the check for many items in
 * parallel and fails when any item is unsafe.
 */
package flipboard.util

import android.os.SystemClock
import android.util.Log
import app.util.subscribeOnComputation
import com.google.firebase.perf.FirebasePerformance
import flipboard.gui.section.Group
import flipboard.model.Ad
import flipboard.model.BrandSafetyKeys
import flipboard.model.FeedItem
import flipboard.service.ConfigLoader
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.functions.Consumer
import java.util.regex.Pattern

object BrandSafetyChecker {
    private val logger = FlipLog.getLogger("brand safety")

    // Results per item id, then per ad
    private val adSafetyCache = HashMap<String, Map<Ad, Boolean>>()

    /**
     * Replaces the inner map with a copy holding the new pair, so readers never see a map being
     * modified; a repeated ad overwrites the earlier result.
     */
    @Synchronized
    private fun cacheResult(itemId: String, adHolder: Ad, result: Boolean) {
        adSafetyCache[itemId] = adSafetyCache[itemId].orEmpty() + (adHolder to result)
    }

    private fun checkIsBrandSafe(item: FeedItem, brandSafetyKeys: BrandSafetyKeys): Boolean {
        // When tracing is enabled, each of the three return paths increments its own metric and
        // stops the trace.
        val trace = if (ConfigLoader.getConfig().enableBrandSafetyPerformanceTracking) {
            FirebasePerformance.startTrace("checkIsBrandSafe")
        } else {
            null
        }

        // check for keywords in item
        val start = SystemClock.elapsedRealtime()
        // Uses the first comma-separated code, so "fr,en" selects "fr"; a null language falls back
        // to "en".
        val language = item.language?.split(",")?.firstOrNull() ?: "en"

        // A null regex means no keywords for that language, so every text yields NoKeywordItem and
        // only the domain check can reject the item.
        val keywordRegex = brandSafetyKeys.getRegexForLanguage(language)

        // Stops at the first text with a match and returns false without checking domains.
        item.collectKeywordTexts().forEach {
            val keyword = if (keywordRegex != null) {
                it.findKeyword(keywordRegex)
            } else {
                NoKeywordItem()
            }

            if (keyword is KeywordItem) {
                logger.d { "Brand unsafe keyword:  \"${keyword.keyword}\" in item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                trace?.run {
                    incrementMetric("item_unsafe_content", 1)
                    stop()
                }
                return false
            }
        }

        // check for forbidden domains
        brandSafetyKeys.domains.forEach { domain ->
            listOfNotNull(item.sourceDomain, item.sourceURL).forEach { url ->
                if (url.contains(domain, ignoreCase = true)) {
                    logger.d { "Brand unsafe domain: $domain in item ${item.title}" }
                    logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }
                    trace?.run {
                        incrementMetric("item_unsafe_domain", 1)
                        stop()
                    }
                    return false
                }
            }
        }

        // Reached only when no keyword and no domain matched.
        logger.d { "checkIsBrandSafe took ${SystemClock.elapsedRealtime() - start} ms for item, type \"${item.type}\" title or id \"${item.title ?: item.id}\"" }

        trace?.run {
            incrementMetric("item_safe", 1)
            stop()
        }
        return true
    }

    @Synchronized
    private fun getCachedResult(itemId: String, adHolder: Ad): Boolean? = adSafetyCache[itemId]?.get(adHolder)

    /**
     * The 300-character cap applies only to the final list of item fields; related-topic titles
     * and profile section-link titles are searched in full.
     */
    private fun FeedItem.collectKeywordTexts() = getRelatedTopics().mapNotNull {
        it.title
    } + sectionLinks.orEmpty().filter {
        it.feedType == "profile"
    }.mapNotNull {
        it.title
    } + listOfNotNull(title, plainText, strippedExcerptText, sourceURL, authorDisplayName, getCaptionText()).map {
        it.take(300) // only look at the first 300 chars
    }

    /**
     * find() matches anywhere in the text, not the whole string, and the first match is kept for
     * logging.
     */
    private fun String.findKeyword(keywordRegex: Pattern): SourceItem {
        val matcher = keywordRegex.matcher(this)
        return if (matcher.find()) {
            KeywordItem(matcher.group())
        } else {
            NoKeywordItem()
        }
    }

    /**
     * Double-checked locking: the cache is read first without locking the item, then read again
     * inside synchronized(item) before computing. This way, threads checking the same item wait
     * for one computation while different items proceed in parallel. An item without an id is
     * reported unsafe and never cached.
     */
    fun isBrandSafe(item: FeedItem, ad: Ad, keys: BrandSafetyKeys): Boolean {
        return item.id?.let { itemId ->
            getCachedResult(itemId, ad) ?: synchronized(item) {
                getCachedResult(itemId, ad) ?: checkIsBrandSafe(item, keys).also {
                    cacheResult(itemId, ad, it)
                }
            }
        } ?: false // If the item has no id, we return false
    }

    /**
     * Each item is checked on the computation scheduler and the results are merged. The first
     * unsafe item makes the Completable fail. An empty list completes immediately.
     */
    fun verifyBrandSafety(items: List<FeedItem>, ad: Ad, keys: BrandSafetyKeys): Completable =
        Completable.merge(
            items.map { item ->
                Observable.just(item).subscribeOnComputation()
                    .doOnNext(BrandSafetyConsumer(ad, keys))
                    .ignoreElements()
            }
        )

    /**
     * Check brand safety against the ad in the group page before the page argument
     */
    fun isSafeAgainstGroupAd(
        item: FeedItem,
        precedingRegularGroup: Group?,
    ): Boolean {
        // Uses the first item in the group that carries a flint ad; no group, no such item, or no
        // keys all count as safe.
        val enabledAdHolder = precedingRegularGroup?.items?.firstOrNull { it.getFlintAd() != null } ?: return true
        return isBrandSafe(item, enabledAdHolder.getFlintAd() ?: return true, enabledAdHolder.adHolder?.brandSafetyKeys ?: return true)
    }

    /**
     * Check brand safety against all items in the group page before the page argument
     */
    fun isSafeAgainstAllGroupItems(
        item: FeedItem,
        precedingRegularGroup: Group?,
    ): Boolean {
        precedingRegularGroup ?: return true // No preceding group
        val holderForItem = item.getFlintAd() ?: return true // item has no ad
        val brandSafetyKeys = item.adHolder?.brandSafetyKeys ?: return true // item has no brand safety keys
        // An empty preceding group counts as safe.
        return precedingRegularGroup.items.all {
            isBrandSafe(it, holderForItem, brandSafetyKeys)
        }
    }

    private class BrandSafetyConsumer(val adHolder: Ad, val brandSafetyKeys: BrandSafetyKeys) : Consumer<FeedItem> {
        override fun accept(feedItem: FeedItem) {
            // require throws IllegalArgumentException, which doOnNext turns into an error that
            // fails verifyBrandSafety.
            require(isBrandSafe(feedItem, adHolder, brandSafetyKeys)) {
                "Blacklisted string has been found"
            }
        }
    }
}
