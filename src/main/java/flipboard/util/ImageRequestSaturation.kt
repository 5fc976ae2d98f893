package flipboard.util

import android.widget.ImageView

/**
 * This request, shown in full colour: a view it loads into loses any colour filter (such as a
 * greyed-out look) that it had before the image is drawn.
 */
fun ImageManager.ImageRequest.saturate(): ImageManager.ImageRequest {
    val request = this
    return object : ImageManager.ImageRequest by request {
        override fun into(imageView: ImageView) {
            imageView.colorFilter = null
            request.into(imageView)
        }

        override fun intoImageView(imageView: ImageView) {
            imageView.colorFilter = null
            request.intoImageView(imageView)
        }
    }
}
