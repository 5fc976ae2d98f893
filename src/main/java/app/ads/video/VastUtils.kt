package app.ads.video

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

// Some helper functions for the data contained in a VAST ad

fun Vast?.getMediaFiles(): List<MediaFile?>? = this?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles
/**
 * Only the first creative's linear part is read. Any null along the chain gives null.
 */
fun Vast?.getClickThroughUrl(): String? = this?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickThrough
fun Vast?.getClickTrackings() = this?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickTracking
fun Vast?.getTrackings() = this?.Ad?.Creatives?.firstOrNull()?.Linear?.TrackingEvents?.Tracking

/**
 * Keeps only media files whose type contains "mp4", then picks the one with the largest width. A
 * null list gives null.
 */
fun List<MediaFile>?.selectWidestMp4(): MediaFile? = this?.filter { it.type?.contains("mp4") == true }?.maxByOrNull { it.width }

/**
 * The helpers above as object members, the form callers (Java too) call them in.
 */
object VastUtils {
    @JvmStatic
    fun getTrackings(vast: Vast?): List<Tracking>? = vast.getTrackings()

    @JvmStatic
    fun getClickTrackings(vast: Vast?): List<String>? = vast.getClickTrackings()

    @JvmStatic
    fun getClickThroughUrl(vast: Vast?): String? = vast.getClickThroughUrl()

    @JvmStatic
    fun selectWidestMp4(mediaFiles: List<MediaFile>?): MediaFile? = mediaFiles.selectWidestMp4()
}
