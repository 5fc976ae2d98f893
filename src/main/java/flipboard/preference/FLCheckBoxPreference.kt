/*
 * A checkbox preference that, once extraText is set, switches to a layout with an extra button;
 * clicking that button shows the text through ActivityHelper in the hosting Activity.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceViewHolder
import flipboard.app.R
import flipboard.util.ActivityHelper

class FLCheckBoxPreference: CheckBoxPreference {
    var extraText: String? = null
        set(value) {
            field = value
            // Any assignment, null included, switches the layout. The click handler reads
            // extraText only when clicked, so later values still reach it.
            setLayoutResource(R.layout.checkbox_preference_with_extra)
        }

    constructor(context: Context) : super(context)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val view = holder.findViewById(R.id.preference_extra_button)
        if (view != null) {
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(clicked: View) {
                    (view.context as? Activity)?.let { ActivityHelper.showExtraText(it, extraText) }
                }
            })
        }
    }
}
