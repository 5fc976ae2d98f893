package app.util

import android.os.Handler
import android.os.Looper

object DisplayUtil {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Runs [runnable] on the main thread after [delayMillis].
     */
    @JvmStatic
    fun postDelayed(delayMillis: Long, runnable: Runnable) {
        mainHandler.postDelayed(runnable, delayMillis)
    }
}
