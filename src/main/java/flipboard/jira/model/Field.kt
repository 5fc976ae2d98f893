/*
 * A reference by id, used for the project, components, issue type and reporter.
 */
package flipboard.jira.model

import app.store.JsonModel

internal class Field(
        val id: String
) : JsonModel()
