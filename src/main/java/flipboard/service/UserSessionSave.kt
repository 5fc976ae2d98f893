package flipboard.service

/** Saves the user's state to the database now, without waiting for the next sync. */
fun UserSession.save() = saveUserState()

/**
 * A copy of the user's state to read or change without touching the session's own: everything
 * but the sections (see UserState's copying constructor).
 */
val UserSession.stateCopy: flipboard.model.UserState
    get() = flipboard.model.UserState(uid?.toLongOrNull() ?: 0L, userState)

/** How many authors the user muted. */
val flipboard.model.UserState.State.muteCount: Int
    get() = data?.mutedAuthors?.size ?: 0
