/*
 * Drives ExperimentManager through saveServerExperiments, loadExperiments and addClientExperiment,
 * and reads the result back as "<id>_<group>" strings from getExperimentIdList and through the
 * ScrollToTopFlags. Server payloads are written as JSON and parsed into the map shape the manager
 * takes.
 */
package app.experiments

import android.content.Context
import app.store.TypeToken
import app.store.fromJson
import flipboard.service.FlipboardManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The experiments the server assigns (with the user's metadata), the client's own and their stored copies. */
@RunWith(RobolectricTestRunner::class)
class ExperimentManagerTest {
    /**
     * !! fails the test at once if the JSON text does not parse.
     */
    private fun experiments(json: String): Map<String, Any?> =
        json.fromJson<Map<String, Any?>>(object : TypeToken<Map<String, Any?>>() {})!!

    @Test
    fun serverGroupsAreReportedAndOnlyTheScrollToTopClientTestApplies() {
        ExperimentManager.saveServerExperiments(experiments(
            """{"12":{"group":"3"},"13":{"group":""},"14":{"client_test":true,"group":"2"},"673":{"client_test":true,"group":"4"}}"""))
        val ids = ExperimentManager.getExperimentIdList()
        // 494_1 is listed although the payload has no 494. 12 with group "3" gives 12_3, and
        // client test 673 is listed with its group.
        assertTrue(ids.containsAll(listOf("494_1", "12_3", "673_4")))
        // 13 has an empty group and 14 is a client test other than 673, so neither is listed.
        assertFalse(ids.any { it.startsWith("13_") || it.startsWith("14_") })
        // Group "4" of experiment 673 turns on flag A alone.
        assertEquals(listOf(true, false, false),
            listOf(ScrollToTopFlags.isScrollToTopFlagA(), ScrollToTopFlags.isScrollToTopFlagB(), ScrollToTopFlags.isScrollToTopFlagC()))

        // a later payload replaces the earlier one, client tests included
        ExperimentManager.saveServerExperiments(experiments("""{"20":{"group":"1"},"673":{"client_test":true,"group":"9"}}"""))
        val next = ExperimentManager.getExperimentIdList()
        assertTrue(next.contains("20_1"))
        // 12 is gone because the new payload lacks it, and 673 with group "9" is not listed at
        // all.
        assertFalse(next.any { it == "12_3" || it.startsWith("673_") })
        assertFalse("an unknown group turns the flag off", ScrollToTopFlags.isScrollToTopFlagA())
    }

    @Test
    fun storedServerExperimentsAreLoadedAtStart() {
        ExperimentManager.saveServerExperiments(experiments("""{"30":{"group":"2"}}"""))
        // Keeps the raw stored copy before the empty payload below overwrites it.
        val stored = FlipboardManager.instance.appPreferences.getString("experiments_from_server", null)
        ExperimentManager.saveServerExperiments(emptyMap())
        assertFalse(ExperimentManager.getExperimentIdList().contains("30_2"))

        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("start", Context.MODE_PRIVATE)
        // commit writes synchronously, so loadExperiments reads the value back from these
        // preferences.
        prefs.edit().putString("experiments_from_server", stored).commit()
        ExperimentManager.loadExperiments(prefs)
        // Loading restores 30_2 from the stored text alone, without a new server payload.
        assertTrue(ExperimentManager.getExperimentIdList().contains("30_2"))
    }

    @Test
    fun clientExperimentsAreAddedOnceAndNeedBothIds() {
        ExperimentManager.addClientExperiment("801", "2")
        ExperimentManager.addClientExperiment("802", "1")
        ExperimentManager.addClientExperiment("801", "2")
        // The repeated 801/"2" call adds nothing, and the entries keep the order in which they
        // were added.
        assertEquals(listOf("801_2", "802_1"), ExperimentManager.getExperimentIdList().filter { it.startsWith("80") })
        // an id that a stored one holds as part of it ("1_2" of "801_2") is added all the same
        ExperimentManager.addClientExperiment("1", "2")
        assertTrue(ExperimentManager.getExperimentIdList().contains("1_2"))
        try {
            // A group of only whitespace counts as blank and throws IllegalArgumentException;
            // reaching the next line fails the test.
            ExperimentManager.addClientExperiment("803", " ")
            throw AssertionError("a blank group is refused")
        } catch (expected: IllegalArgumentException) {
        }
    }
}
