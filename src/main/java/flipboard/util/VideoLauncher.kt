/*
 * Launches video playback for feed items, bare URLs and ad videos. playVideoItem and playVideoUrl
 * both go through playVideoInternal, which asks FtvVideoHelper for a playback type. That type
 * picks one path: the in-app YouTube player activity, the external YouTube app through a
 * vnd.youtube URI, a generic VIEW intent, the native TvVideoActivity, or an error message plus a
 * crash report. playVideoFromView and startVideoActivity skip that choice and open VideoActivity
 * directly with ad metric extras. Only the former caches the feed item and passes the returned
 * Intent to a callback. No state is kept between calls.
 */
package flipboard.util

import android.app.ActivityOptions
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import app.resources.R
import flipboard.activities.FlipboardActivity
import flipboard.activities.TvVideoActivity
import flipboard.activities.VideoActivity
import flipboard.activities.YouTubePlayerActivity
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.FeedItem
import flipboard.service.FeedItemCache
import flipboard.service.Section

/**
 * Desc: a unified video launcher for all video types.
 */
object VideoLauncher {

    private fun playVideoInternal(activity: FlipboardActivity, sid: String?, partnerId: String?, moduleId: String?,
                                  feedItem: FeedItem?, videoUrl: String, fromNav: String?, isAutoPlay: Boolean, isAutoLaunch: Boolean,
                                    launchedFrom: String? = null) {
        // A null feed item passes null for both the service and the h264 URL.
        val videoType = FtvVideoHelper.resolvePlaybackType(videoUrl, feedItem?.service, feedItem?.h264URL)
        when(videoType) {
            FtvVideoHelper.VideoType.YOUTUBE_API -> {
                // The YouTube id comes from the "v" query parameter, so a URL ending in ?v=abc
                // gives abc. Without that parameter, nothing is launched.
                var videoId: String? = Uri.parse(videoUrl).getQueryParameter("v")
                if (videoId != null) {
                    val intent = Intent(activity, YouTubePlayerActivity::class.java)
                    intent.putExtra("youtube_video_id", videoId)
                    intent.putExtra("sid", sid)
                    if (feedItem != null) {
                        intent.putExtra("extra_current_item", feedItem.getIdString())
                    }
                    intent.putExtra("flipboard_nav_from", fromNav)
                    intent.putExtra("log_usage", isAutoPlay)
                    // The launcher flag is forwarded only for preselected items.
                    if (feedItem != null && feedItem.preselected) {
                        intent.putExtra("launched_by_flipboard_activity", activity.launchedByFlipboard)
                    }
                    YouTubeHelper.log.d("starting youtube player activity")
                    // The activity is started for a result with request code 101, the same code
                    // VideoActivity uses below.
                    activity.startActivityForResult(intent, 101)
                }
            }
            FtvVideoHelper.VideoType.YOUTUBE_APP -> {
                var videoId: String? = Uri.parse(videoUrl).getQueryParameter("v")
                if (videoId != null) {
                    // If no app handles the vnd.youtube URI, the exception is printed and nothing
                    // else happens.
                    try {
                        var intent = Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://${videoId}"))
                        activity.startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        e.printStackTrace()
                    }
                }
            }
            FtvVideoHelper.VideoType.YOUTUBE_WEBVIEW,
            FtvVideoHelper.VideoType.WEBVIEW -> {
                var intent = Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl))
                activity.startActivity(intent)
            }
            FtvVideoHelper.VideoType.NATIVE -> {
                // The item's h264 URL is preferred over the given URL when present, and a null
                // navigation source becomes an empty string.
                TvVideoActivity.start(activity, feedItem?.h264URL ?: videoUrl, fromNav ?: "", sid, partnerId, moduleId, isAutoLaunch, launchedFrom)
            }
            FtvVideoHelper.VideoType.INVALID ->{
                // The user sees an error, and the offending URL goes into the non-fatal report as
                // extra info.
                activity.messageHelper.showError(activity.getString(R.string.videoplayer_invalid_video))
                CrashReporter.reportException(IllegalArgumentException("Invalid video URL"), "URL: $videoUrl")
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun playVideoItem(activity: FlipboardActivity, sid: String?, partnerId: String?, moduleId: String?,
                      videoItem: FeedItem, navFrom: String, isAutoPlay: Boolean, isAutoLaunch: Boolean = false, launchedFrom: String? = null ) {
        // Items with no video URL are ignored without any message.
        videoItem.getVideoUrl()?.let {
            playVideoInternal(activity, sid, partnerId, moduleId, videoItem, it, navFrom, isAutoPlay, isAutoLaunch, launchedFrom)
        }
    }

    @JvmStatic
    fun playVideoUrl(activity: FlipboardActivity, sid: String?, moduleId: String?, videoUrl: String, navFrom: String) {
        // A bare URL has no feed item or partner, and is never treated as auto-play or
        // auto-launch.
        playVideoInternal(activity, sid, null, moduleId, null, videoUrl, navFrom, false, false)
    }

    /**
     *  playing vast video in a new-opened activity
     */
    fun playVideoFromView(activity: FlipboardActivity, view: View, feedItem: FeedItem?, videoUrl: String?,
                          impressionValues: AdMetricValues?, isPortrait: Boolean, previewSeekTo: Int,
                          firedQuartileMetrics: BooleanArray, fromSection: Section?,
                          onResult: (Intent?)-> Unit) {
        if (feedItem != null) {
            // The item itself is cached under its section, while the intent carries only its id.
            FeedItemCache.put(fromSection, feedItem)
        }
        val i = Intent(activity, VideoActivity::class.java)
        i.putExtra("video_url", videoUrl)
        i.putExtra("impressionValues", impressionValues)
        i.putExtra("vast_seek_to", previewSeekTo)
        i.putExtra("video_fired_imp", firedQuartileMetrics)
        i.putExtra("extra_is_portrait", isPortrait)
        i.putExtra("feed_item_id", feedItem?.id)
        fromSection?.let {
            i.putExtra("extra_section_id", it.remoteId)
        }
        // The scale-up animation starts from the tapped view's bounds. Whatever Intent comes back
        // is handed to onResult, whatever the request or result code.
        activity.startActivityForResultWithBundleCallback(i, 101,
            object: FlipboardActivity.ActivityResultListener {
                override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
                    onResult(data)
                }
            },
            ActivityOptions.makeScaleUpAnimation(view, 0, 0, view.width, view.height).toBundle()
        )
    }

    @JvmStatic
    fun startVideoActivity(context: Context, videoInfo: Ad.VideoInfo, fromSection: Section?) {
        val i = Intent(context, VideoActivity::class.java)
        i.putExtra("video_url", videoInfo.url)
        i.putExtra("impressionValues", videoInfo.metric_values)
        i.putExtra("extra_is_portrait", videoInfo.vertical)
        // Unlike playVideoFromView, this caches no feed item and awaits no result.
        if (fromSection != null) {
            i.putExtra("extra_section_id", fromSection.remoteId)
        }
        context.startActivity(i)
    }


}
