/*
 * Inflates the content guide section header and lays its children out by hand as one vertical
 * stack: avatar, title, author row, then description. The options button is laid over the end of
 * the first row. When measuring, the options button's width is reserved for the first three rows,
 * but the description is measured against the full width. The total height is the sum of the four
 * stacked rows plus vertical padding. The setters only change text and visibility, and setAvatar
 * chooses which of the two avatar images receives the loaded picture. Option clicks are forwarded
 * to the replaceable onOptionsClick callback.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.resources.R
import app.util.setTextAndVisibility
import flipboard.gui.BaseLayoutView
import flipboard.model.Image
import flipboard.util.ImageManager

class SectionContentGuideHeaderView(context: Context, attrs: AttributeSet) : BaseLayoutView(context, attrs) {
    private val optionsView: View
    private val avatarView: ImageView
    private val titleView: TextView
    private val authorRow: View
    private val authorAvatarView: ImageView
    private val authorNameView: TextView
    private val descriptionView: TextView

    init {
        LayoutInflater.from(context).inflate(R.layout.header_content_guide_section, this)
        // Only vertical padding is set, so left and right padding are zero and the rows span the
        // full width unless padding is changed later.
        val pad = resources.getDimensionPixelSize(R.dimen.grid_unit_xxxxs)
        setPadding(0, pad, 0, pad)
        optionsView = findViewById(R.id.section_content_guide_header_options)
        avatarView = findViewById(R.id.section_content_guide_header_section_avatar)
        titleView = findViewById(R.id.section_content_guide_header_title)
        authorRow = findViewById(R.id.section_content_guide_header_author_row)
        authorAvatarView = findViewById(R.id.section_content_guide_header_author_avatar)
        authorNameView = findViewById(R.id.section_content_guide_header_author_name)
        descriptionView = findViewById(R.id.section_content_guide_header_description)
        // The listener reads onOptionsClick at click time, so a callback assigned after
        // construction still takes effect.
        optionsView.setOnClickListener(OptionsClickListener())
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        // edge is the running top of the next row. It advances by what layoutChild returns for
        // each stacked row except the options button and the description.
        var edge = paddingTop
        val left = paddingLeft
        val right = r - l - paddingRight

        // The options button sits at the end of the first row and does not push the rows below it
        layoutChild(optionsView, edge, left, right, Gravity.END)
        edge += layoutChild(avatarView, edge, left, right, Gravity.START)
        edge += layoutChild(titleView, edge, left, right, Gravity.START)
        edge += layoutChild(authorRow, edge, left, right, Gravity.START)
        // The description is laid out last, so its result is not added to edge.
        layoutChild(descriptionView, edge, left, right, Gravity.START)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height starts from the vertical padding and grows by each stacked row. The options
        // button adds nothing because it overlays the first row.
        var desiredHeight = paddingTop + paddingBottom
        var optionsWidth: Int

        measureChildView(optionsView, widthMeasureSpec, heightMeasureSpec)
        // This width, margins included, is passed as widthUsed for the avatar, title and author
        // row. For example, a 360 px wide spec with a 48 px options button leaves those rows 312
        // px before their own margins.
        optionsWidth = getMeasuredWidthWithMargins(optionsView)
        measureChildWithMargins(avatarView, widthMeasureSpec, optionsWidth, heightMeasureSpec, 0)
        desiredHeight += getMeasuredHeightWithMargins(avatarView)
        measureChildWithMargins(titleView, widthMeasureSpec, optionsWidth, heightMeasureSpec, 0)
        desiredHeight += getMeasuredHeightWithMargins(titleView)
        measureChildWithMargins(authorRow, widthMeasureSpec, optionsWidth, heightMeasureSpec, 0)
        desiredHeight += getMeasuredHeightWithMargins(authorRow)
        // The description is the only stacked row measured without reserving the options width.
        measureChildView(descriptionView, widthMeasureSpec, heightMeasureSpec)
        desiredHeight += getMeasuredHeightWithMargins(descriptionView)
        // The width is the spec's size whatever its mode. The height is the summed rows and is not
        // limited by heightMeasureSpec.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), desiredHeight)
    }

    fun setDescription(description: CharSequence?) {
        descriptionView.setTextAndVisibility(description)
    }

    fun setOptionsButtonVisibility(isVisible: Boolean) {
        optionsView.visibility = if (isVisible) VISIBLE else GONE
    }

    fun setTitle(title: CharSequence?) {
        // Unlike setDescription, this sets the text without changing the title's visibility.
        this.titleView.text = title
    }

    fun setAvatar(
        avatarDisplayType: AvatarDisplayType, avatarImage: Image? = null, name: CharSequence? = null) {
        // HIDDEN hides both avatar places and starts no image load.
        if (avatarDisplayType == AvatarDisplayType.HIDDEN) {
            avatarView.visibility = GONE
            authorRow.visibility = GONE
        } else {
            val target: ImageView
            // SMALL_INLINE shows the small avatar beside the name in the author row. LARGE_TOP,
            // the else case, shows the large avatar alone and leaves name unused.
            if (avatarDisplayType == AvatarDisplayType.SMALL_INLINE) {
                avatarView.visibility = GONE
                authorRow.visibility = VISIBLE
                authorNameView.setTextAndVisibility(name)
                target = authorAvatarView
            } else {
                avatarView.visibility = VISIBLE
                authorRow.visibility = GONE
                target = avatarView
            }

            // The request crops to a circle and sets the author placeholder. It loads avatarImage,
            // which may be null, into whichever view was picked above.
            ImageManager.createBuilder(context).circleCrop()
                .placeholder(R.drawable.placeholder_author)
                .load(avatarImage)
                .into(target)
        }
    }

    fun setAvatarUrl(avatarDisplayType: AvatarDisplayType, avatarImageUrl: String?, name: CharSequence?) {
        // A URL is wrapped as an Image carrying only originalURL, and a null URL is passed on as a
        // null image.
        setAvatar(avatarDisplayType, if (avatarImageUrl != null) {
            Image(originalURL = avatarImageUrl)
        } else {
            null
        }, name)
    }

    private inner class OptionsClickListener : OnClickListener {
        override fun onClick(view: View) {
            onOptionsClick.invoke(view)
        }
    }

    /**
     * Defaults to doing nothing, so option clicks are ignored until a caller assigns a callback.
     */
    var onOptionsClick: (View) -> Unit = {}

    enum class AvatarDisplayType {
        HIDDEN, SMALL_INLINE, LARGE_TOP
    }
}
