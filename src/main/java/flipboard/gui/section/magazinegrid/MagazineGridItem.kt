/*
 * Grid entries of three kinds (title, magazine and board), each tagged with a fixed integer type:
 * 0, 1 or 2.
 */
package flipboard.gui.section.magazinegrid

import flipboard.model.Magazine
import flipboard.model.TocSection

sealed class MagazineGridItem(val type: Int) {
    class TitleItem(val title: String) : MagazineGridItem(0)
    class MagazineItem(val magazine: Magazine) : MagazineGridItem(1)
    class BoardItem(val boardInfo: TocSection) : MagazineGridItem(2)
}
