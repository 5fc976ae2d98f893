package flipboard.app.bitmaps

import android.graphics.Bitmap

/**
 * Where bitmaps that were taken for a moment (screenshots) are given back once they are copied;
 * their memory is freed at once instead of waiting for the collector.
 */
object BitmapPool {
    @JvmStatic
    fun release(bitmap: Bitmap) {
        if (!bitmap.isRecycled) {
            bitmap.recycle()
        }
    }
}
