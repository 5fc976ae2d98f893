/*
 * Maps a topic to its remote id for joining subsection ids.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

internal val TopicIdExtractor: (TopicInfo) -> CharSequence = {
    it.remoteid
}
