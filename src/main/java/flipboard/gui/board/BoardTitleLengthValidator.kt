package flipboard.gui.board

class BoardTitleLengthValidator(errorMessage: String) : com.rengwuxian.materialedittext.validation.METValidator(errorMessage) {
    override fun isValid(text: CharSequence, deletingText: Boolean): Boolean {
        // Rejects any deletion and allows further typing only while the text is under 140
        // characters, so valid titles are 0 to 139 characters long.
        return !deletingText && text.length < 140
    }
}
