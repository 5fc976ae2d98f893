/*
 * Shows one square tile of a magazine grid: a background image filling the tile, a title beside an
 * options icon at the top, a subtitle under the title and a row of small icons at the bottom
 * right. Callers fill it through bindGridItem or bindTocSection, which load the image, set the
 * texts and switch icons on or off. onMeasure then sizes the children so the tile is as tall as it
 * is wide. onLayout places them from those measured sizes, so measurement must run before layout,
 * as for any view.
 */
package flipboard.gui

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.util.StringFormatter
import flipboard.gui.section.magazinegrid.MagazineGridItem
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.util.ImageManager

/**
 * Layout view for a [MagazineGridItem].
 */
class MagazineGridItemView(context: Context) : BaseLayoutView(context) {
    /**
     * Background image view wrapping around the edges of the view.
     */
    private val backgroundImageView: FLMediaView by bindView(app.AppResources.IdRes.magazineImageView)
    /**
     * Text view containing the title.
     */
    val titleTextView: TextView by bindView(app.AppResources.IdRes.magazineTitle)
    /**
     * Text view containing the subtitle, such as the magazine's author.
     */
    private val subtitleTextView: TextView by bindView(app.AppResources.IdRes.metaDataSubtitle)
    /**
     * Type icon.
     */
    private val typeIconView: ImageView by bindView(app.AppResources.IdRes.typeIconView)
    /**
     * Private icon.
     */
    private val privateIconView: ImageView by bindView(app.AppResources.IdRes.privateIconView)
    /**
     * Spacer view at the right of the bottom icons.
     */
    private val iconsSpacerView: View by bindView(app.AppResources.IdRes.iconsSpacerView)
    /**
     * Options icon.
     */
    private val optionsIconView: ImageView by bindView(app.AppResources.IdRes.optionsIconView)

    init {
        // The fields above are bound by id to children that only exist once this layout has been
        // inflated into the view.
        LayoutInflater.from(context).inflate(app.AppResources.LayoutRes.view_magazine_grid_item, this)
    }

    /**
     * Places the children inside the padding using the sizes from onMeasure. The options icon sits
     * at the top right, and the value layoutRight returns is subtracted from the right edge so the
     * title can only run up to the icon. The bottom icons are chained leftwards: the spacer at the
     * right edge, the type icon to its left, then the private icon to the left of that.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val paddingLeft = paddingLeft
        var currentTop = paddingTop
        // Coordinates are relative to this view, so right minus left is the width; for example
        // left 100, right 400 and padding 8 give a right edge of 292.
        val currentRight = right - left - paddingRight
        val currentBottom = bottom - top - paddingBottom

        // Background image view
        LayoutHelper.layoutFill(backgroundImageView, paddingLeft, currentTop, currentRight, currentBottom)

        // Options icon view
        val desiredTitleMaxWidth = currentRight - LayoutHelper.layoutRight(optionsIconView, currentRight, currentTop, currentBottom, Gravity.TOP)

        // Title text view
        currentTop += LayoutHelper.layoutChild(titleTextView, currentTop, paddingLeft, desiredTitleMaxWidth, Gravity.START)

        // Subtitle text view
        LayoutHelper.layoutChild(subtitleTextView, currentTop, paddingLeft, currentRight, Gravity.START)

        // Layout icons on the right
        val desiredSubtitleMaxWidth = currentRight - LayoutHelper.layoutRight(iconsSpacerView, currentRight, paddingTop, currentBottom, Gravity.BOTTOM)

        // Type icon view
        val privateIconRight = desiredSubtitleMaxWidth - LayoutHelper.layoutRight(typeIconView, desiredSubtitleMaxWidth, paddingTop, currentBottom, Gravity.BOTTOM)

        // Private icon view
        LayoutHelper.layoutRight(privateIconView, privateIconRight, paddingTop, currentBottom, Gravity.BOTTOM)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSpec = MeasureSpec.getSize(widthMeasureSpec)
        // Height is copied from the width, so a width of 300 px gives a 300 x 300 tile whatever
        // height the parent offered.
        val expectedHeight = widthSpec

        // Force the key areas to be a square
        val widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpec, MeasureSpec.EXACTLY);
        // Both specs are rebuilt as EXACTLY and shadow the parameters, so every child below and
        // the superclass measure against the square, not the parent's original specs.
        val heightMeasureSpec = MeasureSpec.makeMeasureSpec(expectedHeight, MeasureSpec.EXACTLY);

        measureChildView(backgroundImageView, widthMeasureSpec, heightMeasureSpec);

        // Measure the options icon so that the title can be measured beside it
        measureChildView(optionsIconView, widthMeasureSpec, heightMeasureSpec);

        // Measure the title up to the options icon
        measureChildWithMargins(titleTextView, widthMeasureSpec, LayoutHelper.measureWidth(optionsIconView), heightMeasureSpec, 0);

        measureChildView(iconsSpacerView, widthMeasureSpec, heightMeasureSpec);

        measureChildView(typeIconView, widthMeasureSpec, heightMeasureSpec);
        // The two bottom icons are measured before the subtitle because their heights feed the
        // subtitle's used height below.
        measureChildView(privateIconView, widthMeasureSpec, heightMeasureSpec);

        // Measure the subtitle in the height left by the title and the bottom icons
        val usedHeight = LayoutHelper.measureHeight(titleTextView) + Math.max(
                LayoutHelper.measureHeight(typeIconView),
                LayoutHelper.measureHeight(privateIconView))
        // The subtitle gets the square's height less padding, margins, the title and the taller
        // bottom icon; for example 300 tall, title 60 and icons 24 and 20 leave 216 before padding
        // and margins.
        measureChildWithMargins(subtitleTextView, widthMeasureSpec, 0, heightMeasureSpec, usedHeight)

        // Do normal measurement for measuring the root view
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * 设置数据
     */
    fun bindGridItem(magazineGridItem: MagazineGridItem, isUserMagazineList: Boolean, hasActionMenu: Boolean, gradientId: Int) {
        // Dispatches on the item's subtype; any other subtype leaves the view showing whatever it
        // was bound to before.
        when (magazineGridItem) {
            is MagazineGridItem.MagazineItem -> {
                bindMagazine(magazineGridItem.magazine, isUserMagazineList, hasActionMenu, gradientId)
            }
            is MagazineGridItem.BoardItem -> {
                bindBoardInfo(magazineGridItem.boardInfo, hasActionMenu, gradientId)
            }
            else -> Unit
        }
    }

    fun bindTocSection(tocSection: TocSection, gradientId: Int) {
        // The view may be rebound, so the image from an earlier binding is reset before the new
        // one is requested with gradientId as placeholder.
        backgroundImageView.reset()
        ImageManager.createBuilder(context).placeholder(gradientId).load(tocSection.image).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = tocSection.title
        // Table-of-contents sections show no icons and an empty subtitle.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        optionsIconView.visibility = View.GONE
    }

    /**
     * 设置杂志数据
     */
    private fun bindMagazine(magazine: Magazine, isUserMagazines: Boolean, showActionMenuButton: Boolean, placeholderRes: Int) {
        backgroundImageView.reset()
        ImageManager.createBuilder(context).placeholder(placeholderRes).load(magazine.image).into(backgroundImageView)
        // Icons and subtitle are first set to hidden or empty so a reused view keeps nothing from
        // the previous magazine; only the user-list branch below turns them back on.
        privateIconView.visibility = View.GONE
        typeIconView.visibility = View.GONE
        subtitleTextView.text = ""
        titleTextView.text = magazine.title

        if (isUserMagazines) {
            // The private icon appears only when the magazine is not visible.
            privateIconView.visibility = if (magazine.isMagazineVisible) View.GONE else View.VISIBLE

            // Set additional visibilities
            if (magazine.author?.userid != FlipboardManager.instance.user.uid) {
                typeIconView.setImageResource(app.AppResources.DrawableResIds.magazineContributorIcon)
                typeIconView.visibility = View.VISIBLE
                // Without an author display name the subtitle is set to null instead of the
                // formatted byline.
                subtitleTextView.text = if (magazine.author?.authorDisplayName != null)
                    StringFormatter.format(resources.getString(app.AppResources.StringRes.board_by_s), magazine.author?.authorDisplayName)
                else null
            }
        }

        optionsIconView.visibility = if (showActionMenuButton) View.VISIBLE else View.GONE
    }

    /**
     * 设置看板数据
     */
    private fun bindBoardInfo(boardInfo: TocSection, showActionMenuButton: Boolean, placeholderRes: Int) {
        backgroundImageView.reset()

        // The board's image is the top item's image from the user's own section with the same
        // remote id; if no section or item is found, null is passed to load.
        val section = FlipboardManager.instance.user.findSectionByRemoteId(boardInfo.remoteid)
        val imageUrl = section?.topItem?.availableImage

        ImageManager.createBuilder(context).placeholder(placeholderRes).load(imageUrl).into(backgroundImageView)
        subtitleTextView.text = ""
        titleTextView.text = boardInfo.title
        // Boards always show the private icon; the topic icon is shown only when the board has a
        // root topic.
        privateIconView.visibility = View.VISIBLE
        typeIconView.visibility = if (boardInfo.rootTopic != null) View.VISIBLE else View.GONE
        typeIconView.setImageResource(app.AppResources.DrawableResIds.boardTopicIcon)
        optionsIconView.visibility = if (!showActionMenuButton) View.GONE else View.VISIBLE
    }
}
