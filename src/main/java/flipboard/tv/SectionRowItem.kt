package flipboard.tv

import flipboard.model.ValidSectionLink

/** One followable section shown as a row with its avatar and title. */
class SectionRowItem(val sectionLink: ValidSectionLink) : ContentItem(TocRowType.SECTION_ROW)
