/*
 * Builds a tablet header for a feed item. It has a row with an avatar and a topic tag, a title and
 * an optional flipped-title line, an optional retweet row, and a subtitle next to a service icon.
 * bind chooses the text, images and visibility of each child from the item and the section, then
 * calls refreshSubtitle. onMeasure and onLayout size and place the children by hand with
 * BaseLayoutView helpers. An observer sits on the original of the item's primary item while the
 * view is attached, so bind must run before the view is attached, because item is lateinit.
 * setInverted and refreshSubtitle both use applyTextColors to recolour the titles.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import app.main.R
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.getThemeColor
import app.util.setTextAndVisibility
import app.util.toNullIfBlank
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.FLTextView
import flipboard.gui.ShareTextFormatter
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import android.text.format.DateUtils
import flipboard.util.FLTextUtil
import flipboard.util.buildText
import flipboard.util.ImageManager

/**
 * Tablet-specific attribution view.
 */
class AttributionTablet(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs), AttributionView {
    private val titleTextView: FLTextView by bindView(this, R.id.section_title)
    private val avatarImageView: ImageView by bindView(this, R.id.avatar_image)
    private val serviceIconView: FLMediaView by bindView(this, R.id.service_image)
    private val subtitleTextView: FLTextView by bindView(this, R.id.section_subtitle)
    private val flippedTitleTextView: FLTextView by bindView(this, R.id.flipped_title)
    private val relatedTopicTagView: TopicTagView by bindView(this, R.id.tablet_related_topic_popover)
    private val retweetIconView: ImageView by bindView(this, R.id.retweet)
    private val retweetAuthorTextView: FLStaticTextView by bindView(this, R.id.retweet_author)
    internal lateinit var section: Section
    internal lateinit var item: FeedItem
    /**
     * Set to item.primaryItem on each bind, then replaced by its original when the item reshares
     * another one; the subtitle counts are read from whichever item it holds.
     */
    private lateinit var serviceItem: FeedItem
    /**
     * Starts false, so setInverted(false) on a fresh view changes no colours and only sets the
     * background.
     */
    private var inverted: Boolean = false

    private var extraViews: List<View> = emptyList()

    /**
     * Registered on item.primaryItem.findOriginal(); attach, detach and bind must all resolve that
     * same item, or a removal misses the observer that was added.
     */
    private val itemObserver: TabletCommentaryObserver

    init {
        itemObserver = TabletCommentaryObserver(this)
        setOnClickListener(AttributionTabletClickListener(this))
    }

    /**
     * Joins up to three parts in this order: the relative date, the count text and the reason.
     * Null parts are dropped, so an item with only counts shows just the counts, with no
     * separator.
     */
    internal fun refreshSubtitle() {
        val dateStr = if (!item.hideTimelineDate()) {
            // dateCreated is in seconds and is scaled to milliseconds, e.g. 1,700 s becomes
            // 1,700,000 ms.
            DateUtils.getRelativeTimeSpanString(context, item.dateCreated * DateUtils.SECOND_IN_MILLIS).toString()
        } else {
            null
        }
        // Blank count text becomes null, so it adds no empty part and no extra separator.
        val serviceCaption = ShareTextFormatter.buildCountsText(context, serviceItem).toNullIfBlank()
        val reason = item.reason
        val reasonLink = reason?.sectionLinks?.getOrNull(0)
        // A reason shows only when its first section link points away from the current section; a
        // missing link evaluates to false and gives no reason. The reason's own text wins over the
        // link's referringText.
        val reasonText = if (reasonLink?.let { !section.matchesSectionLink(it) } ?: false) {
            reason?.text ?: reasonLink?.referringText
        } else {
            null
        }

        val subtitle = listOfNotNull(
                dateStr, serviceCaption, reasonText
        ).joinToString(separator = resources.getString(R.string.dot_separator))

        subtitleTextView.setTextAndVisibility(subtitle)

        applyTextColors()
    }

    /**
     * Colours only the two title views; the subtitle colour is set in setInverted.
     */
    private fun applyTextColors() {
        val textColor = if (inverted) {
            context.getColorCompat(R.color.black_86)
        } else {
            context.getThemeColor(R.attr.primary_text)
        }

        titleTextView.setTextColor(textColor)
        flippedTitleTextView.setTextColor(textColor)

        // Inverting hides the topic tag, and nothing here shows it again; a later bind makes it
        // visible if the item has a titled topic link.
        if (inverted) {
            relatedTopicTagView.visibility = GONE
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        // A rebind while attached moves the observer to the new item, so detach removes it there.
        if (isAttachedToWindow) this.item.primaryItem.findOriginal().removeObserver(itemObserver)
        this.section = section
        this.item = item
        if (isAttachedToWindow) item.primaryItem.findOriginal().addObserver(itemObserver)
        // Reset on every bind because the reshare branch below may have swapped it for the
        // original.
        this.serviceItem = item.primaryItem
        val original = serviceItem.findOriginal()
        val serviceItemCreator = item.getAuthorSectionLink()

        // The item is its own primary item and has an author link, so the title and avatar come
        // from that link and the service icon is hidden.
        if (item === serviceItem && serviceItemCreator != null) {
            titleTextView.text = serviceItemCreator.title
            if (serviceItemCreator.image != null) {
                avatarImageView.visibility = VISIBLE
                ImageManager.createBuilder(context)
                        .asBitmap()
                        .load(serviceItemCreator.image)
                        .placeholder(R.drawable.avatar_placeholder)
                        .into(avatarImageView)
            } else {
                avatarImageView.visibility = GONE
            }
            serviceIconView.visibility = GONE
        } else {
            // When inverted, link text in the titles uses the same dark colour as plain text.
            val textColorLink = if (inverted) {
                context.getColorCompat(R.color.black_86)
            } else {
                context.getThemeColor(R.attr.linked)
            }

            if (original !== serviceItem) {
                // the item reshares another one
                val resharingItem = serviceItem
                serviceItem = original
                // A reshare by the "flipboard" service is shown as a flipped-title line; any other
                // service is shown as a retweet row.
                if (resharingItem.service == "flipboard") {
                    flippedTitleTextView.visibility = VISIBLE
                    val authorDisplayName = resharingItem.authorDisplayName
                    val magazineLink = resharingItem.getMagazineSectionLink()
                    val isTargetMagazine = magazineLink?.let { section.matchesSectionLink(it) } ?: false
                    // Leaves out the "from magazine" part when there is no magazine link or the
                    // magazine is the section being shown.
                    if (magazineLink == null || isTargetMagazine) {
                        flippedTitleTextView.text = StringFormatter.format(
                                resources.getString(R.string.author_flipped_title_format),
                                authorDisplayName
                        )
                    } else {
                        val flippedTitleFormat = resources.getString(R.string.author_flipped_from_title_format)
                        val titleString = StringFormatter.format(flippedTitleFormat, authorDisplayName, magazineLink.title)
                        flippedTitleTextView.text = FLTextUtil.buildText(
                                titleString, listOf(magazineLink), section, item.getFlintAd(), "sectionLink", textColorLink, null
                        )
                    }
                } else {
                    // For a status item the item itself is credited as the retweeter; otherwise
                    // the resharing item is.
                    val itemThatRetweeted = if (item.isStatus()) {
                        item
                    } else {
                        resharingItem
                    }
                    retweetAuthorTextView.visibility = VISIBLE
                    retweetAuthorTextView.text = itemThatRetweeted.authorDisplayName.orEmpty()
                    retweetIconView.visibility = VISIBLE
                    extraViews = listOf(retweetIconView, retweetAuthorTextView)
                }
            }

            // Loads the author image into the avatar, or hides the avatar when the item has none.
            serviceItem.authorImage?.image?.also {
                ImageManager.createBuilder(context)
                        .asBitmap()
                        .load(it)
                        .placeholder(R.drawable.avatar_placeholder)
                        .into(avatarImageView)
            } ?: run {
                avatarImageView.visibility = GONE
            }

            // The magazine-style title is used only for flipboard items whose magazine link has a
            // non-blank title and is not the current section; every other case falls back to the
            // default title.
            var showDefaultTitle = true
            if (serviceItem.service == "flipboard") {
                val magazineLink = serviceItem.getMagazineSectionLink()

                if (magazineLink != null && !magazineLink.title.isNullOrBlank() && !section.matchesSectionLink(magazineLink)) {
                    val titleFormat = resources.getString(R.string.author_title_format)
                    val titleString = StringFormatter.format(titleFormat, serviceItem.authorDisplayName, magazineLink.title)

                    titleTextView.text = FLTextUtil.buildText(
                            titleString, listOf(magazineLink), section, item.getFlintAd(), "sectionLink", textColorLink, null
                    )
                    showDefaultTitle = false
                }
            }

            if (showDefaultTitle) {
                // Links the author name to the item's own section links and always uses the theme
                // link colour, even when inverted.
                titleTextView.text = FLTextUtil.buildText(
                        serviceItem.authorDisplayName,
                        serviceItem.sectionLinks,
                        section,
                        null,
                        "layout",
                        context.getThemeColor(R.attr.linked),
                        null
                )
            }

            val fm = FlipboardManager.instance
            val service = fm.getConfigService(serviceItem.service)
            val icon = service.icon32URL

            // The icon is hidden for items with no service, for "googlereader", and when the
            // configured service has no 32px icon URL.
            if (serviceItem.service == null || serviceItem.service == "googlereader" || icon == null) {
                serviceIconView.visibility = GONE
            } else {
                ImageManager.createBuilder(context).load(icon).into(serviceIconView)
            }
        }

        // Runs after serviceItem is final for this bind, because the count text is read from it.
        refreshSubtitle()

        val tagLink = item.getTopicSectionLink()
        // The tag is shown only when the topic link has a non-blank title; otherwise its
        // visibility is left unchanged.
        if (tagLink != null && !tagLink.title.isNullOrBlank()) {
            relatedTopicTagView.bindTopic(section, item, tagLink)
            relatedTopicTagView.visibility = VISIBLE
        }

        // Applied last, so hideAvatar overrides any visibility set by the branches above.
        if (item.hideAvatar) {
            avatarImageView.visibility = GONE
        }

        // Shows the high-quality drawable at the start of the title only when contentQuality is
        // exactly "high"; any other value passes null, which clears a drawable left from an
        // earlier bind.
        titleTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            item.contentQuality.takeIf { it == "high" }
                    ?.let { context.getDrawableCompat(R.drawable.ic_high_quality) },
            null,
            null,
            null
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        item.primaryItem.findOriginal().addObserver(itemObserver)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        item.primaryItem.findOriginal().removeObserver(itemObserver)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        // These hold the right and bottom content edges in local coordinates.
        val contentRight = right - left - paddingRight
        val contentBottom = bottom - top - paddingBottom
        // The avatar row starts below the flipped-title line, offset by the value that placeTop
        // returns for that line.
        var childTop = paddingTop + BaseLayoutView.placeTop(flippedTitleTextView, paddingTop, paddingLeft, contentRight, Gravity.START)
        val relatedLeft = paddingLeft
        val relatedRight = contentRight
        val avatarHeight = BaseLayoutView.measureHeight(avatarImageView)
        val relatedHeight = BaseLayoutView.measureHeight(relatedTopicTagView)
        // Centres the avatar and the tag in a row as tall as the taller of the two. For example,
        // with an avatar of 40 and a tag of 24, the row is 40 and the tag is moved down (40 - 24)
        // / 2 = 8.
        val relatedTopHeight = Math.max(avatarHeight, relatedHeight)
        BaseLayoutView.placeTop(avatarImageView, childTop + (relatedTopHeight - avatarHeight) / 2, relatedLeft, relatedRight, Gravity.START)
        BaseLayoutView.placeTop(relatedTopicTagView, childTop + (relatedTopHeight - relatedHeight) / 2, relatedLeft, relatedRight, Gravity.END)
        // title and the rows below it start after the avatar
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val avatarFullWidth = BaseLayoutView.measureWidth(avatarImageView)
        // In RTL the text column ends at the avatar's left edge, e.g. 500 - 48 = 452; in LTR it
        // starts after the avatar, e.g. 16 + 48 = 64.
        val contentLeft = if (rtl) contentRight - avatarFullWidth else paddingLeft + avatarFullWidth

        // The title starts at the same top as the avatar row, beside it rather than below it.
        BaseLayoutView.placeHorizontal(titleTextView, contentLeft, childTop, contentBottom, Gravity.TOP, rtl)
        childTop += BaseLayoutView.measureHeight(titleTextView)

        val retweetIconHeight = BaseLayoutView.measureHeight(retweetIconView)
        val retweetTextHeight = BaseLayoutView.measureHeight(retweetAuthorTextView)
        val retweetHeight = Math.max(retweetIconHeight, retweetTextHeight)

        // The author text starts after the width that placeHorizontal returns for the retweet
        // icon, and both are centred in the taller of their two heights.
        val retweetIconDx = BaseLayoutView.placeHorizontal(retweetIconView, contentLeft, childTop + (retweetHeight - retweetIconHeight) / 2, contentBottom, Gravity.TOP, rtl)
        BaseLayoutView.placeHorizontal(retweetAuthorTextView, contentLeft + retweetIconDx, childTop + (retweetHeight - retweetTextHeight) / 2, contentBottom, Gravity.TOP, rtl)
        childTop += retweetHeight

        val iconHeight = BaseLayoutView.measureHeight(serviceIconView)
        // lineCount can be 0 before the text is laid out, so it is raised to at least 1 to avoid
        // dividing by zero.
        val textLineCount = Math.max(subtitleTextView.lineCount, 1)
        val textLineHeight = BaseLayoutView.measureHeight(subtitleTextView) / textLineCount
        val height = Math.max(iconHeight, textLineHeight)
        // The icon is centred on the first subtitle line, not the whole block, e.g. 60 px over 3
        // lines gives 20 per line, and an icon of 16 is moved down 2.
        val iconTop = childTop + (height - iconHeight) / 2
        val iconDx = BaseLayoutView.placeHorizontal(serviceIconView, contentLeft, iconTop, contentBottom, Gravity.TOP, rtl)
        BaseLayoutView.placeHorizontal(subtitleTextView, contentLeft + iconDx, childTop, contentBottom, Gravity.TOP, rtl)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is taken straight from the spec size, so the view always fills the width it is
        // offered.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var height = paddingTop + paddingBottom
        measureChildView(flippedTitleTextView, widthMeasureSpec, heightMeasureSpec)
        height += BaseLayoutView.measureHeight(flippedTitleTextView)

        measureChildView(avatarImageView, widthMeasureSpec, heightMeasureSpec)
        val decoWidth = BaseLayoutView.measureWidth(avatarImageView)
        // Half of the width left after padding and the avatar. For example, with a width of 600,
        // padding of 20 on each side and an avatar of 60: (600 - 40 - 60) / 2 = 250, so the tag is
        // measured with 60 + 250 = 310 already used.
        val decoWidthSpec = (width - paddingLeft - paddingRight - decoWidth) / 2
        measureChildWithMargins(relatedTopicTagView, widthMeasureSpec, decoWidth + decoWidthSpec, heightMeasureSpec, 0)
        // The title, retweet row and subtitle are measured with the avatar and tag widths counted
        // as used, so they share the rest of the row.
        val titleWidth = decoWidth + BaseLayoutView.measureWidth(relatedTopicTagView)
        measureChildWithMargins(titleTextView, widthMeasureSpec, titleWidth, heightMeasureSpec, 0)
        val textHeight = BaseLayoutView.measureHeight(titleTextView)

        measureChildWithMargins(retweetIconView, widthMeasureSpec, titleWidth, heightMeasureSpec, 0)
        val wrappedSpec = titleWidth + BaseLayoutView.measureWidth(retweetIconView)
        measureChildWithMargins(retweetAuthorTextView, widthMeasureSpec, wrappedSpec, heightMeasureSpec, 0)
        val retweetHeight = maxOf(BaseLayoutView.measureHeight(retweetIconView), BaseLayoutView.measureHeight(retweetAuthorTextView))

        measureChildWithMargins(serviceIconView, widthMeasureSpec, titleWidth, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, titleWidth + BaseLayoutView.measureWidth(serviceIconView), heightMeasureSpec, 0)
        // Stacks the title, the retweet row and the taller of the service icon and subtitle. The
        // view then takes the tallest of this stack, the avatar and the tag, plus the flipped
        // title and padding.
        val lowerHeight = textHeight + retweetHeight + maxOf(
                BaseLayoutView.measureHeight(serviceIconView), BaseLayoutView.measureHeight(subtitleTextView)
        )
        height += maxOf(BaseLayoutView.measureHeight(avatarImageView), lowerHeight, BaseLayoutView.measureHeight(relatedTopicTagView))
        setMeasuredDimension(width, height)
    }

    /**
     * Colours change only when the value changes, but the background is set on every call.
     */
    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            applyTextColors()

            flippedTitleTextView.setInverted(inverted)
            titleTextView.setInverted(inverted)
            subtitleTextView.setInverted(inverted)

            val subtitleTextColor = if (inverted) {
                context.getColorCompat(R.color.black_50)
            } else {
                context.getThemeColor(R.attr.light_text)
            }
            subtitleTextView.setTextColor(subtitleTextColor)
        }

        setBackgroundResource(if (inverted) R.drawable.add_section_tabletactive else R.drawable.add_section_blue)
    }
}
