package flipboard.gui.board

class BoardTitleLengthValidator(errorMessage: String) : com.rengwuxian.materialedittext.validation.METValidator(errorMessage) {
    override fun isValid(text: CharSequence, deletingText: Boolean): Boolean {
        // Rejects any deletion and allows titles of up to 140 characters, the field's maximum.
        return !deletingText && text.length <= 140
    }
}
