/*
 * One group of topics in CustomizeBoardResponse; with no subsections sent the list stays empty.
 */
package flipboard.model.flapresponse

import app.store.JsonModel
import flipboard.model.TopicInfo

class TopicGroup : JsonModel() {
    var subsections: List<TopicInfo> = emptyList()
}
