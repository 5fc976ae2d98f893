/*
 * The reply to createIssue; key is the path value that addIssueAttachments takes.
 */
package flipboard.jira.model

import app.store.JsonModel

internal class IssueResponse(val key: String) : JsonModel()
