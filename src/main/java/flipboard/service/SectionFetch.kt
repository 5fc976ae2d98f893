package flipboard.service

import flipboard.model.Magazine

/**
 * Fetches [section]'s feed from the server again, e.g. after its title, description or privacy
 * changed; [userInitiated] marks a fetch the user asked for rather than an automatic refresh.
 *
 * @return true if the request was sent out
 */
fun fetchSection(section: Section, userInitiated: Boolean): Boolean =
    FeedSectionUpdater.refreshSection(section, !userInitiated)

/**
 * Sends the edited [magazine] to the server (and keeps it locally); [observer] hears the result.
 */
fun UserSession.editMagazine(magazine: Magazine, observer: Flap.TypedResultObserver<Map<String, Any>>) {
    updateMagazine(magazine, object : AccountStore.DataCallback<Map<String, Any>> {
        override fun onSuccess(result: Map<String, Any>) = observer.notifySuccess(result)

        override fun onFailure(error: String?) = observer.notifyFailure(error ?: "")
    })
}
