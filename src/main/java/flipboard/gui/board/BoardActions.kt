/*
 * Helpers for the board screens that log usage events and open the group members bottom sheet.
 * showMembersSheet sizes the activity's bottom sheet, shows a contributors view in it and turns
 * off the activity's touch interception until the sheet is dismissed. It then submits two usage
 * events. trackEditTopics logs an edit tap and, when topics are passed, records their remote ids
 * through RemoteIdMapper.
 */
package flipboard.gui.board

import app.usage.UsageLogger
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.OnSheetDismissedListener
import flipboard.activities.FlipboardActivity
import flipboard.gui.community.GroupContributorsView
import flipboard.model.TopicInfo
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

private fun trackFastSectionSwitch(section: Section) {
    val usageEvent = UsageLogger.buildSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, section)
    usageEvent.submit()
}

fun trackEditTopics(method: UsageEvent.MethodEventData, navFrom: String, followedTopics: List<TopicInfo>? = null) {
    val usageEvent = UsageEvent.create(UsageEvent.EventAction.tap_edit, UsageEvent.EventCategory.magazine)
            .set(UsageEvent.CommonEventData.method, method)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
    if (followedTopics != null) {
        // Topics with remote ids "a" and "b" give target_id "a,b". An empty list gives an empty
        // string, and null leaves target_id unset.
        usageEvent.set(UsageEvent.CommonEventData.target_id, followedTopics.joinToString(",", transform = RemoteIdMapper))
    }
    usageEvent.submit()
}

fun showMembersSheet(flipboardActivity: FlipboardActivity, section: Section, navFrom: String) {
    flipboardActivity.bottomSheetLayout.apply {
        // The sheet peeks at two thirds of the layout's height, so a 1200 px layout peeks at 800
        // px.
        peekSheetTranslation = height * 2.0f / 3.0f
        showWithSheetView(GroupContributorsView(flipboardActivity, section).view)
        addOnSheetDismissedListener(object : OnSheetDismissedListener {
            override fun onDismissed(sheet: BottomSheetLayout) {
                // The listener removes itself so touch state is restored once per shown sheet and
                // later dismissals don't fire it again.
                sheet.removeOnSheetDismissedListener(this)
                flipboardActivity.restoreTouchState()
            }
        })
    }
    // Touch interception stays off while the sheet is open and is turned back on by the dismiss
    // listener above.
    flipboardActivity.setTouchInterceptState(false, false)
    trackFastSectionSwitch(section)
    UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.method, "view_all_members")
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}
