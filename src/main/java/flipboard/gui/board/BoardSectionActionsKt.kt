/*
 * Drives the actions a user can take on a board section: option and customization sheets, title
 * and description editing, franchise opt-out and deletion. Each flow shows a dialog or sheet, runs
 * its network call with subscribeOnIo, handles the result after observeOnMainThread, and dismisses
 * any loading dialog in doFinally only while the activity is resumed. Editing passes through three
 * steps. showEditBoardDialog fetches fresh board info, configureEditBoardDialog collects and
 * validates the input, and requestBoardTitleAndDescriptionUpdate sends it with the fetched
 * version. Deletion passes through showDeleteBoardDialog, which removes a favorited section from
 * favorites before calling performDeleteBoard.
 */
@file:JvmName("BoardSectionActionsKt")

package flipboard.gui.board

import androidx.fragment.app.DialogFragment
import android.text.InputType
import android.view.View
import app.res.R
import app.util.DisplayUtil
import app.util.StringFormatter
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.events.AdSubscriber
import app.util.subscribeOnIo
import com.flipboard.bottomsheet.BottomSheetLayout
import flipboard.activities.FlipboardActivity
import flipboard.gui.DialogBuilder
import flipboard.gui.Toaster
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.dialog.TextInputDialogFragment
import flipboard.gui.section.FastSectionSwitcher
import flipboard.gui.section.FeedItemActions
import flipboard.io.FavoritesManager
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.model.sectionTitleBus
import flipboard.service.FeedSectionUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionRefreshTask
import flipboard.service.UserSectionItem
import flipboard.service.UserSession
import flipboard.toolbox.usage.UsageEvent.EventDataType
import flipboard.toolbox.usage.UsageEvent.MethodEventData
import flipboard.util.ActionSheet
import flipboard.util.bindToActivity

/**
 * Sends the delete request and reports the outcome. On success, a UserSectionItem for the current
 * user and section is emitted on the session event bus. A response with success false and a stream
 * error both show the same delete error. The loading dialog passed in is dismissed here once the
 * stream finishes either way.
 */
private fun performDeleteBoard(boardId: String?, activity: FlipboardActivity, section: Section, dialog: LoadingDialog) {
    FlipboardManager.instance
        .flapClient
        .network
        .deleteBoard(boardId)
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext {
            if (it.success) {
                UserSession.eventBus.emit(UserSectionItem(FlipboardManager.instance.user, section))
            } else {
                showDeleteMagazineError(activity)
            }
        }
        .doOnError { showDeleteMagazineError(activity) }
        .doFinally {
            // The dismiss is skipped when the activity is not resumed, because a fragment
            // transaction committed after state is saved can throw.
            if (activity.isResumed) {
                dialog.dismiss()
            }
        }
        .subscribe(AdSubscriber())
}

/**
 * Deletion starts only from the alert's positive action. onFavoritesChanged defaults to
 * EmptyFavoritesCallback, which ignores the list. Otherwise it receives the list that
 * removeFavorite emits.
 */
internal fun showDeleteBoardDialog(section: Section,
                                   activity: FlipboardActivity,
                                   boardId: String?,
                                   navMethod: MethodEventData, navFrom: String,
                                   onFavoritesChanged: (List<Section>) -> Unit = EmptyFavoritesCallback) {
    val alert = AlertDialogFragment()
    alert.setTitle(activity.getString(R.string.delete_board_dialog_title))
    // The section's displayTitle is substituted into the localized message format.
    alert.setMessage(StringFormatter.format(activity.getString(R.string.delete_board_dialog_message), section.displayTitle))
    alert.setPositiveButton(R.string.delete_board_dialog_button_ok)
    alert.setNegativeButton(R.string.cancel_non_translatable)

    val deleteDialog = object : ActionDialogFragment() {
        override fun onPositive(dialog: DialogFragment) {
            super.onPositive(dialog)
            // The loading dialog is shown before branching so both paths share it.
            // performDeleteBoard dismisses it when its request ends.
            val loadingDialog = LoadingDialog().apply {
                setMessage(R.string.texting_glance_loading)
                show(activity, "delete_board_loading")
            }
            // A favorited board is first removed from favorites, and deletion runs only after that
            // removal emits. If removal fails, the board is not deleted, a failure usage event
            // (last argument 0) is sent, and the loading dialog is dismissed here because
            // performDeleteBoard never runs.
            when (FavoritesManager.containsSection(section)) {
                true -> {
                    FavoritesManager.removeFavorite(section, "profile")
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .bindToActivity(activity)
                            .doOnError {
                                submitEditUsageEvent(section, EventDataType.delete, navMethod, navFrom, 0)
                                showDeleteMagazineError(activity)
                                if (activity.isResumed) {
                                    loadingDialog.dismiss()
                                }
                            }
                            .doOnNext {
                                // A success usage event uses 1 as its last argument.
                                // onFavoritesChanged is called after the delete request is
                                // started, not after it completes.
                                submitEditUsageEvent(section, EventDataType.delete, navMethod, navFrom, 1)
                                performDeleteBoard(boardId, activity, section, loadingDialog)
                                onFavoritesChanged(it)
                            }
                            .subscribe(AdSubscriber())
                }
                false -> {
                    // For a board that is not a favorite, the delete request is sent directly and
                    // no usage event is submitted.
                    performDeleteBoard(boardId, activity, section, loadingDialog)
                }
            }
        }
    }
    // The anonymous ActionDialogFragment acts as the alert's listener, so its onPositive override
    // receives the alert's positive action.
    alert.setListener(deleteDialog)
    alert.show(activity, "delete_board")
}

/**
 * Shows a loading dialog while fetching the board's current info, then builds a text input dialog
 * prefilled from the first result. The title is prefilled when editTitle is true, the description
 * otherwise. A fetch failure shows a generic error.
 */
internal fun showEditBoardDialog(
    activity: FlipboardActivity,
    section: Section,
    editTitle: Boolean,
    navMethod: MethodEventData,
    navFrom: String
) {
    val loadingDialog = LoadingDialog().apply {
        setMessage(R.string.texting_glance_loading)
        show(activity, "edit_board")
    }
    FlipboardManager.instance
        .flapClient
        .network
        .getBoardInfo(section.boardId)
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext {
            // An empty results list makes first() throw. RxJava routes that exception to the
            // doOnError handler below.
            val tocSection = it.results.first()
            val dialog = TextInputDialogFragment().apply {
                // Title mode uses a single line with capitalized words and no suggestions, and is
                // checked by BoardTitleLengthValidator with an empty error message.
                if (editTitle) {
                    setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                    // The 140 limit matches BoardTitleLengthValidator, which accepts a title of up
                    // to 140 characters.
                    setMaxCharacters(140)
                    setSingleLine(true)
                    setInitialText(tocSection.title)
                    validators.add(BoardTitleLengthValidator(""))
                } else {
                    // Description mode allows up to 8 lines with sentence capitalization. No
                    // validator or character limit is set.
                    setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                    setMaxLines(8)
                    setInitialText(tocSection.description)
                }
            }
            // The dialog is only shown if the activity is still resumed when the fetch completes.
            configureEditBoardDialog(dialog, activity, section, tocSection, editTitle, navMethod, navFrom)
        }
        .doOnError {
            activity.messageHelper.showError(activity.getString(R.string.remove_article_failed_toast))
        }
        .doFinally {
            if (activity.isResumed) {
                loadingDialog.dismiss()
            }
        }
        .subscribe(AdSubscriber())
}

/**
 * Shows an action sheet with an optional reason header and a single opt-out action. Confirming in
 * the follow-up dialog fetches the board's version and then posts an exclusion for the link's
 * remoteid. After that, the item is hidden for the current user.
 */
internal fun optOutOfFranchise(
    activity: FlipboardActivity,
    section: Section,
    item: FeedItem,
    featureSectionLink: FeedSectionLink,
    franchiseTitle: String
) {
    ActionSheet.create(activity).apply {

        // The header is added only when the item has a reason and the computed text is neither
        // null nor blank.
        if (item.hasReason()) {
            val reason = FeedItemActions.getReasonText(activity, item, section, "franchise_opt_out")
            if (!reason.isNullOrBlank()) {
                addHeader(reason)
            }
        }

        // franchiseTitle is substituted into the menu title format. The later dialog message takes
        // both franchiseTitle and the section's displayTitle.
        val menuItemTitle = StringFormatter.format(activity.resources.getString(R.string.menu_title_opt_out_franchise), franchiseTitle)

        addAction(menuItemTitle) {
            val title = activity.resources.getString(R.string.fewer_suggestions_dialog_title)
            val message = StringFormatter.format(
                activity.resources.getString(R.string.remove_franchise_dialog_message),
                franchiseTitle, section.displayTitle
            )
            val dialog = DialogBuilder.createWithText(activity, title, message)
            dialog.setPrimaryAction(R.string.ok_button) {
                FlipboardManager.instance
                    .flapClient
                    .network
                    .getBoardInfo(section.boardId)
                    .subscribeOnIo()
                    .flatMap {
                        // The version falls back to 0 when the info has no results, so the
                        // exclusion request is still sent. Both requests run on the io scheduler
                        // because observeOnMainThread comes after the flatMap.
                        val version = it.results.firstOrNull()?.version ?: 0
                        FlipboardManager.instance.flapClient.network.updateBoardAddExclusion(section.boardId, featureSectionLink.remoteid, version)
                    }
                    .observeOnMainThread()
                    .doOnNext {
                        // Hiding happens only after the exclusion request emits. A failure in
                        // either request shows a generic error toast instead.
                        FlipboardManager.instance.user.hideItem(item)
                    }
                    .doOnError {
                        Toaster(activity).showError(activity.getString(R.string.error_generic))
                    }
                    .subscribe(AdSubscriber())
            }
            dialog.setSecondaryAction(R.string.cancel)
            dialog.show()
        }
    }.show()
}

/**
 * @param activity the FlipboardActivity this action is occurring on
 * @param section the section info for which to take action
 * @param tocSection the section toc the latest section info
 */
private fun requestBoardTitleAndDescriptionUpdate(
    activity: FlipboardActivity,
    section: Section,
    tocSection: TocSection,
    title: String?,
    description: String?,
    navMethod: MethodEventData,
    navFrom: String
) {
    // Cancelling this dialog only dismisses it. The update request below keeps running and still
    // reports its result.
    val dialogFragment = LoadingDialog().apply {
        setMessage(R.string.edit_board_progress_dialog_message)
        setListener(object : ActionDialogFragment() {
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        show(activity, "edit_board_progress")
    }

    // Both fields are always sent. The unedited one is copied unchanged from tocSection by
    // configureEditBoardDialog, and tocSection.version comes from the info fetched in
    // showEditBoardDialog.
    FlipboardManager.instance
        .flapClient.network
        .updateBoardTitleAndDescription(tocSection.boardId, title, description, tocSection.version)
        .subscribeOnIo()
        .observeOnMainThread()
        .doOnNext {
            submitEditUsageEvent(section, EventDataType.edit_title_description, navMethod, navFrom, 1)
            UserSession.eventBus.emit(SectionRefreshTask(FlipboardManager.instance.user, section))
            // Only a non-null title is written to the local tocSection and posted on
            // sectionTitleBus. A changed description is not written locally and is left to the
            // refresh below.
            if (title != null) {
                section.tocSection.title = title
                sectionTitleBus.post(section.tocSection)
            }
            activity.messageHelper.showSuccess(activity.getString(R.string.edit_board_success))
            FeedSectionUpdater.refreshSection(section, false)
        }
        .doOnError {
            submitEditUsageEvent(section, EventDataType.edit_title_description, navMethod, navFrom, 0)
            activity.messageHelper.showError(activity.getString(R.string.remove_article_failed_toast))
        }
        .doFinally {
            if (activity.isResumed) {
                dialogFragment.dismiss()
            }
        }
        .subscribe(AdSubscriber())
}

/**
 * Closes any open sheet, then shows a new BoardCustomizeSheet with a peek translation of two
 * thirds of the layout height. For example, a 1200 px high layout peeks at 800.
 */
internal fun showBoardBottomSheet(activity: FlipboardActivity,
                                  section: Section, navMethod: MethodEventData,
                                  navFrom: String, onSheetDismissedCallback: () -> Unit = NoOpAction) {

    // If the sheet is already open, close it, then re-open it
    activity.bottomSheetLayout.dismissSheet()
    val sheet = BoardCustomizeSheet(section, activity, activity.bottomSheetLayout, navMethod, navFrom, onSheetDismissedCallback)
    val doneButton = sheet.doneButton
    activity.bottomSheetLayout.peekSheetTranslation = activity.bottomSheetLayout.height * 2f / 3f
    activity.bottomSheetLayout.showWithSheetView(sheet.contentView, object : com.flipboard.bottomsheet.BaseViewTransformer() {
        override fun transformView(translation: Float, maxTranslation: Float, peekTranslation: Float, parent: BottomSheetLayout, view: View) {
            // Keeps the done button sitting just above the sheet's top edge as it moves. For
            // example, translation 800 with a 100 px button gives y 700.
            doneButton.y = translation - doneButton.height
        }
    })

    // Usage is recorded when the sheet opens, using the section's current subsections.
    trackEditTopics(navMethod, navFrom, section.sectionTocRef.subsections)
}

/**
 * Nothing is shown if the activity is no longer resumed.
 */
private fun configureEditBoardDialog(
    dialog: TextInputDialogFragment,
    activity: FlipboardActivity,
    section: Section,
    tocSection: TocSection,
    editTitle: Boolean,
    navMethod: MethodEventData,
    navFrom: String
) {
    if (activity.isResumed) {
        dialog.apply {
            setTitle(if (editTitle) R.string.edit_board_dialog_title else R.string.edit_board_description_dialog_title)
            // Automatic dismissal is turned off so invalid input can keep the dialog open.
            // onPositive and onNegative therefore dismiss it themselves.
            setDismissOnButtonClick(false)
            setPositiveButton(R.string.ok_button)
            setNegativeButton(R.string.cancel_non_translatable)
            setListener(object : ActionDialogFragment() {
                override fun onPositive(dialog: DialogFragment) {
                    // If inputField is null, the positive action does nothing. Invalid input plays
                    // a shake animation and leaves the dialog open. Valid input sends the edited
                    // field along with the other field from tocSection, then dismisses.
                    inputField?.let { inputField ->
                        inputField.takeIf { it.validate() }
                            ?.let {
                                if (editTitle) {
                                    requestBoardTitleAndDescriptionUpdate(activity, section, tocSection, inputField.text.toString(), tocSection.description, navMethod, navFrom)
                                } else {
                                    requestBoardTitleAndDescriptionUpdate(activity, section, tocSection, tocSection.title, inputField.text.toString(), navMethod, navFrom)
                                }
                                dialog.dismiss()
                            }
                            ?: DisplayUtil.shakeAnimation(inputField).start()
                    }
                }

                override fun onNegative(dialog: DialogFragment) {
                    dialog.dismiss()
                }

                override fun onDismiss(dialog: DialogFragment) {
                    // Runs on every dismissal, whether from OK, cancel or otherwise, so the soft
                    // keyboard never stays open.
                    DisplayUtil.hideSoftKeyboard(activity)
                }
            })
            show(activity, "edit_dialog")
        }
    }
}

/**
 * Builds a sheet with four actions: edit title, edit description, edit sources, and a red delete
 * action with a subtitle. Usage is tracked once when the sheet opens, not for each action.
 */
internal fun showBoardOptionsSheet(
    flipboardActivity: FlipboardActivity,
    section: Section,
    navMethod: MethodEventData,
    navFrom: String
) {
    ActionSheet
        .create(flipboardActivity)
        .apply {

            val editTitle = flipboardActivity.getString(R.string.edit_title)
            addAction(editTitle) {
                showEditBoardDialog(flipboardActivity, section, true,  navMethod, navFrom)
            }

            val editDescription = flipboardActivity.getString(titleEditDescription)
            addAction(editDescription) {
                showEditBoardDialog( flipboardActivity, section, false,  navMethod, navFrom)
            }

            val editSources = flipboardActivity.getString(R.string.edit_sources)
            addAction(editSources) {
                FastSectionSwitcher(flipboardActivity, section, navFrom = navFrom).show()
            }

            val deleteSection = flipboardActivity.getString(R.string.alert_delete_section_options)
            addAction(
                titleText = deleteSection,
                subtitleText = StringFormatter.format(
                    flipboardActivity.getString(R.string.alert_delete_section_message),
                    section.displayTitle
                ),
                titleColor = flipboardActivity.getColorCompat(R.color.brand_red)
            ) {
                // The default onFavoritesChanged applies here, so the updated favorites list is
                // ignored.
                showDeleteBoardDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
            }

            show()
        }

    trackEditTopics(navMethod, navFrom, section.sectionTocRef.subsections)
}

/**
 * Calls showDeleteBoardDialog with the default EmptyFavoritesCallback.
 */
internal fun showDeleteBoardDialogWithDefaults(section: Section, activity: FlipboardActivity, boardId: String?, navMethod: MethodEventData, navFrom: String) = showDeleteBoardDialog(section, activity, boardId, navMethod, navFrom)

/** Opens the board's topic customization sheet. */
internal fun showTopicCustomization(activity: FlipboardActivity, section: Section, navMethod: MethodEventData, navFrom: String, onSheetDismissedCallback: () -> Unit = NoOpAction) = showBoardBottomSheet(activity, section, navMethod, navFrom, onSheetDismissedCallback)
