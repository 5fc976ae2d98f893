package flipboard.util

import com.microsoft.appcenter.crashes.AbstractCrashesListener
import com.microsoft.appcenter.crashes.ingestion.models.ErrorAttachmentLog
import flipboard.service.FlipboardManager

/**
 * Used to attach additional information (app & user info) to crash reports
 */
class CrashAttachmentProvider : AbstractCrashesListener() {
    /**
     * Builds one text attachment named additional_info.txt for each crash report. Every manager
     * field is read when the report is built, so its values reflect the state at that time, not at
     * the crash.
     */
    override fun getErrorAttachments(report: com.microsoft.appcenter.crashes.model.ErrorReport): Iterable<ErrorAttachmentLog> {
        val manager = FlipboardManager.instance
        return listOf(ErrorAttachmentLog.attachmentWithText("Additional Info: " +
            "\n\nappVersion: ${manager.appInfo.versionName}" +
            "\nsystemInfo: ${manager.systemInfo}" +
            "\ndisplayInfo: ${manager.displayInfo}" +
            "\n\ncrashInfo: ${manager.crashInfo}" +
            "\n\nuserInfo: ${manager.user.debugInfo}",
            "additional_info.txt"))
    }

}
