package flipboard.gui

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.widget.EditText
import android.widget.ListPopupWindow
import flipboard.gui.comments.CommentaryHandler
import flipboard.model.MentionLink
import flipboard.model.SearchResultItem
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

/**
 * A text field in which users can be mentioned: a mention shows the user's name in bold and is
 * sent as a [MentionLink] (user id, offset and length in the plain text). Typing "@" and part of a
 * name offers the matching comment authors of the [CommentaryHandler] given to [setupMentions].
 */
open class FLMentionEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = android.R.attr.editTextStyle) :
    EditText(context, attrs, defStyle) {
    private class MentionSpan(val userId: String) : StyleSpan(Typeface.BOLD)

    private var commentaryHandler: CommentaryHandler? = null
    private var search: Disposable? = null
    private val suggestions = SearchResultAdapter(context)
    private val popup = ListPopupWindow(context).apply {
        anchorView = this@FLMentionEditText
        setAdapter(suggestions)
        setOnItemClickListener { _, _, position, _ ->
            val item = suggestions.getItem(position) as SearchResultItem
            addMention(item.userid, item.title)
            dismiss()
        }
    }

    /** Sets the handler whose comment authors are offered; without one no names are offered. */
    fun setupMentions(context: Context, service: String?, commentaryHandler: CommentaryHandler?) {
        this.commentaryHandler = commentaryHandler
    }

    override fun onTextChanged(text: CharSequence?, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        search?.dispose()
        // Also reached from the constructor, before the fields are set: no handler yet then.
        val handler = commentaryHandler ?: return
        val term = mentionTermStart()?.let { text.toString().substring(it, selectionEnd) }
        if (term == null || term.length < 2) {
            popup.dismiss()
            return
        }
        suggestions.clearItems()
        search = handler.searchAuthors(context, term).toList().observeOn(AndroidSchedulers.mainThread()).subscribe { results ->
            suggestions.addAllItems(results)
            if (results.isEmpty()) popup.dismiss() else popup.show()
        }
    }

    /** Where the "@" word being typed at the cursor starts, or null when the cursor is in no such word. */
    private fun mentionTermStart(): Int? {
        val text = text ?: return null
        val end = selectionEnd
        if (end < 0) return null
        var start = end
        while (start > 0 && !text[start - 1].isWhitespace()) start--
        return if (start < end && text[start] == '@') start else null
    }

    /**
     * Puts the mention of [name] at the cursor, in place of the "@" word being typed there, followed
     * by a space. Without a [userId] the name goes in as plain text.
     */
    fun addMention(userId: String?, name: String?) {
        if (name == null) return
        val editable = text ?: return
        val end = maxOf(selectionEnd, 0)
        val start = mentionTermStart() ?: end
        editable.replace(start, end, "$name ")
        if (userId != null) {
            editable.setSpan(MentionSpan(userId), start, start + name.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setSelection(start + name.length + 1)
    }

    /** The mentions in the text, in text order. */
    fun getMentions(): List<MentionLink> {
        val editable: Editable = text ?: return emptyList()
        return editable.getSpans(0, editable.length, MentionSpan::class.java)
            .sortedBy { editable.getSpanStart(it) }
            .map { span ->
                val start = editable.getSpanStart(span)
                MentionLink().apply {
                    userid = span.userId
                    offset = start
                    length = editable.getSpanEnd(span) - start
                }
            }
    }

    /** The text without its mention styling. */
    fun getStrippedText(): String = text?.toString() ?: ""

    /** Drops every mention; their names stay as plain text. */
    fun resetMentions() {
        val editable = text ?: return
        editable.getSpans(0, editable.length, MentionSpan::class.java).forEach { editable.removeSpan(it) }
    }
}
