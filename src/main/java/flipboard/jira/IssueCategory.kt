/*
 * Report categories, each with a label, a tracker project id and an optional component id; only
 * CONTENT has no component.
 */
package flipboard.jira

internal enum class IssueCategory(val displayName: String, val projectId: String, val componentId: String?) {
    CLIENT("Android client issue", "13570", "14752"),
    PLATFORM("General platform issue", "13570", "14748"),
    TOPIC("Topic issue", "13570", "14755"),
    AD("Bad Ad", "13570", "15202"),
    LOCALIZATION("Localization issue", "13570", "14931"),
    CONTENT("Content extraction issue", "10042", null);
}
