/*
 * Builds the custom-laid-out bar shown at the top of a section. init inflates the layout, fixes
 * the bar's height and background, looks up the child views and styles the read-more button and
 * drop arrow. bindSection picks one of two modes: the flipboard button alone, or a title (text or
 * logo image) with share, flip, compose or follow buttons chosen by the section's kind and the
 * user's rights. onMeasure and onLayout put the back button at the start edge and the action
 * buttons at the end edge. The remaining width goes either to the flipboard button or to a title
 * kept near the centre, mirrored for right-to-left layouts.
 */
package app.feed.packages

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import app.resources.R
import app.util.ColorUtils
import app.util.getThemeBoolean
import app.util.getThemeColor
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLMediaView
import flipboard.gui.FollowButton
import flipboard.gui.scaleType
import flipboard.model.Image
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.FeedTextFormatter
import flipboard.util.ImageManager
import flipboard.util.toFormattedTopicTitle
import kotlin.math.max
import kotlin.math.min

/**
 * Shows the action bar at the top of each section.
 */
class SectionActionBar(context: Context) :
    BaseLayoutView(context) {
    val backButton: View
    val sectionTitleView: View
    val shareButton: View
    val flipButton: View
    val followButton: FollowButton
    val flipComposeButton: View
    val sectionTitleDropArrow: ImageView
    val flipboardButton: View
    private val headerTitle: TextView
    private val headerTitleImage: FLMediaView
    private val actionButtonsContainer: View

    /**
     * The back button and action buttons are measured first because their widths make up the width
     * that is unavailable to the title and the flipboard button.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureView(backButton, widthMeasureSpec, heightMeasureSpec)
        measureView(actionButtonsContainer, widthMeasureSpec, heightMeasureSpec)
        val geometry = BaseLayoutView
        val offset = geometry.widthOf(backButton) + geometry.widthOf(actionButtonsContainer)
        // Passing offset as widthUsed limits the flipboard button to the width left between the
        // back button and the action buttons.
        measureChildWithMargins(flipboardButton, widthMeasureSpec, offset, heightMeasureSpec, 0)
        measureChildWithMargins(sectionTitleView, widthMeasureSpec, offset, heightMeasureSpec, 0)
        // The bar takes the exact sizes from the specs rather than sizing to its children.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        val paddingTop = paddingTop
        val innerRight = r - l - paddingRight
        val innerBottom = b - t - paddingBottom
        val isRTL = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // In right-to-left layouts the start edge is the right inner edge, so the back button is
        // anchored there.
        val backButtonLeft: Int = if (isRTL) innerRight else paddingLeft
        val geometry = BaseLayoutView
        geometry.placeStart(backButton, backButtonLeft, paddingTop, innerBottom, Gravity.CENTER_VERTICAL, isRTL)
        val actionButtonsLeft = if (isRTL) paddingLeft else innerRight
        // splitterLeft is the action-button anchor shifted by the value placeInline returns, and
        // it serves as the limit the title must not pass.
        val splitterLeft = actionButtonsLeft +
                geometry.placeInline(
                    actionButtonsContainer, actionButtonsLeft, paddingTop, innerBottom,
                    Gravity.CENTER_VERTICAL, isRTL
                )
        if (flipboardButton.visibility == VISIBLE) {
            // In flipboard-button mode the button gets the whole padded area, and the title is not
            // placed.
            geometry.layoutFull(flipboardButton, paddingLeft, paddingTop, innerRight, innerBottom)
        } else {
            // space is half of the width the title leaves free, so innerRight - space is where the
            // far edge of a centred title would sit. For innerRight 1000, paddingLeft 0 and a
            // 400px title, space is 300 and that edge is 700.
            val availableSpace = innerRight - paddingLeft - geometry.widthOf(sectionTitleView)
            val space = availableSpace / 2
            val splitterPosition: Int =
                if (isRTL) {
                    max(splitterLeft, paddingLeft + space)
                } else {
                    // min lets the title move toward the start when the action buttons reach
                    // further in than the centred position. With splitterLeft 650 the title is
                    // placed against 650; with 800 it stays centred at 700.
                    min(splitterLeft, innerRight - space)
                }
            geometry.placeInline(
                sectionTitleView, splitterPosition, paddingTop, innerBottom,
                Gravity.CENTER_VERTICAL, isRTL
            )
        }
    }

    fun setNavFrom(from: String) {
        followButton.from = from
    }

    /**
     * The parent section, when given, decides the logo and buttons, while the child section only
     * supplies the title suffix.
     */
    fun bindSection(
        section: Section,
        parentSection: Section?,
        subsections: List<ValidSectionLink>?,
        hideActionsAndShowFlipboardButton: Boolean
    ) {
        // This is a var because in follow mode it is later replaced by the user's own copy of the
        // section.
        var sectionForHeader = parentSection ?: section
        if (hideActionsAndShowFlipboardButton) {
            actionButtonsContainer.visibility = GONE
            sectionTitleView.visibility = GONE
            flipboardButton.visibility = VISIBLE
        } else {
            actionButtonsContainer.visibility = VISIBLE
            sectionTitleView.visibility = VISIBLE
            flipboardButton.visibility = GONE

            // Header logo
            val isDark = context.getThemeBoolean(R.attr.darkTheme, false)
            // A dark theme uses the light logo and a light theme the dark one, so the logo stands
            // out against the background.
            val headerLogo: Image? =
                if (isDark) sectionForHeader.meta.mastheadLogoLight else sectionForHeader.meta.mastheadLogoDark
            // Text is used when there is no logo or its URL is not valid; otherwise the logo image
            // is loaded.
            if (headerLogo == null || !headerLogo.hasValidUrl()) {
                val title: CharSequence?
                if (parentSection != null && subsections != null) {
                    // Show the parent title with the specific section title
                    var rootTitle = parentSection.displayTitle
                    val sectionLinkTitle =
                        subsections.firstOrNull { it.remoteId == section.remoteId }?.title
                    // If the parent is "News" and the matching link is titled "Tech", the title
                    // becomes "News:\nTech". A link whose title matches the parent's, or a missing
                    // link, leaves just "News".
                    if (sectionLinkTitle != null && sectionLinkTitle != rootTitle) {
                        rootTitle += ":\n$sectionLinkTitle"
                    }
                    title = if (parentSection.isTopic)
                        rootTitle?.let { it.toFormattedTopicTitle() }
                    else
                        rootTitle
                } else if (section.isTopic) {
                    title = section.displayTitle?.let { it.toFormattedTopicTitle() }
                } else {
                    title = section.displayTitle
                }
                headerTitle.text = title
                // The colour is set again on each bind from the current theme's primary text
                // colour.
                headerTitle.setTextColor(headerTitle.context.getThemeColor(R.attr.textPrimary))
                headerTitle.visibility = VISIBLE
                headerTitleImage.visibility = GONE
            } else {
                headerTitle.visibility = GONE
                headerTitleImage.scaleType = ImageView.ScaleType.CENTER_INSIDE
                ImageManager.createBuilder(headerTitleImage.context)
                    .loadImage(headerLogo)
                    .centerInside()
                    .into(headerTitleImage)
                headerTitleImage.visibility = VISIBLE
            }
            // A bundle shows share and flip and hides compose and follow. Any other section shows
            // compose only if the user can edit it, and follow only if they can follow it.
            if (sectionForHeader.isBundle) {
                shareButton.visibility = VISIBLE
                flipButton.visibility = VISIBLE
                flipComposeButton.visibility = GONE
                followButton.visibility = GONE
            } else {
                shareButton.visibility = GONE
                flipButton.visibility = GONE
                val user = FlipboardManager.instance.user
                flipComposeButton.visibility =
                    if (sectionForHeader.canEditBy(user)) VISIBLE else GONE
                val showFollowButton =
                    sectionForHeader.canFollow(user) && !FlipboardManager.instance.user.shouldDeferSync()
                followButton.visibility = if (showFollowButton) VISIBLE else GONE
                if (showFollowButton) {
                    // When the user already holds this section, the follow button is given the
                    // user's instance instead of the one passed in.
                    val userSection = user.findSectionByRemoteId(sectionForHeader.remoteId)
                    if (userSection != null) {
                        sectionForHeader = userSection
                    }
                    followButton.setSection(sectionForHeader)
                    followButton.setFeedId(sectionForHeader.remoteId)
                }
            }
        }
    }

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.package_action_bar, this)
        // The bar spans the parent's width and has a fixed height taken from a dimension resource.
        layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen.package_action_bar_height))
        setBackgroundColor(context.getThemeColor(R.attr.backgroundDefault))
        backButton = findViewById(R.id.package_action_bar_back_button)
        // The read-more label inside the flipboard button is filled here once, not on each bind.
        flipboardButton = findViewById<View>(R.id.package_action_bar_flipboard_button).apply {
            findViewById<TextView>(R.id.flipboard_button_title).apply {
                text = FeedTextFormatter.buildReadMoreText(context)
                setTextColor(context.getThemeColor(R.attr.textPrimary))
            }
        }
        sectionTitleView = findViewById(R.id.package_action_bar_title)
        sectionTitleDropArrow = findViewById<ImageView>(R.id.header_arrow).apply {
            colorFilter = ColorUtils.createColorFilter(context.getThemeColor(R.attr.textPrimary))
        }
        headerTitle = findViewById(R.id.header_title)
        headerTitleImage = findViewById(R.id.header_title_image)
        actionButtonsContainer = findViewById(R.id.package_action_bar_buttons_container)
        shareButton = findViewById(R.id.package_action_bar_share_button)
        flipButton = findViewById(R.id.package_action_bar_flip_button)
        flipComposeButton = findViewById(R.id.package_action_bar_flip_compose_button)
        followButton = findViewById(R.id.package_action_bar_follow_button)
    }
}
