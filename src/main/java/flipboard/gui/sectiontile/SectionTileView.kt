/*
 * Shows one section as a grid tile with its title, a premium badge and a video badge. The tile
 * then shows one of three things: a sign-in prompt tinted with the service's colour, an image from
 * the briefing URL or the top item, or a text subtitle. Setting `section` and attaching to a
 * window both rebuild the content. While the tile is attached, update emissions toggle the spinner
 * and rebuild the content on Failure or End. On hover, a lazily inflated panel shows up to three
 * item titles on a background tinted from the top item. The measured height is always forced to
 * equal the width.
 */
package flipboard.gui.sectiontile

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import app.res.R
import app.events.AdSubscriber
import app.util.events.ChangeFilter
import app.util.events.ErrorSubscriber
import app.util.getColorCompat
import app.util.getDrawableCompat
import app.util.observeOnMainThread

import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.bindViewFromView
import flipboard.gui.section.SectionMetricFormatter
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.toFormattedTopicTitle
import flipboard.util.bindToView
import flipboard.util.isPremiumSection

import io.reactivex.rxjava3.functions.Consumer

class SectionTileView(context: Context) : ConstraintLayout(context) {
    /**
     * Each ID refers to a view in R.layout.grid_tile, which init inflates into this layout.
     */
    private val titleTextView: TextView by bindViewFromView(R.id.grid_tile_title)
    val imageView: FLMediaView by bindViewFromView(R.id.grid_tile_image)
    private val subtitleTextView: TextView by bindViewFromView(R.id.grid_tile_subtitle)
    private val gradientOverlayView: View by bindViewFromView(R.id.grid_tile_gradient_overlay)
    private val iconView: ImageView by bindViewFromView(R.id.grid_tile_icon)
    private val spinnerView: ProgressBar by bindViewFromView(R.id.grid_tile_spinner)
    private val videoIconView: ImageView by bindViewFromView(R.id.grid_tile_video_icon)
    private val hoverViewsStub: ViewStub by bindViewFromView(R.id.grid_tile_hover_views_stub)
    /**
     * Stays null until the first hover that passes the subtitle check, then is reused.
     */
    private var hoverPanel: HoverPanel? = null

    /**
     * Assigning null stores it but leaves the current views unchanged; non-null rebuilds content,
     * then applies the loading state.
     */
    var section: Section? = null
        set(value) {
            field = value
            value?.let {
                updateSection(it)
                showLoading(it.isUpdating)
            }
        }

    /**
     * Read on every non-sign-in rebuild, so set it before assigning `section` for the placeholder
     * to take effect.
     */
    var placeholderResId: Int = 0

    init {
        LayoutInflater.from(context).inflate(R.layout.grid_tile, this)
    }

    /**
     * Hiding the spinner doesn't restore the video badge; updateSection sets the badge from
     * section.meta, which is why callers rebuild after loading stops.
     */
    private fun showLoading(isLoading: Boolean) {
        spinnerView.visibility = if (isLoading) View.VISIBLE else View.GONE
        if (isLoading) {
            videoIconView.visibility = View.GONE
        }
    }

    /**
     * Tiles are reused, so every branch sets each view it touches, including the background and
     * icon, rather than relying on defaults.
     */
    private fun updateSection(section: Section) {
        imageView.reset()
        // The section's remoteId doubles as the service key for the config and account lookups
        // below.
        val service = section.remoteId
        titleTextView.text = section.displayTitle?.let {
            if (section.isTopic) it.toFormattedTopicTitle() else it
        }
        if (isPremiumSection(section)) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(context.getDrawableCompat(R.drawable.grid_tile_premium_icon))
        } else {
            iconView.visibility = View.GONE
            iconView.setImageDrawable(null)
        }
        // Set before the spinner check; showLoading(true) may hide it again right after.
        videoIconView.visibility = if (section.meta.videoIcon) View.VISIBLE else View.GONE
        // Assigned and read only in the non-sign-in branch.
        lateinit var placeholder: Drawable
        // The sign-in prompt is shown only when a config service exists for this key and the user
        // has no account for it.
        FlipboardManager.instance.let { flipboardManager ->
            if (flipboardManager.hasConfigService(service)
                && flipboardManager.user.findAccount(service) == null
            ) {
                // Show sign-in prompt
                gradientOverlayView.visibility = View.VISIBLE
                flipboardManager.getConfigService(section.remoteId).let { service ->
                    val color = service.tocServiceTileColor?.let {
                        // The config colour is stored without '#'; for example, "336699" becomes
                        // "#336699" before parsing.
                        Color.parseColor("#$it")
                    } ?: context.getColorCompat(R.color.grid_tile_service_background)
                    setBackgroundColor(color)
                    subtitleTextView.text = service.tocSignInText()
                        ?: context.getString(R.string.grid_tile_sign_in)
                    subtitleTextView.visibility = View.VISIBLE
                }
            } else {
                // The overlay reappears only when an image load below emits, so tiles without a
                // loaded image show no gradient.
                gradientOverlayView.visibility = View.INVISIBLE
                background = null
                subtitleTextView.text = null
                subtitleTextView.visibility = View.GONE
                // Shown immediately, before any image load starts.
                placeholder = context.getDrawableCompat(placeholderResId)
                section.topItem.let { topItem ->
                    imageView.setDrawable(placeholder)
                    val briefingSectionImageUrl = section.meta.briefingSectionImageUrl
                    // When the user is signed in, a briefing image URL takes precedence over the
                    // top item, even when there is no top item.
                    if (flipboardManager.user.isSignedIn && briefingSectionImageUrl != null) {
                        (
                            ImageManager.createBuilder(context)
                                .setFallbackUrl(briefingSectionImageUrl)
                                .placeholderDrawable(placeholder)
                                .loadInto(imageView)
                        ).bindToView(this)
                            .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                            .subscribe(AdSubscriber())
                    } else if (topItem != null) {
                        // If the top item has no image, its text subtitle is shown instead; that
                        // visible subtitle also blocks hover previews.
                        topItem.availableImage?.let {
                            (
                                ImageManager.createBuilder(context)
                                    .setImage(it)
                                    .placeholderDrawable(placeholder)
                                    .loadInto(imageView)
                            ).bindToView(this)
                                .doOnNext { gradientOverlayView.visibility = View.VISIBLE }
                                .subscribe(AdSubscriber())
                        } ?: run {
                            // If there is neither a top item nor a briefing URL, only the
                            // placeholder remains and the subtitle stays hidden.
                            subtitleTextView.text = SectionMetricFormatter.subtitleFor(topItem)
                            subtitleTextView.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps the views inflated from the hover stub, which have three title slots and fade in and
     * out over 200 ms.
     */
    private class HoverPanel(private val hoverView: View) {

        /**
         * The array size of 3 also caps how many titles onHoverChanged collects.
         */
        val titleViews = arrayOf<FLStaticTextView>(
            hoverView.findViewById(R.id.grid_tile_hover_title_1),
            hoverView.findViewById(R.id.grid_tile_hover_title_2),
            hoverView.findViewById(R.id.grid_tile_hover_title_3)
        )

        /**
         * Only alpha animates here; the view stays VISIBLE at alpha 0 until hide() is called.
         */
        fun fadeOut() {
            hoverView.animate().alpha(0f).setDuration(200).withLayer().start()
        }

        /**
         * Fills slots in order and hides the rest; for example, two titles show slots 0 and 1 and
         * set slot 2 to GONE.
         */
        fun showTitles(titles: List<String>, color: Int) {
            val titleCount = titles.size
            titleViews.forEachIndexed { index, titleView ->
                if (index < titleCount) {
                    titleView.visibility = View.VISIBLE
                    titleView.text = titles[index]
                } else {
                    titleView.visibility = View.GONE
                }
            }
            hoverView.visibility = View.VISIBLE
            hoverView.setBackgroundColor(color)
            hoverView.animate().alpha(1f).setDuration(200).withLayer().start()
        }

        /**
         * Immediate, with no animation; resetting alpha to 0 makes the next showTitles fade in
         * from transparent.
         */
        fun hide() {
            hoverView.visibility = View.GONE
            hoverView.alpha = 0f
        }

    }

    /**
     * Refreshing starts the spinner; Failure and End stop it and rebuild from the captured
     * section; other emissions are ignored.
     */
    private class SectionEventObserver(
        private val section: Section,
        private val tile: SectionTileView
    ) : Consumer<Section.Emission> {

        override fun accept(emission: Section.Emission) {
            when (emission) {
                is Section.Emission.Refreshing -> tile.showLoading(true)
                is Section.Emission.Failure -> {
                    tile.showLoading(false)
                    tile.updateSection(section)
                }
                is Section.Emission.End -> {
                    tile.showLoading(false)
                    tile.updateSection(section)
                }
                else -> {}
            }
        }
    }

    /**
     * Content and spinner are rebuilt from the section's current state on each attach, and update
     * emissions are tied to this view through bindToView.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        section?.let {
            // Update loading state and content
            (
                it.updates.observable.observeOnMainThread()
                    .doOnNext(SectionEventObserver(it, this))
            ).bindToView(this)
                .subscribe(AdSubscriber())
            updateSection(it)
            showLoading(it.isUpdating)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hidden instantly, so a reattached tile starts without a stale panel.
        hoverPanel?.hide()
    }

    override fun onHoverChanged(hovered: Boolean) {
        super.onHoverChanged(hovered)
        if (hovered) {
            // If not showing service-sign in message, show hover item previews
            section?.let { hoveredSection ->
                if (subtitleTextView.visibility != VISIBLE) {
                    // A ViewStub inflates only once, so the first panel is cached and reused.
                    val view = hoverPanel ?: HoverPanel(hoverViewsStub.inflate()).also { hoverPanel = it }
                    // Item titles are mapped, blank ones dropped, and at most three collected into
                    // a list.
                    hoveredSection.itemsStream.flatMap(ChangeFilter())
                        .map(HoverTitleMapper)
                        .filter(NonBlankFilter)
                        .take(view.titleViews.size.toLong())
                        .toList()
                        .doOnSuccess {
                            // The list arrives later, so state is checked again: a subtitle shown
                            // meanwhile hides the panel, and an ended hover or a changed section
                            // leaves it alone.
                            if (subtitleTextView.visibility == View.VISIBLE) {
                                view.hide()
                            } else if (isHovered && hoveredSection == section) {
                                // Alpha is 150 and each channel of the first dominant colour is
                                // capped at 128; for example, 0xE0C040 gives argb(150, 128, 128,
                                // 64).
                                val bgColor = hoveredSection.topItem?.availableImage?.dominantColors?.getOrNull(0).let {
                                    if (it != null) {
                                        Color.argb(
                                            150,
                                            (it shr 16 and 0xff).coerceAtMost(128),
                                            (it shr 8 and 0xff).coerceAtMost(128),
                                            (it and 0xff).coerceAtMost(128)
                                        )
                                    } else {
                                        context.getColorCompat(R.color.grid_tile_hover_background)
                                    }
                                }
                                view.showTitles(it, bgColor)
                            }
                        }.subscribe(ErrorSubscriber())
                }
            }
        } else {
            // Does nothing if the panel was never inflated.
            hoverPanel?.fadeOut()
        }
    }

    /**
     * Setting isHovered on enter or exit makes View call onHoverChanged; both events are consumed,
     * and other actions such as moves go to super.
     */
    override fun onHoverEvent(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_HOVER_ENTER -> { isHovered = true; true }
            MotionEvent.ACTION_HOVER_EXIT -> { isHovered = false; true }
            else -> super.onHoverEvent(event)
        }
    }

    /**
     * The height spec is replaced with the width's size in EXACTLY mode, so a 300 px wide tile
     * measures 300 px tall.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(
            widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.EXACTLY
            )
        )
    }
}
