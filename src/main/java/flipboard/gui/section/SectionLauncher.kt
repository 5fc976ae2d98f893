/*
 * Resolves a Section from various sources and starts the screen for it. Each companion factory
 * reuses the user's section or creates one, registering newly built sections as pending with the
 * user. Some factories also write ad data onto the section before wrapping it. The private
 * constructor leaves the factories as the only way to build a launcher. startActivityForSection
 * then starts one of two screens. It opens a service login screen when the section id names a
 * configured service the user has no account for; otherwise it opens the section screen with
 * origin and launch extras.
 */
package flipboard.gui.section

import android.content.Context
import android.content.Intent
import app.usage.UsageLogger
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.model.Ad
import flipboard.model.ContentDrawerListItemSection
import flipboard.model.FeedSectionLink
import flipboard.model.SearchResultItem
import flipboard.model.TocSection
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Launches a [SectionActivity], with the properties of the section and ad
 */
class SectionLauncher private constructor(private val section: Section) {

    fun startActivityForSection(context: Context, navFrom: String, originSectionId: String? = null, originSectionItemId: String? = null, launchedByFlipboard: Boolean = false, dataWriter: ((Intent) -> Unit)? = null) {
        val sectionId = section.remoteId
        val intent: Intent
        // The login branch ignores the origin ids, launchedByFlipboard and dataWriter. Only the
        // service id and navFrom go into its intent.
        if (FlipboardManager.instance.hasConfigService(sectionId)
                && !FlipboardManager.instance.user.hasAccount(sectionId)) {
            intent = Intent(context, ServiceLoginActivity::class.java)
            intent.putExtra("service", sectionId)
            intent.putExtra("extra_usage_login_opened_from",
                    navFrom)
        } else {
            intent = SectionActivity.createIntent(context,
                    sectionId,
                    navFrom,
                    originSectionId,
                    originSectionItemId,
                    launchedByFlipboard)
            // The false flag is written only for a FlipboardActivity that was not itself launched
            // by Flipboard. Other contexts get only what createIntent puts in.
            if (context is FlipboardActivity && !context.launchedByFlipboard) {
                intent.putExtra("launched_by_flipboard_activity", false)
            }
            // dataWriter runs after every other extra is set, so it can add to or replace them.
            if (dataWriter != null) {
                dataWriter(intent)
            }
        }
        context.startActivity(intent)
    }

    fun openSection(context: Context, navFrom: String) {
        startActivityForSection(context, navFrom, null, null, /* launchByFlipboard */ false, null)
    }

    fun openSectionWithTitle(context: Context, navFrom: String, originSectionId: String?, originSectionItemId: String?) {
        startActivityForSection(context, navFrom, originSectionId, originSectionItemId, /* launchByFlipboard */ false, null)
    }

    companion object {
        /**
         * Build a section launcher from the [FeedSectionLink] of another section
         *
         * @param sectionLink link to the section itself
         */
        @JvmStatic
        @JvmOverloads
        fun fromSectionLink(sectionLink: FeedSectionLink, ad: Ad? = null, originSection: Section? = null): SectionLauncher {
            val validSectionLink = sectionLink.toValidSectionLink()
            // The link must convert to a valid link; if toValidSectionLink gives null, the !!
            // throws.
            return fromValidSectionLink(validSectionLink!!, ad, originSection)
        }

        fun fromValidSectionLink(sectionLink: ValidSectionLink, ad: Ad? = null, originSection: Section? = null): SectionLauncher {
            // The user's section for this link is reused or created, and ad data is applied to it
            // even when it already existed.
            val section = FlipboardManager.instance.user.getOrCreateSectionForValidLink(sectionLink)
            applyAdMetrics(section, ad, originSection)
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromSection(section: Section): SectionLauncher {
            val user = FlipboardManager.instance.user
            // Only a section whose remote id the user lacks is added as pending. The launcher
            // wraps the passed instance even when the user holds another section with that id.
            if (user.findSectionByRemoteId(section.remoteId) == null) {
                // keep it as a temporary section of the user
                user.addPendingSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        fun fromContentDrawerItem(sectionItem: ContentDrawerListItemSection): SectionLauncher {
            val user = FlipboardManager.instance.user
            // The drawer item's remote id is compared in its string form. A miss builds a Section
            // from the drawer item and registers it as pending.
            var section = user.findSectionByRemoteId(sectionItem.remoteid.toString())
            if (section == null) {
                section = Section(sectionItem)
                user.addPendingSection(section)
            }
            return SectionLauncher(section)
        }

        fun fromTocSection(tocSection: TocSection): SectionLauncher {
            val user = FlipboardManager.instance.user
            // Same lookup-or-pending pattern, keyed by the TOC section's remote id.
            var section = user.findSectionByRemoteId(tocSection.remoteid)
            if (section == null) {
                section = Section(tocSection)
                user.addPendingSection(section)
            }
            return SectionLauncher(section)
        }

        fun fromSearchResult(searchResultItem: SearchResultItem): SectionLauncher {
            val user = FlipboardManager.instance.user
            // Same pattern for a search result, with its remote id compared as a string.
            var section = user.findSectionByRemoteId(searchResultItem.remoteid.toString())
            if (section == null) {
                section = Section(searchResultItem)
                user.addPendingSection(section)
            }
            return SectionLauncher(section)
        }

        @JvmStatic
        @JvmOverloads
        fun fromSectionId(sectionId: String, title: String? = null, description: String? = null, service: String? = "flipboard", imageUrl: String? = null, ad: Ad? = null, originSection: Section? = null, extras: Map<String, Any>? = null): SectionLauncher {
            val user = FlipboardManager.instance.user
            val section = user.getOrCreateSection(
                    sectionId, title, description, service, imageUrl, false)
            // Ad data goes on first. Extras are then assigned unconditionally, so a null extras
            // clears any extras the section had.
            applyAdMetrics(section, ad, originSection)
            section.extras = extras
            return SectionLauncher(section)
        }

        /** Build a section launcher for the section [remoteId], the user's own or a new one of these properties. */
        @JvmStatic
        fun fromRemoteId(remoteId: String, feedType: String?, title: String?, service: String?, imageUrl: String?): SectionLauncher =
            SectionLauncher(FlipboardManager.instance.user.getOrCreateSection(remoteId, feedType, title, service, imageUrl, false))

        /**
         * These section fields carry the ad here. unreadCount gets the ad id, pageToken the ad
         * usage type, cacheKey the origin section's remote id, and adMetrics the ad's metric
         * values. With no ad nothing is written, so earlier values remain. cacheKey is set only
         * when an origin section is given.
         */
        private fun applyAdMetrics(section: Section, ad: Ad?, originSection: Section?) {
            if (ad != null) {
                section.unreadCount = ad.ad_id
                section.pageToken = UsageLogger.getAdUsageType(ad)
                if (originSection != null) {
                    section.cacheKey = originSection.remoteId
                }
                section.adMetrics = ad.metricValues
            }
        }
    }

    /** Opens the section; [navFrom] names the screen it was opened from. */
    fun launch(context: Context, navFrom: String) = openSection(context, navFrom)
}
