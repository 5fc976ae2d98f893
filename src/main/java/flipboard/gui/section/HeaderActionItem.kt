package flipboard.gui.section

/**
 * Menu header row data, view type 0; doAction defaults to nothing.
 */
class HeaderActionItem(
        val title: String?,
        val subtitle: String? = null,
        val doAction: () -> Unit = {}
) : SectionItemBase(0)
