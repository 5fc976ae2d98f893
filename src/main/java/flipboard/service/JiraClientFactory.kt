/*
 * Supplier that returns a newly constructed JiraClient each time it is invoked.
 */
package flipboard.service

import flipboard.jira.JiraClient

internal class JiraClientFactory : () -> JiraClient {
    override fun invoke(): JiraClient {
        return JiraClient()
    }
}
