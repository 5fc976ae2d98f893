package flipboard.gui.section.cover

import app.events.ValueHolder
import flipboard.activities.FlipboardActivity
import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import flipboard.service.Section
import io.reactivex.rxjava3.core.ObservableSource
import io.reactivex.rxjava3.functions.Function

/**
 * Requests the invite information for the magazine [section], passing along the root topic of the looked-up
 * [TocSection] when there is one.
 */
internal class SectionTopicLoader internal constructor(private val activity: FlipboardActivity, private val section: Section)
    : Function<ValueHolder<TocSection?>, ObservableSource<out Pair<String, String>>> {

    /**
     * A holder with no value sends a null root topic id.
     */
    override fun apply(value: ValueHolder<TocSection?>): ObservableSource<out Pair<String, String>> {
        val topic = value.value
        return FlipboardManager.instance.flapClient.getMagazineInviteInfo(
                activity, section.remoteId, section.displayTitle,
                section.imageUrl, true, topic?.rootTopic?.remoteid)
    }
}
