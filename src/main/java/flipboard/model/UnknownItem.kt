package flipboard.model

/**
 * An item of a type this client doesn't know; only its link can be opened.
 */
class UnknownItem<T>(
    core: ItemCore<T>,
    sourceUrl: String
) : ValidClickableItem<T>(ValidItem.TYPE_UNKNOWN, core, sourceUrl)
