/*
 * Sends a magazine's new privacy setting to the server when its switch is flipped; checked means
 * private. The request runs on IO and results arrive on the main thread, with a loading dialog
 * shown meanwhile. A response reporting success updates and stores the magazine and refetches the
 * section. An unsuccessful response or a stream error flips the switch back and shows an error.
 * Failure is kept in updateFailed and logged in the finally handler, after either path has run.
 */
package flipboard.gui.board

import app.util.observeOnMainThread
import app.util.subscribeOnIo
import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import core.res.R
import app.events.AdSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.LoadingDialog
import flipboard.model.Magazine
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlapNetwork
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.fetchSection
import flipboard.toolbox.usage.UsageEvent

internal class MagazinePrivacyToggleListener(
        val toggle: SwitchCompat,
        val magazine: Magazine,
        val activity: FlipboardActivity,
        val section: Section,
        val navMethod: UsageEvent.MethodEventData,
        val navFrom: String) : CompoundButton.OnCheckedChangeListener {

    // Set when the last privacy update failed; reported once the request has finished
    var updateFailed = false

    private class PrivacyUpdateSuccessHandler(private val outer: MagazinePrivacyToggleListener, val visibility: MagazineVisibility) : io.reactivex.rxjava3.functions.Consumer<FlipboardBaseResponse> {
        override fun accept(response: FlipboardBaseResponse) {
            // A response can arrive yet report failure; that path puts the switch back.
            if (response.success) {
                outer.updateFailed = false
                outer.magazine.magazineVisibility = visibility
                FlipboardManager.instance.user.replaceMagazine(outer.magazine)
                outer.activity.messageHelper.showSuccess(outer.activity.getString(R.string.magazine_edit_updated_successfully_message))
                fetchSection(outer.section, true)
                submitEditUsageEvent(outer.section, UsageEvent.EventDataType.edit_privacy, outer.navMethod, outer.navFrom, 1)
            } else {
                outer.updateFailed = true
                // Flipping the switch back calls onCheckedChanged again, but the switch then
                // matches the unchanged visibility, so the guard sends nothing.
                outer.toggle.isChecked = !outer.toggle.isChecked
                outer.activity.messageHelper.showError(outer.activity.getString(R.string.magazine_edit_failed_message))
            }
        }
    }

    private class PrivacyUpdateFinallyHandler(private val outer: MagazinePrivacyToggleListener, private val dialog: LoadingDialog) : io.reactivex.rxjava3.functions.Action {
        override fun run() {
            // Logged here instead of in each failure path, so an unsuccessful response and a
            // stream error each record a single failure event.
            if (outer.updateFailed) {
                submitEditUsageEvent(outer.section, UsageEvent.EventDataType.edit_privacy, outer.navMethod, outer.navFrom, 0)
            }
            // Skips the dismiss once the activity is no longer running.
            if (outer.activity.isRunning) {
                dialog.dismiss()
            }
        }
    }

    /**
     * Runs for user taps and for programmatic flips alike. For example, a visible magazine starts
     * unchecked. Checking it makes isMagazineVisible() true equal to isChecked true, so a private
     * update is sent. The revert after a failure sets the switch back to false, which no longer
     * matches, so nothing is sent.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        // Only update when the switch no longer matches the magazine's current visibility
        if (magazine.isMagazineVisible() == toggle.isChecked) {
            val loadingDialog = LoadingDialog()
            loadingDialog.setMessage(R.string.magazine_editing_text)
            loadingDialog.show(activity.supportFragmentManager, "editing_magazine")
            val visibility = if (compoundButton.isChecked) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine
            val network: FlapNetwork = FlipboardManager.instance.flapClient.network
            // Title, description (empty when null) and the contributors-can-invite setting are
            // sent again unchanged, along with the new visibility key.
            val update = network.updateMagazine(magazine.magazineTarget, visibility.key, magazine.title, magazine.description ?: "", magazine.magazineContributorsCanInviteOthers)
            update.subscribeOnIo().observeOnMainThread()
                    .doOnNext(PrivacyUpdateSuccessHandler(this, visibility))
                    .doOnError(io.reactivex.rxjava3.functions.Consumer<Throwable> {
                        updateFailed = true
                        compoundButton.isChecked = !compoundButton.isChecked
                        activity.messageHelper.showError(activity.getString(R.string.magazine_edit_failed_message))
                    })
                    .doFinally(PrivacyUpdateFinallyHandler(this, loadingDialog))
                    .subscribe(AdSubscriber())
        }
    }
}
