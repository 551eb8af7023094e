/*
 * Walks from the schedule tab to a stop's DetailsActivity and checks its texts, its map, its bus
 * rows and its polling. A location update moves the user's pin and rewrites the distance. Each
 * five-second reply to buses?stop_id replaces the rows, the bus markers and the panel. Pausing
 * stops the polling, and finishing stops it for good. The test changes api.town between polls, so
 * that the next reply differs.
 */
package pt.velroza.minibus

import android.content.Context
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.velroza.minibus.activities.DetailsActivity
import pt.velroza.minibus.activities.StopsActivity
import pt.velroza.minibus.custom.PDManager

@RunWith(RobolectricTestRunner::class)
class DetailsActivityTest {

    @Test
    fun stopDetailsShowTheStopAndPollItsBuses() {
        val main = launch()
        // The saved fix is 0.005° of latitude south of Town Hall, about 555 m, which is the
        // distance the header must show.
        PDManager(main).latitude = "41.2950"
        PDManager(main).longitude = "-7.7440"
        val lines = main.findViewById<ListView>(R.id.lines_list)
        lines.adapter.getView(0, null, lines).performClick()
        val stops = open(main, StopsActivity::class.java).findViewById<ListView>(R.id.stops_list)
        // Row 1 is the line's second stop, Town Hall, and its id 12 must be carried by the bus
        // request.
        stops.adapter.getView(1, null, stops).performClick()
        val controller = start(stops.context as StopsActivity, DetailsActivity::class.java)
        val details = controller.get()

        fun text(id: Int) = details.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("Linha Azul", "02", "Town Hall", "555 m away"),
                listOf(text(R.id.title_text), text(R.id.stop_text), text(R.id.name_text), text(R.id.location_text)))
        val map = mapOf(details)
        // The camera centres on the stop at zoom 16. markers[0] is the stop and markers[1] is the
        // user's pin at the saved fix.
        assertEquals(LatLng(41.3000, -7.7440), map.camera.target)
        assertEquals(16f, map.camera.zoom)
        assertEquals(Color.parseColor("#1565C0"), map.polylines.single().color)
        assertEquals(5, map.polylines.single().points.size)
        assertEquals(LatLng(41.3000, -7.7440), map.markers[0].position)
        val pin = map.markers[1]
        assertTrue(pin.isVisible)
        assertEquals(LatLng(41.2950, -7.7440), pin.position)

        // A new fix moves the pin and the distance.
        val locations = shadowOf(details.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // 41.3100 is 0.01° north of the stop, about 1.1 km, so the text switches from metres to
        // kilometres.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.3100; longitude = -7.7440 })
        idleUntil { pin.position == LatLng(41.3100, -7.7440) }
        assertEquals("1.1 km away", text(R.id.location_text))

        val panel = details.findViewById<View>(R.id.next_layout)
        val rows = details.findViewById<LinearLayout>(R.id.buses_layout)
        val height = { details.findViewById<View>(R.id.map_view).layoutParams.height }
        // Child 0 of buses_layout is not a bus row, so bus rows start at index 1 and childCount is
        // one more than the number of buses shown.
        fun buses() = (1 until rows.childCount).map { rows.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.bus_text).text.toString() + ": " + it.findViewById<TextView>(R.id.estimate_text).text
        }
        fun busMarkers() = map.markers.mapNotNull { it.title }
        idleUntil { rows.childCount > 1 }
        assertEquals("buses?stop_id=12", api.requests.last { it.startsWith("buses?stop") })
        assertEquals(listOf("Minibus 1: In about 4 min", "Minibus 2: At the stop"), buses())
        assertEquals(listOf("Minibus 1", "Minibus 2"), busMarkers())
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, height())

        // Each reply replaces the last: none, then four.
        val buses = api.town.getAsJsonArray("lines")[0].asJsonObject.getAsJsonArray("buses")
        val sample = buses.deepCopy()
        // Emptying the JSON array in place changes what the server sends at the next poll. sample
        // keeps the two original buses.
        while (!buses.isEmpty) buses.remove(0)
        settle(details, 5)
        idleUntil { rows.childCount == 1 }
        assertEquals(View.GONE, panel.visibility)
        assertEquals(emptyList<String>(), busMarkers())

        // i % 2 gives 1, 0, 1, 0, so the copies alternate between the two sample buses and are
        // named Minibus 11 to Minibus 14.
        for (i in 1..4) buses.add(sample[i % 2].deepCopy().asJsonObject.apply { addProperty("name", "Minibus 1$i") })
        settle(details, 5)
        idleUntil { rows.childCount == 5 }
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(4, busMarkers().size)
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250F, details.resources.displayMetrics).toInt(), height())

        // Paused, it asks nothing; resumed, it asks every 5 s, however often it was paused.
        fun asked() = api.requests.count { it.startsWith("buses?stop") }
        controller.pause()
        var before = asked()
        settle(seconds = 10)
        idleFor(300)
        assertEquals(before, asked())
        // Resume, pause, resume must leave a single timer: 10 s of clock then yields exactly
        // before + 2 requests.
        controller.resume().pause().resume()
        idleUntil { asked() > before }
        idleFor(300)
        before = asked()
        settle(seconds = 10)
        idleUntil { asked() >= before + 2 }
        idleFor(300)
        assertEquals(before + 2, asked())

        // A failing reply hides the panel and shows the generic error snackbar.
        api.failing = "buses"
        settle(details, 5)
        idleUntil { snackbarOf(details) != null }
        assertEquals(View.GONE, panel.visibility)
        assertEquals(details.getString(R.string.error_item_generic), snackbarOf(details)!!.first.text.toString())

        details.findViewById<View>(R.id.back_image).performClick()
        assertTrue(details.isFinishing)
        // Once the activity is finishing, no more polls go out, and destroy removes it from the
        // location listeners.
        before = asked()
        settle(seconds = 10)
        assertEquals(before, asked())
        controller.pause().stop().destroy()
        assertFalse(locations.locationUpdateListeners.contains(details))

        // A reply that comes before the map is ready lists the buses all the same.
        val early = Robolectric.buildActivity(DetailsActivity::class.java, details.intent).create().get()
        early.setBuses(JSONObject("{\"payload\": $buses}"))
        // The four buses of the last reply, plus child 0, make five children even though this
        // activity was never started.
        assertEquals(5, early.findViewById<LinearLayout>(R.id.buses_layout).childCount)
    }
}
