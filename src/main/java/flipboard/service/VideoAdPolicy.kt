package flipboard.service

import android.content.Context
import android.os.PowerManager

/** Whether video ads may start playing by themselves: not while the device saves battery. */
object VideoAdPolicy {
    @JvmStatic
    fun isAutoplayAllowed(): Boolean {
        val powerManager = FlipboardManager.instance.appContext.getSystemService(Context.POWER_SERVICE) as PowerManager?
        return powerManager?.isPowerSaveMode != true
    }
}
