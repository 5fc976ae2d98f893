package flipboard.service

/**
 * A Start or End that continues the items already in hand (a load-more), so pages built from them are kept
 * rather than started over.
 */
val Section.Emission.isCached: Boolean
    get() = isLoadMore

/** Whether the signed-in user may change this section's items: a magazine they own or contribute to, or a community they are a member of. */
val Section.isEditable: Boolean
    get() = canEditBy(FlipboardManager.instance.user)

/** Whether the section's pages are laid out compactly: the user chose the density with more, smaller items a page. */
val Section.isCompactLayout: Boolean
    get() = prominenceOverrideType == "highDensity"
