/*
 * Issue types, each pairing a label with the tracker's type id.
 */
package flipboard.jira

internal enum class IssueType(val displayName: String, val id: String) {
    BUG("Bug", "1"),
    FEATURE("Feature", "2"),
    TASK("Task", "3");
}
