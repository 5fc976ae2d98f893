/*
 * Holds the section links shown as one section grid row.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink

class SectionGridRowItem(val sectionLinks: List<ValidSectionLink>
) : ContentItem(TocRowType.SECTION_GRID_ROW)
