/*
 * Builds the action sheets and dialogs for editing, deleting, inviting to and favoriting magazines
 * and boards, and records each outcome as a usage event. Menu entries open dialog builders such as
 * showMagazineDialogTitle. These set up a TextInputDialogFragment and pass it to
 * showEditMagazineFieldDialog, whose positive button calls editMagazineTitleDescription to change
 * the Magazine, send the edit and report through submitEditUsageEvent. Background work is RxJava
 * observables subscribed on IO and observed on the main thread. They go either through the handle
 * extension, which wraps any observable with a loading dialog and error alert, or through helper
 * classes in this package. Invitations first resolve a root topic through findTocSectionByRemoteId
 * when none is given, and the BoardMagazineActions and BoardUsageHelper objects only forward to
 * the top-level functions here.
 */
package flipboard.gui.board

import app.util.DisplayUtil
import app.util.getColorCompat
import app.util.observeOnMainThread
import app.util.subscribeOnIo
import android.text.InputType
import android.util.Log
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import core.res.R
import app.usage.UsageLogger
import app.util.StringFormatter
import app.events.ValueHolder
import app.events.AdSubscriber
import flipboard.activities.FlipboardActivity
import flipboard.createMagazine.CreateCustomMagazineActivity
import flipboard.gui.dialog.ActionDialogFragment
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.LoadingDialog
import flipboard.gui.dialog.TextInputDialogFragment
import flipboard.gui.section.SectionLauncher
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.InvalidStateException
import flipboard.service.createInviteLink
import flipboard.service.fetchBoards
import flipboard.service.Flap
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.editMagazine
import flipboard.service.fetchSection
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ActionSheet
import flipboard.util.FlipLog
import flipboard.util.bindToActivity
import flipboard.util.MagazineActions
import flipboard.util.SocialActions
import flipboard.util.isPremiumSection

/**
 * String resource with two uses: it is the description dialog's title, and
 * showEditMagazineFieldDialog compares titleRes against it to decide whether the entered text
 * replaces the description or the title.
 */
val titleEditDescription = R.string.magazine_dialog_description_hint

/**
 * Shared wiring for the title and description dialogs. The caller sets the input rules and initial
 * text; this adds the buttons and listener and shows the dialog. Dismiss-on-click is turned off,
 * so an invalid entry keeps the dialog open and shakes the field instead of closing it.
 */
private fun showEditMagazineFieldDialog(inputDialog: TextInputDialogFragment, activity: FlipboardActivity, magazine: Magazine, section: Section, titleRes: Int, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    inputDialog.setTitle(titleRes)
    inputDialog.setDismissOnButtonClick(false)
    inputDialog.setPositiveButton(R.string.magazine_dialog_submit)
    inputDialog.setNegativeButton(R.string.cancel_button)
    inputDialog.setListener(object : ActionDialogFragment() {
        override fun onPositive(dialog: DialogFragment) {
            val text = inputDialog.inputField
            // With no input field there is nothing to read, so the press is ignored and the dialog
            // stays open.
            if (text == null) {
                return
            }
            // validate() runs the dialog's validators, such as the non-empty title check added in
            // showMagazineDialogTitle; showMagazineDescriptionDialog adds none of its own.
            if (text.validate()) {
                // Title and description are always sent together, so the field not being edited
                // comes from the magazine unchanged. A description edit keeps magazine.title, and
                // a title edit keeps magazine.description.
                if (titleRes == titleEditDescription) {
                    editMagazineTitleDescription(activity, magazine, section, magazine.title, text.text.toString(), navMethod, navFrom)
                } else {
                    editMagazineTitleDescription(activity, magazine, section, text.text.toString(), magazine.description, navMethod, navFrom)
                }
                // Dismissed by hand only after a valid submit, because automatic dismissal on
                // button clicks was turned off above.
                dialog.dismiss()
            } else {
                DisplayUtil.shakeAnimation(text).start()
            }
        }

        override fun onNegative(dialog: DialogFragment) {
            dialog.dismiss()
        }

        // Hides the soft keyboard the input opened, so it does not stay over the activity once the
        // dialog goes away.
        override fun onDismiss(dialog: DialogFragment) {
            DisplayUtil.hideSoftKeyboard(activity)
        }
    })
    inputDialog.show(activity, "edit_dialog")
}

/**
 * Shows a sheet with a single switch whose checked state means private, so a visible magazine
 * starts unchecked and a private one starts checked.
 */
fun showPrivacyDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val menu = ActionSheet.create(flipboardActivity)
    val privacyView = menu.inflateLayout(R.layout.action_sheet_private_toggle)
    val toggle = privacyView.findViewById<SwitchCompat>(R.id.magazine_action_privacy_toggle)
    // Set before the listener is attached, so this initial state does not trigger an update
    // request.
    toggle.isChecked = !magazine.isMagazineVisible()
    toggle.setOnCheckedChangeListener(MagazinePrivacyToggleListener(toggle, magazine, flipboardActivity, section, navMethod, navFrom))
    menu.addView(privacyView)
    menu.show()
}

/**
 * Lists the owner's edit actions for a magazine, and each entry opens its own dialog or sheet.
 * Opening the menu also calls trackEditTopics and submits an enter event of type magazine_settings
 * with the section's remote id.
 */
fun showMagazineSettingsMenu(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val menu = ActionSheet.create(flipboardActivity)
    // Edit title
    menu.addAction(flipboardActivity.getString(R.string.magazine_editing_edit_title)) {
        showMagazineDialogTitle(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    // Edit description
    menu.addAction(flipboardActivity.getString(titleEditDescription)) {
        showMagazineDescriptionDialog(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    // Edit contributors
    menu.addAction(flipboardActivity.getString(R.string.magazine_menu_edit_contributors)) {
        showMembersSheet(flipboardActivity, section, navFrom)
    }
    // Reset cover
    menu.addAction(flipboardActivity.getString(R.string.action_sheet_reset_cover)) {
        resetMagazineCover(flipboardActivity, section, magazine, navMethod, navFrom)
    }
    // Privacy
    menu.addAction(flipboardActivity.getString(R.string.magazine_menu_privacy)) {
        showPrivacyDialog(flipboardActivity, section, magazine, navMethod, navFrom)
    }

    // Delete magazine
    menu.addAction(flipboardActivity.getString(R.string.action_sheet_delete_section), StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_section_message), section.title), titleColor = flipboardActivity.getColorCompat(R.color.gray_dark)) {
        // Passes the magazine's own target, so the delete dialog does not have to look it up by
        // remote id.
        showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom, magazine.magazineTarget)
    }
    menu.show()
    trackEditTopics(navMethod, navFrom)
    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, UsageEvent.CommonEventData.magazine_settings)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

/**
 * The default magazineTarget is looked up among the user's magazines by the section's remote id
 * and is null when no match is found. In that case the confirm button in DeleteMagazineAction
 * shows an error instead of deleting.
 */
fun showDeleteMagazineDialog(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, magazineTarget: String? = FlipboardManager.instance.user.findMagazineByRemoteId(section.remoteId)?.magazineTarget) {
    val dialog = AlertDialogFragment()
    dialog.setTitle(flipboardActivity.getString(R.string.delete_mag_title))
    dialog.setMessage(StringFormatter.format(flipboardActivity.getString(R.string.delete_mag_message), section.title))
    dialog.setPositiveButton(R.string.delete)
    dialog.setNegativeButton(R.string.cancel_button)
    dialog.setListener(DeleteMagazineAction(flipboardActivity, section, magazineTarget, navMethod, navFrom))
    dialog.show(flipboardActivity.supportFragmentManager, "delete_magazine_dialog")
}

/**
 * Offers three magazine kinds: board, group magazine and personal magazine. Each one launches the
 * creation screen with the same request code, passing isAddToFlow, navFrom and the optional itemId
 * as sectionId.
 */
fun showCreateMagazineMenu(activity: FlipboardActivity, isAddToFlow: Boolean, navFrom: String, itemId: String? = null) {
    val menu = ActionSheet(activity)
    menu.addActionRes(R.string.board_create_magazine_board, R.string.board_create_magazine_board_summary) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Board, isAddToFlow, navFrom, 1338, sectionId = itemId)
    }
    menu.addActionRes(R.string.board_create_magazine_group, R.string.board_create_magazine_group_summary) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.GroupMagazine, isAddToFlow, navFrom, 1338, sectionId = itemId)
    }
    menu.addActionRes(R.string.board_create_magazine_personal, R.string.board_create_magazine_personal_summary) {
        CreateCustomMagazineActivity.launch(activity, CreateCustomMagazineActivity.MagazineType.Magazine, isAddToFlow, navFrom, 1338, sectionId = itemId)
    }
    menu.show()
}

/**
 * Asks the server to reset the magazine cover. Both success and failure are written to the debug
 * log when MagazineActions.log is enabled and recorded as a change_cover edit event with success 1
 * or 0, but only success shows a message to the user.
 */
fun resetMagazineCover(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    MagazineActions.resetMagazineCover(magazine, object : Flap.TypedResultObserver<Map<String, Any>> {
        override fun notifySuccess(result: Map<String, Any>) {
            val log = MagazineActions.log
            if (log.isEnabled) {
                // The log tag is the plain main tag for the main logger, and the main tag followed
                // by ": " and the logger's name for any other logger.
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "successfully reset the cover: $result")
            }
            submitEditUsageEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 1)
            flipboardActivity.messageHelper.showSuccess(flipboardActivity.getString(R.string.magazine_edit_updated_successfully_message))
        }

        override fun notifyFailure(message: String) {
            val log = MagazineActions.log
            if (log.isEnabled) {
                Log.d(if (log === FlipLog.main) FlipLog.tag else FlipLog.tag + ": " + log.name, "resetting the magazine cover has failed: $message")
            }
            submitEditUsageEvent(section, UsageEvent.EventDataType.change_cover, navMethod, navFrom, 0)
        }
    })
}

/**
 * The settings entry is added only when the section's magazine is found and its author is the
 * current user. A missing magazine or author gives null, which does not match the user id, so no
 * settings entry is added; the home and delete entries are added either way.
 */
fun showSectionOptionsMenu(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val magazine = FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)
    val menu = ActionSheet.create(flipboardActivity)
    if (magazine?.author?.userid == FlipboardManager.instance.user.uid) {
        val renameLabel = StringFormatter.format(flipboardActivity.getString(R.string.edit_magazine_title_format), magazine.title)
        menu.addAction(renameLabel) {
            showMagazineSettingsMenu(flipboardActivity, section, magazine, navMethod, navFrom)
        }
    }
    menu.addHomeAction(flipboardActivity, section, navMethod, navFrom)
    menu.show()
}

/**
 * Adds home and delete entries to any action sheet. A section already in favorites gets a remove
 * entry that asks for confirmation first. Otherwise a non-premium section gets a direct add entry,
 * and a premium section that is not in favorites gets neither.
 */
fun ActionSheet.addHomeAction(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String, showDelete: Boolean = true) {
    if (FavoritesManager.containsSection(section)) {
        addAction(flipboardActivity.getString(R.string.action_sheet_remove_from_home), StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_remove_from_home_message), section.title), titleColor = flipboardActivity.getColorCompat(R.color.gray_dark), onClickListener = RemoveFromHomeAction(flipboardActivity, section, navMethod, navFrom))
    } else if (!isPremiumSection(section)) {
        addActionRes(R.string.add_to_home) {
            // The add request goes through handle, which shows a loading dialog and logs an
            // add_to_home edit event with the outcome.
            FavoritesManager.addFavorite(section, "toc").handle(flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
        }
    }
    if (showDelete) {
        // Only boards and magazines owned by the current user can be deleted
        if (section.isBoard || FlipboardManager.instance.user.findMagazineByTarget(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.user.uid) {
            addAction(flipboardActivity.getString(R.string.action_sheet_delete_section), StringFormatter.format(flipboardActivity.getString(R.string.action_sheet_delete_section_message), section.title), titleColor = flipboardActivity.getColorCompat(R.color.gray_dark)) {
                // Boards and magazines use separate delete flows. The magazine flow relies on
                // showDeleteMagazineDialog's default to find the magazine target from the
                // section's remote id.
                if (section.isBoard) {
                    showDeleteBoardDialog(section, flipboardActivity, section.boardId, navMethod, navFrom)
                } else {
                    showDeleteMagazineDialog(flipboardActivity, section, navMethod, navFrom)
                }
            }
        }
    }
}

/**
 * Title dialog: a single line of at most 140 characters, words capitalized, no suggestions,
 * starting from the current title.
 */
fun showMagazineDialogTitle(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val inputDialog = TextInputDialogFragment()
    inputDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
    inputDialog.setMaxCharacters(140)
    inputDialog.setSingleLine(true)
    inputDialog.setInitialText(magazine.title)
    // Rejects an empty title, so clearing the field and pressing submit shakes the input instead
    // of saving.
    inputDialog.validators.add(object : com.rengwuxian.materialedittext.validation.METValidator("") {
        override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
            // The 140 max length allows 140 characters, and this check accepts titles of up to
            // 140.
            return !isEmpty && text.length <= 140
        }
    })
    showEditMagazineFieldDialog(inputDialog, flipboardActivity, magazine, section, R.string.magazine_dialog_title_hint, navMethod, navFrom)
}

/**
 * Description dialog: up to eight lines, sentences capitalized, starting from the current
 * description. Unlike the title dialog, it adds no validator here.
 */
fun showMagazineDescriptionDialog(flipboardActivity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val inputDialog = TextInputDialogFragment()
    inputDialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
    inputDialog.setMaxLines(8)
    inputDialog.setInitialText(magazine.description)
    showEditMagazineFieldDialog(inputDialog, flipboardActivity, magazine, section, titleEditDescription, navMethod, navFrom)
}

/**
 * Fetches the user's boards and maps each response to the first board holding a magazine whose
 * remote id matches by Section.remoteIdsMatch, wrapped in a ValueHolder whose value is null when
 * none matches. FallbackTocSectionMapper also turns a failed fetch into a null holder, so
 * subscribers never receive an error and must handle the null value instead.
 */
fun findTocSectionByRemoteId(remoteId: String): io.reactivex.rxjava3.core.Observable<ValueHolder<TocSection?>> {
    val boardSections = FlipboardManager.instance.flapClient.fetchBoards()
    return boardSections.subscribeOnIo().observeOnMainThread()
            .map { response: BoardsResponse ->
                ValueHolder<TocSection?>(response.results.firstOrNull { tocSection ->
                    tocSection.magazines.any { Section.remoteIdsMatch(remoteId, it.remoteid) }
                })
            }
            .onErrorReturn(FallbackTocSectionMapper)
}

/**
 * Invites contributors to this magazine, passing its largest available image URL, no author
 * username, and asking for a shared image.
 */
fun Magazine.inviteToContribute(activity: FlipboardActivity, rootTopicId: String?, navFrom: String) {
    val magazineId = remoteid
    inviteContributors(activity, magazineId, title, image?.largestAvailableUrl, null, true, rootTopicId, navFrom)
}

/**
 * Needs both the account returned by findAccount and a non-null title; if either is missing, the
 * user sees a generic error and no invite is made. When no rootTopicId is given, one is taken from
 * the board holding the item. A failed or empty lookup still goes ahead with a null root topic.
 */
private fun inviteContributors(activity: FlipboardActivity, remoteId: String, title: String?, imageUrl: String?, authorUsername: String?, includeImage: Boolean, rootTopicId: String?, navFrom: String) {
    val account = FlipboardManager.instance.user.findAccount("flipboard")
    if (account != null && title != null) {
        // A blank id is treated the same as a missing one and triggers the board lookup.
        if (rootTopicId.isNullOrBlank()) {
            findTocSectionByRemoteId(remoteId).doOnNext { tocSectionHolder ->
                val section = tocSectionHolder.value
                inviteContributorsAsync(activity, account.name, remoteId, title, imageUrl, authorUsername, includeImage, section?.rootTopic?.remoteid, navFrom)
            }.subscribe(AdSubscriber())
        } else {
            inviteContributorsAsync(activity, account.name, remoteId, title, imageUrl, authorUsername, includeImage, rootTopicId, navFrom)
        }
        // Returns here so the error below is reached only when the account or title check fails.
        return
    }
    activity.messageHelper.showError(activity.getString(R.string.something_went_wrong))
}

/**
 * Creates the invite link and passes both the invite and magazine URLs to the share flow. When
 * includeImage is set, the shared image helper builds an image URI for the share; section invites
 * pass false and share without one.
 */
private fun inviteContributorsAsync(activity: FlipboardActivity, accountName: String?, remoteId: String, title: String, imageUrl: String?, authorUsername: String?, includeImage: Boolean, rootTopicId: String?, navFrom: String) {
    FlipboardManager.instance.flapClient.createInviteLink(activity, remoteId, title, imageUrl, true, rootTopicId).doOnNext { (inviteUrl, magazineUrl) ->
        val uri = if (includeImage) {
            SocialActions.shareImageHelper.createImageUri(activity)
        } else {
            null
        }
        SocialActions.shareMagazineInvite(activity, accountName, title, inviteUrl, magazineUrl, uri, remoteId, authorUsername, navFrom)
    }.subscribe(AdSubscriber())
}

/**
 * Runs any observable behind a loading dialog and logs eventType as an edit event: success 1 for
 * each emitted item and 0 on error. On error, and unless showError is false, the user sees a full
 * alert for InvalidStateException or a generic error dialog for anything else. The loading dialog
 * is dismissed in doFinally, which runs on completion, on error and on disposal.
 */
fun io.reactivex.rxjava3.core.Observable<*>.handle(activity: FlipboardActivity, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, showError: Boolean = true) {
    val loadingDialog = LoadingDialog()
    loadingDialog.setMessage(R.string.magazine_deleting_text)
    loadingDialog.show(activity, "loading")
    // Work runs on IO and results arrive on the main thread, so the callbacks below can show
    // dialogs; bindToActivity ties the stream to the activity.
    this.subscribeOnIo().observeOnMainThread().bindToActivity(activity)
            .doOnNext(io.reactivex.rxjava3.functions.Consumer<Any> {
                submitEditUsageEvent(section, eventType, navMethod, navFrom, 1)
            })
            .doOnError(io.reactivex.rxjava3.functions.Consumer<Throwable> { throwable ->
                submitEditUsageEvent(section, eventType, navMethod, navFrom, 0)
                if (showError) {
                    if (throwable is InvalidStateException) {
                        // A null section title becomes an empty string through orEmpty before
                        // being passed to the alert.
                        showFullAlert(activity, section.title.orEmpty())
                    } else {
                        val errorDialog = AlertDialogFragment()
                        errorDialog.setTitle(R.string.error_title)
                        errorDialog.setMessage(R.string.magazine_delete_error_text)
                        errorDialog.show(activity, "error")
                    }
                }
            })
            .doFinally {
                loadingDialog.dismiss()
            }
            .subscribe(AdSubscriber<Any>())
}

/**
 * Writes the new title and description into the magazine, sends the edit, and replaces the user's
 * stored copy only on success. A runnable posted with a 500 ms delay shows the loading dialog, and
 * dismissLoading cancels it first, so a reply handled within 500 ms shows no dialog. Both
 * callbacks log the outcome first and then move to the main thread for UI work.
 */
private fun editMagazineTitleDescription(activity: FlipboardActivity, magazine: Magazine, section: Section, title: String, description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
    val loadingDialog = LoadingDialog()
    loadingDialog.setMessage(R.string.magazine_editing_text)
    loadingDialog.setListener(object : ActionDialogFragment() {
        override fun onCancel(dialog: DialogFragment) {
            dialog.dismiss()
        }
    })
    // Only show the progress dialog if the update takes longer than 500 ms
    val showLoading = Runnable { loadingDialog.show(activity.supportFragmentManager, "editing_magazine") }
    val callback = object : Flap.TypedResultObserver<Map<String, Any>> {
        // Removes the pending show before dismissing. Without the removal, the dialog could still
        // appear after the result had already been handled.
        fun dismissLoading() {
            FlipboardManager.instance.removeCallbacks(showLoading)
            // Dismissing after the activity has gone would act on a dead fragment manager, and one
            // that was never shown has none.
            if (activity.isRunning && loadingDialog.isAdded) {
                loadingDialog.dismiss()
            }
        }

        override fun notifySuccess(result: Map<String, Any>) {
            submitEditUsageEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
            FlipboardManager.instance.runOnMainThread {
                // The edited magazine replaces the user's stored copy, and fetchSection then
                // refetches the section so the new title and description appear.
                FlipboardManager.instance.user.replaceMagazine(magazine)
                dismissLoading()
                activity.messageHelper.showSuccess(activity.getString(R.string.magazine_edit_updated_successfully_message))
                fetchSection(section, true)
            }
        }

        override fun notifyFailure(message: String) {
            submitEditUsageEvent(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
            FlipboardManager.instance.runOnMainThread {
                dismissLoading()
                activity.messageHelper.showError(activity.getString(R.string.magazine_edit_failed_message))
            }
        }
    }
    // editMagazine receives the magazine object itself, so the new values have to be set on it
    // before the call.
    magazine.title = title
    magazine.description = description
    FlipboardManager.instance.user.editMagazine(magazine, callback)
    // Scheduled after the request starts, so an edit that completes quickly finishes before the
    // dialog is due.
    FlipboardManager.instance.runDelayed(500L, showLoading)
}

/**
 * Logs a section event in which sectionId fills both section_id and magazine_id, with target_id
 * fixed to email.
 */
fun submitSectionUsageEvent(eventAction: UsageEvent.EventAction, sectionId: String?, partnerId: String?, url: String?, navFrom: String?) {
    UsageEvent.create(eventAction, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.section_id, sectionId)
            .set(UsageEvent.CommonEventData.magazine_id, sectionId)
            .set(UsageEvent.CommonEventData.partner_id, partnerId)
            .set(UsageEvent.CommonEventData.url, url)
            .set(UsageEvent.CommonEventData.target_id, UsageEvent.TargetId.email)
            .set(UsageEvent.CommonEventData.nav_from, navFrom)
            .submit()
}

/**
 * Logs a create event for a board. The description length goes in tap_count, and target_id holds
 * the subsections' remote ids joined by commas; for subsections t1 and t2 the value is "t1,t2".
 * With no section, the id, name, tap_count and target_id fields are all null.
 */
fun submitMagazineUsageEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) {
    val event = createMagazineUsageEvent(type, success, navFrom, section?.remoteid, section?.title, section?.description?.length)
            .set(UsageEvent.CommonEventData.section_id, section?.remoteid)
    event.set(UsageEvent.CommonEventData.target_id, section?.subsections?.joinToString(",", transform = TopicIdExtractor))
            .submit()
}

/**
 * The common edit event used by every flow here. success is 1 or 0 as callers pass it, and
 * navMethod may be null.
 */
fun submitEditUsageEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) {
    val event = UsageLogger.buildSectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
    event.set(UsageEvent.CommonEventData.type, type)
    event.set(UsageEvent.CommonEventData.method, navMethod)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.set(UsageEvent.CommonEventData.success, success)
    event.submit()
}

/**
 * Logs a click with method magazine_view, carrying the section's feed type and its item count.
 */
fun submitMagazineViewUsageEvent(section: Section) {
    val event = UsageEvent.create(UsageEvent.EventAction.click, UsageEvent.EventCategory.general)
            .set(UsageEvent.CommonEventData.type, section.feedType)
            .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.magazine_view)
    // Cover items are not counted as magazine items
    event.set(UsageEvent.CommonEventData.number_items, section.items.filter { !it.isSectionCover() }.size)
            .set(UsageEvent.CommonEventData.section_id, section.remoteId)
            .submit()
}

fun showDeleteMagazineError(activity: FlipboardActivity) {
    activity.messageHelper.showError(activity.resources.getString(R.string.delete_magazine_error))
}

/**
 * Builds a create event without submitting it, so callers can add fields first. number_items is
 * the number of magazines the user has at call time, not the number of items in the new one.
 */
fun createMagazineUsageEvent(type: String, success: Int, navFrom: String?, magazineId: String?, magazineName: String?, tapCount: Int?): UsageEvent {
    val event = UsageEvent.create(UsageEvent.EventAction.create, UsageEvent.EventCategory.magazine)
    event.set(UsageEvent.CommonEventData.type, type)
    event.set(UsageEvent.CommonEventData.magazine_id, magazineId)
    event.set(UsageEvent.CommonEventData.magazine_name, magazineName)
    event.set(UsageEvent.CommonEventData.number_items, FlipboardManager.instance.user.magazines.size)
    event.set(UsageEvent.CommonEventData.success, success)
    event.set(UsageEvent.CommonEventData.nav_from, navFrom)
    event.set(UsageEvent.CommonEventData.tap_count, tapCount)
    return event
}

/**
 * Opens the board containing the section. When no board holds it or the lookup fails, it starts
 * the home carousel with a create-board action instead.
 */
fun openMagazineBoard(activity: FlipboardActivity, section: Section) {
    findTocSectionByRemoteId(section.remoteId).doOnNext { tocSectionHolder ->
        val tocSection = tocSectionHolder.value
        if (tocSection != null) {
            SectionLauncher.fromTocSection(tocSection).openSection(activity, "magazine_view")
        } else {
            activity.startActivity(HomeCarouselActivity.createIntent(activity, "magazine_view", HomeCarouselActivity.Action.CreateBoardAction()))
        }
    }.subscribe(AdSubscriber())
}

/**
 * Section invites carry the section's author username and share without a generated image.
 */
fun inviteContributorsToSection(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) {
    inviteContributors(activity, section.remoteId, section.title, section.imageUrl, section.authorUsername, false, rootTopicId, navFrom)
}

/**
 * Records magazine creation with type private_mag for a private magazine and public_mag for any
 * other visibility.
 */
fun submitMagazineVisibilityUsageEvent(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, tapCount: Int?, magazineId: String? = null, magazineName: String? = null) {
    createMagazineUsageEvent(if (magazineVisibility == MagazineVisibility.privateMagazine) "private_mag" else "public_mag", success, navFrom, magazineId, magazineName, tapCount)
            .submit()
}

/**
 * The names callers outside this package use for the actions above.
 */
object BoardMagazineActions {
    /**
     * JvmStatic lets Java callers use this as a static method on the object.
     */
    @JvmStatic
    fun showDeleteFailedToast(activity: FlipboardActivity) = showDeleteMagazineError(activity)

    fun submitEmailInviteUsageEvent(eventAction: UsageEvent.EventAction, sectionId: String?, partnerId: String?, url: String?, navFrom: String?) = submitSectionUsageEvent(eventAction, sectionId, partnerId, url, navFrom)

    fun submitEditUsageEvent(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData?, navFrom: String, success: Int) = flipboard.gui.board.submitEditUsageEvent(section, type, navMethod, navFrom, success)

    /** Opens the invite flow for the magazine shown in this view. */
    fun inviteContributorsToSection(activity: FlipboardActivity, section: Section, rootTopicId: String? = null, navFrom: String = "magazine_view") = flipboard.gui.board.inviteContributorsToSection(activity, section, rootTopicId, navFrom)

    /**
     * Same as inviteContributorsToSection but without the default arguments, so every value must
     * be passed.
     */
    fun inviteContributorsForSection(activity: FlipboardActivity, section: Section, rootTopicId: String?, navFrom: String) = inviteContributorsToSection(activity, section, rootTopicId, navFrom)

    fun submitSectionViewUsageEvent(section: Section) = submitMagazineViewUsageEvent(section)

    /**
     * Submits the same view event as submitSectionViewUsageEvent.
     */
    fun submitBoardUsage(section: Section) = submitMagazineViewUsageEvent(section)

    /** Opens the board holding this section. */
    fun openMagazineBoard(activity: FlipboardActivity, section: Section) = flipboard.gui.board.openMagazineBoard(activity, section)

    /**
     * With showError set to false, no error dialog is shown, but the failure is still logged.
     */
    fun runWithLoadingDialog(observable: io.reactivex.rxjava3.core.Observable<*>, activity: FlipboardActivity, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, showError: Boolean = true) = observable.handle(activity, section, eventType, navMethod, navFrom, showError)

    /**
     * The delete variant always shows errors, because showError keeps its default.
     */
    fun deleteMagazineAsync(observable: io.reactivex.rxjava3.core.Observable<*>, activity: FlipboardActivity, section: Section, eventType: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String) = observable.handle(activity, section, eventType, navMethod, navFrom)

    fun showDeleteSectionDialog(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) = showDeleteMagazineDialog(activity, section, navMethod, navFrom)

    fun showMagazineSettingsMenu(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) = flipboard.gui.board.showMagazineSettingsMenu(activity, section, magazine, navMethod, navFrom)

    fun findTocSectionByRemoteId(remoteId: String) = flipboard.gui.board.findTocSectionByRemoteId(remoteId)

    fun submitSectionUsageEvent(type: String, success: Int, navFrom: String?, section: TocSection? = null) = submitMagazineUsageEvent(type, success, navFrom, section)

    /**
     * Submits the same board create event as submitSectionUsageEvent above.
     */
    fun trackCreateBoard(type: String, success: Int, navFrom: String?, section: TocSection? = null) = submitMagazineUsageEvent(type, success, navFrom, section)

    fun trackCreateMagazine(magazineVisibility: MagazineVisibility, success: Int, navFrom: String?, tapCount: Int?, magazineId: String? = null, magazineName: String? = null) = submitMagazineVisibilityUsageEvent(magazineVisibility, success, navFrom, tapCount, magazineId, magazineName)
}

object BoardUsageHelper {
    /**
     * Another entry point for the same section event as submitEmailInviteUsageEvent.
     */
    fun logInviteEvent(eventAction: UsageEvent.EventAction, sectionId: String?, partnerId: String?, url: String?, navFrom: String?) = submitSectionUsageEvent(eventAction, sectionId, partnerId, url, navFrom)
}
