/*
 * Lists six kinds of table-of-contents rows, such as headers and carousels.
 */
package flipboard.tv

enum class TocRowType {
        GROUP_HEADER,
        ITEM_CAROUSEL_LARGE,
        ITEM_CAROUSEL_SMALL,
        SECTION_GRID_ROW,
        PUBLISHER_GRID_ROW,
        SECTION_ROW
    }
