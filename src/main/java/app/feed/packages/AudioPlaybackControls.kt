/*
 * Drives the play/pause icon and optional duration label for one feed item view. bind stores the
 * item and resets the icon to play. It shows the icon for audio or video items, but sends clicks
 * to the action handler only for audio items, and fills the duration label only from a video item.
 * When the view is attached, a playback-state callback is added to the shared media manager, but
 * only if the bound item is audio at that moment; it is removed on detach. The callback switches
 * the icon between play and pause, and clear hides both views.
 */
package app.feed.packages

import android.text.format.DateUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import app.resources.R
import app.util.setTextAndVisibility
import androidx.core.view.isVisible
import flipboard.model.AudioItem
import flipboard.model.FeedItem
import flipboard.model.ValidItem
import flipboard.model.VideoItem
import flipboard.service.FlipboardManager

class AudioPlaybackControls(itemView: View, private val actionHandler: ActionHandler) {
    private val playPauseIcon: ImageView = itemView.findViewById(R.id.package_item_playback_play_pause_icon)
    /**
     * Nullable because findViewById returns null when the inflated layout has no duration view, so
     * every use goes through a null check.
     */
    private val durationText: TextView? = itemView.findViewById(R.id.package_item_playback_duration)
    private var currentItem: ValidItem<FeedItem>? = null
    /**
     * Records whether attach added the callback, so detach removes it only in that case.
     */
    private var listenerRegistered = false

    init {
        itemView.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                val item = currentItem
                if (item is AudioItem) {
                    FlipboardManager.instance.mediaManager.addPlaybackStateListener(::onPlaybackStateChanged)
                    listenerRegistered = true
                }
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (listenerRegistered) {
                    listenerRegistered = false
                    // Removal follows registration, even if bind switched currentItem away from
                    // audio while attached.
                    FlipboardManager.instance.mediaManager.removePlaybackStateListener(::onPlaybackStateChanged)
                }
            }
        })
    }

    private fun onPlaybackStateChanged(id: String?, isPlaying: Boolean) {
        // Safe cast: a later bind can change currentItem away from audio, in which case the
        // event is ignored.
        val currentItem = currentItem as? AudioItem<FeedItem> ?: return
        // An event for any other id sets the icon back to play, so at most the bound item shows
        // pause when playback moves to another item.
        val isCurrentItem = currentItem.id == id
        val iconId = if (isCurrentItem && isPlaying) R.drawable.ic_pause else R.drawable.ic_play
        playPauseIcon.setImageResource(iconId)
    }

    fun bind(item: ValidItem<FeedItem>?) {
        currentItem = item
        // The view may be reused from another item, so the icon starts at play and changes only
        // when a playback callback arrives.
        playPauseIcon.setImageResource(R.drawable.ic_play)
        val isAudio = item is AudioItem
        playPauseIcon.isVisible = isAudio || item is VideoItem
        if (isAudio) {
            playPauseIcon.setOnClickListener { actionHandler.onAudioToggle(item as AudioItem<FeedItem>) }
        } else {
            playPauseIcon.setOnClickListener(null)
            // setOnClickListener marks the view clickable even when given null, so clickability
            // has to be turned off separately.
            playPauseIcon.isClickable = false
        }
        // formatElapsedTime takes seconds, so a duration of 125 becomes "02:05"; any item that is
        // not a video yields null.
        val durationString = (item as? VideoItem)?.duration?.let { DateUtils.formatElapsedTime(it.toLong()) }
        durationText?.let { it.setTextAndVisibility(durationString) }
    }

    fun clear() {
        playPauseIcon.isVisible = false
        durationText?.let { it.isVisible = false }
    }
}
