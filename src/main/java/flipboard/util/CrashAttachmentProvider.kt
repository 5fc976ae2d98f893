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

/** The installed app's package info. */
val FlipboardManager.appInfo: android.content.pm.PackageInfo
    get() = appContext.packageManager.getPackageInfo(appContext.packageName, 0)

/** The device and its Android version. */
val FlipboardManager.systemInfo: String
    get() = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}, Android ${android.os.Build.VERSION.RELEASE} (API ${android.os.Build.VERSION.SDK_INT})"

/** The screen's size in pixels and its density, and the device class. */
val FlipboardManager.displayInfo: String
    get() = appContext.resources.displayMetrics.let { "${it.widthPixels}x${it.heightPixels} @${it.densityDpi}dpi, $deviceClass" }
