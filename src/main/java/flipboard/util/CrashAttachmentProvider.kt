package flipboard.util

import com.microsoft.appcenter.crashes.a_2
import com.microsoft.appcenter.crashes.f.a.b
import flipboard.service.FlipboardManager

/**
 * Used to attach additional information (app & user info) to crash reports
 */
class CrashAttachmentProvider : a_2() {
    /**
     * Builds one text attachment named additional_info.txt for each crash report. Every manager
     * field is read when the report is built, so its values reflect the state at that time, not at
     * the crash.
     */
    override fun c(report: com.microsoft.appcenter.crashes.g.a_2): Iterable<b> {
        val manager = FlipboardManager.instance
        return listOf(b.p("Additional Info: " +
            "\n\nappVersion: ${manager.appInfo.versionName}" +
            "\nsystemInfo: ${manager.systemInfo}" +
            "\ndisplayInfo: ${manager.displayInfo}" +
            "\n\ncrashInfo: ${manager.crashInfo}" +
            "\n\nuserInfo: ${manager.user.debugInfo}",
            "additional_info.txt"))
    }

}
