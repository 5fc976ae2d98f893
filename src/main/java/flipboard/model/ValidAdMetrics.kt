/*
 * Holds the tap-to-expand ad metric as an optional string.
 */
package flipboard.model

class ValidAdMetrics(val tapToExpand: String? = null)
