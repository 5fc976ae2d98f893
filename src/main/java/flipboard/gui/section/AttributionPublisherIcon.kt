/*
 * Each invocation loads the badge drawable again through the publisher's context. ContextCompat
 * returns null when the resource cannot be loaded.
 */
package flipboard.gui.section

import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.resources.R

/**
 * The high-quality badge shown before the publisher's name.
 */
internal class AttributionPublisherIcon(private val publisher: AttributionPublisher) : () -> Drawable? {
    override fun invoke(): Drawable? {
        return ContextCompat.getDrawable(publisher.context, R.drawable.high_quality_badge)
    }
}
