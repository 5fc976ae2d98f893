package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.resources.R

/**
 * Always returns the generic browser placeholder, whatever the publisher.
 */
internal class AttributionPublisherIcon(private val publisher: AttributionPublisher) : () -> Drawable? {
    override fun invoke(): Drawable? {
        return ContextCompat.getDrawable(publisher.context, R.drawable.browser_icon_placeholder)
    }
}
