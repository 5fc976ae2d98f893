// Stand-in for com.flipboard.bottomsheet.commons.IntentPickerSheetView, the maker's own bottom sheet
// library, which no registry serves: a sheet listing the activities that can take an intent.
package com.flipboard.bottomsheet.commons

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

class IntentPickerSheetView(context: Context, private val intent: Intent, titleRes: Int, private val listener: OnIntentPickedListener) : LinearLayout(context) {
    /** One target of the sheet; [tag] carries the caller's own object for a mixed-in target. */
    class ActivityInfo(val label: String, val componentName: ComponentName, var tag: Any? = null) {
        /** The intent sent to this target. */
        fun getConcreteIntent(intent: Intent): Intent = Intent(intent).setComponent(componentName)

        override fun toString() = label
    }

    interface OnIntentPickedListener {
        fun onIntentPicked(activityInfo: ActivityInfo)
    }

    interface Filter {
        fun include(activityInfo: ActivityInfo): Boolean
    }

    private var filter: Filter? = null
    private var mixins: List<ActivityInfo> = emptyList()
    private var sortMethod: Comparator<ActivityInfo>? = null
    private val list = ListView(context)

    init {
        orientation = VERTICAL
        addView(TextView(context).apply { setText(titleRes) })
        addView(list)
    }

    fun setFilter(filter: Filter) {
        this.filter = filter
    }

    fun setMixins(mixins: List<ActivityInfo>) {
        this.mixins = mixins
    }

    fun setSortMethod(sortMethod: Comparator<ActivityInfo>) {
        this.sortMethod = sortMethod
    }

    /** The targets are listed when the sheet is shown, so the setters above may come in any order. */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        val pm = context.packageManager
        val found = pm.queryIntentActivities(intent, 0).map {
            ActivityInfo(it.loadLabel(pm).toString(), ComponentName(it.activityInfo.packageName, it.activityInfo.name))
        }.filter { filter?.include(it) ?: true }
        val infos = (mixins + found).let { all -> sortMethod?.let { all.sortedWith(it) } ?: all }
        list.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, infos)
        list.setOnItemClickListener { _, _, position, _ -> listener.onIntentPicked(infos[position]) }
    }
}
