/*
 * Runs a first-run screen where the user picks topics from a list fetched over the network, then
 * continues to sign-in and on to the launch screen. onCreate wires a RecyclerView to TopicAdapter,
 * and loadTopics moves the adapter from loading to either the topic rows or a hidden state with a
 * retry button. Tapping a topic tag toggles it in viewModel.selectedTopics, and updateSubmitButton
 * enables continue once three are chosen. A successful sign-in calls navigateToLaunch, which runs
 * finishSetup on the stored selection before clearing the task and opening the launch screen.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.AppResources
import onboarding.TermsManager
import app.experiments2.NglExperiment
import app.experiments2.TopicListExperiment
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo
import flipboard.gui.IconButton
import flipboard.gui.Toaster
import flipboard.gui.bindColor
import flipboard.gui.bindView
import flipboard.gui.board.TopicList
import flipboard.gui.board.TopicRowView
import flipboard.gui.section.SectionMetricFormatter
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountSignInHelper
import flipboard.util.CrashReporter
import flipboard.util.FirstLaunchDialogs
import flipboard.util.OnboardingState

open class TopicPickerActivity : FlipboardActivity() {
    /**
     * These delegates look views up by id, so they can only be read after setContentView in
     * onCreate.
     */
    private val loginButton: View by bindView(AppResources.IdRes.topic_picker_login_button)
    private val continueButton: IconButton by bindView(AppResources.IdRes.topic_picker_continue_button)
    private val legalInfoTextView: TextView by bindView(AppResources.IdRes.topic_picker_terms_text)
    private val retryButton: View by bindView(AppResources.IdRes.topic_picker_retry_button)
    private val disabledTintColor: Int by bindColor(AppResources.ColorRes.button_disabled)
    private val enabledTintColor: Int by bindColor(AppResources.ColorRes.button_enabled)
    /**
     * Obtained through ViewModelProvider, so the selection and shown ids outlive a configuration
     * change; the same instance is handed to the base class by createViewModel.
     */
    protected val viewModel: TopicPickerViewModel by lazy {
        ViewModelProvider(this).get(TopicPickerViewModel::class.java)
    }
    override val screenName = "topic_picker"
    /**
     * Subclasses override this to change the nav_from value sent with usage events and passed to
     * sign-in and launch.
     */
    protected open val navFrom = "firstlaunch"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A screen of the first run: the base class must not redirect it to the first run's start.
        firstLaunchCheckEnabled = false

        touchInterceptEnabled = false
        setContentView(AppResources.LayoutRes.activity_topic_picker)

        // The same adapter instance is passed to loadTopics, and each retry reuses it.
        val topicAdapter = TopicAdapter()
        findViewById<RecyclerView>(AppResources.IdRes.topic_picker_list).apply {
            layoutManager = LinearLayoutManager(this@TopicPickerActivity, RecyclerView.VERTICAL, false)
            setAdapter(topicAdapter)
        }

        // Runs before any tap, so the button starts disabled, or reflects a selection kept by the
        // view model across recreation.
        updateSubmitButton()

        // The exit event is logged before sign-in starts, with method unknown, because at that
        // point it is not known whether an existing account will be used.
        continueButton.setOnClickListener {
            logExitEvent(false)
            startLogin()
        }

        loginButton.setOnClickListener {
            logExitEvent(true)
            // Only a result with loggedIn set moves on; navigateToLaunch(true) then skips
            // following the selected topics in finishSetup.
            AccountLoginActivity.startForResultFrom(this, navFrom, requestCode = 24242) {
                if (it.loggedIn) {
                    navigateToLaunch(true)
                }
            }
        }

        SectionMetricFormatter.bindNavFrom(legalInfoTextView, navFrom)
        loadTopics(topicAdapter, false)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            submit()
        }
    }

    /**
     * number_items is the count of distinct topic ids bound into rows so far, not the full list
     * size, and tap_count is the number currently selected, not the number of taps.
     */
    private fun logExitEvent(isLogin: Boolean) {
        UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch).apply {
            set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.category_selector)
            set(UsageEvent.CommonEventData.method,
                if (isLogin) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.unknown)
            set(UsageEvent.CommonEventData.number_items, viewModel.shownTopicIds.size)
            set(UsageEvent.CommonEventData.tap_count, viewModel.selectedTopics.size)
            set(UsageEvent.CommonEventData.nav_from, navFrom)
            set(UsageEvent.CommonEventData.success, 1)
            submit()
        }
    }

    private fun loadTopics(topicPickerAdapter: TopicAdapter, wasRetry: Boolean) {
        retryButton.visibility = View.GONE
        topicPickerAdapter.showLoading()
        // A null or empty topic list is turned into an exception here so it takes the same
        // doOnError path as a network failure.
        fetchEditorialTopics().observeOnMainThread().doOnNext { topics ->
            topics?.takeIf { it.isNotEmpty() }?.let {
                topicPickerAdapter.setTopics(it)
                topicPickerAdapter.showTopics()
            } ?: throw IllegalArgumentException("No results for editorial boards in multi-topic picker")
        }.doOnError {
            topicPickerAdapter.showHidden()

            //show toast
            Toaster.showErrorOnMain(this, getString(AppResources.StringRes.topic_picker_load_error))
            CrashReporter.reportException(IllegalStateException((if (wasRetry) "No topics to display in multi-topic picker after retry" else "No topics to display in multi-topic picker"), it))
            retryButton.visibility = View.VISIBLE
            // The listener is replaced on every failure; passing true makes a second failure
            // report a different crash message.
            retryButton.setOnClickListener { loadTopics(topicPickerAdapter, true) }
        }.subscribe(AdSubscriber())
    }

    private fun updateSubmitButton() {
        // Three topics are required: with one selected the text asks for 3 - 1 = 2 more and the
        // button is disabled; at three or more it reads continue and is enabled.
        if (viewModel.selectedTopics.keys.size < 3) {
            continueButton.setText(getString(AppResources.StringRes.topic_picker_select_more, 3 - viewModel.selectedTopics.keys.size))
            continueButton.isEnabled = false
            continueButton.setBackgroundTintColor(disabledTintColor)
        } else {
            continueButton.setText(AppResources.StringRes.continue_button)
            continueButton.isEnabled = true
            continueButton.setBackgroundTintColor(enabledTintColor)
        }
    }

    protected open fun navigateToLaunch(isLogin: Boolean) {
        // Setup runs before the launch screen starts; the two flags clear the task so back does
        // not return to this picker.
        finishSetup(isLogin)
        LaunchActivity.createIntent(this, navFrom).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(this)
        }
    }

    /**
     * The view's tag holds the TopicInfo set in bindRow. Selection is keyed by remoteid, so two
     * topics sharing a remoteid share one entry, and the view's selected state is kept in step
     * with the map.
     */
    private val topicClickListener = View.OnClickListener { view ->
        (view.tag as TopicInfo).let {
            if (view.isSelected) {
                view.isSelected = false
                viewModel.selectedTopics.remove(it.remoteid)
            } else {
                view.isSelected = true
                viewModel.selectedTopics[it.remoteid] = it
            }
        }
        updateSubmitButton()
    }

    override fun createViewModel(): ActivityStateViewModel = viewModel

    /**
     * A null editorialResults becomes an empty list, which loadTopics then treats as an error.
     */
    protected open fun fetchEditorialTopics() =
        FlipboardManager.instance.flapClient.network.getRecommendedBoards(TopicListExperiment.clientTestGroupId)
            .subscribeOnIo()
            .observeOnMainThread()
            .map {
                it.editorialResults ?: emptyList()
            }

    protected open fun startLogin() {
        AccountLoginActivity.startForResultFrom(this, navFrom, requestCode = 24242) {
            if (it.success) {
                navigateToLaunch(it.loggedIntoExistingAccount)
            }
        }
    }

    /**
     * For a sign-in into an existing account only the first-launch flag is set; everything else is
     * for a new user.
     */
    protected fun finishSetup(isLogin: Boolean) {
        if (!isLogin) {
            NglExperiment.setEligibleForExperiment486(true)
            NglExperiment.isNglEnabled
            FirstLaunchDialogs.addTopicPickerSections()

            val sectionsToAdd = ArrayList<Section>()
            // With four topics selected this is 3, so only the last followSectionAsync call gets
            // true; with none selected it is -1 and the loop does not run.
            val lastTopicPosition = viewModel.selectedTopics.values.size - 1

            // The values come from a HashMap, so their order, and thus which five become
            // favorites, follows hash iteration order rather than the order of taps.
            val sections = viewModel.selectedTopics.values.mapTo(ArrayList(viewModel.selectedTopics.values.size)) { Section(it) }
            sections.forEachIndexed { index, section ->
                // only the first five topics are added as favorites
                if (index < 5) {
                    sectionsToAdd.add(section)
                }
                FlipboardManager.instance.user.followSectionAsync(section, true,
                    index == lastTopicPosition, navFrom, null, null, null)
            }

            TermsManager.hasAcceptedTermsOfUse = true
            // Without a flipboard account the user is tracked as activated and favorites are
            // added; with an account and completed setup only tracking happens; otherwise the
            // onboarding state is reset to 0.
            if (!FlipboardManager.instance.user.hasAccount("flipboard")) {
                AccountSignInHelper.trackActivatedEvent(navFrom)
                if (sectionsToAdd.isNotEmpty()) {
                    FavoritesManager.addFavorites(sectionsToAdd, navFrom)
                            .subscribe(AdSubscriber())
                }
            } else if (FlipboardManager.instance.user.hasCompletedSetup()) {
                AccountSignInHelper.trackActivatedEvent(navFrom)
            } else {
                OnboardingState.setOnboardingState(0)
            }
            // Cover stories are refreshed with the new sections passed as
            // abbreviateMissingSections.
            FeedSectionUpdater.refreshSection(FlipboardManager.instance.user.coverStories, true, abbreviateMissingSections = sections)
        }
        // Runs for both new and returning users.
        FlipboardManager.instance.markFirstLaunchDone()
    }

    /**
     * shownTopicIds is only ever added to, so it counts every topic bound during the screen's
     * life.
     */
    protected class TopicPickerViewModel : ActivityStateViewModel() {
        val selectedTopics = hashMapOf<String, TopicInfo>()
        val shownTopicIds = hashSetOf<String>()
    }

    inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * The same value 4 is passed to each TopicRowHolder created by onCreateViewHolder.
         */
        private val topicList = TopicList(this@TopicPickerActivity, 4)

        fun setTopics(mainListTopics: List<TopicInfo>) {
            topicList.addTopics(mainListTopics)
        }

        /**
         * Each state change calls notifyDataSetChanged because getItemCount and getItemViewType
         * read topicList.rows, which follow the state.
         */
        fun showHidden() {
            topicList.state = TopicList.ListState.HIDE_ALL
            notifyDataSetChanged()
        }

        fun showLoading() {
            topicList.state = TopicList.ListState.LOADING
            notifyDataSetChanged()
        }

        fun showTopics() {
            topicList.state = TopicList.ListState.TOPICS_LIST
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return topicList.rows.size
        }

        override fun getItemViewType(position: Int): Int {
            return topicList.rows[position].viewType
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Loading rows have nothing to bind.
            if (holder is TopicRowHolder) {
                // Assumes every row whose view type is not 1 is a Topic row, matching the choice
                // in onCreateViewHolder.
                val row = topicList.rows[position] as TopicList.Row.Topic
                holder.bindRow(row)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 1 gets the loading spinner; any other type gets a topic row.
            return if (viewType != 1) TopicRowHolder(4) else LoadingHolder(parent)
        }
    }

    private inner class TopicRowHolder(type: Int) : RecyclerView.ViewHolder(TopicRowView(this@TopicPickerActivity, type)) {
        /**
         * Listeners are attached once per holder in init; rebinding only swaps each view's tag and
         * text.
         */
        private val tagViews = (itemView as TopicRowView).topicTagViews

        init {
            for (view in tagViews) {
                view.setOnClickListener(topicClickListener)
                view.touchScalingEnabled = true
            }
        }

        /**
         * Fills the first topics.size tag views and hides the rest: a row of two topics over four
         * views shows views 0 and 1 and sets 2 and 3 to GONE. Selected state is read back from the
         * map because recycled views keep their old state.
         */
        fun bindRow(topicRow: TopicList.Row.Topic) {
            val topics = topicRow.topics
            tagViews.forEachIndexed { index, topicView ->
                if (index < topics.size) {
                    val topic = topics[index]
                    viewModel.shownTopicIds.add(topic.remoteid)
                    topicView.tag = topic
                    val title: String? = topic.title
                    topicView.setTopicText(title)
                    topicView.isSelected = viewModel.selectedTopics.containsKey(topic.remoteid)
                    topicView.visibility = View.VISIBLE
                } else {
                    topicView.text = null
                    topicView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Inflated without attaching to parent, as RecyclerView adds the view itself.
     */
    private class LoadingHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(
            AppResources.LayoutRes.topic_picker_loading, parent, false))

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TopicPickerActivity::class.java))
        }
    }
}
