/*
 * Builds a bottom sheet that describes one section and lists places to jump to from it. The
 * constructor fills a header with the title, an avatar and a description. Depending on whether the
 * section is a root board, board, magazine, topic, service profile or another kind, it starts
 * background requests. Their results become menu rows off the main thread and reach the list
 * adapter on the main thread. A ViewFlipper holds the list as its first child; board source
 * editing pushes selector or search views on top, and resetFlipper returns to the list. show must
 * be called to display the sheet, and board edits go through a companion helper whose server
 * response rebuilds the list.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import flipboard.activities.FlipboardActivity
import flipboard.gui.HideableBottomSheetDialog
import flipboard.gui.OverflowMenu
import flipboard.gui.board.BoardMagazineActions
import flipboard.gui.board.addMagazineOverflowOptions
import flipboard.gui.board.addSectionOverflowOptions
import flipboard.gui.search.SearchView
import flipboard.gui.section.SectionContentGuideHeaderView.AvatarDisplayType
import flipboard.gui.section.magazinegrid.SectionMenu
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Commentary
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.ValidSectionLink
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.NavigationUtil
import flipboard.util.toFormattedTopicTitle
import app.R
import app.usage.UsageLogger
import app.sources.SourceSelector
import app.util.DisplayUtil
import app.util.StringFormatter
import app.util.observeOnComputation
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo

/**
 * When sectionToSwitch is given it replaces section as the one described. relatedTopics and
 * onLinkClick are used only for topics, and only when sectionToSwitch is non-null. navFrom is
 * passed only to board add or remove usage events; other navigation uses a fixed source string.
 */
class FastSectionSwitcher(private val activity: FlipboardActivity, section: Section, sectionToSwitch: Section? = null,
    relatedTopics: List<ValidSectionLink>? = null, private val onLinkClick: ((link: ValidSectionLink) -> Unit)? = null, private val navFrom: String = "fast_section_switcher") {
    /**
     * Root view of the sheet, handed to the dialog in show; child 0 is always the inflated guide
     * layout.
     */
    private val viewFlipper = ViewFlipper(activity)
    /**
     * With a root and the default attach flag, inflate adds the layout to the flipper and returns
     * the flipper itself, so the lookups below search through it.
     */
    private val contentView = LayoutInflater.from(activity).inflate(R.layout.content_guide_fragment_simplified, viewFlipper)
    /**
     * Header whose title, avatar, description and options button are set by the branches below,
     * some of them asynchronously.
     */
    private val headerView = contentView.findViewById<SectionContentGuideHeaderView>(R.id.section_content_guide_header)
    private val recyclerView = contentView.findViewById<RecyclerView>(R.id.section_content_guide_content)
    private val bottomSheetDialog = HideableBottomSheetDialog(activity)
    /**
     * Every branch replaces the adapter's whole item list rather than appending, so a later
     * response overwrites an earlier one.
     */
    private val adapter = SectionMenuAdapter()
    private val mainSection = sectionToSwitch ?: section

    init {
        // Plain vertical, non-reversed list.
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Only topics get their display title reformatted; other kinds show it as is.
        headerView.setTitle(if (mainSection.isTopic) mainSection.displayTitle?.toFormattedTopicTitle() else mainSection.displayTitle)
        val currentUser = FlipboardManager.instance.user
        // A magazine counts as the user's own only if it is found among the user's magazines by
        // its target and its author id equals the user's uid; non-magazines are always false.
        val isMagazineByCurrentUser = if (mainSection.isMagazine) {
            val magazine = currentUser.findMagazineByTarget(mainSection.meta.magazineTarget)
            magazine != null && currentUser.uid == magazine.author.userid
        } else {
            false
        }
        // Dynamic feeds never show the options button; otherwise it shows for boards, magazines by
        // the user, or any section not in favorites. For example, a favorited non-dynamic topic
        // gets no button.
        headerView.setOptionsButtonVisibility(!mainSection.meta.dynamicFeed && (mainSection.isBoard || isMagazineByCurrentUser || !FavoritesManager.containsSection(mainSection)))
        // A fresh menu is built on each click: board or magazine options first, then the common
        // section menu. Each dismiss callback closes the whole sheet.
        headerView.onOptionsClick = { view ->
            val overflowMenu = OverflowMenu(activity, view)
            if (mainSection.isBoard) {
                overflowMenu.addSectionOverflowOptions(activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", {
                    bottomSheetDialog.dismiss()
                })
            } else if (mainSection.isMagazine) {
                overflowMenu.addMagazineOverflowOptions(activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", {
                    bottomSheetDialog.dismiss()
                })
            }
            SectionMenu.showSectionMenu(overflowMenu, activity, mainSection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", false, false, {
                bottomSheetDialog.dismiss()
            })
            overflowMenu.show()
        }
        // The account may be missing, so its image URL and name are passed on as nullable values.
        val fLipboardAccount = currentUser.findAccount("flipboard")
        // Root board: the user's avatar, the first result's description, and a list rebuilt by
        // loadBoardSections from the same response.
        if (mainSection.isRootBoard) {
            headerView.setAvatarUrl(AvatarDisplayType.SMALL_INLINE, fLipboardAccount?.imageUrl, StringFormatter.format(activity.getString(R.string.user_accessibility_description), fLipboardAccount?.name))
            // Results are observed on the main thread because both the header and the adapter are
            // touched inside doOnNext.
            FlipboardManager.instance.flapClient.getBoardInfo(mainSection).subscribeOnIo().observeOnMainThread().doOnNext {
            boardsResponse ->
                val boardSection = boardsResponse.getResults().firstOrNull()
                headerView.setDescription(boardSection?.description)
                loadBoardSections(boardsResponse)
            }.subscribe(AdSubscriber())
        } else if (mainSection.isBoard){
            // Non-root board: no avatar, and a description built from the titles of up to three
            // subsections.
            headerView.setAvatar(AvatarDisplayType.HIDDEN)

            FlipboardManager.instance.flapClient.getBoardInfo(mainSection)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    val items = response.getResults().first().subsections.take(3)
                    // take(3) caps the count, so more than three subsections still uses the
                    // three-title template. With exactly two, titles A and B fill the two-title
                    // template; with zero or one, the default template gets the section's own
                    // title.
                    val description = when (items.size) {
                        2 -> StringFormatter.format(activity.resources.getString(R.string.board_description_template_two), items[0].title, items[1].title)
                        3 -> StringFormatter.format(activity.resources.getString(R.string.board_description_template_three), items[0].title, items[1].title, items[2].title)
                        else -> StringFormatter.format(activity.resources.getString(R.string.board_description_template_default), mainSection.displayTitle)
                    }
                    // The formatted template is converted to styled text and then back to a
                    // string, so only its plain text reaches the header.
                    headerView.setDescription(DisplayUtil.toStyledText(description).toString())
                }.subscribe(AdSubscriber())

            // The content guide supplies the list: each group becomes a header row followed by one
            // row per section. The rows are built on the computation thread.
            val boardsCuratorNetworkDataFetcher = FlipboardManager.instance.flapClient.network
            boardsCuratorNetworkDataFetcher.getContentGuide(mainSection.remoteId).subscribeOnIo()
                .observeOnComputation()
                .map { contentGuideResponse ->
                    val menuItems = mutableListOf<SectionItemBase>()
                    for (group in contentGuideResponse.getGroups()) {
                        //add header
                        menuItems.add(HeaderActionItem(group.getTitle()))
                        menuItems.addAll(group.getSections().map { topic ->
                            val isProfile = topic.feedType == "profile"
                            SectionItemWithImage(
                                topic.getTitle(),
                                topic.getDescription(),
                                topic.getService(),
                                topic.getImage(),
                                null, if (isProfile) R.drawable.ic_profile else R.drawable.ic_i_chevron, isProfile, {
                                // A topic without a remote id gives a row whose click does
                                // nothing.
                                topic.remoteid?.toString()?.let {
                                    //start topic
                                    SectionLauncher.fromRemoteId(it, topic.feedType,
                                            topic.getTitle(), topic.getService(),
                                            topic.getImage()?.smallURL).launch(activity, "fast_section_switcher")
                                }
                            })
                        })
                    }
                    menuItems
                }.observeOnMainThread()
                .doOnNext {
                    // The whole list is swapped, so the full-data change notification is used.
                    adapter.items = it
                    adapter.notifyDataSetChanged()
                }.subscribe(AdSubscriber())
        } else if (mainSection.isMagazine) {
            // For a magazine the user owns, the header shows the user's own account avatar;
            // otherwise it shows the magazine's profile link image with the author's name for
            // accessibility.
            if (mainSection.isOwnedBy(currentUser)) {
                // set user flipboard avatar when sidebar flip user owner magazine
                headerView.setAvatarUrl(AvatarDisplayType.SMALL_INLINE, fLipboardAccount?.imageUrl, StringFormatter.format(activity.getString(R.string.user_accessibility_description), fLipboardAccount?.name))
            } else {
                headerView.setAvatar(AvatarDisplayType.SMALL_INLINE, mainSection.meta.profileSectionLink?.image, StringFormatter.format(activity.getString(R.string.user_accessibility_description), mainSection.authorName))
            }

            // The table-of-contents description is the fallback when no follower metric is
            // available.
            val tocDescription = mainSection.sectionTocRef.description
            val coverItemId = mainSection.coverItem?.itemActivityId
            if (coverItemId != null) {
                FlipboardManager.instance.fetchCommentaryResults(listOf(coverItemId)
                ) { result ->
                    var description: String? = result.profileMetrics?.find { it.type == "follower" }?.let {
                        SectionMetricFormatter.formatMetric(activity, it)
                    }
                    // Merging rule: with no metric, the toc text is used, possibly null; with a
                    // blank toc, only the metric is used; otherwise the metric, the divider string
                    // and the toc text are joined in that order.
                    description = if (description == null) {
                        tocDescription
                    } else if (tocDescription.isNullOrBlank()) {
                        description
                    } else {
                        description + activity.getString(R.string.desc_divider_dot) + tocDescription
                    }
                    // post queues the header update on the view's main thread, whichever thread
                    // the commentary callback runs on.
                    headerView.post { headerView.setDescription(description) }
                }
            } else {
                headerView.setDescription(tocDescription)
            }

            // Magazine list order: an optional contributors header, an optional invite row, one
            // row per contributor, then the sidebar groups.
            FlipboardManager.instance.flapClient.network.magazineContributors(mainSection.remoteId)
                    .subscribeOnIo()
                    .observeOnComputation()
                    .map { response ->
                        val menuItems = mutableListOf<SectionItemBase>()
                        // Ownership is read again from the current user when the response is
                        // mapped, not taken from the constructor.
                        val isOwner = mainSection.isOwnedBy(FlipboardManager.instance.user)
                        val contributors = response.contributors
                        // The header appears only when there are contributors, but the invite row
                        // below can still appear without it.
                        if (!contributors.isNullOrEmpty()) {
                            //add header
                            val headerItem = if (isOwner) {
                                // Only owners get a header action, and it opens the contributor
                                // settings.
                                HeaderActionItem(activity.getString(R.string.magazine_menu_contributors_header), activity.getString(R.string.magazine_menu_contributors_settings)) {
                                    NavigationUtil.openContributorSettings(activity, mainSection.remoteId, "fast_section_switcher")
                                }
                            } else if (FlipboardManager.instance.user.isMagazineSubscribed(mainSection)) {
                                // A contributor's link stops their contributing, found in the contributors listed here.
                                HeaderActionItem(activity.getString(R.string.magazine_menu_contributors_header), activity.getString(R.string.magazine_remove_contributor_stop_contributing)) {
                                    // The fetched contributors are stored on the section before it
                                    // is passed to removeSelfAsContributor.
                                    mainSection.contributors = contributors
                                    MagazineInviteManager.removeSelfAsContributor(activity, mainSection)
                                }
                            } else {
                                // Users who neither own nor subscribe get a header with no action.
                                HeaderActionItem(activity.getString(R.string.magazine_menu_contributors_header))
                            }
                            menuItems.add(headerItem)
                        }
                        // Owners may always invite. Others may invite only if they hold the
                        // magazine's target and the magazine lets contributors invite others; a
                        // null target means no.
                        val canInviteSectionContributors = if (isOwner) {
                            true
                        } else {
                            val magazineTarget = mainSection.meta.magazineTarget
                            magazineTarget != null && FlipboardManager.instance.user.hasMagazineTarget(magazineTarget) && mainSection.meta.magazineContributorsCanInviteOthers
                        }
                        if (canInviteSectionContributors) {
                            // add invite contributors action item
                            menuItems.add(IconActionItem(activity.getString(R.string.add_contributors_title), activity.getString(R.string.magazine_menu_invite_contributor_desc), R.drawable.ic_plus_anytime) {
                                BoardMagazineActions.inviteContributorsForSection(activity, mainSection, null, "fast_section_switcher")})
                        }

                        // A null contributor list adds no rows.
                        menuItems.addAll(contributors.orEmpty().map { contributor ->
                            val name = contributor.authorDisplayName
                            // When there is no author description, the username is shown instead.
                            val description = contributor.authorDescription ?: contributor.authorUsername
                            val imageSrc = contributorImageUrl(contributor.authorImage, contributor.service)
                            // The resolved URL is wrapped in an Image whose other fields are empty
                            // and whose sizes are zero, so the row can take it like any other
                            // image.
                            val image = Image(null, imageSrc, null, null, null, null, 0, 0, null, null, null, false)
                            SectionItemWithImage(
                                    name,
                                    description,
                                    null,
                                    image, null, R.drawable.ic_profile, true, { contributorOnClick(contributor) })
                        })
                        // The same mutable list goes into flatMap, and the sidebar rows are
                        // appended after the contributor rows there.
                        menuItems
                    }.flatMap { menuItems ->
                        mainSection.getSidebarGroups()
                            .observeOnComputation()
                            .map { sidebarGroups ->
                                menuItems.addSidebarItems(sidebarGroups)
                                menuItems
                            }
                    }
                    .observeOnMainThread()
                    .doOnNext { menuItems ->
                        adapter.items = menuItems
                        adapter.notifyDataSetChanged()
                    }.subscribe(AdSubscriber())
        } else if (mainSection.isTopic) {
            // Topic: no avatar, and the follower count as the description.
            headerView.setAvatar(AvatarDisplayType.HIDDEN)
            // A metric without a value maps to an empty string, which clears the description
            // instead of leaving it unchanged.
            mainSection.observeMetric("follower")
                .map { it.value?.let { metric -> SectionMetricFormatter.formatMetric(activity, metric) } ?: "" }
                .observeOnMainThread()
                .doOnNext { followerCount ->
                    headerView.setDescription(followerCount)
                }.subscribe(AdSubscriber())

            // Without both a switch target and a related-topics list, a topic's list stays empty.
            if (sectionToSwitch != null && relatedTopics != null) {
                val menuItems = mutableListOf<SectionItemBase>()
                menuItems.addAll(relatedTopics.map { relatedTopic ->
                    SectionItemWithImage(relatedTopic.title, null, relatedTopic.service, null, relatedTopic.image, R.drawable.ic_i_chevron, false, {
                        // The caller's callback runs before the sheet is dismissed.
                        onLinkClick?.invoke(relatedTopic)
                        bottomSheetDialog.dismiss()
                    })
                })
                adapter.items = menuItems
                adapter.notifyDataSetChanged()
            }
        } else if (mainSection.isFlipboardService) {
            // Service profile: a large avatar on top, and a description that joins the follower
            // metric with the profile description.
            val profile = mainSection.meta.profileSectionLink
            headerView.setAvatar(AvatarDisplayType.LARGE_TOP, profile?.image)
            mainSection.observeMetric("follower")
                .map { metric ->
                    var description = profile?.description ?: ""
                    val metricValue = metric.value?.let { SectionMetricFormatter.formatMetric(activity, it) }
                    // When there is no metric, the description stays the profile description or
                    // empty. With the metric "500" and the description "News", the result is the
                    // metric, the divider string and "News", in that order.
                    if (metricValue == null) {
                    } else if (description.isNullOrBlank()) {
                        description = metricValue
                    } else {
                        description = metricValue + activity.getString(R.string.desc_divider_dot) + description
                    }
                    description
                }
                .observeOnMainThread()
                .doOnNext { description ->
                    headerView.setDescription(description)
                }.subscribe(AdSubscriber())

            // For service profiles the list has only the sidebar groups.
            mainSection.getSidebarGroups()
                .observeOnComputation()
                .map { sidebarGroups ->
                    val menuItems = mutableListOf<SectionItemBase>()
                    menuItems.addSidebarItems(sidebarGroups)
                    menuItems
                }
                .observeOnMainThread()
                .doOnNext { menuItems ->
                    adapter.items = menuItems
                    adapter.notifyDataSetChanged()
                }.subscribe(AdSubscriber())
        } else {
            // Any other section shows a small avatar only when it has a profile link.
            val profile = mainSection.meta.profileSectionLink
            if (profile != null) {
                headerView.setAvatar(AvatarDisplayType.SMALL_INLINE, profile.image, StringFormatter.format(activity.getString(R.string.user_accessibility_description), profile.title))
            } else {
                headerView.setAvatar(AvatarDisplayType.HIDDEN)
            }
            // The description comes straight from the table of contents, with no metric lookup.
            headerView.setDescription(mainSection.sectionTocRef.description)

            mainSection.getSidebarGroups()
                .observeOnComputation()
                .map { sidebarGroups ->
                    val menuItems = mutableListOf<SectionItemBase>()
                    menuItems.addSidebarItems(sidebarGroups)
                    menuItems
                }
                .observeOnMainThread()
                .doOnNext { menuItems ->
                    adapter.items = menuItems
                    adapter.notifyDataSetChanged()
                }.subscribe(AdSubscriber())
        }
    }

    /**
     * The magazine's owner links to the magazine's profile section; other contributors link to
     * their first section link. When there is no link, a click does nothing.
     */
    private fun contributorOnClick(commentary: Commentary) {
        val sectionLink = if (commentary.type == "owner") {
            mainSection.meta.profileSectionLink
        } else {
            commentary.sectionLinks?.firstOrNull()
        }
        sectionLink?.let {
            SectionLauncher.fromSectionLink(it).launch(activity, "fast_section_switcher")
        }
    }

    /**
     * Rebuilds the whole board list from a response: an add-sources row, then a header and one row
     * per subsection. It runs for the first load and again after every add or remove, using the
     * server's fresh response. Both callers deliver the response on the main thread. With no
     * results, the list is emptied.
     */
    private fun loadBoardSections(boardsResponse: BoardsResponse) {
        val boardItem = boardsResponse.getResults().firstOrNull()
        val menuItems = mutableListOf<SectionItemBase>()
        if (boardItem != null) {
            val subsections = boardItem.subsections
            val actionTitle = activity.getString(R.string.add_sources_row_title)
            val actionSubTitle = activity.getString(R.string.board_action_manageSub)
            // The add row pushes a source selector, expanded. Picking a source or a search result
            // returns to the list and adds it with the current board version. Sources already on
            // the board are hidden from the selector.
            menuItems.add(IconActionItem(actionTitle, actionSubTitle, R.drawable.ic_plus_anytime) {
                // The selector's sourcesUpdated uses first(), so it expects at least one selected item. An
                // empty list would throw inside the callback.
                val sourceSelector = SourceSelector(activity, sourcesUpdated = { sourceItems ->
                    val sourceItem = sourceItems.first()
                        resetFlipper()
                        updateBoardSection(activity, true, sourceItem.remoteId, mainSection, boardItem.version, navFrom, {subsectionsResponse ->
                            loadBoardSections(subsectionsResponse)
                        })
                    },
                    shouldHide = { source ->
                        subsections.any { it.remoteid == source.remoteId }
                    },
                    showSearch = {
                        val searchView = SearchView(activity, null, true) { searchResultItem ->
                            resetFlipper()
                            // A result found through search is added exactly like a source picked
                            // from the selector.
                            updateBoardSection(activity, true, searchResultItem.remoteId, mainSection, boardItem.version, navFrom, { subsectionsResponse ->
                                loadBoardSections(subsectionsResponse)
                            })
                        }
                        showView(searchView.getContentView())
                    })
                // Passing true expands the sheet so the selector has room.
                showView(sourceSelector.view, true)
            })
            // The subsection header is added only when the board has subsections.
            if (subsections.isNotEmpty()) {
                val headerText = activity.getString(R.string.board_details_subsections_header)
                menuItems.add(HeaderActionItem(headerText))
                menuItems.addAll(subsections.map { topicInfo ->
                    val isUserTopic = topicInfo.feedType == "profile"
                    // Each subsection is resolved to the user's section object to get an author
                    // name and an image.
                    val section = FlipboardManager.instance.user.getOrCreateSection(topicInfo.remoteid, topicInfo.feedType, topicInfo.title, topicInfo.service, null, false)
                    val description = section.authorName
                    // The image falls back in order: topic image, toc image, then the top item's
                    // image.
                    val image = section.topicImage ?: section.sectionTocRef.image ?: section.topItem?.availableImage
                    // Tapping the title opens the subsection. Tapping the overflow icon removes it
                    // from the board through updateBoardSection, whose response rebuilds this
                    // list.
                    SectionItemWithImage(topicInfo.title, description, null, image, null,
                        if (isUserTopic) R.drawable.ic_profile else R.drawable.ic_i_chevron,
                        isUserTopic, onTitleClick = {
                            // open subsection
                            SectionLauncher.fromSection(section).launch(activity, "fast_section_switcher")
                        },
                        menuIcon = R.drawable.ic_overflow, menuIconTint = R.color.gray62_ssi, onIconClick = {
                            // remove subsection from the board
                            updateBoardSection(activity, false, topicInfo.remoteid, mainSection, boardItem.version, navFrom, { subsectionsResponse ->
                                loadBoardSections(subsectionsResponse)
                            })
                        })
                })
            }
        }
        // Even an empty result replaces the list, so stale rows never remain.
        adapter.items = menuItems
        adapter.notifyDataSetChanged()
    }

    /**
     * For each sidebar group, appends a header and its rows. Items without a remote id are
     * dropped, and groups left empty add nothing at all.
     */
    private fun MutableList<SectionItemBase>.addSidebarItems(sidebarGroups: List<SidebarGroup>) {
        sidebarGroups.forEach { group ->
            val groupItems = group.items.orEmpty().filter { it.remoteid != null }
            if (groupItems.isNotEmpty()) {
                //add header
                val headerTitle = if (mainSection.isMagazine && !mainSection.isOwnedBy(FlipboardManager.instance.user) && (group.usageType == "magazines")) {
                    StringFormatter.format(activity.getString(R.string.section_sidebar_users_flip_magazines), group.title)
                } else {
                    group.title
                }
                this.add(HeaderActionItem(headerTitle))

                this.addAll(groupItems.map { item ->
                    SectionItemWithImage(
                                item.title,
                                item.description,
                                null,
                                item.image, null, R.drawable.ic_i_chevron, false, {
                        // Items are already filtered to non-null remote ids, so this let always
                        // runs for rows built here.
                        item.remoteid?.let {
                            //start section
                            SectionLauncher.fromRemoteId(it, item.feedType, item.title,
                                    item.service, item.image?.smallURL)
                                            .launch(activity, "fast_section_switcher")
                        }
                    })
                })
            }
        }
    }

    /**
     * Returns to the list. It switches to right-side animations, shows child 0, then removes every
     * pushed view from the end until only the list remains.
     */
    private fun resetFlipper() {
        viewFlipper.setInAnimation(activity, R.anim.flipin_right)
        viewFlipper.setOutAnimation(activity, R.anim.flipout_right)
        viewFlipper.displayedChild = 0
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount-1)
        }
    }

    /**
     * Pushes a view as the last child and advances the displayed index by one. Views are only
     * pushed while the last child is shown, so this reaches the new view. Example: list at 0,
     * selector pushed to 1, search pushed to 2.
     */
    private fun showView(contentView: View, expand: Boolean = false) {
        viewFlipper.addView(contentView)
        viewFlipper.setInAnimation(activity, R.anim.flipin_left)
        viewFlipper.setOutAnimation(activity, R.anim.flipout_left)
        viewFlipper.displayedChild = viewFlipper.displayedChild+1
        if (expand) {
            // Only the source selector asks for this; the search view opens at the sheet's current
            // height.
            bottomSheetDialog.behavior.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Must be called for the sheet to appear; data requested in the constructor may arrive before
     * or after this.
     */
    fun show() {
        // Showing the flipper rather than the inner layout lets pushed views replace the list
        // inside the same sheet.
        bottomSheetDialog.setContentView(viewFlipper)
        bottomSheetDialog.setHideable(true)
        bottomSheetDialog.setCanceledOnTouchOutside(true)
        bottomSheetDialog.show()
        // A usage event is logged each time the sheet is shown.
        UsageLogger.buildSectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, mainSection).submit()
    }

    companion object {
        /**
         * Shows a progress dialog, then sends an add or a remove with the board's version. On
         * success it passes the response to onUpdated, logs the edit and shows a success message.
         * On error it logs the edit and shows an error message. The progress dialog is dismissed
         * in both cases.
         */
        private fun updateBoardSection(activity: FlipboardActivity, isAdd: Boolean, remoteId: String, section: Section, version: Int,
                      navFrom: String, onUpdated: (boardsResponse: BoardsResponse) -> Unit) {
            val progressDialogBuilder = activity.createProgressDialogBuilder().apply {
                setTitleResId(R.string.progress_dialog_default_title)
                setIndeterminate(false)
            }
            progressDialogBuilder.show()

            // isAdd picks between the two endpoints, which take the same board id, remote id and
            // version.
            val observable = if (isAdd) {
                FlipboardManager.instance.flapClient.network.updateBoardAddSection(section.boardId, remoteId, version)
            } else {
                FlipboardManager.instance.flapClient.network.updateBoardRemoveSection(section.boardId, remoteId, version)
            }
            observable.subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { boardsResponse ->
                    onUpdated(boardsResponse)
                    // The last argument is 1 here on success and 0 in the error path.
                    BoardMagazineActions.submitEditUsageEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                    activity.messageHelper.showSuccess(activity.getString(R.string.social_hide_magazine_remove_successful))
                }.doOnError {
                    BoardMagazineActions.submitEditUsageEvent(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                    activity.messageHelper.showError(activity.getString(R.string.social_hide_magazine_remove_failed))
                }.doFinally {
                    // doFinally dismisses the progress dialog on success and on error alike.
                    activity.dismissProgressDialog()
                }.subscribe(AdSubscriber())
        }
    }
}

/**
 * The avatar URL of a contributor: their own [image] in its preferred size, or, for a contributor
 * without one, the icon of their [service].
 */
private fun contributorImageUrl(image: Image?, service: String?): String? =
    image?.image ?: service?.let { FlipboardManager.instance.getConfigService(it).icon64URL }
