/*
 * Favorites callback that ignores its list, used as the default in showDeleteBoardDialog.
 */
package flipboard.gui.board

import flipboard.service.Section

object EmptyFavoritesCallback:(List<Section>)->Unit{
    override fun invoke(sections: List<Section>) {
    }
}
