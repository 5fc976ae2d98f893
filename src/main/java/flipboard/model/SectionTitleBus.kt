package flipboard.model

import app.events.SubjectHolder
import io.reactivex.rxjava3.core.Observable

/** Tells listeners of each section whose title has just changed, e.g. a renamed board. */
class SectionTitleBus {
    private val subject = SubjectHolder<TocSection>()

    fun post(section: TocSection) = subject.emit(section)

    fun events(): Observable<TocSection> = subject.observable
}

val sectionTitleBus = SectionTitleBus()
