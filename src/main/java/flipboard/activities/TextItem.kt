package flipboard.activities

/**
 * Row type 1 in BaseItem.
 */
class TextItem(text: String) : BaseItem(1, text)
