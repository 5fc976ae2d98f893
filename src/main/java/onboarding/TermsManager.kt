/*
 * Holds onboarding data shared across the app: first-launch texts, topic infos, a state stream and
 * a replayed stream of lengthened URLs, plus the stored terms-accepted flag. showTermsDialog shows
 * a blocking bottom sheet only while the terms are unaccepted and the user requires acceptance.
 * Its continue button logs a usage event and sets the flag, while cancelling finishes the
 * activity. loadFirstLaunchConfig reads the first-launch config asset.
 */
package onboarding

import android.view.View
import android.widget.TextView
import app.AppResources
import app.events.SubjectHolder
import app.util.boolean
import flipboard.activities.FlipboardActivity
import flipboard.gui.HideableBottomSheetDialog
import flipboard.gui.section.SectionMetricFormatter
import flipboard.model.ConfigFirstLaunch
import flipboard.model.LengthenURLResponse
import flipboard.model.TopicInfo
import flipboard.service.AppPreferences
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import io.reactivex.rxjava3.subjects.ReplaySubject
import io.reactivex.rxjava3.subjects.Subject

object TermsManager {

    var firstLaunchHeader: String? = null
    var firstLaunchTitle: String? = null
    var firstLaunchSubtitle: String? = null
    var firstLaunchFooter: String? = null

    /**
     * Backed by the settings preferences through the boolean delegate, so the value persists
     * across launches. It defaults to false.
     */
    var hasAcceptedTermsOfUse by AppPreferences.settingsPreferences.boolean()
    var topicInfos: Map<String, TopicInfo>? = null

    val stateSubject = SubjectHolder<OnboardingState>()

    @JvmField
    var lengthenUrlSubject: Subject<LengthenURLResponse> = ReplaySubject.create<LengthenURLResponse>().toSerialized()

    @JvmStatic
    fun showTermsDialog(activity: FlipboardActivity, navFrom: String) {
        if (!hasAcceptedTermsOfUse && FlipboardManager.instance.user.requiresTermsAcceptance) {
            val dialog = HideableBottomSheetDialog(activity)
            val contentView = activity.layoutInflater.inflate(AppResources.LayoutRes.terms_dialog, null, false)
            contentView.findViewById<View>(AppResources.IdRes.terms_dialog_continue_button).apply {
                setOnClickListener {
                    val event = UsageEvent.create(UsageEvent.EventAction.tap_action, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.type, "accept_terms")
                    event.submit()
                    dialog.dismiss()
                    // Once this is set, later calls skip the dialog entirely.
                    hasAcceptedTermsOfUse = true
                }
            }
            SectionMetricFormatter.bindNavFrom(contentView.findViewById<TextView>(AppResources.IdRes.terms_dialog_text), navFrom)
            dialog.setContentView(contentView)
            // The sheet cannot be dragged away or closed by an outside touch, so the user must
            // accept or cancel, and cancelling closes the activity.
            dialog.setHideable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.setOnCancelListener {
                activity.finish()
            }
            dialog.show()
        }
    }

    fun loadFirstLaunchConfig(): ConfigFirstLaunch? {
        val instance = FlipboardManager.instance
        // Tries the prefix string resource plus the file name first, and falls back to the bare
        // file name when that load returns null.
        return instance.loadAsset(instance.appContext, instance.appContext.getString(AppResources.StringRes.first_launch_path_prefix) + "firstLaunchSections.json", ConfigFirstLaunch::class.java)
                ?: instance.loadAsset(instance.appContext, "firstLaunchSections.json", ConfigFirstLaunch::class.java)
    }
}
