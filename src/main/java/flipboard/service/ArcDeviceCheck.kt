/*
 * Reports whether the package manager lists the named system feature, and asks again on every
 * call.
 */
package flipboard.service

internal class ArcDeviceCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return FlipboardManager.instance.appContext.packageManager.hasSystemFeature("org.chromium.arc.device_management")
    }
}
