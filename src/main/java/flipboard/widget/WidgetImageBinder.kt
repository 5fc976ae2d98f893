/*
 * Writes each emitted bitmap into the widget's image view without pushing the update to the widget
 * itself.
 */
package flipboard.widget

import android.graphics.Bitmap
import android.widget.RemoteViews
import app.core.R
import io.reactivex.rxjava3.functions.Consumer

internal class WidgetImageBinder(private val views: RemoteViews) : Consumer<Bitmap> {

    override fun accept(bitmap: Bitmap) {
        views.setImageViewBitmap(R.id.image, bitmap)
    }
}
