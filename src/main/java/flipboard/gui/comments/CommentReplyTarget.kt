/*
 * Distinguishes whether a reply is aimed at a whole thread or at a single comment.
 */
package flipboard.gui.comments

enum class CommentReplyTarget {
    REPLY_TO_THREAD,
    REPLY_TO_COMMENT
}
