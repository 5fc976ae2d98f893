/*
 * Declares DefaultUtilHelper, a SourceItem subclass that passes null to its constructor and adds
 * nothing.
 */
package flipboard.util

class DefaultUtilHelper : SourceItem(null)
