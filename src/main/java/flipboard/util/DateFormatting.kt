package flipboard.util

object DateFormatting {
    /**
     * The device clock's current time in whole seconds since the epoch.
     */
    @JvmStatic
    fun getLocalTimeInSeconds(): Long = System.currentTimeMillis() / 1000
}
