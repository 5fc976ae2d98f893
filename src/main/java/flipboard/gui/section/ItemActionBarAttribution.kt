/*
 * Renders the attribution row above a feed item: who retweeted, liked, tweeted or added it to a
 * magazine, shown as a face pile of avatars, a badge and a title/subtitle pair. A caller binds the
 * view through bindReferredBy or bindStatus. Each stores the item and section, picks the list of
 * items to show, and passes that list to buildTitle, buildSubtitle, buildFacePileItems and
 * setBadge. The title and subtitle builders share helpers that fill resource format strings,
 * colour Twitter handles and turn author names into section links. They read the stored item and
 * section, so a bind call must come before them.
 */
package flipboard.gui.section

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import flipboard.gui.FLTextView
import flipboard.gui.bindViewFromView
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import android.text.format.DateUtils
import flipboard.util.FLTextUtil
import flipboard.util.buildText
import flipboard.util.TypefaceSpan
import app.AppResources
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getThemeColor

/**
 * Custom view for action bar attribution display.
 * Composed of a face pile of author avatars, an attribution badge and a title/subtitle pair.
 */
class ItemActionBarAttribution(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * The four child views come from the layout inflated in init, so they can only be used after
     * that inflation.
     */
    private val avatarView: OverlappingFacePileView by bindViewFromView(AppResources.IdRes.avatarView)
    private val badgeView: AttributionBadgeView by bindViewFromView(AppResources.IdRes.badgeView)
    private val titleView: FLTextView by bindViewFromView(AppResources.IdRes.titleView)
    private val subtitleView: FLTextView by bindViewFromView(AppResources.IdRes.subtitleView)

    /**
     * Set only by bindReferredBy and bindStatus. buildTitle, buildSubtitle and buildAuthorText
     * read item and section, so calling the public buildTitle before either bind throws for an
     * uninitialised lateinit property.
     */
    private lateinit var item: FeedItem
    private lateinit var section: Section
    /**
     * Text colours of title and subtitle change at once. Link colours are chosen only while text
     * is being built, so this must be set before binding for links to use the inverse colour.
     */
    var inverted = false
        set(isInverted) {
            val textColor = if (isInverted) context.getColorCompat(AppResources.ColorRes.inverseLink) else context.getThemeColor(AppResources.ColorIds.primaryText)

            for (textView in listOf<FLTextView>(titleView, subtitleView)) {
                textView.setTextColor(textColor)
                textView.setInverted(isInverted)
                field = isInverted
            }
        }

    /**
     * Remembers one span with its offsets, so buildSubtitle can put it back after the styled name
     * has been flattened by string formatting.
     */
    private class SpanRange(val span: Any, val start: Int, val end: Int)

    init {
        /**
         * Inflates with this view as parent, adding the layout's children directly to it so the
         * bound child views can be found.
         */
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutRes.itemActionBarAttribution, this)
        orientation = HORIZONTAL

        // Face view dimensions
        avatarView.avatarSize = resources.getDimensionPixelSize(AppResources.ResIds.attributionAvatarSize)
    }

    /**
     * Fills the single %s in formattedString and marks the substituted argument as a clickable,
     * medium-typeface link. The span starts where %s stood in the unformatted string and spans the
     * argument's length. For example, "Added to %s" with "Tech" has %s at 9, so both spans cover 9
     * to 13.
     */
    private fun buildLinkedText(formattedString: String, formatArgument: String, clickableSpan: FLTextUtil.LinkSpan): SpannableStringBuilder {
        // Replace '%s' with formatArgument
        val replacementIndex = formattedString.indexOf("%s")
        val resultString = StringFormatter.format(formattedString, formatArgument)
        val end = replacementIndex + formatArgument.length
        val spannableResult = SpannableStringBuilder(resultString)
        spannableResult.setSpan(clickableSpan, replacementIndex, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        spannableResult.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), replacementIndex, end, 0)
        return spannableResult
    }

    /**
     * Splices formatArgument into the resource string at %s by hand, not through a formatter. This
     * keeps any spans already on the argument. For "Retweeted by %s", %s is at 13, so the result
     * is the 13-character prefix, then the argument, then whatever follows index 15.
     */
    private fun formatWithArgument(formattedStringResource: Int, formatArgument: CharSequence): SpannableStringBuilder {
        val formatString = context.resources.getString(formattedStringResource)
        val replacementIndex = formatString.indexOf("%s")
        val stringBuilder = SpannableStringBuilder()
        stringBuilder.append(formatString.subSequence(0, replacementIndex))
        stringBuilder.append(formatArgument)
        stringBuilder.append(formatString.subSequence(replacementIndex + 2, formatString.length))
        return stringBuilder
    }

    /**
     * If the newest item is a retweet whose original has an author name, the pile shows only that
     * original author. Otherwise it shows one face per item that has a display name. Items without
     * a name are dropped, so the list can be shorter than items or empty.
     */
    private fun buildFacePileItems(items: List<FeedItem>): List<OverlappingFacePileView.FaceInfo> {
        // Check for image and name for retweet original to display in face pile
        val last = items.lastOrNull()
        if (last != null && last.isRetweetText) {
            val original = last.findOriginal()
            if (original != null) {
                val authorName = original.authorDisplayName
                if (authorName != null) {
                    val avatarUrl = original.authorImage?.smallestAvailableUrl
                    return listOf(OverlappingFacePileView.FaceInfo(authorName, avatarUrl))
                }
            }
        }

        // Otherwise, show face pile based on display names
        val facePileList = ArrayList<OverlappingFacePileView.FaceInfo?>()

        for (item in items) {
            val authorName = item.authorDisplayName
            facePileList.add(if (authorName != null)
                OverlappingFacePileView.FaceInfo(
                        authorName,
                        item.authorImage?.smallestAvailableUrl) else null
            )
        }

        return facePileList.filterNotNull()
    }

    /**
     * Chooses the subtitle from the first matching case. A retweet primary item gives "retweeted
     * by" the author. An attributed tweet with a distinct original gives "attributed to" the
     * original author. For the last item, an add gives a magazine link or "flipped this story", a
     * like gives "liked this", and a tweet gives the author's summary or a fallback. A relative
     * time is then added when the item has a creation date. Returns null only when no case matched
     * and there is no date.
     */
    private fun buildSubtitle(items: List<FeedItem>): CharSequence? {
        val lastItem = items.last()
        val primaryItem = item.primaryItem
        var styledAuthorName: CharSequence? = null

        if (primaryItem.isRetweetText) {
            val authorName = primaryItem.authorDisplayName
            styledAuthorName = authorName
            if (!authorName.isNullOrEmpty()) {
                // When the retweeting author is this section's owner, the name is shown bold with
                // its handle instead of as a link back to the same section.
                if (isSectionAuthor(primaryItem, section)) {
                    val stringBuilder = SpannableStringBuilder(authorName)
                    stringBuilder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, stringBuilder.length, 0)
                    val username = primaryItem.authorUsername
                    if (username != null) {
                        stringBuilder.append(" ").append(styleTwitterHandle(username))
                    }
                    styledAuthorName = formatWithArgument(AppResources.StringRes.retweetedBy, stringBuilder)
                } else {
                    val attributedName = buildAuthorText(primaryItem)
                    styledAuthorName = if (attributedName != null) formatWithArgument(AppResources.StringRes.retweetedBy, attributedName) else null
                }
            }
        } else if (primaryItem.isAttributionTweet() && (primaryItem.findOriginal() != primaryItem)) {
            val original = primaryItem.findOriginal()
            val authorName = original.authorDisplayName ?: ""
            val stringBuilder = SpannableStringBuilder(authorName)
            stringBuilder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, stringBuilder.length, 0)
            val username = original.authorUsername
            if (username != null) {
                stringBuilder.append(" ").append(styleTwitterHandle(username))
            }
            styledAuthorName = formatWithArgument(AppResources.StringRes.attributedTo, stringBuilder)

        } else if (lastItem.isAttributionAdd()) {
            val magazineSectionLink = lastItem.getMagazineSectionLink()
            val magazineTitle = magazineSectionLink?.title

            // The magazine becomes a link only when its title is not blank and it is not the
            // section already being viewed. Otherwise the plain "flipped this story" text is used.
            if (magazineTitle != null && !magazineTitle.isBlank() && section.sectionTocRef.remoteid != magazineSectionLink!!.remoteid) {
                val linkColor = if (inverted) context.getColorCompat(AppResources.ColorRes.inverseLink) else context.getThemeColor(AppResources.ColorIds.link)

                val clickSpan = object : FLTextUtil.LinkSpan(linkColor) {
                    override fun onClick(view: View) {
                        // The span captures magazineSectionLink and the view's context, so a tap
                        // opens that magazine section.
                        val sectionLauncher = SectionLauncher.fromSectionLink(magazineSectionLink)
                        sectionLauncher.startActivityForSection(context, "layout")
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        // Takes the colour given to LinkSpan, so the link keeps the normal or
                        // inverse link colour chosen above.
                        ds.color = color
                    }
                }
                styledAuthorName = buildLinkedText(context.resources.getString(AppResources.StringRes.addedToMagazineFormat), magazineTitle, clickSpan)
            } else {
                styledAuthorName = context.resources.getString(AppResources.StringRes.flippedThisStory)
            }
        } else if (lastItem.isAttributionLike()) {
            styledAuthorName = context.resources.getString(AppResources.StringRes.likedThis)
        } else if (lastItem.isAttributionTweet()) {
            styledAuthorName = lastItem.getAuthorSectionLink()?.shortSummary

            if (styledAuthorName.isNullOrEmpty()) {
                styledAuthorName = context.resources.getString(AppResources.StringRes.attributionFallback)
            }
        }

        // dateCreated is in seconds. For example, 1,700 becomes 1,700,000 ms before being
        // converted to abbreviated relative text.
        if (lastItem.dateCreated > 0) {
            val dateString = DateUtils.getRelativeTimeSpanString(context, lastItem.dateCreated * DateUtils.SECOND_IN_MILLIS, true)

            if (styledAuthorName != null) {
                // Spans are collected before formatting because StringFormatter.format returns
                // text that the code rebuilds from scratch. Each saved span is then set again at
                // its old start and end offsets on the formatted result.
                val spans = (styledAuthorName as? Spannable)?.getSpans(0, styledAuthorName.length, Any::class.java)
                val spanList = spans?.map { SpanRange(it, (styledAuthorName as Spannable).getSpanStart(it), (styledAuthorName as Spannable).getSpanEnd(it)) }
                styledAuthorName = StringFormatter.format(context.getString(AppResources.StringRes.attributionWithTime), styledAuthorName, dateString)

                // A non-Spannable name, such as a plain resource string, has no spans to carry
                // over and is returned as formatted.
                if (spanList == null) {
                    // No spans to apply
                    return styledAuthorName
                }

                val spannableName: SpannableString = SpannableString(styledAuthorName)

                for (span in spanList) {
                    spannableName.setSpan(span.span, span.start, span.end, 0)
                }

                return spannableName
            } else {
                // With no attribution text, the subtitle is just the relative time.
                styledAuthorName = dateString
            }
        }

        return styledAuthorName
    }

    /**
     * Builds the handle from the twitterHandleFormat resource and colours all of it with the
     * theme's handle colour.
     */
    private fun styleTwitterHandle(twitterHandle: String): SpannableString {
        val atTwitterHandle = StringFormatter.format(context.getString(AppResources.StringRes.twitterHandleFormat), twitterHandle)
        val spannableTwitterHandle = SpannableString(atTwitterHandle)
        val handleColor = context.getThemeColor(AppResources.ColorIds.handle)
        spannableTwitterHandle.setSpan(ForegroundColorSpan(handleColor), 0, spannableTwitterHandle.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        return spannableTwitterHandle
    }

    /**
     * Turns the author name into a link to the author's section through FLTextUtil.buildText,
     * except when the link's remote id starts with the current section's id. In that case, or when
     * there is no author link, the plain display name is returned, which may be null.
     */
    private fun buildAuthorText(feedItem: FeedItem): CharSequence? {
        val authorSectionLink = feedItem.getAuthorSectionLink()
        if (authorSectionLink != null && authorSectionLink.remoteid?.startsWith(section.remoteId) != true) {
            val color = if (inverted) context.getColorCompat(AppResources.ColorRes.inverseLink) else context.getThemeColor(AppResources.ColorIds.link)
            return FLTextUtil.buildText(
                    feedItem.authorDisplayName,
                    listOf(authorSectionLink),
                    section,
                    null,
                    "layout",
                    color,
                    null)
        } else {
            return feedItem.authorDisplayName
        }
    }

    /**
     * True when the section's remote id starts with the author link's remote id. This is the
     * reverse prefix check of the one in buildAuthorText. A missing link or id gives false.
     */
    private fun isSectionAuthor(feedItem: FeedItem, section: Section): Boolean {
        val remoteId = feedItem.getAuthorSectionLink()?.remoteid
        return remoteId != null && section.remoteId.startsWith(remoteId)
    }

    /**
     * Picks the badge from the item's attribution kind, testing add, then like, then tweet. Any
     * other item hides the badge and removes it from layout.
     */
    private fun setBadge(item: FeedItem) {
        val attribution: AttributionBadgeView.AttributionType?
        if (item.isAttributionAdd()) {
            attribution = AttributionBadgeView.AttributionType.ADD
        } else if (item.isAttributionLike()) {
            attribution = AttributionBadgeView.AttributionType.LIKE
        } else if (item.isAttributionTweet()) {
            attribution = AttributionBadgeView.AttributionType.TWEET
        } else {
            attribution = null
        }

        if (attribution != null) {
            badgeView.setAttribution(attribution)
            badgeView.visibility = View.VISIBLE
        } else {
            badgeView.visibility = View.GONE
        }
    }

    /**
     * Builds the author line with the same branch order style as buildSubtitle. Retweets show the
     * original author and handle. Added statuses show the original's author. Attributed tweets
     * show the item's own author. With one item, the title is the author, plus a handle for
     * tweets. With several items, a "referred by" summary links the newest author.
     */
    fun buildTitle(items: List<FeedItem>): CharSequence {
        val stringBuilder = SpannableStringBuilder()
        val lastItem = items.last()
        val primaryItem = item.primaryItem

        if (primaryItem.isRetweetText) {
            val original = lastItem.findOriginal()
            stringBuilder.append(buildAuthorText(original))
            val username = original.authorUsername
            if (username != null) {
                stringBuilder.append(" ").append(styleTwitterHandle(username))
            }
        } else if (item.isStatus() && item.isAttributionAdd() && item.findOriginal() != item) {
            val original = item.findOriginal()
            if (original.authorDisplayName != null) {
                stringBuilder.append(buildAuthorText(original))
            }
            val username = original.authorUsername
            if (username != null) {
                stringBuilder.append(" ").append(styleTwitterHandle(username))
            }
        } else if (lastItem.isAttributionTweet() && (primaryItem.findOriginal() != primaryItem)) {
            // The section owner's own name is shown in bold rather than as a link to the section
            // already open.
            if (isSectionAuthor(item, section)) {
                val authorName = item.authorDisplayName ?: ""
                val spannedName = SpannableStringBuilder(authorName)
                spannedName.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), 0, spannedName.length, 0)
                stringBuilder.append(spannedName)
            } else {
                if (item.authorDisplayName != null) {
                    stringBuilder.append(buildAuthorText(item))
                }
            }
            val username = item.authorUsername
            if (username != null) {
                stringBuilder.append(" ").append(styleTwitterHandle(username))
            }
        } else if (items.size == 1) {
            val styledAuthorName = buildAuthorText(lastItem)
            if (styledAuthorName != null) {
                stringBuilder.append(styledAuthorName)

                if (lastItem.isAttributionTweet()) {
                    val username = lastItem.authorUsername
                    if (username != null) {
                        stringBuilder.append(" ").append(styleTwitterHandle(username))
                    }
                }
            }
        } else if (items.size > 1) {
            val authorName = lastItem.authorDisplayName

            if (!authorName.isNullOrEmpty()) {
                // The count excludes the named author. For example, 3 items use the "many" format
                // with 2, and 2 items use the "two" format with 1.
                val resourceId = if (items.size > 2) AppResources.StringRes.referredByManyFormat else AppResources.StringRes.referredByTwoFormat
                stringBuilder.append(StringFormatter.format(resources.getString(resourceId), authorName, items.size - 1))
                // The link and bold spans are placed on the first occurrence of the author name in
                // the formatted text.
                val start = stringBuilder.indexOf(authorName)
                val linkColor = if (inverted) context.getColorCompat(AppResources.ColorRes.inverseLink) else context.getThemeColor(AppResources.ColorIds.link)
                stringBuilder.setSpan(object : FLTextUtil.LinkSpan(linkColor) {
                    override fun onClick(widget: View) {
                        val sectionLink = lastItem.getAuthorSectionLink()
                        if (sectionLink != null) {
                            val sectionLauncher = SectionLauncher.fromSectionLink(sectionLink)
                            sectionLauncher.startActivityForSection(context, "layout")
                        }
                    }

                    override fun updateDrawState(ds: TextPaint) {
                        ds.color = color
                    }
                }, start, start + authorName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                stringBuilder.setSpan(TypefaceSpan(FlipboardManager.instance.mediumTypeface), start, start + authorName.length, 0)
            }
        }
        return stringBuilder
    }

    /**
     * Binds the "referred by" attribution for item. A null or empty referredByItems hides the
     * whole view and leaves the child views unchanged.
     */
    fun bindReferredBy(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val items = item.referredByItems
        // lastOrNull() gives null when the list is empty, so an empty or null list reaches the GONE path.
        val lastItem = items?.lastOrNull()
        var authorName: CharSequence? = null

        if (items == null || lastItem == null) {
            visibility = GONE
            return
        } else {
            authorName = lastItem.getAuthorSectionLink()?.shortSummary

            // By default only the newest referrer is shown.
            var shownItems = listOf<FeedItem>(lastItem)

            // When the newest referrer has neither text nor an author summary, it is treated as a
            // group. The list becomes all referrers of the same type, keeping the first item for
            // each author username. For example, likes from A, B and A become [A, B], which gives
            // a two-person title.
            if (lastItem.plainText.isNullOrEmpty() && authorName.isNullOrEmpty()) {
                val matchingItems = items.filter { it.type == lastItem.type }
                shownItems = matchingItems.distinctBy { it.authorUsername }
            }

            titleView.text = buildTitle(shownItems)
            FLTextUtil.limitLines(titleView, 1)
            val subtitleText = buildSubtitle(shownItems)

            // Subtitles that come back as a SpannedString are also limited to one line, like the
            // title. Other text types are set without this limit.
            if (subtitleText is SpannedString) {
                FLTextUtil.limitLines(subtitleView, 1)
            }

            subtitleView.text = subtitleText

            avatarView.setFacePileList(buildFacePileItems(shownItems))
            // Tapping the faces opens the author's section only when exactly one item is shown.
            // Grouped piles ignore the tap.
            avatarView.setOnClickListener {
                if (shownItems.size == 1) {
                    val referredByFeedItem = shownItems.firstOrNull()
                    val authorSectionLink: FeedSectionLink? = referredByFeedItem?.getAuthorSectionLink()
                    authorSectionLink?.let {
                        val sectionLauncher = SectionLauncher.fromSectionLink(it)
                        sectionLauncher.startActivityForSection(context, "layout")
                    }
                }
            }
            // The badge reflects the newest referrer, even when several are shown.
            setBadge(lastItem)
        }
    }

    fun bindStatus(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        // For a status whose primary item was added and whose original differs from it, the
        // original is bound instead, so its author and badge are shown. Otherwise the item itself
        // is the only entry.
        val items = if (item.isStatus() && item.primaryItem.isAttributionAdd() && item.findOriginal() != item) listOf<FeedItem>(item.findOriginal()) else listOf<FeedItem>(item)
        titleView.text = buildTitle(items)
        subtitleView.text = buildSubtitle(items)

        avatarView.setFacePileList(buildFacePileItems(items))
        setBadge(items.last())
    }
}
