package flipboard.gui.board

import app.R
import app.util.StringFormatter
import flipboard.activities.FlipboardActivity
import flipboard.gui.OverflowMenu
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * Adds the overflow menu option for a board carousel.
 *
 * Root boards get an options entry titled with the section title, other sections get the board entry.
 */
fun OverflowMenu.addBoardCarouselOverflowOptions(flipboardActivity: FlipboardActivity,
                            section: Section, navMethod: UsageEvent.MethodEventData,
                            navFrom: String, onSelect: () -> Unit) {
    // Root boards open the options sheet labelled with the section title; other boards open the
    // board bottom sheet.
    if (section.isRootBoard) {
        val contentDescription = StringFormatter.format(flipboardActivity.getString(R.string.edit_section_format), section.title)
        addTextItem(contentDescription) {
            onSelect()
            showBoardOptionsSheet(flipboardActivity, section, navMethod, navFrom)
        }
    } else {
        addItem(R.string.edit_board) {
            onSelect()
            showBoardBottomSheet(flipboardActivity, section, navMethod, navFrom)
        }
    }
}

/**
 * Adds the magazine settings option for a magazine carousel.
 *
 * The option is only added if the current user is the author of the magazine.
 */
fun OverflowMenu.addMagazineCarouselOverflowOptions(flipboardActivity: FlipboardActivity,
                    section: Section, navMethod: UsageEvent.MethodEventData,
                    navFrom: String, onSelect: () -> Unit) {
    val magazine = FlipboardManager.instance.user.findMagazine(section.meta.magazineTarget)
    // Only the magazine's author gets the settings entry; if the magazine is not found, nothing is
    // added.
    if (magazine != null && FlipboardManager.instance.user.uid == magazine.author.userid) {
        val contentDescription = StringFormatter.format(flipboardActivity.getString(R.string.edit_section_format), section.title)
        addTextItem(contentDescription) {
            onSelect()
            showMagazineSettingsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
}

fun OverflowMenu.addSectionOverflowOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) = addBoardCarouselOverflowOptions(flipboardActivity, section, navMethod, navFrom, onSelect)

fun OverflowMenu.addMagazineOverflowOptions(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, onSelect: () -> Unit) = addMagazineCarouselOverflowOptions(flipboardActivity, section, navMethod, navFrom, onSelect)
