/*
 * Passes the value with a constant suffix appended to JavaUtil.SHA1str, and recomputes the result
 * on every call.
 */
package flipboard.service

import app.util.JavaUtil

internal class SaltedHashSupplier(private val value: String) : () -> String {
    override fun invoke(): String {
        return JavaUtil.SHA1str(value + "SALT_PLACEHOLDER")
    }
}
