/*
 * Content of a new issue; Gson uses the property names, including lowercase issuetype, as the JSON
 * keys.
 */
package flipboard.jira.model

import app.store.JsonModel

internal class IssueFields(
        val project: Field,
        val components: List<Field>?,
        val labels: List<String>?,
        val issuetype: Field,
        val reporter: Field,
        val summary: String,
        val description: String
) : JsonModel()
