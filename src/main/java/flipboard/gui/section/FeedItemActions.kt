/*
 * Builds and shows the action-sheet menus for one feed item: the overflow menu, the "show less"
 * flow and the report menu with its off-topic and infringement sub-sheets. showItemOverflowMenu is
 * the entry point; it adds actions depending on the item, section and user, and its rows open
 * showShowLessDialog or showReportMenu, which open further ActionSheets. Selectable rows come from
 * buildTopicView, whose click callbacks fill local sets and flags that the sheet's confirm
 * listener captures. Nothing is sent until confirm; the listener then makes network calls
 * subscribed on the IO scheduler and logs usage events, while cancelling logs a failed show_less
 * or report event.
 */
package flipboard.gui.section

import android.view.View
import android.widget.TextView
import core.app.R
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.getThemeColor
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo
import app.usage.UsageLogger
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.Note
import flipboard.model.ValidSectionLink
import flipboard.model.toValidSectionLink
import flipboard.service.FacebookMessengerProxy
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.UserSession
import flipboard.service.ConfigSettingAccessor.getConfigSetting
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionListItemHolder
import flipboard.util.ActionSheet
import flipboard.util.NavigationUtil
import flipboard.util.ImageSaver
import flipboard.util.allowedToSaveImage
import flipboard.util.FlipUtil
import flipboard.util.SocialActions
import flipboard.util.UserLinkBuilder
import flipboard.util.toFormattedTopicTitle
import flipboard.util.toLinkifiedText
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.ArrayList
import java.util.LinkedHashSet

/**
 * Holds no state of its own; every selection lives in locals that the row callbacks and confirm
 * listeners of one dialog share.
 */
object FeedItemActions {

    /**
     * Adds rows built from item.reason's section links to an existing sheet and installs its
     * confirm listener. When the links include a board and at least one topic, the board's
     * subsections are fetched first, so its rows appear after the response. The confirm listener
     * is set right away, so a confirm before the fetch finishes sees boardVersion -1 and skips the
     * board update.
     */
    private fun showTopicFollowDialog(dialog: ActionSheet, activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String?) {
        // Topics of the source board the user may remove from that board
        val followedTopics: MutableSet<FeedSectionLink> = LinkedHashSet()
        // Followed sections the user may unfollow
        val followedSections: MutableSet<Section> = LinkedHashSet()
        // Related topics the user is not interested in
        val selectedTopics: MutableSet<FeedSectionLink> = LinkedHashSet()
        // Written by addMuteRow's callback; each tap overwrites both flags, so only the last
        // choice counts.
        var muteSite = false
        var muteAuthor = false
        // -1 means no board data has loaded; the confirm listener checks this value before it
        // calls updateBoardAddAndRemoveSections.
        var boardVersion = -1
        val reason: Note? = item.reason
        val sectionLinks = reason?.sectionLinks
        // A null reason or null link list gives false, which sends control to the local-only
        // branch.
        val isFollowingTopic = sectionLinks?.any { it.feedType == "topic" } ?: false
        val originalSource = sectionLinks?.firstOrNull { it.feedType == "board" }
        // Keeps every non-board link, topics and other feed types alike. These are the candidates
        // for removal or unfollow rows, and they are excluded from the related-topic rows.
        val otherLinks = sectionLinks?.filter { it.feedType != "board" } ?: emptyList()
        var boardId: String? = null
        // The remote path needs both a source board and a topic link. Otherwise no board can be
        // edited, and rows are built at once from local data.
        if (originalSource != null && isFollowingTopic) {
            dialog.setLoading(true)
            FlipboardManager.instance.flapClient.boards()
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    dialog.setLoading(false)
                    // Boards without a boardId or remoteid are dropped, because matching below is
                    // by remoteid and the update call needs boardId.
                    val allSources = response.results
                        .filter { !it.boardId.isNullOrEmpty() && it.remoteid.isNotEmpty() }
                    val originalSourceSection = allSources.firstOrNull { it.remoteid == originalSource.remoteid }
                    // If the source board is not among the user's boards, no board rows are added
                    // and boardId stays null.
                    if (originalSourceSection != null) {
                        boardVersion = originalSourceSection.version
                        boardId = originalSourceSection.boardId
                        for (originalSourceSubtopic in otherLinks) {
                            // A link that is a subsection of the source board gets a "remove from
                            // board" row. Any other link falls back to addSectionRow, which only
                            // adds an unfollow row when the user follows it.
                            if (originalSourceSection.subsections.any { it.remoteid == originalSourceSubtopic.remoteid }) {
                                val view = buildTopicView(activity, dialog, originalSourceSubtopic.title.orEmpty().toFormattedTopicTitle(), R.string.remove_from_board, R.string.topic_selected) { selected ->
                                    if (selected) {
                                        followedTopics.add(originalSourceSubtopic)
                                    } else {
                                        followedTopics.remove(originalSourceSubtopic)
                                    }
                                }
                                dialog.addView(view)
                            } else {
                                addSectionRow(activity, dialog, followedSections, originalSourceSubtopic)
                            }
                        }
                    }
                }
                .unsubscribeOn(AndroidSchedulers.mainThread())
                .doFinally {
                    dialog.setLoading(false)
                    addRelatedTopicRows(activity, dialog, item, selectedTopics, otherLinks)
                    addMuteRow(activity, dialog, item) { shouldRemovePublisher, shouldRemoveAuthor ->
                        muteSite = shouldRemovePublisher
                        muteAuthor = shouldRemoveAuthor
                    }
                }
                .subscribe(AdSubscriber())
        } else {
            // Local path: unfollow rows only for links the user follows, then related topics, then
            // the mute row.
            for (sectionLink in otherLinks) {
                addSectionRow(activity, dialog, followedSections, sectionLink)
            }
            addRelatedTopicRows(activity, dialog, item, selectedTopics, otherLinks)
            addMuteRow(activity, dialog, item) { shouldRemovePublisher, shouldRemoveAuthor ->
                muteSite = shouldRemovePublisher
                muteAuthor = shouldRemoveAuthor
            }
        }

        // On confirm the steps run in this order: board subsection removal, unfollows, per-topic
        // negative preferences, the not_interesting log, site mute, author mute, the URL negative
        // preference and the DISINTEREST event. The sheet is dismissed last.
        dialog.setConfirmListener {
            // Copied into a local val so the captured var can be smart-cast after the null check.
            val currentBoardId = boardId
            if (boardVersion != -1 && currentBoardId != null) {
                // The selected topics' remote ids are sent as the removal list, with a null add
                // list and the board version from the fetch.
                val sectionsToRemove = followedTopics.map { it.remoteid }
                if (sectionsToRemove.isNotEmpty()) {
                    FlipboardManager.instance.flapClient.network
                        .updateBoardAddAndRemoveSections(currentBoardId, null, sectionsToRemove, boardVersion)
                        .subscribeOnIo()
                        .subscribe(AdSubscriber())
                }
            }
            for (followedSection in followedSections) {
                // Passes the section's unfollow ad metrics when present.
                FlipboardManager.instance.user.unsubscribeSection(followedSection, true, navFrom, followedSection.adMetrics?.unfollow, null)
            }
            for (topic in selectedTopics) {
                FlipboardManager.instance.flapClient.network
                    .negativePreferences("topic", topic.remoteid, section.remoteId, System.currentTimeMillis(), false)
                    .subscribeOnIo()
                    .subscribe(AdSubscriber())
            }
            // An empty selection gives an empty string, which logShowLessEvent leaves out as
            // target_id.
            val topicIds = selectedTopics.joinToString(",")
            // Logged on every confirm; success is 1 only when at least one related topic was
            // marked.
            logShowLessEvent(item, section, selectedTopics.isNotEmpty(), "not_interesting", topicIds, navFrom)
            if (muteSite) {
                logShowLessEvent(item, section, true, "mute_domain", null, navFrom)
                FlipboardManager.instance.user.muteSourceDomain(item.sourceDomain)
            }
            if (muteAuthor) {
                muteAuthorProfile(item, section, navFrom)
            }
            // The item URL is sent as a negative preference on every confirm, whatever rows were
            // chosen.
            FlipboardManager.instance.flapClient.network
                .negativePreferences("url", item.sourceURL, section.remoteId, System.currentTimeMillis(), false)
                .subscribeOn(Schedulers.io())
                .subscribe(AdSubscriber())
            // Tells listeners on muteBus that the item was dismissed for disinterest.
            FlipboardManager.instance.user.muteBus.post(UserSession.MuteReasonEvent(UserSession.MuteReason.DISINTEREST, item))
            dialog.dismiss()
        }
    }

    /**
     * Inflates one toggle row. The container view's isSelected holds the state, and each tap of
     * the button flips it. For example, a first tap sets selected, colors the title with
     * selected_topic, shows followingTopicLabel and calls onFollow(true). A second tap restores
     * the theme text color and topicLabel, then calls onFollow(false).
     */
    private fun buildTopicView(
        activity: FlipboardActivity,
        dialog: ActionSheet,
        title: CharSequence,
        topicLabel: Int,
        followingTopicLabel: Int,
        onFollow: (Boolean) -> Unit,
    ): View {
        val subscribeContainer = dialog.inflateLayout(R.layout.topic_select_row)
        val subscribeTitle = subscribeContainer.findViewById<TextView>(R.id.topic_name)
        subscribeTitle.text = title
        val subscribeButton = subscribeContainer.findViewById<TextView>(R.id.topic_select)
        subscribeButton.setText(topicLabel)
        subscribeButton.setOnClickListener {
            subscribeContainer.isSelected = !subscribeContainer.isSelected
            val isSelected = subscribeContainer.isSelected
            subscribeTitle.setTextColor(if (isSelected) activity.getColorCompat(R.color.selected_topic) else activity.getThemeColor(R.attr.textPrimary))
            subscribeButton.text = activity.resources.getString(if (isSelected) followingTopicLabel else topicLabel)
            onFollow(isSelected)
        }
        return subscribeContainer
    }

    /**
     * Uses the item's author link when present. Otherwise it builds one from the item's user id,
     * username, display name and service. It then mutes that author, unfollows the author's
     * profile section if the user follows it, and logs mute_profile.
     */
    private fun muteAuthorProfile(item: FeedItem, section: Section, navFrom: String?) {
        var authorSectionLink = item.getAuthorSectionLink()
        if (authorSectionLink == null) {
            authorSectionLink = FeedSectionLink()
            authorSectionLink.userID = item.userid
            authorSectionLink.username = item.authorUsername
            authorSectionLink.title = item.authorDisplayName
            authorSectionLink.service = item.service
        }
        FlipboardManager.instance.user.muteAuthor(authorSectionLink)
        // The profile section is found by the remote id that UserLinkBuilder builds from the
        // author's userID.
        val authorSection = FlipboardManager.instance.user.findSectionByRemoteId(UserLinkBuilder.buildUserPath(authorSectionLink.userID))
        if (authorSection != null && authorSection.isFollowing) {
            FlipboardManager.instance.user.unsubscribeSection(authorSection, true, navFrom, null, null)
        }
        logShowLessEvent(
            item,
            section,
            true,
            UsageEvent.MethodEventData.mute_profile.name,
            null,
            navFrom,
        )
    }

    /**
     * Shows the report confirmation. Its two listeners log the report as success 1 or 0 under
     * reportMethod; deletable defaults to true.
     */
    private fun presentFeedbackDialog(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String?,
        flagType: String?,
        reportMethod: String?,
        deletable: Boolean = true,
    ) = SocialActions.Reports.showReportConfirmation(
        activity,
        section,
        item,
        flagType,
        deletable,
        View.OnClickListener { submitReportEvent(item, section, true, reportMethod, navFrom) },
        View.OnClickListener { submitReportEvent(item, section, false, reportMethod, navFrom) },
    )

    /**
     * Unlike logShowLessEvent, this sets target_id even when method is null, as on cancel.
     */
    private fun submitReportEvent(item: FeedItem, section: Section, success: Boolean, method: String?, navFrom: String?) {
        val event = UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.report, section, item, null)
        event.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        event.set(UsageEvent.CommonEventData.nav_from, navFrom)
        event.set(UsageEvent.CommonEventData.target_id, method)
        event.submit()
    }

    /**
     * Both rows log a successful report with their own method name, then open the policy page
     * whose URL comes from the config setting. A null navFrom is passed to the browser as an empty
     * string.
     */
    private fun showReportDialog(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String?) {
        val dialog = ActionSheet.create(activity)
        dialog.addActionRes(R.string.report_copyright, onClickListener = {
            submitReportEvent(item, section, true, "infringe_copyright", navFrom)
            NavigationUtil.openInAppBrowser(activity, activity.getString(R.string.copyright_policy_title), getConfigSetting().copyrightUrl, navFrom.orEmpty())
        })
        dialog.addActionRes(R.string.report_trademark, onClickListener = {
            submitReportEvent(item, section, true, "infringe_ip", navFrom)
            NavigationUtil.openInAppBrowser(activity, activity.getString(R.string.trademark_policy_title), getConfigSetting().trademarkUrl, navFrom.orEmpty())
        })
        // Dismissing the sheet without picking a row logs a failed report with no method.
        dialog.setOnCancelListener { submitReportEvent(item, section, false, null, navFrom) }
        dialog.show()
    }

    /**
     * Lists one row per related topic. dismissOnClick is false, so several rows can be toggled
     * before confirm.
     */
    private fun showOffTopicDialog(
        activity: FlipboardActivity,
        item: FeedItem,
        section: Section,
        navFrom: String?,
        topics: List<TopicItem>,
    ) {
        // TopicItem has no equals override, so the set compares by identity. This works because
        // each row adds and removes the same instance from topics.
        val selectedTopics = LinkedHashSet<TopicItem>()
        val dialog = ActionSheet.create(activity)
        dialog.addHeaderRes(R.string.off_topic_header)
        for (topicItem in topics) {
            val title = StringFormatter.format(activity.resources.getString(R.string.off_topic_item_format, topicItem.title))
            dialog.addAction(title, dismissOnClick = false) {
                it.itemView.isSelected = !it.itemView.isSelected
                val isSelected = it.itemView.isSelected
                it.titleView.setTextColor(if (isSelected) activity.getColorCompat(R.color.selected_topic) else activity.getThemeColor(R.attr.textPrimary))
                it.selectedIconView.visibility = if (isSelected) View.VISIBLE else View.INVISIBLE
                if (isSelected) selectedTopics.add(topicItem) else selectedTopics.remove(topicItem)
            }
        }
        // Always logs off_topic, with the selected titles joined by commas. For example, the
        // titles "Tech" and "Art" give "Tech,Art", while an empty selection logs success 0 with no
        // target_id.
        dialog.setConfirmListener {
            val offTopicTitles = selectedTopics.joinToString(",") { it.title }
            logShowLessEvent(item, section, selectedTopics.isNotEmpty(), "off_topic", offTopicTitles, navFrom)
            for (topic in selectedTopics) {
                // Items in a bundle section are flagged as reportGroupPost; in other sections they
                // are flagged as offtopic, once per selected topic.
                val flag = if (section.isBundle) "reportGroupPost" else "offtopic"
                FlipboardManager.instance.flapClient.network
                    .flagItem(item.socialId, topic.remoteId, item.sourceURL, flag)
                    .subscribeOnIo()
                    .subscribe(AdSubscriber())
            }
            // The OFF_TOPIC event is posted only when something was selected.
            if (selectedTopics.isNotEmpty()) {
                FlipboardManager.instance.user.muteBus.post(UserSession.MuteReasonEvent(UserSession.MuteReason.OFF_TOPIC, item))
            }
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Adds an unfollow row only when the user already has a section with the link's remote id;
     * otherwise it returns without a row. Topic sections get the formatted topic title.
     */
    private fun addSectionRow(activity: FlipboardActivity, dialog: ActionSheet, followedSections: MutableSet<Section>, sectionLink: FeedSectionLink) {
        val followedSection = FlipboardManager.instance.user.sections.firstOrNull { it.remoteId == sectionLink.remoteid } ?: return

        var sectionName: CharSequence = sectionLink.title.orEmpty()
        if (followedSection.isTopic) {
            sectionName = sectionLink.title.orEmpty().toFormattedTopicTitle()
        }
        val view = buildTopicView(activity, dialog, sectionName, R.string.unfollow, R.string.unfollowing) { isSelected ->
            if (isSelected) followedSections.add(followedSection) else followedSections.remove(followedSection)
        }
        dialog.addView(view)
    }

    /**
     * Adds at most one mute row. A mutable item gets a row for its source domain, which reports
     * (selected, false). Otherwise a row for the author's display name reports (false, selected),
     * and when that name is null no row is added.
     */
    private fun addMuteRow(activity: FlipboardActivity, dialog: ActionSheet, item: FeedItem, onMute: (Boolean, Boolean) -> Unit) {
        if (item.canMute) {
            val domain = StringFormatter.format(activity.getString(R.string.less_from_source_format, item.sourceDomain))
            val view = buildTopicView(activity, dialog, domain, R.string.mute, R.string.muted) { isSelected ->
                onMute(isSelected, false)
            }
            dialog.addView(view)
        } else {
            item.authorDisplayName?.let {
                val author = activity.getString(R.string.less_from_source_format, it)
                val view = buildTopicView(activity, dialog, author, R.string.mute, R.string.muted) { isSelected ->
                    onMute(false, isSelected)
                }
                dialog.addView(view)
            }
        }
    }

    /**
     * Adds "less about" rows only for related topics whose remote id is absent from
     * existingSectionLinks. For example, related topics A, B and C with existing links B and C
     * give a single row for A.
     */
    private fun addRelatedTopicRows(activity: FlipboardActivity, dialog: ActionSheet, item: FeedItem, selectedTopics: MutableSet<FeedSectionLink>, existingSectionLinks: List<FeedSectionLink>) {
        val relatedTopics = item.getRelatedTopics()

        val unlistedTopics = relatedTopics.filter { relatedTopic ->
            existingSectionLinks.all { it.remoteid != relatedTopic.remoteid }
        }
        for (sectionLink in unlistedTopics) {
            val view = buildTopicView(activity, dialog, sectionLink.title.orEmpty().toFormattedTopicTitle(), R.string.less_about_topic, R.string.topic_selected) { isSelected ->
                if (isSelected) selectedTopics.add(sectionLink) else selectedTopics.remove(sectionLink)
            }
            dialog.addView(view)
        }
    }

    /**
     * Returns null for cover-story sections and ad items, and when no reason text exists. The
     * item's own reason takes precedence over the section's meta reason.
     */
    fun getReasonText(activity: FlipboardActivity, item: FeedItem, section: Section, navFrom: String): CharSequence? {
        if (section.isCoverStories || item.getFlintAd() != null) {
            return null
        }
        var reason: Note? = item.reason
        if (reason == null) {
            reason = section.meta.reason
        }
        if (reason != null) {
            val text = reason.text
            if (text != null) {
                val noteLinks = reason.sectionLinks
                // Stays null when the note has no links; otherwise it keeps only the links that
                // convert to ValidSectionLink.
                var links: ArrayList<ValidSectionLink>? = null
                if (noteLinks != null) {
                    links = ArrayList()
                    for (noteLink in noteLinks) {
                        val link = noteLink.toValidSectionLink()
                        if (link != null) {
                            links.add(link)
                        }
                    }
                }
                // Tapping a link in the returned text opens that section with the given navFrom.
                return text.toLinkifiedText(
                    links,
                    activity.getThemeColor(R.attr.textPrimary),
                    null,
                    true,
                ) { link -> SectionLauncher.fromValidSectionLink(link).openSection(activity, navFrom) }
            }
        }
        return null
    }

    /**
     * target_id is omitted when null or empty, so callers can pass a joined empty selection.
     */
    fun logShowLessEvent(feedItem: FeedItem, section: Section, success: Boolean, method: String, targetId: String?, navFrom: String?) {
        val usageEvent = UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.show_less, section, feedItem, null)
        usageEvent.set(UsageEvent.CommonEventData.success, if (success) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.method, method)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        if (!targetId.isNullOrEmpty()) {
            usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        }
        usageEvent.submit()
    }

    /**
     * Logs the tap, then builds the sheet. Internal builds viewing a special section get the full
     * topic and follow dialog; everyone else gets only the mute row.
     */
    fun showShowLessDialog(activity: FlipboardActivity, feedItem: FeedItem, section: Section, reason: CharSequence?, navFrom: String) {
        UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_show_less, section, feedItem, null).set(
            UsageEvent.CommonEventData.nav_from,
            navFrom
        ).submit()
        val dialog = ActionSheet.create(activity)
        if (reason != null) {
            dialog.addHeader(reason)
        }

        if (FlipboardManager.instance.hasInternalBuild() && section.isSpecialView) {
            showTopicFollowDialog(dialog, activity, feedItem, section, navFrom)
        } else {
            var muteSite = false
            var muteAuthor = false
            addMuteRow(activity, dialog, feedItem) { shouldRemovePublisher, shouldRemoveAuthor ->
                muteSite = shouldRemovePublisher
                muteAuthor = shouldRemoveAuthor
            }
            // With no mute row toggled, confirming only dismisses the sheet and logs nothing.
            dialog.setConfirmListener {
                if (muteSite) {
                    logShowLessEvent(feedItem, section, true, "mute_domain", null, navFrom)
                    FlipboardManager.instance.user.muteSourceDomain(feedItem.sourceDomain)
                }
                if (muteAuthor) {
                    muteAuthorProfile(feedItem, section, navFrom)
                }
                dialog.dismiss()
            }
        }

        // Cancelling logs show_less with success 0, whichever branch built the sheet.
        dialog.setOnCancelListener {
            logShowLessEvent(feedItem, section, false, "show_less", null, navFrom)
        }

        dialog.show()
    }

    /**
     * Logs the tap, then lists report reasons. The header is left out for cover-story sections and
     * ad items, matching the cases where getReasonText returns null.
     */
    fun showReportMenu(activity: FlipboardActivity, feedItem: FeedItem, section: Section, navFrom: String) {
        UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_report, section, feedItem, null).set(
            UsageEvent.CommonEventData.nav_from,
            navFrom
        ).submit()
        val dialog = ActionSheet.create(activity)
        if (!(section.isCoverStories || feedItem.getFlintAd() != null)) {
            dialog.addHeaderRes(R.string.report_header)
        }

        val relatedTopics = feedItem.getRelatedTopics()
        val topicItems = relatedTopics.map {
            TopicItem(it.remoteid.orEmpty(), it.title.orEmpty())
        }
        // The off-topic choice needs at least one related topic to list; a missing id or title
        // becomes an empty string.
        if (topicItems.isNotEmpty()) {
            dialog.addActionRes(R.string.report_off_topic) {
                showOffTopicDialog(activity, feedItem, section, navFrom, topicItems)
            }
        }
        dialog.addActionRes(R.string.report_intrusive_ads) {
            // Intrusive-ad reports pass deletable false, unlike the other feedback types.
            presentFeedbackDialog(activity, feedItem, section, navFrom, "intrusiveads", "intrusive_ad", false)
        }
        dialog.addActionRes(R.string.report_infringement) {
            showReportDialog(activity, feedItem, section, navFrom)
        }
        dialog.addActionRes(R.string.report_offensive) {
            presentFeedbackDialog(activity, feedItem, section, navFrom, "offensive", "offensive")
        }
        dialog.addActionRes(R.string.report_nsfw) {
            presentFeedbackDialog(activity, feedItem, section, navFrom, "nsfw", "nsfw")
        }
        dialog.addActionRes(R.string.report_objectionable) {
            presentFeedbackDialog(activity, feedItem, section, navFrom, "objectionable", "objectionable")
        }
        dialog.setOnCancelListener {
            submitReportEvent(feedItem, section, false, null, navFrom)
        }
        dialog.show()
    }

    @JvmStatic
    fun showItemOverflowMenu(
        activity: FlipboardActivity, anchor: View, item: FeedItem, section: Section,
        coverImage: View? = null, titleTextView: View? = null, magazineScrimColor: Int = 0,
        likeInPlace: Boolean = false, shareInPlace: Boolean = false, isPlaceholder: Boolean = false, isShareMenuOnlyOption: Boolean = false) {
        val logEvent = UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_item_overflow, section, item, null)
        logEvent.submit()
        val dialog = ActionSheet.create(activity)
        val reason = getReasonText(activity, item, section, "layout_overflow")
        if (reason != null) {
            dialog.addHeader(reason)
        }
        val hasAccount = !FlipboardManager.instance.user.isNotLoggedIn()
        // Like/unlike needs likeInPlace, a logged-in user and a like target on the item; the label
        // follows the current liked state.
        val itemForFlipboardLike = if (likeInPlace && hasAccount) item.itemForFlipboardLike else null
        if (itemForFlipboardLike != null) {
            val titleLike = if (itemForFlipboardLike.isLiked()) R.string.unlike else R.string.like
            dialog.addActionRes(titleLike, onClickListener = {
                SocialActions.likeOrUnlikeItem(activity, section, item, itemForFlipboardLike, "layout_overflow")
            })
        }

        if (shareInPlace && item.canShareUrl()) {
            dialog.addActionRes(R.string.flip, onClickListener = {
                SocialActions.showFlipUi(activity, coverImage, section, item, "layout_overflow", null, titleTextView, magazineScrimColor)
            })
        }

        // While a Messenger reply is in progress, Share sends the item as the reply instead of
        // opening the share UI.
        if (item.canShareUrl()) {
            dialog.addActionRes(R.string.share, onClickListener = {
                if (FacebookMessengerProxy.isReplying) {
                    FacebookMessengerProxy.replyWithItem(section, item)
                } else {
                    SocialActions.share(activity, item, section, "layout_overflow", shareMenuOnly = isShareMenuOnlyOption)
                }
            })
        }

        dialog.addActionRes(R.string.view_on_web, onClickListener = {
            SocialActions.openInBrowser(activity, item)
            UsageLogger.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.tap_view_on_web, section, item, item.service)
                .set(UsageEvent.CommonEventData.nav_from, "layout_overflow").submit()
        })

        if (item.allowedToSaveImage()) {
            dialog.addActionRes(R.string.save_image, onClickListener = {
                ImageSaver.saveImage(activity, item, section)
            })
        }

        // && binds tighter than ||. Show less is therefore offered for non-ad items that are
        // either in an internal build on a special section or mutable.
        if (item.getFlintAd() == null && (FlipboardManager.instance.hasInternalBuild() && section.isSpecialView || item.canMute)) {
            dialog.addActionRes(R.string.show_less, onClickListener = {
                showShowLessDialog(activity, item, section, reason, "layout_overflow")
            })
        }

        dialog.addActionRes(R.string.report, onClickListener = {
            showReportMenu(activity, item, section, "layout_overflow")
        })

        val isOwnMagazine = section.isOwnedBy(FlipboardManager.instance.user)
        val isAuthor = item.isAuthor(FlipboardManager.instance.user)
        val targetSection = FlipUtil.resolveMagazineTarget(section, item)
        // Removal needs the user to own the section or author the item, and a resolvable magazine
        // target. Promotion additionally requires ownership.
        if ((isOwnMagazine || isAuthor) && targetSection != null
        ) {
            dialog.addActionRes(if (section.isBundle) R.string.remove_from_group else R.string.remove_from_magazine, onClickListener = {
                SocialActions.removeItem(activity, item, section)
            })

            if (isOwnMagazine) {
                dialog.addActionRes(R.string.promote_item, onClickListener = {
                    SocialActions.promoteItem(item, section, UsageEvent.MethodEventData.overflow_menu, "layout_overflow")
                })
            }
        }

        dialog.show()
    }

    /**
     * A plain class with no equals or hashCode, so set membership depends on instance identity.
     */
    class TopicItem(val remoteId: String, val title: String)

}
