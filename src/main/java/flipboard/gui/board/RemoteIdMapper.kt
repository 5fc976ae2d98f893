/*
 * Maps a topic to its remote id, so trackEditTopics can join topic ids.
 */
package flipboard.gui.board

import flipboard.model.TopicInfo

internal val RemoteIdMapper = { topic: TopicInfo -> topic.remoteid }
