package flipboard.gui.board

import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import h.a.a.b.o_2
import h.a.a.b.r
import h.a.a.e.f_2

/**
 * Turns a board response into a stream that emits each of its groups in turn.
 */
internal object GroupsExtractor : f_2<CustomizeBoardResponse, r<out TopicGroup>> {
    override fun apply(value: CustomizeBoardResponse): r<out TopicGroup> {
        return o_2.W(value.groups)
    }
}
