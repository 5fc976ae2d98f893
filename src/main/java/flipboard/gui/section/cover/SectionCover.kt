package flipboard.gui.section.cover

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView
import app.resources.R
import app.util.DisplayUtil
import app.util.getColorCompat
import app.util.setTextAndVisibility
import app.events.AdSubscriber
import com.trello.rxlifecycle4.android.RxLifecycleAndroid
import flipboard.activities.FlipboardActivity
import flipboard.gui.BaseLayoutView
import flipboard.gui.FLMediaView
import flipboard.gui.MetricBar
import flipboard.gui.Toaster
import flipboard.gui.bindView
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.comments.OverlappingFacePileView
import flipboard.gui.section.SectionLauncher
import flipboard.gui.section.SectionMetricFormatter
import flipboard.gui.section.item.SectionItem
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.ConfigSettingAccessor
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.NavigationUtil
import flipboard.util.SocialActions
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Cover view for a magazine section. Shows the cover item's image, title and description together with the
 * section's contributors, an invite button, metrics and a privacy icon.
 */
class SectionCover(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs), SectionItem {
    private var section: Section? = null
    private val backgroundImageView: FLMediaView by bindView(R.id.section_cover_background)
    private val bottomGradient: View by bindView(R.id.section_cover_bottom_gradient)
    private val titleTextView: TextView by bindView(R.id.section_cover_title)
    private val subtitleTextView: TextView by bindView(R.id.section_cover_subtitle)
    private val contributorInfo: View by bindView(R.id.section_cover_contributor_info)
    private val authorTextView: TextView by bindView(R.id.section_cover_author)
    private val contributorAvatars: OverlappingFacePileView by bindView(R.id.section_cover_contributor_avatars)
    private val inviteButton: View by bindView(R.id.section_cover_invite)
    private val infoTextView: TextView by bindView(R.id.section_cover_info)
    private val metricBar: MetricBar by bindView(R.id.section_cover_metric_bar)
    private val privacyIcon: View by bindView(R.id.section_cover_privacy_icon)
    private var contributorCount: Int = 0

    private var coverItem: FeedItem? = null

    override fun onFinishInflate() {
        super.onFinishInflate()
        inviteButton.setOnClickListener {
            showMagazineCover()
        }
        metricBar.unselectedTextColor = context.getColorCompat(R.color.ads_white_70_percent)

        bottomGradient.background = SectionMetricFormatter.createGradientDrawable(context.getColorCompat(R.color.black), 8, 80)
        contributorAvatars.avatarSize = resources.getDimensionPixelSize(R.dimen.facepile_avatar_size)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val section = section
        if (section != null) {
            val cover = coverItem
            if (cover != null) {
                // Subscribes only while attached and only once both a section and a cover item
                // were bound; contributor updates for this section rebuild the names and avatars.
                Section.eventBus.observable
                        .filter(SectionUpdateFilter(section))
                        .compose(RxLifecycleAndroid.bindView(this))
                        .map { sectionEvent ->
                            SectionMetricFormatter.buildContributorList(sectionEvent.section, coverItem)
                        }.distinctUntilChanged()
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext { updateContributors(it) }
                        .subscribe(AdSubscriber())
                // Loading is started after subscribing so the resulting update event is not
                // missed.
                section.fetchContributors()
            }
        }
    }

    private fun updateTitle(title: String?) {
        if (title.isNullOrBlank()) {
            titleTextView.visibility = View.GONE
        } else {
            // If there's a title, start at the largest size and reduce the font until we can fit it in our allotted space.
            val padding = DisplayUtil.dpToPx(32f, context) * 2
            val maxTitleFontSize = DisplayUtil.pxToDp(
                    resources.getDimensionPixelSize(R.dimen.section_cover_max_title_font_size), context)
            val maxFontFloat = maxTitleFontSize.toFloat()
            // Ratio 0.85 sets the floor for shrinking: a 40dp maximum gives a 34dp minimum once
            // truncated to an integer.
            val minFontFloat = maxFontFloat * SECTION_COVER_MIN_TITLE_FONT_RATIO
            val minTitleFontSize = minFontFloat.toInt()
            val horizontalSpace = DisplayUtil.getScreenWidth()
            // Kept invisible while sizes are tried so the intermediate text sizes are never drawn.
            titleTextView.visibility = View.INVISIBLE
            titleTextView.text = title

            // Don't scrunch the title quite all the way, just stop at a fixed minimum font size
            if (maxTitleFontSize >= minTitleFontSize) {
                // Tries each whole dp size from the largest down to 85% of it; with a 40dp maximum
                // that is 40 down to 34.
                for (testSize in maxTitleFontSize downTo minTitleFontSize) {
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, testSize.toFloat())
                    titleTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                    // The title is measured unconstrained, so it fits when its natural width plus
                    // 32dp of padding on each side is narrower than the screen.
                    if (titleTextView.measuredWidth + padding < horizontalSpace) {
                        break
                    }
                    // Doesn't fit: reset to the maximum size, which is what stays if the minimum doesn't fit either.
                    titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, maxFontFloat)
                }
            }
            titleTextView.visibility = View.VISIBLE
        }
    }

    internal fun updateMetrics(metrics: List<Metric>) {
        val MAX_METRICS = 4 // display only 4 metrics
        // Caps the list at four; a shorter list is shown in full, and an empty one gives an empty
        // bar.
        val maxMetrics = Math.min(MAX_METRICS, metrics.size)
        metricBar.setMetrics(metrics.subList(0, maxMetrics), EmptyStringFilter)
    }

    private fun updateContributors(contributors: List<Contributor>) {
        if (contributors.size > 1) {
            // More than one contributor, show as many names as fit on screen (at most 3).
            val avatarSpace = 2 * resources.getDimensionPixelSize(R.dimen.normal_spacing)
            authorTextView.visibility = View.INVISIBLE
            // Tries three names first, then two, then one, keeping the first that fits beside the
            // avatar spacing; if none fit, the one-name text stays.
            for (numberToDisplay in 3 downTo 1) {
                authorTextView.text = SectionMetricFormatter.formatContributorNames(contributors, numberToDisplay)
                authorTextView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                if (authorTextView.measuredWidth + avatarSpace < DisplayUtil.getScreenWidth()) {
                    break
                }
            }
            authorTextView.visibility = View.VISIBLE
        } else {
            // Only a single (or no) contributor, show just one name.
            authorTextView.setTextAndVisibility(SectionMetricFormatter.formatContributorNames(contributors, 1))
        }

        val section = section
        var canInvite = false
        // Only magazines offer invites; every other section hides the invite button.
        if (section != null && section.isMagazine) {
            // Owners can invite, and so can the magazine target when the magazine lets contributors invite others.
            val magazineTarget = section.meta.magazineTarget
            val didUserOwnTarget = if (magazineTarget != null) FlipboardManager.instance.user.hasMagazineTarget(magazineTarget) else false
            val magazinePermitsInvite = didUserOwnTarget && section.meta.magazineContributorsCanInviteOthers
            canInvite = section.isOwnedBy(FlipboardManager.instance.user) || magazinePermitsInvite
        }
        inviteButton.visibility = if (canInvite) View.VISIBLE else View.GONE
        // Stored so the contributor click handler can choose between the contributors list and the
        // author's profile.
        contributorCount = contributors.size
        contributorAvatars.visibility = View.VISIBLE
        val faceInfos = ArrayList<OverlappingFacePileView.FaceInfo>(contributorCount)
        for (contributor in contributors) {
            faceInfos.add(OverlappingFacePileView.FaceInfo(contributor.name, contributor.image?.smallestUrl))
            // The face pile holds at most five avatars even when there are more contributors.
            if (faceInfos.size >= 5) {
                break
            }
        }
        contributorAvatars.setFacePileList(faceInfos)
    }

    private fun setBackgroundImageView(item: FeedItem) {
        var backgroundRequest: ImageManager.ImageRequest
        val sectionItems: List<FeedItem>?

        val mainItem = item.mainItem
        val mainItemImage = mainItem?.availableImage

        // Image priority: the main item's image, then the cover image, then the first image among
        // the section's top ten items, then the configured default magazine image.
        when {
            mainItem != null && mainItemImage != null -> {
                // Special case for imageOnly items which have a mainItem, we want to use that image.
                backgroundRequest = ImageManager.createBuilder(context)
                        .load(mainItemImage)
                setInfoText(mainItem)
            }
            item.coverImage != null -> {
                // If there is a primary image, use that as our background
                backgroundRequest = ImageManager.createBuilder(context)
                        .load(item.coverImage)
                setInfoText(item)
            }
            else -> {
                // Look for an item with an image among the top items of the section.
                sectionItems = section?.items
                val itemWithImage = SectionMetricFormatter.findItemWithImage(sectionItems, 10)
                if (itemWithImage != null) {
                    val image = itemWithImage.availableImage
                    backgroundRequest = ImageManager.createBuilder(context)
                            .load(image)
                    setInfoText(itemWithImage)
                } else {
                    // No images from top items, so just use fallback image.
                    backgroundRequest = ImageManager.createBuilder(context)
                            .loadUrl(ConfigSettingAccessor.getConfigSetting().defaultMagazineImageURLString)
                }
            }
        }
        backgroundRequest.into(backgroundImageView)
    }

    // Info text describes the item behind the background, and links back to the source article if available.
    private fun setInfoText(item: FeedItem) {
        val infoText = SectionMetricFormatter.formatInfoText(item)
        infoTextView.setTextAndVisibility(infoText)
        // The click listener is set only when there is a source URL; otherwise any earlier
        // listener is cleared.
        infoTextView.setOnClickListener(null)
        item.sourceURL?.let {
            infoTextView.setOnClickListener(InfoClickListener(it, this))
        }
    }

    private fun showMagazineCover() {
        val section = section
        // Assumes the view was inflated inside a FlipboardActivity; any other context makes this
        // cast throw.
        val activity = context as FlipboardActivity
        val account = FlipboardManager.instance.user.findAccount("flipboard")
        val displayTitle = section?.displayTitle
        // Any missing section, flipboard account or display title shows an error toast instead of
        // sharing.
        if (section != null && account != null && displayTitle != null) {
            BoardMagazineActions.findTocSectionByRemoteId(section.remoteId)
                    .flatMap(SectionTopicLoader(activity, section))
                    .doOnNext { (imageUrl, description) ->
                        // Hide the invite button while capturing the cover so it doesn't appear in the image.
                        inviteButton.visibility = View.INVISIBLE
                        // The screenshot is taken between hiding and showing the button, so this
                        // order must be kept for the button to stay out of the shared cover.
                        val magazineCoverUri = SocialActions.createScreenshotUri(activity)
                        inviteButton.visibility = View.VISIBLE
                        SocialActions.inviteContributor(activity, account.name.orEmpty(), displayTitle, imageUrl, description,
                                magazineCoverUri, section.remoteId, section.feedType, "magazine_cover")
                    }.compose(RxLifecycleAndroid.bindView(this))
                    .subscribe(AdSubscriber())
        } else {
            Toaster.showError(activity, activity.getString(R.string.sorry_something_went_wrong))
        }
    }

    override fun setClickListener(component: Int, onClickListener: View.OnClickListener) {
        // There are no components to click on
    }

    override fun isItemVisible(recyclerViewOffsetY: Int): Boolean {
        return false
    }

    override fun isInteractive(): Boolean {
        return false
    }

    override fun bindItem(section: Section?, item: FeedItem?) {
        // A null section leaves the previous binding untouched.
        if (section == null) {
            return
        }
        this.section = section
        // An explicitly passed item takes precedence over the section's own cover item.
        val coverItem = if (item != null) item else section.coverItem
        this.coverItem = coverItem

        // If the magazine is private, show a privacy icon
        privacyIcon.visibility = if (!section.isPrivate) View.GONE else View.VISIBLE

        if (coverItem != null) {
            setBackgroundImageView(coverItem)
            // Metrics are refetched when none are cached or the item reports they are stale;
            // without an activity id nothing is fetched and the metrics stay as they were.
            if (coverItem.commentary.profileMetrics == null || coverItem.shouldFetchActivity(System.currentTimeMillis())) {
                // Use the item we have, but fetch activity in the background if we have an id, and use results for our metrics.
                coverItem.itemActivityId?.let {
                    FlipboardManager.instance.fetchCommentaryResults(listOf(it),
                            CommentaryMetricsHandler(this))
                }
            } else {
                // We have fresh enough data, so update our metrics if available.
                coverItem.commentary.profileMetrics?.let { updateMetrics(it) }
            }
            updateTitle(coverItem.title)
            subtitleTextView.setTextAndVisibility(coverItem.description)
        }
        contributorInfo.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // With several contributors this opens the contributors screen, otherwise the
                // author's profile section if there is a link.
                if (contributorCount > 1) {
                    // Launch contributors screen for magazine
                    val contributors = section.contributors
                    if (contributors != null && !contributors.isEmpty()) {
                        NavigationUtil.showMagazineContributors(context, section.remoteId, "magazine_cover")
                    }
                } else {
                    // Launch profile magazine for author
                    val profileLink = section.meta.profileSectionLink
                    profileLink?.let {
                        val launcher = SectionLauncher.fromSectionLink(it)
                        launcher.startActivityForSection(context, "magazine_cover")
                    }
                }
            }
        })
    }

    override fun getView(): View = this

    override fun getItem(): FeedItem? = coverItem

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Background image grows to fill the card.
        backgroundImageView.layout(left, top, right, bottom)
        // Gradient is laid out down to the bottom of the card, overlaying the background image.
        bottomGradient.layout(left, bottom - bottomGradient.measuredHeight, right, bottom)
        val padding = paddingLeft
        val contentRight = right - left - paddingRight
        // Title, subtitle and contributor info stack downward from the top, each starting where
        // the previous one ended.
        var nextTop = 0
        nextTop += BaseLayoutView.layoutTop(titleTextView, nextTop, padding, contentRight, Gravity.START)
        nextTop += BaseLayoutView.layoutTop(subtitleTextView, nextTop, padding, contentRight, Gravity.START)
        BaseLayoutView.layoutTop(contributorInfo, nextTop, padding, contentRight, Gravity.START)
        // Info text sits at the bottom; the metric bar and privacy icon share the row just above
        // it, on the start and end sides.
        nextTop = bottom - top - paddingBottom
        nextTop -= BaseLayoutView.layoutBottom(infoTextView, nextTop, padding, contentRight, Gravity.CENTER_HORIZONTAL)
        BaseLayoutView.layoutBottom(metricBar, nextTop, padding, contentRight, Gravity.START)
        BaseLayoutView.layoutBottom(privacyIcon, nextTop, padding, contentRight, Gravity.END)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the full size offered by the parent whatever the spec mode.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec))
        measureChildWithMargins(backgroundImageView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(bottomGradient, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(titleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(contributorInfo, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(infoTextView, widthMeasureSpec, 0, heightMeasureSpec, 0)
        measureChildWithMargins(privacyIcon, widthMeasureSpec, 0, heightMeasureSpec, 0)

        // Leave room for the privacy icon beside the metric bar so they don't overlap.
        val privacyIconWidth = BaseLayoutView.getWidthWithMargins(privacyIcon)
        // The privacy icon is measured first so its width can be taken from the metric bar's
        // available width.
        measureChildWithMargins(metricBar, widthMeasureSpec, privacyIconWidth, heightMeasureSpec, 0)
    }

    companion object {
        private val SECTION_COVER_MIN_TITLE_FONT_RATIO = 0.85f
    }
}
