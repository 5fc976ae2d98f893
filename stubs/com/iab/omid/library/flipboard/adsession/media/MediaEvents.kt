// Stand-in for the IAB Open Measurement SDK's media event classes (see ../../Omid.kt): events are
// accepted and measure nothing.
package com.iab.omid.library.flipboard.adsession.media

import com.iab.omid.library.flipboard.adsession.AdSession

enum class PlayerState { COLLAPSED, EXPANDED }

enum class Position { STANDALONE }

class VastProperties private constructor() {
    companion object {
        @JvmStatic
        fun createVastPropertiesForNonSkippableMedia(isAutoPlay: Boolean, position: Position) = VastProperties()
    }
}

class MediaEvents private constructor() {
    fun start(duration: Float, mediaPlayerVolume: Float) {}
    fun firstQuartile() {}
    fun midpoint() {}
    fun thirdQuartile() {}
    fun complete() {}
    fun pause() {}
    fun resume() {}
    fun playerStateChange(playerState: PlayerState) {}
    fun skipped() {}

    companion object {
        @JvmStatic
        fun createMediaEvents(adSession: AdSession) = MediaEvents()
    }
}
