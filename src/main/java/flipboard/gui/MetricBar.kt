package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import commentary.CommentaryHelper
import commentary.displayNameWithFallback
import app.res.R
import app.util.getThemeColor
import flipboard.model.Metric

/**
 * A set of metric item views
 */
class MetricBar(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    /**
     * Keyed by metric type; one view per type, and insertion order matches the child order.
     */
    private val metricViews = mutableMapOf<String, MetricItemView>()

    var selectedTextColor: Int = context.getThemeColor(R.attr.textPrimary)
    var unselectedTextColor: Int = context.getThemeColor(R.attr.textSecondary)
    var selectableMetric: (String?) -> Boolean = { false }
    var onMetricClickListener: ((String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
    }

    /**
     * Adds a metric item if there isn't one already.
     */
    fun addMetric(metric: Metric) {
        // Metrics without a type are ignored, since a type is needed as the cache key.
        metric.type?.let { type ->
            if (!metricViews.containsKey(type)) {
                // Create the view and cache it
                val metricView = MetricItemView(context)
                metricView.bindType(type)
                metricView.setValues(metric.displayNameWithFallback, metric.value)
                addView(metricView)
                metricViews[type] = metricView
            }
        }
    }

    /**
     * Removes a metric item
     */
    fun removeMetric(metricType: String) {
        if (metricViews.containsKey(metricType)) {
            removeView(metricViews[metricType])
            metricViews.remove(metricType)
        }
    }

    /**
     * Sets the selection filter and adds the given metrics that have no view yet
     *
     * @param metrics The metrics to add
     * @param selectableMetric Decides which metric types the user may select
     */
    fun setMetrics(metrics: List<Metric>, selectableMetric: (String?) -> Boolean) {
        // The filter is replaced before adding so views bound now use it; existing selection is
        // not re-evaluated.
        this.selectableMetric = selectableMetric
        metrics.forEach { addMetric(it) }
    }

    /**
     * Updates the value and name of a metric. If the metric wasn't specified previously
     * then the metric is not added as a new view.
     */
    fun updateMetric(metric: Metric, hideIfZero: Boolean = false) {
        metricViews[metric.type]?.let { view ->
            view.setValues(metric.displayNameWithFallback, metric.value)
            // Zero or negative raw values hide the view only when hideIfZero is set; otherwise it
            // is shown again.
            view.visibility =  if (metric.raw <= 0 && hideIfZero) View.GONE else View.VISIBLE
        }
    }

    /**
     * Updates the value of a metric using an integer value.
     * If the metric wasn't specified previously
     * then the metric is not added.
     */
    fun updateMetricCount(metricType: String, newCount: Int, hideIfZero: Boolean = false) {
        // Unknown types are ignored rather than added.
        metricViews[metricType]?.let { view ->
            view.setValues(CommentaryHelper.getCountLabel(metricType, newCount), newCount.toString())
            view.visibility =  if (newCount <= 0 && hideIfZero) View.GONE else View.VISIBLE
        }
    }

    /**
     * Updates which metric item should be selected after the user touches a metric view
     */
    var selectedMetric: String? = null
        set(type) {
            // A type the filter rejects, including null, leaves the selection and all views
            // unchanged.
            if (selectableMetric(type)) {
                field = type
                metricViews.forEach {
                    // Exactly one view ends up selected, the one whose key equals the new type.
                    it.value.isSelected = type == it.key
                }
            }
        }

    /**
     * Inner class for the metric view elements
     */
    private inner class MetricItemView(context: Context)
        : LinearLayout(context) {

        private val nameTextView: TextView by bindView(R.id.nameTextView)
        private val valueTextView: TextView by bindView(R.id.valueTextView)

        init {
            LayoutInflater.from(context).inflate(R.layout.metric_item_view, this)
            orientation = VERTICAL
            setBackgroundResource(R.drawable.selectable_item_background)
        }

        fun setValues(name: String?, value: String?) {
            nameTextView.text = name
            valueTextView.text = value
        }

        /**
         * @param type The type to bind the view to
         */
        fun bindType(type: String) {
            setOnClickListener {
                // The click listener is always notified, even when the type is not selectable.
                if (selectableMetric(type)) {
                    selectedMetric = type
                    this@MetricItemView.isSelected = true
                }
                onMetricClickListener?.invoke(type)
            }
            // Keeps a newly added view consistent with a selection made before it existed.
            isSelected = type == selectedMetric
        }

        /**
         * Text colors follow the selected state so every path that selects a view also recolors
         * it.
         */
        override fun setSelected(selected: Boolean) {
            super.setSelected(selected)
            val textColor = if (selected) selectedTextColor else unselectedTextColor
            nameTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
        }
    }
}
