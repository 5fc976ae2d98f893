/*
 * FeedItem wraps one entry of a server feed and adds client-only state: ad objects, display flags
 * and social commentary. Commentary changes arrive through setActivity, setNewCommentary, setLiked
 * and setShared. Each one posts its work to the main thread through FlipboardManager and ends in
 * notifyCommentaryChanged, which calls the weakly held observers and prunes any that have been
 * collected. Many queries look at primaryItem, the first referring item that isn't a comment,
 * rather than at this item. Image queries go through availableImage. Brand-safety sets are built
 * by recursing into items and inlineItems. Several derived strings are lazy and are computed only
 * once.
 */
package flipboard.model

import android.net.Uri
import android.text.TextUtils
import android.util.Patterns
import commentary.CommentaryHelper
import app.util.DisplayUtil
import app.util.HttpUtil
import app.util.SynchronizedLazy
import app.util.isSamePrefix
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import flipboard.gui.board.BrandSafetyTargetingKeys
import flipboard.service.ActivityTypes
import flipboard.service.ConfigLoader
import flipboard.service.ConfigSettingAccessor
import flipboard.service.FlipboardManager
import flipboard.service.UserSession
import flipboard.service.FLAdManager.AdHolder
import flipboard.util.ImageManager
import flipboard.util.isPremium
import java.lang.ref.WeakReference
import java.util.Locale

class FeedItem : ItemFromServer {

    var itemInsertIndex = 0

    /**
     * Used by isPremium, which checks this group's detail link, and by findAdditionalUsage, which
     * merges the group's entries over this item's own.
     */
    @Transient
    var parentGroup: FeedItem? = null

    @Transient
    var hideCaptionInAttribution = false

    @Transient
    var adHolder: AdHolder? = null

    var logoUrl: String? = null

    /**
     * Written only by setActivity and compared by shouldFetchActivity. Because it starts at 0, a
     * new item is due for a fetch at any non-negative time.
     */
    @Transient
    private var activityExpires: Long = 0

    @Transient
    var dfpUnifiedNativeAd: NativeAd? = null

    @Transient
    var dfpNativeCustomTemplateAd: NativeCustomFormatAd? = null

    @Transient
    var facebookNativeAd: com.facebook.ads.NativeAd? = null

    @Transient
    var hideAvatar = false

    @Transient
    var hideCaretIcon = false

    @Transient
    var isSponsoredByBrand = false

    @Transient
    var isBrandSafetyAd = false

    @Transient
    var sponsoredUrlClickout = false

    @Transient
    var advertiserName: String? = null

    // Built from the excerpt text on first access; the raw excerpt is dropped afterwards.
    var strippedExcerptText: String? = null
        /**
         * Synchronized so that only one caller converts the excerpt. The first read that finds
         * excerptText set strips its HTML, flattens its opening characters and then clears
         * excerptText, so the stored field becomes the only copy. While excerptText is null and
         * nothing has been stored, each read returns null.
         */
        @Synchronized get() {
            if (field == null) {
                excerptText?.let {
                    field = stripInitialIndentsAndNewlines(HttpUtil.stripHTML(it))
                    excerptText = null
                }
            }
            return field
        }

    @Transient
    var sponsoredItemLogoImageUrlLightMode: Uri? = null

    @Transient
    var sponsoredItemLogoImageUrlDarkMode: Uri? = null

    var sponsor: String? = null

    @Transient
    var sponsoredBy: String? = null

    @Transient
    var sponsorUrl: String? = null

    /**
     * Starts from CommentaryResult.Item.make() on first read. setActivity and setNewCommentary
     * replace the whole object rather than editing it in place, except in the appending branch of
     * setNewCommentary.
     */
    @delegate:Transient
    var commentary: CommentaryResult.Item by SynchronizedLazy { CommentaryResult.Item.make() }

    /**
     * Observers are held through WeakReference, so registering does not keep an observer alive.
     * References whose target has been collected are dropped during the next notification.
     */
    @delegate:Transient
    private var commentaryChangedObservers: MutableList<WeakReference<CommentaryChangedObserver>> by SynchronizedLazy { ArrayList(5) }

    // The item to like through Flipboard, or null if there is none.
    @delegate:Transient
    val itemForFlipboardLike: FeedItem? by lazy {
        // Evaluated once and cached, so later changes to canLike or to the user's accounts are not
        // reflected. The primary item wins if it is a likeable "flipboard" item with a social
        // activity id. Otherwise this item is used only when the user has an account for its
        // social service.
        val item = primaryItem
        if (item.canLike && item.service == "flipboard" && !item.flipboardSocialActivityId.isNullOrBlank()) {
            return@lazy item
        }

        if (canLike && !flipboardSocialActivityId.isNullOrBlank() && FlipboardManager.instance.user.hasAccount(socialServiceName())) {
            return@lazy this
        }

        null
    }

    @Transient
    var presentedBy: String? = null

    @delegate:Transient
    val plainText: String? by lazy {
        // Cached on first read, so any later assignment to text does not change the result.
        text?.let { HttpUtil.stripHTML(it) }
    }

    @delegate:Transient
    val strippedTitle: String? by lazy {
        title?.let { HttpUtil.stripHTML(it) }
    }

    constructor() : super()

    constructor(type: String) : super() {
        this.type = type
    }

    /**
     * Copies identity fields from a section link. The only image data kept for the author is the
     * image URL, passed as the second Image argument.
     */
    constructor(link: FeedSectionLink) : super() {
        this.service = link.service
        this.authorUsername = link.username
        this.userid = link.userID
        this.authorDisplayName = link.title
        this.sourceURL = link.sourceURL
        this.authorImage = Image(null, link.imageURL, null, null, null, null)
    }

    override fun equals(other: Any?): Boolean {

        if (other === this) {
            return true
        }

        if (other !is FeedItem) {
            return false
        }

        // Compares the hashCode property, not the method, along with id. Flint ads are compared by
        // reference, so two items that hold equal but distinct ad objects are unequal.
        return other.id == id && other.hashCode == hashCode && other.getFlintAd() === getFlintAd()
    }

    override fun hashCode(): Int {
        // Mixes the same three values that equals compares, so equal items give equal hashes.
        var result = id?.hashCode() ?: 0
        result = 31 * result + hashCode.hashCode()
        result = 31 * result + (getFlintAd()?.hashCode() ?: 0)
        return result
    }

    private fun getSectionLink(sectionLinkType: String): FeedSectionLink? {
        // Returns the first matching link only. A null sectionLinks list gives null.
        return sectionLinks?.find { it.isType(sectionLinkType) }
    }

    fun getTopicSectionLink(): FeedSectionLink? = getSectionLink("topic")

    fun getOptOutSectionLink(): FeedSectionLink? {
        // Matches on the raw type and linkType fields instead of isType, and needs both to match.
        sectionLinks?.forEach {
            if (it.type == "subsection" && it.linkType == "feature") {
                return it
            }
        }
        return null
    }

    fun getCommunitySectionLink(): FeedSectionLink? = getSectionLink("community")

    fun getDetailSectionLink(): FeedSectionLink? = getSectionLink("link")

    fun getMagazineSectionLink(): FeedSectionLink? = getSectionLink("magazine")

    fun getMoreStoriesSectionLink(): FeedSectionLink? = getSectionLink("moreStories")

    fun getMoreStoriesUserSectionLink(): FeedSectionLink? = getSectionLink("moreStoriesUser")

    /**
     * Returns the author's section link.
     */
    fun getAuthorSectionLink(): FeedSectionLink? = getSectionLink("author")

    /**
     * Returns -1 when any step of the customizer chain is missing. isMultiPage treats 0 and -1
     * alike as single-page.
     */
    fun getMultiPageSpan() =
        customizer?.customizations?.itemRenderHints?.multipageSpan
            ?: -1

    fun isMultiPage(): Boolean = (getMultiPageSpan() > 0)

    val itemActivityId: String?
        get() = if (socialServiceName() == "flipboard" && flipboardSocialId != null)
            flipboardSocialId
        else
            id

    val socialId: String?
        get() = flipboardSocialId ?: id

    fun socialServiceName() = when {
        // socialId is flipboardSocialId whenever that is set, so this branch applies exactly when
        // flipboardSocialId is non-null. For example, flipboardSocialId "x" with service "twitter"
        // gives "flipboard". With no flipboardSocialId it gives "twitter".
        socialId != null && flipboardSocialId != null && socialId == flipboardSocialId ->
            "flipboard"
        else -> service
    }

    fun canFetchActivity(): Boolean {
        // Needs both a supported type and the server's canFetchCommentary flag.
        return ActivityTypes.supportedTypes.contains(type) && canFetchCommentary
    }

    /**
     * Due when the expiry is at or before now. For example, an expiry of 1000 with now 1000 gives
     * true.
     */
    fun shouldFetchActivity(now: Long) = activityExpires <= now

    fun setActivity(activity: CommentaryResult.Item?, activityExpires: Long) {
        // A null activity is ignored entirely, and even the expiry stays as it was.
        if (activity == null) return
        FlipboardManager.instance.runFunctionOnMainThread {
            this.activityExpires = activityExpires
            // hasChanged must run before the reassignment so that it compares the old commentary
            // with the incoming one. The expiry and the merged result are stored every time, but
            // observers are told only when something changed.
            val changed = commentary.hasChanged(activity)
            commentary = commentary.withActivity(activity)
            if (changed) {
                notifyCommentaryChanged()
            }
        }
    }

    /**
     * Also counts activity on any cross-post, recursing into each one's own cross-posts and
     * skipping null entries.
     */
    fun hasAnyActivity(): Boolean = commentary.anyActivity() || crossPosts?.filterNotNull()?.any { it.hasAnyActivity() } ?: false

    interface CommentaryChangedObserver {
        fun onCommentaryChanged(item: FeedItem)
    }

    fun addObserver(observer: CommentaryChangedObserver) = commentaryChangedObservers.add(WeakReference(observer))

    fun removeObserver(observer: CommentaryChangedObserver) {
        // Collects the matching references first and removes them afterwards, so the list is not
        // changed while it is being iterated. Every reference to this observer is removed,
        // including duplicates from repeated adds.
        commentaryChangedObservers.filter { it.get() === observer }.forEach { commentaryChangedObservers.remove(it) }
    }

    @JvmOverloads
    fun setNewCommentary(item: CommentaryResult.Item?, reset: Boolean = true) {
        if (item == null) {
            return
        }
        // Nothing is merged when either commentary list is null, but observers are still notified.
        FlipboardManager.instance.runFunctionOnMainThread {
            if (commentary.commentary != null && item.commentary != null) {
                if (reset) {
                    // When reset is true and the new list has no facepile entries, the current
                    // facepile entries are copied into it before it replaces the commentary. This
                    // keeps the facepile through a reset.
                    if (item.commentary!!.filter { it.isFacepile() }.isEmpty()) {
                        commentary.commentary!!.filter { it.isFacepile() }.forEach { item.commentary!!.add(it) }
                    }
                    commentary = item
                } else {
                    // When reset is false, the entries are appended, and only the page key for the
                    // kind of the first new entry is updated.
                    commentary.commentary!!.addAll(item.commentary!!)
                    // An empty new list yields "", which matches no branch, so no page key
                    // changes.
                    val type = if (item.commentary!!.isEmpty()) "" else item.commentary!![0].type
                    when (type) {
                        "share" -> commentary.sharesPageKey = item.sharesPageKey
                        "like" -> commentary.likesPageKey = item.likesPageKey
                        "comment" -> commentary.commentsPageKey = item.commentsPageKey
                    }
                }
            }
            notifyCommentaryChanged()
        }
    }

    private fun notifyCommentaryChanged() {
        // Iterates over a copy so that removing cleared references does not disturb the loop.
        commentaryChangedObservers.toList().forEach {
            val observer = it.get()
            if (observer != null) {
                observer.onCommentaryChanged(this)
            } else {
                commentaryChangedObservers.remove(it)
            }
        }
    }

    fun setLiked(value: Boolean) {
        val account = FlipboardManager.instance.user.findAccount(socialServiceName())
        // The account lookup and the change run on the calling thread. Only the notification is
        // posted, and only when CommentaryHelper reports that the like state changed.
        if (account != null && CommentaryHelper.setLiked(commentary, value, account)) {
            FlipboardManager.instance.runFunctionOnMainThread {
                notifyCommentaryChanged()
            }
        }
    }

    /**
     * Marks the item's commentary as shared for the account of the item's service.
     */
    fun setShared() {
        FlipboardManager.instance.runFunctionOnMainThread {
            // Looks up the account by service rather than by socialServiceName. Observers are
            // notified whenever an account is found.
            val account = FlipboardManager.instance.user.findAccount(service)
            if (account != null) {
                CommentaryHelper.setShared(commentary, true, account)
                notifyCommentaryChanged()
            }
        }
    }

    fun getSectionIdToReportWhenFlagged(): String? {
        // Uses the remote id of the reason's first section link when one exists, and otherwise the
        // item's own sectionID.
        var sectionId = if (reason != null && reason!!.sectionLinks != null && reason!!.sectionLinks!!.firstOrNull() != null && reason!!.sectionLinks!!.firstOrNull()!!.remoteid != null)
            reason!!.sectionLinks!!.firstOrNull()!!.remoteid
        else
            sectionID

        // For cover stories, the author's section becomes the id to report. The author link is
        // taken from the primary item, or from this item when the primary has no links but this
        // item has some. An empty or null author remote id leaves the earlier choice in place.
        if ("auth/flipboard/coverstories" == sectionId) {
            var item = primaryItem
            val sectionLinks = item.sectionLinks
            if (sectionLinks == null || sectionLinks.isEmpty()) {
                val select = this.sectionLinks
                if (select != null && select.isNotEmpty()) {
                    item = this
                }
            }

            val authorSectionLink = item.getAuthorSectionLink()
            if (authorSectionLink != null) {
                val id = authorSectionLink.remoteid
                if (id != null && id.isNotEmpty()) {
                    sectionId = authorSectionLink.remoteid
                }
            }
        }

        return sectionId
    }

    fun isPremium(): Boolean {
        // The parent group's detail link is checked before the item's own author link. Either one
        // being premium is enough.
        parentGroup?.getDetailSectionLink()?.let { sectionLink ->
            if (sectionLink.remoteid?.isPremium() == true) {
                return true
            }
        }

        getAuthorSectionLink()?.remoteid?.let { remoteid ->
            if (remoteid.isPremium()) {
                return true
            }
        }

        return false
    }

    fun isNativeAd(): Boolean = isType("native-ad")

    fun isNativeAdx(): Boolean = isType("native-adx")

    fun isMraidAd(): Boolean = isType("mraid")

    fun isMraidAdx(): Boolean = isType("mraid-adx")

    fun isPagebox(): Boolean = isType("pagebox")

    fun isImage(): Boolean = isType("image")

    fun isAudio(): Boolean = isType("audio")

    fun isActivityItem(): Boolean = isType("activity")

    fun isBriefingTopicCard(): Boolean = isType("topic_card")

    fun isPromotedAction(): Boolean = isType("promotedAction")

    fun isSidebar(): Boolean = isType("sidebar")

    fun isFlipboardItem(): Boolean =
        service != null && (service!!.equals("flipboard", ignoreCase = true) || service!!.equals("googlereader", ignoreCase = true))

    val isGoogleReaderItem: Boolean
        get() {
            // Requires the exact service "googlereader" and a section id that equals
            // "googlereader" or starts with "auth/googlereader".
            var isGoogleReaderItem = service == "googlereader"
            if (isGoogleReaderItem) {
                isGoogleReaderItem =
                    sectionID == "googlereader" || (sectionID != null && sectionID!!.startsWith("auth/googlereader"))
            }
            return isGoogleReaderItem
        }


    /**
     * If this item has a caption, return the plain text.
     */
    fun getCaptionText(): String? {
        // Don't show a caption for retweets.
        if (primaryItem.isRetweetText) {
            return null
        }
        // True when the primary item is a tweet that is not retweet text and whose original chain
        // leads to a different item. In that case this item's own text is used.
        val attributionNotRT = primaryItem.isAttributionTweet()
                && !primaryItem.isRetweetText
                && primaryItem.findOriginal() != primaryItem

        val item = referredByItems?.firstOrNull()
        val text: String?

        if (attributionNotRT) {
            text = plainText
        } else if (item != null
                && !(item.plainText.isNullOrEmpty())
                && !item.isRetweetText
                && (this.title.isNullOrEmpty() || isSamePrefix(this.title, item.plainText))) {
            // Otherwise the first referring item's text is used if it is non-empty and not retweet
            // text, and either this item has no title or the title passes isSamePrefix against
            // that text. The last fallback is captionItem's raw text.
            text = item.plainText
        } else {
            text = captionItem?.text
        }

        // Text that is entirely one web URL, as judged by Patterns.WEB_URL, is treated as no
        // caption.
        return if (text != null && !Patterns.WEB_URL.matcher(text).matches())
            text
        else
            null
    }

    /**
     * Returns a FeedItem that is appropriate to get the caption image and text from.
     * May be null.
     */
    val captionItem: FeedItem?
        get() {
            val item = primaryItem
            val text = item.plainText

            // Returns null when the primary item is this item itself, when its text is empty, or
            // when this item's title fails the isSamePrefix check against that text.
            return if (item !== this && !TextUtils.isEmpty(text) && isSamePrefix(this.title, text)) {
                item
            } else null

        }

    fun hasDoubleChinAttribution(): Boolean {
        val item = primaryItem
        val original = item.findOriginal()

        // Both this check and hasRetweetAttribution need the primary item to have a distinct
        // original. They are split by whether the primary's service is "flipboard", so at most one
        // of them is true.
        return (original !== item && item.service != null && item.service == "flipboard")
    }

    fun hasRetweetAttribution(): Boolean {
        val item = primaryItem
        val original = item.findOriginal()

        return (original !== item && !(item.service != null && item.service == "flipboard"))
    }

    fun isAttributionTweet(): Boolean = "twitter" == service

    fun isAttributionLike(): Boolean = "like" == type

    fun isAttributionYouTube() = this.service == "youtube"

    fun isAttributionAdd(): Boolean {
        return !isAttributionTweet() && "status" == type
    }

    /**
     * Returns true if this item has the same canonical link as another item
     * @param other An item to compare
     */
    fun hasSameSourceUrl(other: FeedItem): Boolean {
        // The other item's AMP status decides whether AMP links or plain source links are
        // compared. Each side falls back to its refersTo item. Two missing links never count as a
        // match.
        if (other.isAMP()) {
            val link1 = this.sourceAMPURL ?: refersTo?.sourceAMPURL
            val link2 = other.sourceAMPURL ?: other.refersTo?.sourceAMPURL

            if (link1 != null && link1 == link2) {
                return true
            }
        } else {
            val link1 = this.sourceURL ?: refersTo?.sourceURL
            val link2 = other.sourceURL ?: other.refersTo?.sourceURL

            if (link1 != null && link1 == link2) {
                return true
            }
        }

        return false
    }

    fun isAMP(): Boolean = !TextUtils.isEmpty(sourceAMPURL)

    /**
     * True if this item has a source magazine URL.
     */
    val isFlipmagItem: Boolean
        get() = sourceMagazineURL != null

    val isLikeSubtype: Boolean
        get() = "like" == subtype

    /**
     * True if the primary item is another item than this one.
     */
    fun hasServiceItem(): Boolean = primaryItem !== this

    /**
     * Return true if item is a status or has referring items.
     */
    fun hasSocialContext(): Boolean {
        // Counts as social when the type is "status" or when there is at least one referring item.
        return isStatus() || referredByItems?.isNotEmpty() == true
    }

    fun getVideoUrl(): String? = videoSiteURL ?: sourceURL

    fun isAlbum(): Boolean = isType("album")

    fun isVideo(): Boolean = isType("video")

    fun isCinemaLoop(): Boolean = isType("promotedVideo")

    fun isPost(): Boolean = isType("post")

    val isRoundUp: Boolean
        get() = if (similarItems != null && similarItems!!.isNotEmpty()) true else false

    fun isGroup(): Boolean = isType("group")

    fun isSection(): Boolean = isType("section")

    fun isStoryboardSection(): Boolean {
        return isSection() && "bundle" == section?.feedType
    }

    fun isSponsoredStoryboard(): Boolean {
        // Checks the item this one refers to when there is one, and this item otherwise.
        val feedItem = refersTo ?: this
        return feedItem.dfpNativeCustomTemplateAd != null && feedItem.isStoryboardSection()
    }

    fun isMraidFullBleed() =
        if (isType("mraid-adx"))
            dfp_ad_sizes?.firstOrNull()?.let { it.width == 1 && it.height == 1 } == true
        else
            isType("mraid") && size?.width == 1 && size?.height == 1

    fun isStoryBoard(): Boolean {
        // Only tablets can show storyboards, and only when the group render hints ask for the
        // "carousel" layout.
        if (FlipboardManager.instance.isTabletDevice) {
            groupRenderHints?.let {
                return it.preferredLayoutStyle == "carousel"
            }
        }
        return false
    }

    fun isAdWithWebView(): Boolean {
        if (isMraidAd() || isMraidAdx() || isNativeAdx()) {
            return true
        }
        // Recurses through refersTo, so a wrapper around a web-view ad also counts.
        return refersTo?.isAdWithWebView() ?: false
    }

    fun isVast(): Boolean = VAST != null

    fun isVideoAd(): Boolean = isCinemaLoop() || isVast()

    fun isDfpCustomTemplateAd(): Boolean = isNativeAdx() && dfpNativeCustomTemplateAd != null

    fun isDfpRedirect(): Boolean = isType("dfp-redirect")

    fun isRateMe(): Boolean = isType("synthetic-rate-me")

    fun isAuthor(user: UserSession): Boolean {
        val itemUserId = primaryItem.userid
        val userUid = user.uid

        // A missing uid or the uid "0" never matches. The comparison is with the primary item's
        // user id, not this item's.
        return userUid != null && "0" != userUid && user.uid == itemUserId
    }

    val canMute: Boolean
        get() = !sourceDomain.isNullOrBlank() && !ConfigLoader.getConfig().muteImmuneDomainList.contains(sourceDomain)

    fun getItemRenderHints(): CustomizationsRenderHints? =
        customizer?.customizations?.itemRenderHints

    fun getRelatedTopics(): List<FeedSectionLink> = sectionLinks?.filter { it.isType("topic") } ?: emptyList()

    fun getRelatedTopicTags(): List<String> = getRelatedTopics().map { it.topicTag }

    fun getCustomizerVideoUrl(): String? = customizer?.url

    fun getGalleryCustomizations(): List<GalleryCustomizations>? = customizer?.customizations?.itemRenderHints?.galleryLayout

    fun getOverlayCustomizations(): List<OverlayCustomizations>? = getItemRenderHints()?.overlays

    fun hasReferredByItems(): Boolean = !referredByItems.isNullOrEmpty()

    /**
     * Returns the first referring item that isn't a comment, or this item if there is none.
     */
    val primaryItem: FeedItem
        get() = referredByItems?.firstOrNull { !it.isComment() } ?: this

    private fun isComment(): Boolean = "comment" == type

    val contentConfigService: ConfigService?
        get() {
            val service = contentService
            if (service != null) {
                // Null when the item has no content service. Otherwise the result is whatever
                // FlipboardManager returns for that service.
                return FlipboardManager.instance.getConfigService(service)
            }
            return null
        }

    fun canShare(service: ConfigService): Boolean {
        // Needs the item's flag, the service's flag, and at least one share button title key.
        return canShare && service.canShare
                && ((service.primaryShareButtonTitleKey != null)
                || (service.secondaryShareButtonTitleKey != null))
    }

    fun canLike(service: ConfigService): Boolean =
            service.supportsLike && canLike

    /**
     * Builds on canLike(service), so unliking also needs liking to be allowed.
     */
    fun canUnlike(service: ConfigService): Boolean =
            canLike(service) && service.supportsUnlike && canUnlike

    fun isStatus(): Boolean = isType("status")

    fun isSectionCover(): Boolean = isType("sectionCover")

    fun isLiked(): Boolean {
        // False when the user has no account for the item's social service.
        return FlipboardManager.instance.user.findAccount(socialServiceName())?.let {
            CommentaryHelper.hasOwnLike(commentary, it)
        } ?: false
    }

    fun hasReason(): Boolean {
        return reason?.sectionLinks?.any() == true
    }

    fun hasItemActionBarAttribution(): Boolean {
        return referredByItems?.any { it.authorDisplayName != null } ?: false
    }

    fun getIdString() = id?.toString()

    fun canShowFullBleedImage(widthFraction: Float, heightFraction: Float): Boolean {
        availableImage?.let { image ->
            if (nsfw > 0) return false // Never show nsfw image
            val screenDensity = FlipboardManager.instance.resources.displayMetrics.density
            val maxWidthDp = DisplayUtil.getScreenWidth() * widthFraction / screenDensity
            val maxHeightDp = DisplayUtil.getScreenHeight() * heightFraction / screenDensity

            if (image.original_width < maxWidthDp || image.original_height < maxHeightDp) return false

            if (!image.canShowFullBleed()) return false
            return Math.abs(image.aspectRatio() - maxWidthDp / maxHeightDp) < ConfigLoader.getConfig().imageMaxFullBleedRatioDifference
        } ?: return false
    }

    /**
     * True if any of the item's images can be shown on a cover.
     */
    fun canShowOnCover(): Boolean {
        // Checks the inline image, then the album art, then the main image. The first one that can
        // be shown on a cover is enough.
        return (inlineImage?.canShowOnCover() ?: false
                || albumArtImage?.canShowOnCover() ?: false
                || image?.canShowOnCover() ?: false)
    }

    fun isType(type: String): Boolean = this.type == type

    fun canShareUrl(): Boolean {
        // A URL is shareable only when canShareLink allows it and sourceURL is non-empty.
        val sourceUrl = if (canShareLink) sourceURL else null
        return sourceUrl != null && !sourceUrl.isEmpty()
    }

    /** Its image can be saved: it has one that can be shown. */
    val isAllowedToSaveImage: Boolean
        get() = availableImage?.isValid == true

    /**
     * The first valid image of the item, looking at album sub items for albums.
     */
    val availableImage: Image?
        get() {
            // Order of choice: a section's tile image, then a valid video poster, then the first
            // valid image among album sub-items, then the first valid one of the inline image,
            // album art and main image.
            if (isSection()) {
                return section?.tileImage
            }
            if (isVideo() && posterImage != null && posterImage!!.isValid) {
                return posterImage
            }
            if (isAlbum()) {
                val albumSubItemImage = items?.asSequence()?.map { it.availableImage }?.firstOrNull { it?.isValid == true }
                if (albumSubItemImage != null) {
                    return albumSubItemImage
                }
            }
            return arrayOf(inlineImage, albumArtImage, image).firstOrNull { it?.isValid == true }
        }

    fun getImageCount(): Int {
        // Counts at most one main image plus each inline image item whose image can be cropped.
        // Inline items without an image are not counted.
        val mainImageCount = if (availableImage != null && !availableImage!!.noCrop()) 1 else 0
        val inlineImageCount = inlineItems?.filter { it.isImage() && it.availableImage?.noCrop() == false }?.size ?: 0
        return mainImageCount + inlineImageCount
    }

    fun getImageUrl(): String? {
        // A video returns its poster's image even when the poster is invalid. An album returns its
        // first sub-item URL when any exists. Otherwise medium URLs are tried across all three
        // images before large, then small.
        if (isVideo() && posterImage != null) {
            return posterImage!!.image
        } else if (isAlbum()) {
            val albumImagesUrls = items?.mapNotNull { it.getImageUrl() }
            if (albumImagesUrls?.isNotEmpty() == true) return albumImagesUrls[0]
        }

        return inlineImage?.mediumURL
                ?: albumArtImage?.mediumURL
                ?: image?.mediumURL
                ?: inlineImage?.largeURL
                ?: albumArtImage?.largeURL
                ?: image?.largeURL
                ?: inlineImage?.smallURL
                ?: albumArtImage?.smallURL
                ?: image?.smallURL
    }

    /**
     * Get the URL of the largest possible image.
     */
    fun getLargestUrl(): String? {
        return getBestUrl(Int.MAX_VALUE, Int.MAX_VALUE)
    }

    fun getBestUrl(width: Int, height: Int): String? {
        // Returns null when there is no available image. When GIF animation is on and the large
        // URL's extension maps to a GIF MIME type, that URL is returned unchanged. Otherwise the
        // image picks a URL for the requested size.
        return availableImage?.let { image ->
            var largeUrl: String? = null
            image.largeURL?.let { largeUrl_ ->
                val mimeType = if (ImageManager.shouldAnimateGifs()) {
                    HttpUtil.getMimeType(null, HttpUtil.getFileExtension(largeUrl_))
                } else {
                    null
                }

                // Animated gifs use the large URL as is
                if (mimeType != null && mimeType.contains("gif")) {
                    largeUrl = largeUrl_
                }
            }

            // Ask the image object for an appropriate URL
            if (largeUrl == null) {
                image.getBestFitUrl(width, height)
            } else {
                largeUrl
            }
        }
    }

    /**
     * Combines the server's hideTimelineDate flag with a missing creation date, where 0 means
     * none.
     */
    fun hideTimelineDate(): Boolean = hideTimelineDate || dateCreated == 0L

    fun getCroppableImages(maxImagesToGet: Int): List<Image> {
        // This item comes first, followed by its inline image items in order. Images marked
        // no-crop are dropped before the cap is applied, so the result holds the first croppable
        // ones. maxImagesToGet must be zero or more, because take rejects negative counts.
        return (listOf(this) + (inlineItems?.filter { item -> item.isImage() } ?: emptyList()))
                .mapNotNull { it.availableImage }
                .filterNot { it.noCrop() }
                .take(maxImagesToGet)
    }

    fun getFlintAd(): Ad? = adHolder?.ad

    fun getAdMetricValues(): AdMetricValues? = metricValues ?: getFlintAd()?.metric_values

    fun getDfpMediaContent(): MediaContent? = dfpUnifiedNativeAd?.mediaContent

    fun getArticlePartnerID(): String? = article?.partnerID ?: partnerID

    fun getArticleUrl(): String? = article?.url

    fun getOriginalWidth(): Int = availableImage?.original_width ?: 0

    fun getOriginalHeight(): Int = availableImage?.original_height ?: 0

    /**
     * These four fall back to 300×250 when dfp_ad_sizes is null or empty.
     */
    fun getMaxDfpAdHeight(): Int = dfp_ad_sizes?.map { it.height }?.maxOrNull() ?: 250

    fun getMaxDfpAdWidth(): Int = dfp_ad_sizes?.map { it.width }?.maxOrNull() ?: 300

    fun getMinDfpAdHeight(): Int = dfp_ad_sizes?.map { it.height }?.minOrNull() ?: 250

    fun getMinDfpAdWidth(): Int = dfp_ad_sizes?.map { it.width }?.minOrNull() ?: 300

    fun getBrandSafetyAdjacentTopics(): Set<String> {
        // The union of this item's topic tags with those of every nested item and inline item,
        // found recursively.
        val adjacentTopics = mutableSetOf<String>()
        adjacentTopics.addAll(getRelatedTopicTags())
        items?.forEach { adjacentTopics.addAll(it.getBrandSafetyAdjacentTopics()) }
        inlineItems?.forEach { adjacentTopics.addAll(it.getBrandSafetyAdjacentTopics()) }
        return adjacentTopics
    }

    fun getBrandSafetyKeywords(): Set<String> {
        val keywords = mutableSetOf<String>()
        // Splits the stripped title on whitespace, removes surrounding punctuation and lowercases
        // each word in the default locale.
        keywords.addAll(strippedTitle?.let {
            BrandSafetyTargetingKeys.WHITESPACE_REGEX.split(it, 0)?.map {
                BrandSafetyTargetingKeys.SURROUNDING_PUNCTUATION_REGEX.replace(it, "")!!.lowercase(Locale.getDefault())
            }
        } ?: emptyList())

        items?.forEach { keywords.addAll(it.getBrandSafetyKeywords()) }
        inlineItems?.forEach { keywords.addAll(it.getBrandSafetyKeywords()) }

        // The configured useless words for the current language are removed after the child
        // keywords are merged, so they are filtered out of those as well.
        val uselessWords = ConfigSettingAccessor.getConfigSetting().adBrandSafetyUselessWords
        val currentLanguage = Locale.getDefault().language

        val languageWords = if (uselessWords[currentLanguage] != null) uselessWords[currentLanguage]!! else emptyList()
        languageWords.map { it.lowercase(Locale.getDefault()) }.forEach { keywords.remove(it) }

        return keywords
    }

    fun getBrandSafetyTags(): Set<String> {
        val safetyTags = mutableSetOf<String>()
        // Reads the "brandSafety" entry. A missing entry, or one that is not an ArrayList, adds
        // nothing.
        val items = additionalUsage?.get("brandSafety") as? ArrayList<String>

        safetyTags.addAll(items ?: emptyList())
        this.items?.forEach { safetyTags.addAll(it.getBrandSafetyTags()) }

        inlineItems?.forEach { safetyTags.addAll(it.getBrandSafetyTags()) }
        return safetyTags
    }

    /**
     * Follows original first and then originalFlip, recursively, until an item has neither. That
     * last item is returned.
     */
    fun findOriginal(): FeedItem = original?.findOriginal() ?: originalFlip?.findOriginal() ?: this

    fun findAdditionalUsage(): Map<String, Any> =
            LinkedHashMap<String, Any>().apply {
                // Parent entries are put after this item's own, so they win on shared keys. For
                // example, own {a:1} with parent {a:2} gives {a:2}. The merge repeats up the chain
                // of parent groups.
                putAll(additionalUsage ?: mapOf())
                putAll(parentGroup?.findAdditionalUsage() ?: mapOf())
            }

    fun getInlineH264VideoItem(): FeedItem? {
        // Picks the first inline video that has an H.264 URL and non-negative width and height.
        return inlineItems?.find {
            it.isVideo()
                    && it.h264URL != null
                    && it.width > -1
                    && it.height > -1
        }
    }

    fun getInlineH264OrYoutubeVideoItem(): FeedItem? {
        // Same as above, but a youtube.com video with a source URL also qualifies.
        return inlineItems?.find {
            it.isVideo()
                    && (it.h264URL != null
                    || ("youtube.com" == it.sourceDomain && it.sourceURL != null))
                    && it.width > -1
                    && it.height > -1
        }
    }

    companion object {
        const val CONTENT_QUALITY_HIGH = "high"

        private fun stripInitialIndentsAndNewlines(str: String): String {
            // Only the first 80 characters are flattened, with the rest appended unchanged. CRLF
            // pairs are replaced before lone newlines, so "a\r\nb" becomes "a b" with one space.
            // Tabs also become spaces.
            val firstN: String
            val theRest: String?
            if (str.length > CHARACTER_LENGTH_TO_STRIP_NEWLINES) {
                firstN = str.substring(0, CHARACTER_LENGTH_TO_STRIP_NEWLINES)
                theRest = str.substring(CHARACTER_LENGTH_TO_STRIP_NEWLINES, str.length)
            } else {
                firstN = str
                theRest = null
            }

            var strippedFirstN = firstN.replace("\r\n", " ").replace("\n", " ")
            strippedFirstN = strippedFirstN.replace("\t", " ")

            return if (theRest != null) strippedFirstN + theRest else strippedFirstN
        }

        private const val CHARACTER_LENGTH_TO_STRIP_NEWLINES = 80
    }
}
