/*
 * Checks LoadingActivity's download rules. A first launch asks for status, then lines, then each
 * line's circuit and stops, and saves three files. A launch with complete files finishes at once
 * without any request. A file that lacks a line brings a new download. A failing request at any
 * stage shows a snackbar whose retry action completes the download.
 */
package pt.velroza.minibus

import com.android.volley.NetworkDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.velroza.minibus.activities.LoadingActivity
import pt.velroza.minibus.activities.MainActivity
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.services.SystemService
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LoadingActivityTest {

    private val files = listOf("lines.txt", "stops.txt", "circuits.txt")

    @Test
    fun downloadsWhatIsMissingAndStartsFromCompleteFiles() {
        val loading = download()
        // Counts Volley's NetworkDispatcher threads, so the test can check that later downloads
        // start no more of them.
        val threads = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher } }
        val served = threads()
        assertEquals(listOf("status", "lines"), api.requests.take(2))
        // The per-line requests may finish in any order, so they are compared after sorting.
        assertEquals(listOf("circuit?line_id=1", "circuit?line_id=2", "stops?line_id=1", "stops?line_id=2"),
                api.requests.drop(2).sorted())
        assertTrue(files.all { File(loading.filesDir, it).exists() })
        open(loading, MainActivity::class.java)

        api.requests.clear()
        val again = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
        assertTrue(again.isFinishing)
        assertTrue(api.requests.isEmpty())
        open(again, MainActivity::class.java)

        // Saved files that lack line 2's stops or circuit, or hold no line: the app downloads again.
        for ((file, lacking) in listOf("stops.txt" to 2, "circuits.txt" to 2, "lines.txt" to null)) {
            val saved = SystemService().readFromFile(again, file)
            if (saved is HashMap<*, *>) saved.remove(lacking) else (saved as ArrayList<*>).clear()
            SystemService().saveToFile(again, saved, file)
            api.requests.clear()
            val next = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
            idleUntil { next.isFinishing }
            assertEquals("status", api.requests.first())
            assertEquals(setOf(1, 2), (SystemService().readFromFile(next, file) as? HashMap<*, *>)?.keys
                    ?: (SystemService().readFromFile(next, file) as ArrayList<Line>).map { it.id }.toSet())
            open(next, MainActivity::class.java)
        }
        // The downloads again share the threads of the first.
        assertEquals(served, threads())
    }

    @Test
    fun failedRequestOffersRetryThatReachesMain() {
        for (stage in listOf("status", "stops", "circuit")) {
            val api = resetApi()
            api.failing = stage
            val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
            idleUntil { snackbarOf(loading) != null }
            val (text, action) = snackbarOf(loading)!!
            assertEquals(loading.getString(R.string.error_item_generic), text.text.toString())
            assertEquals(loading.getString(R.string.loading_activity_again), action.text.toString())

            api.failing = null
            action.performClick()
            idleUntil { loading.isFinishing }
            assertEquals(2, (SystemService().readFromFile(loading, "lines.txt") as ArrayList<*>).size)
            open(loading, MainActivity::class.java)
            // Deleting the files makes the next stage download everything from scratch.
            files.forEach { File(loading.filesDir, it).delete() }
        }
    }
}
