/*
 * Opens the briefing through the app's launch intent, adding the nav source and trigger as extras.
 * launch only forwards to openBriefing, and openSectionLink adds the trigger to the section's own
 * start intent.
 */
package flipboard.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import flipboard.gui.section.SectionLauncher
import flipboard.model.ValidSectionLink

/**
 * Opens the briefing home (the app's launch screen), or a section in it, carrying where the user came
 * from and what triggered the briefing.
 */
object BriefingLauncher {
    @JvmStatic
    fun openBriefing(context: Context, navFrom: String, referringTrigger: String) {
        // When the package has no launch intent, nothing is started.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        intent.putExtra("flipboard_nav_from", navFrom)
        intent.putExtra("briefing_referring_trigger", referringTrigger)
        // Starting an activity from a context that is not an activity needs a new task.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun launch(activity: Activity, navFrom: String, referringTrigger: String) {
        openBriefing(activity, navFrom, referringTrigger)
    }

    fun openSectionLink(activity: Activity, sectionLink: ValidSectionLink, launchedByFlipboard: Boolean, navFrom: String, briefingReferringTrigger: String) {
        SectionLauncher.fromValidSectionLink(sectionLink).startActivityForSection(activity, navFrom, launchedByFlipboard = launchedByFlipboard) {
            it.putExtra("briefing_referring_trigger", briefingReferringTrigger)
        }
    }
}
