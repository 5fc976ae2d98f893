package commentary

import flipboard.model.Metric

/**
 * Uses the metric's own display name, or else a label built from its type and raw count.
 */
val Metric.displayNameWithFallback: String
    get() = displayName ?: CommentaryHelper.getCountLabel(type, raw)
