package flipboard.util

import android.app.Activity
import android.content.Context
import com.adjust.sdk.Adjust
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object ActivityHelper {
    /**
     * Shows a setting's extra explanation in a dialog.
     */
    fun showExtraText(activity: Activity, text: String?) {
        MaterialAlertDialogBuilder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * Hands a new push token to Adjust, which sends silent pushes to tell uninstalls and
     * reinstalls apart.
     */
    @JvmStatic
    fun onNewToken(context: Context, token: String) {
        Adjust.setPushToken(token, context)
    }

    /**
     * True for Adjust's silent pushes (they carry "adjust_purpose"): they are meant for no one to
     * see.
     */
    @JvmStatic
    fun handleMessage(context: Context, data: Map<String, String>): Boolean {
        return data.containsKey("adjust_purpose")
    }
}
