/*
 * Base row model; its rowType becomes the adapter's view type.
 */
package flipboard.tv

sealed class ContentItem(val rowType: TocRowType)
