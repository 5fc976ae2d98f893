package flipboard.service

import app.store.JsonHelper
import flipboard.app.Screens
import flipboard.model.TocSection
import flipboard.model.UserState
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's state kept in step with the API server stand-in's revisions. */
@RunWith(RobolectricTestRunner::class)
class UserStateSyncTest {
    private val user: UserSession
        get() = FlipboardManager.instance.user

    private fun state(vararg remoteIds: String) = user.createUserStateOrEmpty().apply {
        state.data.tocSections.clear()
        remoteIds.forEach { addSection(TocSection(it, "feed")) }
    }

    private fun UserSession.createUserStateOrEmpty() = if (hasUid()) createUserState() else UserState(0, null)

    /** Another device puts [state] on the server as the next revision. */
    private fun putElsewhere(state: UserState) {
        val body = JsonHelper.toJson(state).toRequestBody("application/json".toMediaType())
        val answer = FlipboardManager.instance.flapClient.network.putUserState(user.uid.toLong(), user.revision, body).blockingFirst()
        assertTrue(answer.errormessage, answer.success)
    }

    /** Syncs down and waits for the outcome. */
    private fun sync(): UserSession.SyncStatus {
        var status: UserSession.SyncStatus? = null
        user.syncWithServer(object : app.util.Observer<UserSession, UserSession.SyncStatus, Any?> {
            override fun update(observable: UserSession, msg: UserSession.SyncStatus, obj: Any?) {
                if (msg != UserSession.SyncStatus.SYNC_STARTED) status = msg
            }
        })
        Screens.settleUntil { status != null }
        return status ?: throw AssertionError("the sync never ended")
    }

    private fun followed() = user.sections.map { it.remoteId }.filter { it.startsWith("feed/") }.toSet()

    @Test
    fun uploadsTakeTheNextRevisionAndNewerServerStatesReplaceTheSections() {
        // the app's upload: the server keeps it under the next revision, and gives an anonymous user its uid
        val before = user.revision
        val put = user.putUserState(state("feed/gadgets", "feed/space")).blockingFirst()
        assertTrue(put.errormessage, put.success)
        assertTrue(user.hasUid())
        assertEquals(maxOf(before, 0) + 1, user.revision)
        // a second upload builds on the first one's revision
        assertTrue(user.putUserState(state("feed/gadgets", "feed/space")).blockingFirst().success)
        val uploaded = user.revision

        putElsewhere(state("feed/space", "feed/trains", "feed/albums"))
        assertEquals(UserSession.SyncStatus.SYNC_SUCCEEDED, sync())
        assertEquals(uploaded + 1, user.revision)
        assertEquals(setOf("feed/space", "feed/trains", "feed/albums"), followed())

        // a server state without sections is never taken: the local sections and revision stay
        putElsewhere(state())
        sync()
        assertEquals(uploaded + 1, user.revision)
        assertEquals(setOf("feed/space", "feed/trains", "feed/albums"), followed())
    }

    @Test
    fun ownMagazinesReadBackFromStorageStayTheUsersOwn() {
        val email = "owner-${java.util.UUID.randomUUID()}@example.org"
        val uid = Regex("\"userid\":(\\d+)").find(Screens.post("flipboard/connect/0", "email" to email, "password" to "secret"))!!.groupValues[1]
        Screens.post("curator/createMagazine/$uid", "title" to "Own Notes")
        Screens.login(email, "secret")
        user.fetchMagazines()
        assertTrue(Screens.settleUntil { user.magazineFetchCount.get() == 0 && user.magazines.orEmpty().any { it.title == "Own Notes" } })
        // what a new start loads from the database
        user.loadMagazines()
        assertEquals(listOf("Own Notes"), user.magazines.map { it.title })
        assertEquals(emptyList<Any>(), user.contributorMagazines.orEmpty())
    }
}
