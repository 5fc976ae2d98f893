package flipboard.model

/**
 * Items that the user can interact with; sourceUrl may be null.
 */
sealed class ValidClickableItem<T>(
    type: String,
    core: ItemCore<T>,
    val sourceUrl: String?
) : ValidItem<T>(type, core)
