package flipboard.model

import app.store.JsonModel

/**
 * An image or a text laid over a page of a multi-page item; insets and sizes are in dp.
 */
class OverlayCustomizations(
    val targetMultipageIndex: Int,
    val image: Image?,
    val text: String?,
    val fontWeight: String?,
    val fontType: String?,
    val fontSize: Float,
    val lineHeightMultiple: Float,
    val clickOutURL: String?,
    val verticalAlignment: String?,
    val horizontalAlignment: String?,
    val leftInset: Float,
    val rightInset: Float,
    val topInset: Float,
    val bottomInset: Float,
    val imageMaxWidth: Float,
    val imageMaxHeight: Float
) : JsonModel()
