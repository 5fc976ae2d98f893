/*
 * Runs the onboarding pager. The progress bar follows the pager, and continue steps forward until
 * the last page, where it starts login. A successful login seeds the user's sections from the
 * picked topics (unless an existing account was used), marks first launch done and restarts
 * LaunchActivity in a fresh task. The timing fields measure time on this screen with paused time
 * left out, for the exit usage event.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.viewpager.widget.ViewPager
import app.AppResources.IdRes
import app.AppResources.LayoutRes
import app.experiments2.NglExperiment
import onboarding.TermsManager
import app.events.AdSubscriber
import flipboard.gui.FLProgressBar
import flipboard.gui.bindView
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper
import flipboard.util.FirstLaunchDialogs
import flipboard.util.OnboardingState

class CurationEduActivity : FlipboardActivity() {
    private val progressBar: FLProgressBar by bindView(IdRes.curation_edu_progress)
    private val viewPager: ViewPager by bindView(IdRes.curation_edu_pager)

    /**
     * Mirrors the selected pager page through onPageSelected; back and continue both step from it.
     */
    private var pageIndex = 0
    // time stamps
    private var startTime = 0L
    /**
     * Example: started at 10,000 ms, paused at 15,000, resumed at 18,000, exit at 25,000 gives
     * totalPausedTime 3,000 and time_spent 12,000.
     */
    private var pauseTime = 0L
    private var totalPausedTime = 0L

    private fun completeOnboarding(isLogin: Boolean) {
        // The first launch is completed before the restart; CLEAR_TASK with NEW_TASK empties the
        // task, so back cannot return to onboarding.
        finishFirstLaunch(isLogin) // mark first launch to done
        LaunchActivity.createIntent(this, "firstlaunch").apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }.let { startActivity(it) }
    }

    private fun submitExitUsage() {
        val usage = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.curation_edu)
            set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
            set(UsageEvent.CommonEventData.time_spent, SystemClock.elapsedRealtime() - startTime - totalPausedTime)
            set(UsageEvent.CommonEventData.success, 1)
            submit()
        }
    }

    private fun finishFirstLaunch(isLogin: Boolean) {
        // Logging into an existing account skips seeding sections, but both paths clear topicInfos
        // and mark first launch done.
        if (!isLogin) {
            NglExperiment.setEligibleForExperiment(true)
            NglExperiment.isNglEnabled
            FirstLaunchDialogs.addTopicPickerSections()

            // add starter sections
            val sectionsToRefresh = ArrayList<Section>()

            val labelToTopics = TermsManager.topicInfos ?: emptyMap<String, TopicInfo>()
            // The last topic in map order becomes the hero section. With 4 topics, index 3 is the
            // hero; an empty map gives -1 and the loop never runs.
            val heroIndex = labelToTopics.size - 1

            val allSectionsToFavorite = labelToTopics.map { Section(it.value) }

            for ((index, item) in allSectionsToFavorite.withIndex()) {
                // Every topic is added to the user, but only the first five are queued for
                // favorites.
                if (index < 5) {
                    sectionsToRefresh.add(item)
                }
                FlipboardManager.instance.user.addSection(item, true, index == heroIndex, "firstlaunch", null, null)
            }

            TermsManager.hasAcceptedTermsOfUse = true

            // Signed-in, not-activated users have their onboarding state reset to 0. Only
            // signed-out users get the five favorites added.
            if (FlipboardManager.instance.user.isSignedIn()) {
                if (FlipboardManager.instance.user.isActivated()) {
                    AccountSignInHelper.trackActivatedEvent("firstlaunch")
                } else {
                    OnboardingState.setOnboardingState(0)
                }
            } else {
                AccountSignInHelper.trackActivatedEvent("firstlaunch")
                if (!sectionsToRefresh.isEmpty()) {
                    FavoritesManager.addFavorites(sectionsToRefresh, "firstlaunch").subscribe(AdSubscriber())
                }
            }
            val coverStories = FlipboardManager.instance.user.coverStories
            // Cover stories are refreshed with every topic section passed as
            // abbreviateMissingSections.
            FeedSectionUpdater.refreshSection(coverStories, true, abbreviateMissingSections = allSectionsToFavorite)
        }
        TermsManager.topicInfos = null
        FlipboardManager.instance.markFirstLaunchDone()
    }

    private fun updateProgress(precisePosition: Float) {
        // Position plus one over the page count, in percent. With 3 pages: page 0 gives 33.3,
        // halfway to page 1 gives 50, the last page gives 100.
        progressBar.setProgress((precisePosition + 1) * 100F / OnboardingPage.values().size)
    }

    override val screenName: String
        get() = "curation_edu"

    override fun onBackPressed() {
        // Back steps to the previous page; only the first page leaves the activity.
        if (pageIndex > 0) {
            viewPager.currentItem = pageIndex - 1
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firstLaunchCheckEnabled = false
        setContentView(LayoutRes.curation_edu)

        viewPager.run {
            adapter = OnboardingPagerAdapter()
            currentItem = pageIndex
            // Called directly because the listener is added afterwards, so setting the first item
            // does not reach it.
            updateProgress(pageIndex.toFloat())
            addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageSelected(position: Int) {
                    pageIndex = position
                    updateProgress(position.toFloat())
                }
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    // Position plus offset gives a fractional value, so the bar moves smoothly
                    // while dragging.
                    updateProgress(position + positionOffset)
                }
                override fun onPageScrollStateChanged(api: Int) {
                    // no-op
                }
            })
        }

        findViewById<View>(IdRes.curation_edu_continue).setOnClickListener {
            if (pageIndex < OnboardingPage.values().size - 1) {
                viewPager.currentItem = pageIndex + 1
            } else {
                submitExitUsage()

                // Request code 1337; the callback acts only on success, so a failed or cancelled
                // login stays on the last page.
                AccountLoginActivity.startForResultFrom(
                        this,
                        "firstlaunch",
                        isFirstLaunch = true,
                        requestCode = 1337) { loginResult ->
                    if (loginResult.success) {
                        completeOnboarding(loginResult.loggedIntoExistingAccount)
                    }
                }
            }
        }

        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.curation_edu)
            set(UsageEvent.CommonEventData.nav_from, "firstlaunch")
            submit()
        }

        // Recorded after the enter event; time_spent is measured from here.
        startTime = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        pauseTime = SystemClock.elapsedRealtime()
    }

    override fun onResume() {
        super.onResume()
        if (pauseTime > 0) {
            totalPausedTime += SystemClock.elapsedRealtime() - pauseTime
        }
    }
}
