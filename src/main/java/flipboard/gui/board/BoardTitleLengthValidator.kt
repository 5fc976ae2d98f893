package flipboard.gui.board

class BoardTitleLengthValidator(errorMessage: String) : f.j.a.g.b(errorMessage) {
    override fun b(text: CharSequence, deletingText: Boolean): Boolean {
        // Rejects any deletion and allows further typing only while the text is under 140
        // characters, so valid titles are 0 to 139 characters long.
        return !deletingText && text.length < 140
    }
}
