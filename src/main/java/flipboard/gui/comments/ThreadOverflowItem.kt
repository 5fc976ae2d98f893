/*
 * Overflow row for a thread, identified only by the thread's index.
 */
package flipboard.gui.comments

class ThreadOverflowItem(val threadIndex: Int) : CommentListItem(CommentListItemType.THREAD_OVERFLOW)
