package flipboard.util

import android.text.format.DateUtils

object DateFormatting {
    /**
     * The device clock's current time in whole seconds since the epoch.
     */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long = System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS
}
