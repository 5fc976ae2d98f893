/*
 * Shows the attribution text for a feed item within a section. A leading icon appears only for
 * high-quality content. bind stores the section and item, sets or clears the icon, and rebuilds
 * the text. setInverted switches the text colour and rebuilds the text only when the flag actually
 * changes. The icon is built once and reused.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import app.AppResources
import app.util.getColorCompat
import app.util.getThemeColor
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher(context: Context, attrs: AttributeSet) :
    FLTextView(context, attrs), AttributionView {
    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var inverted = false
    /**
     * The icon is created on first access, during the first high-quality bind. Later binds reuse
     * the same Drawable.
     */
    private val highQualityIcon: Drawable? by lazy(AttributionPublisherIcon(this))

    init {
        compoundDrawablePadding =
            resources.getDimensionPixelSize(AppResources.ResIds.attributionPublisherDrawablePadding)
    }

    private fun updateText() {
        // Despite its name, this holds a resolved colour int, not a resource id. It sets the text
        // colour and is also passed to the formatter.
        val colorRes = if (inverted) {
            context.getColorCompat(
                AppResources.ColorRes.attributionTextInverted
            )
        } else {
            context.getThemeColor(
                AppResources.ColorIds.attributionTextColor
            )
        }
        setTextColor(colorRes)
        // section and feedItem are still null if setInverted runs before bind.
        text = SectionMetricFormatter.getAttributionText(context, section, feedItem, colorRes, true, true, true)
    }

    override fun bind(section: Section, item: FeedItem) {
        feedItem = item
        this.section = section
        // Only the exact string "high" gets the icon. Any other value passes null, which clears an
        // icon left from an earlier bind.
        val icon = if (item.contentQuality == "high") getHighContentQualityIcon() else null
        setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
        updateText()
    }

    override fun setInverted(inverted: Boolean) {
        if (this.inverted != inverted) {
            this.inverted = inverted
            updateText()
        }
    }

    private fun getHighContentQualityIcon(): Drawable? = highQualityIcon
}
