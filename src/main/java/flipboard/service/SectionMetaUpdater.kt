/*
 * Applies a feed's section metadata to a toc entry as a user state change. Each field is compared
 * before it is overwritten, and any difference is recorded in one flag. The result depends on that
 * flag and on whether the section's toc is loaded.
 */
package flipboard.service

import flipboard.model.FeedSection
import flipboard.model.TocSection

/**
 * Copies the metadata of a [FeedSection] into a [TocSection] and reports whether anything changed for a loaded toc.
 */
internal class SectionMetaUpdater(
    private val feedSection: FeedSection,
    private val tocSection: TocSection,
    private val section: Section,
    userSession: UserSession,
    updateCount: Long,
    wasAutoRefresh: Boolean
) : UserSession.UserStateChange {
    override fun run(): Boolean {
        var isChanged = false
        // Nullable feed fields are copied only when present, so a null leaves the toc's value and
        // counts as no change. For example, a null title keeps the old title.
        feedSection.remoteid?.let { remoteId ->
            isChanged = isChanged or (tocSection.remoteid != remoteId)
            tocSection.remoteid = remoteId
        }
        // The private flag is always overwritten, even when it has no value, so it can change the
        // result on every run.
        val private = feedSection._private
        isChanged = isChanged or (tocSection._private != private)
        tocSection._private = private
        feedSection.service?.let { service ->
            isChanged = isChanged or (tocSection.service != service)
            tocSection.service = service
        }
        val blockingAuthor = feedSection.isBlockingAuthor
        isChanged = isChanged or (tocSection.isBlockingAuthor != blockingAuthor)
        tocSection.isBlockingAuthor = blockingAuthor
        feedSection.title?.let { title ->
            isChanged = isChanged or (tocSection.title != title)
            tocSection.title = title
        }
        feedSection.description?.let { description ->
            isChanged = isChanged or (tocSection.description != description)
            tocSection.description = description
        }
        feedSection.image?.let { image ->
            isChanged = isChanged or (tocSection.image != image)
            tocSection.image = image
        }
        feedSection.userid?.let { userId ->
            isChanged = isChanged or (tocSection.userid != userId)
            tocSection.userid = userId
        }
        feedSection.feedType?.let { feedType ->
            isChanged = isChanged or (tocSection.feedType != feedType)
            tocSection.feedType = feedType
        }
        // Returns false whenever the toc is not loaded, even if fields changed.
        return (isChanged && section.tocLoaded)
    }
}
