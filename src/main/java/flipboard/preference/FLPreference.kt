/*
 * A plain preference that works like the checkbox variant: setting extraText swaps in a layout
 * with an extra button, and binding wires that button to show the text.
 */
package flipboard.preference

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import flipboard.app.R
import flipboard.util.ActivityHelper

class FLPreference: Preference {
    var extraText: String? = null
        set(value) {
            field = value
            setLayoutResource(R.layout.preference_with_extra)
        }

    constructor(context: Context) : super(context)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Null when extraText was never set, because the default layout has no such button. If the
        // view's context is not an Activity, the click does nothing.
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
