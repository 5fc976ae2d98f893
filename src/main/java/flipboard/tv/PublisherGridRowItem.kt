/*
 * Holds the section links shown as one publisher grid row.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink

class PublisherGridRowItem(val sectionLinks: List<ValidSectionLink>
) : ContentItem(TocRowType.PUBLISHER_GRID_ROW)
