/*
 * The body for createIssue, serialized as a JSON object holding only fields.
 */
package flipboard.jira.model

import app.store.JsonModel

internal class Issue(
        val fields: IssueFields
) : JsonModel()
