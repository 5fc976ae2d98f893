/*
 * Builds the overflow-menu entries for a section. The home entry is "remove" when FavoritesManager
 * already holds the section and "add" otherwise. The delete entry appears for boards or for
 * magazines the current user authored. Every entry runs onSelect first, then either opens a
 * confirmation dialog or starts the change through FavoritesManager and BoardMagazineActions.
 * Premium sections that are not favorites get no add entry. The object also exposes the tile
 * placeholder colours that TocSectionView cycles through.
 */
package flipboard.gui.section.magazinegrid

import androidx.fragment.app.DialogFragment
import app.AppResources.ColorRes
import app.AppResources.StringRes
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.board.showDeleteBoardDialogWithDefaults
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.isPremiumSection

object SectionMenu {
    /**
     * Lets Java callers read the colours as a static getter.
     */
    @JvmStatic
    val tileColors: IntArray
        get() = TILE_COLORS

    // Tile colours, cycled by the tile's position in the grid
    private val TILE_COLORS = intArrayOf(
        ColorRes.tilePlaceholderColor1, ColorRes.tilePlaceholderColor2, ColorRes.tilePlaceholderColor3, ColorRes.tilePlaceholderColor4
    )

    /**
     * Adds zero to two items to presenter, in order: one home entry, then one delete entry.
     * showRemove and showDelete only suppress their own items, and the add entry ignores both
     * flags.
     */
    fun showSectionMenu(
        presenter: OverflowMenu,
        flipboardActivity: FlipboardActivity,
        section: Section,
        navMethod: UsageEvent.MethodEventData,
        navFrom: String,
        showDelete: Boolean = true,
        showRemove: Boolean = true,
        onSelect: () -> Unit = {}
    ) {
        // A favorite section can only ever get the remove entry, so showRemove = false leaves it
        // with no home entry at all.
        if (FavoritesManager.containsSection(section)) {
            if (showRemove) {
                presenter.addTextItem(
                    flipboardActivity.getString(StringRes.removeFromHome),
                    {
                        // onSelect runs when the item is tapped, before the dialog appears, so it
                        // also runs when the user later cancels.
                        onSelect.invoke()
                        val alertDialog = AlertDialogFragment()
                        alertDialog.setTitle(flipboardActivity.getString(StringRes.removeFromHome))
                        alertDialog.setMessage(StringRes.removeFromHomeMessage)
                        alertDialog.setPositiveButton(StringRes.removeFromHomeConfirm)
                        alertDialog.setListener(object : ActionDialogFragment() {
                            override fun onPositive(dialog: DialogFragment) {
                                // Removal starts only on the positive button. Its observable is
                                // handed to deleteMagazineAsync together with the remove_from_home
                                // event type and the navigation data.
                                val observable = FavoritesManager.removeFavorite(
                                    section,
                                    navFrom
                                )
                                BoardMagazineActions.deleteMagazineAsync(
                                    observable, flipboardActivity,
                                    section,
                                    UsageEvent.EventDataType.remove_from_home,
                                    navMethod, navFrom
                                )
                            }
                        })
                        // The string is the fragment tag under which the dialog is shown.
                        alertDialog.show(flipboardActivity, "remove_from_home")
                    })
            }
        } else if (!isPremiumSection(section)) {
            // addItem takes the string resource id directly, unlike addTextItem above, which takes
            // the resolved text.
            presenter.addItem(StringRes.addToHome) {
                onSelect.invoke()
                // Adding happens at once with no confirmation. The resulting observable goes to
                // deleteMagazineAsync with the add_to_home event type.
                FavoritesManager.addFavorite(section, navFrom)
                    .also { favoriteChangeObservable ->
                        BoardMagazineActions.deleteMagazineAsync(
                            favoriteChangeObservable, flipboardActivity,
                            section,
                            UsageEvent.EventDataType.add_to_home,
                            navMethod, navFrom
                        )
                    }
            }
        }
        // The delete entry is offered only when the caller allows it and the ownership check below
        // passes.
        if (showDelete) {
            // Only boards, or magazines owned by the current user, can be deleted
            if (section.isBoard || FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid) {
                presenter.addTextItem(
                    flipboardActivity.getString(StringRes.deleteSection),
                    {
                        onSelect.invoke()
                        // Boards use the board delete dialog keyed by boardId, and other deletable
                        // sections use the generic section dialog.
                        if (section.isBoard) {
                            showDeleteBoardDialogWithDefaults(
                                section,
                                flipboardActivity,
                                section.boardId,
                                navMethod,
                                navFrom
                            )
                        } else {
                            BoardMagazineActions.showDeleteSectionDialog(flipboardActivity, section, navMethod, navFrom)
                        }
                    })
            }
        }
    }
}
