/*
 * Header row with a title and an optional section link, defaulting to null.
 */
package flipboard.tv

import flipboard.model.ValidSectionLink

class HeaderItem(val title: String, val link: ValidSectionLink? = null) : ContentItem(TocRowType.GROUP_HEADER)
