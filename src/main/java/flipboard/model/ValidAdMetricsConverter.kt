/*
 * Maps raw AdMetricValues onto ValidAdMetrics, copying only the tap_to_expand value.
 */
package flipboard.model

fun AdMetricValues.toValidAdMetrics(): ValidAdMetrics = ValidAdMetrics(
    tapToExpand = this.tap_to_expand
)
