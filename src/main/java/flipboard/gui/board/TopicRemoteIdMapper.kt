/*
 * Maps a topic to its remote id, so ids can be joined into text.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

internal object TopicRemoteIdMapper : (TopicInfo) -> CharSequence {
    override fun invoke(topicInfo: TopicInfo): CharSequence {
        return topicInfo.remoteid
    }
}
