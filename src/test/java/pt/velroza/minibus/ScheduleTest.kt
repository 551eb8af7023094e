/*
 * Checks the schedule tab and StopsActivity. Each line row shows the saved line's name, colour,
 * end stops, counts, schedule and notification. The tab asks for lines again every minute, updates
 * the rows and saves lines.txt. A line's stops list numbers its stops, joins them with connectors
 * and shows each one's distance from the saved fix. rows binds every row of a list with a fresh
 * view, and color reads either a GradientDrawable or a ColorDrawable background.
 */
package pt.velroza.minibus

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pt.velroza.minibus.activities.StopsActivity
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.services.SystemService

@RunWith(RobolectricTestRunner::class)
class ScheduleTest {

    private fun rows(list: ListView) = (0 until list.count).map { list.adapter.getView(it, null, list) }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.color(id: Int) = when (val background = findViewById<View>(id).background) {
        is GradientDrawable -> background.color!!.defaultColor
        else -> (background as ColorDrawable).color
    }

    @Test
    fun scheduleListsTheSavedLinesAndRefreshesThemEveryMinute() {
        val main = launch()
        val list = main.findViewById<ListView>(R.id.lines_list)
        // Row backgrounds share their drawable's colour state, so each is read right after binding.
        val blue = list.adapter.getView(0, null, list)
        assertEquals("Linha Azul", blue.text(R.id.title_text))
        assertEquals(Color.parseColor("#1565C0"), blue.color(R.id.title_text))
        // The description pairs the line's first and last stops: Station and Hospital.
        assertEquals("Station - Hospital", blue.text(R.id.description_text))
        assertEquals(listOf("Linha", "Azul"), listOf(blue.text(R.id.title_logo_text), blue.text(R.id.description_logo_text)))
        assertEquals(Color.parseColor("#1565C0"), blue.color(R.id.logo_layout))
        assertEquals("Minibuses: 2", blue.text(R.id.buses_text))
        assertEquals("Stops: 3", blue.text(R.id.stops_text))
        assertEquals("Weekdays 07:00 - 20:00, every 20 min", blue.text(R.id.schedule_text))

        // An INFO notification gets a light blue background and no icon. The ALERT on the second
        // line gets a red background, red text and a left icon.
        val info = blue.findViewById<TextView>(R.id.notification_text)
        assertEquals("Summer timetable from 1 July.", info.text.toString())
        assertEquals(main.getColor(R.color.blue_shade_2), (info.background as ColorDrawable).color)
        assertNull(info.compoundDrawables[0])
        val green = list.adapter.getView(1, null, list)
        assertEquals(Color.parseColor("#2E7D32"), green.color(R.id.logo_layout))
        val warning = green.findViewById<TextView>(R.id.notification_text)
        assertEquals(main.getColor(R.color.red_shade_2), (warning.background as ColorDrawable).color)
        assertEquals(main.getColor(R.color.red_shade_1), warning.currentTextColor)
        assertNotNull(warning.compoundDrawables[0])

        // Waits for the tab's first refresh, which is the second lines request after the download,
        // so that the changes below reach only the next refresh.
        idleUntil { api.requests.count { it == "lines" } == 2 }
        idleFor(300)
        api.town.getAsJsonArray("lines")[0].asJsonObject.addProperty("name", "Linha Celeste")
        val added = api.town.getAsJsonArray("lines")[1].deepCopy().asJsonObject.apply { addProperty("id", 3) }
        api.town.getAsJsonArray("lines").add(added)
        settle(seconds = 60)
        idleUntil { (list.adapter.getItem(0) as Line).name == "Linha Celeste" }
        assertEquals(3, api.requests.count { it == "lines" })
        assertEquals("Celeste", rows(list)[0].text(R.id.description_logo_text))
        // The refreshed list is also saved over lines.txt.
        assertEquals("Linha Celeste", (SystemService().readFromFile(main, "lines.txt") as ArrayList<Line>)[0].name)

        // A line the saved stops lack yet lists no stop.
        rows(list)[2].performClick()
        // Such a line gets no adapter at all, rather than an empty one.
        assertNull(open(main, StopsActivity::class.java).findViewById<ListView>(R.id.stops_list).adapter)
    }

    @Test
    fun aLineListsItsStopsWithTheirDistance() {
        val main = launch()
        val list = main.findViewById<ListView>(R.id.lines_list)
        rows(list)[0].performClick()
        val stops = open(main, StopsActivity::class.java)
        val blue = Color.parseColor("#1565C0")
        assertEquals("Linha Azul", stops.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(blue, (stops.findViewById<View>(R.id.title_layout).background as ColorDrawable).color)

        val unknown = rows(stops.findViewById(R.id.stops_list))
        assertEquals(listOf("1", "2", "3"), unknown.map { it.text(R.id.stop_text) })
        assertEquals(listOf("Station", "Town Hall", "Hospital"), unknown.map { it.text(R.id.name_text) })
        // Without a saved fix, each row shows a placeholder text instead of a distance.
        assertEquals(main.getString(R.string.stop_item_information), unknown[0].text(R.id.location_text))
        assertEquals(blue, unknown[0].color(R.id.stop_text))
        // The first stop has no connector above it, and the last stop has none below it.
        assertEquals(listOf(View.INVISIBLE, View.VISIBLE, View.VISIBLE),
                unknown.map { it.findViewById<View>(R.id.top_connector).visibility })
        assertEquals(listOf(View.VISIBLE, View.VISIBLE, View.INVISIBLE),
                unknown.map { it.findViewById<View>(R.id.bottom_connector).visibility })
        assertEquals(blue, unknown[1].color(R.id.top_connector))

        PDManager(main).latitude = "41.2950"
        PDManager(main).longitude = "-7.7440"
        val known = rows(stops.findViewById(R.id.stops_list))
        // The fix is at Station, so it shows 0 m. Town Hall is 0.005° of latitude north, about 555
        // m.
        assertEquals(listOf("0 m away", "555 m away", "1.7 km away"), known.map { it.text(R.id.location_text) })
    }
}
