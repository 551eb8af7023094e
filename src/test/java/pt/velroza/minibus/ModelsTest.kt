/*
 * Checks Line and Stop. A Parcel round trip must keep every field, notifications included.
 * SystemService.viewToBitmap draws a line's icon from line_icon, splitting the name into two words
 * and giving a shorter first word a larger text size.
 */
package pt.velroza.minibus

import android.os.Parcel
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.velroza.minibus.activities.AboutActivity
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop
import pt.velroza.minibus.services.SystemService

@RunWith(RobolectricTestRunner::class)
class ModelsTest {

    /**
     * One line as the API sends it, with an INFO and an ALERT notification. Note that active
     * arrives as a string.
     */
    private val json = JSONObject("""{"id": 4, "name": "Circular Norte", "code": "CN", "detail": "Loop",
        "color": "#6A1B9A", "active": "true", "zoom": 13, "number_bus": 2, "number_stops": 9,
        "schedule_info": "Sundays", "lat": 41.1, "lng": -7.2,
        "notifications": [{"status": "INFO", "message": "a"}, {"status": "ALERT", "message": "b"}]}""")

    @Test
    fun linesAndStopsCrossIntentsWhole() {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(Line(json), 0)
        parcel.writeParcelable(Stop(JSONObject("""{"id": 7, "sequence": 5, "name": "Fair", "lat": 1.5, "lng": 2.5}""")), 0)
        // Both objects go into one parcel, so they must be read back in the same order after
        // rewinding to position 0.
        parcel.setDataPosition(0)
        val line = parcel.readParcelable<Line>(Line::class.java.classLoader)!!
        val stop = parcel.readParcelable<Stop>(Stop::class.java.classLoader)!!
        // number_bus becomes buses, number_stops becomes stops, schedule_info becomes schedule,
        // and lat and lng become latitude and longitude.
        assertEquals(listOf(4, "Circular Norte", "CN", "Loop", "#6A1B9A", "true", 13, 2, 9, "Sundays", 41.1, -7.2),
                listOf(line.id, line.name, line.code, line.detail, line.color, line.active, line.zoom, line.buses,
                        line.stops, line.schedule, line.latitude, line.longitude))
        assertEquals(listOf("INFO" to "a", "ALERT" to "b"), line.notifications.map { it.status to it.message })
        assertEquals(listOf(7, 5, "Fair", 1.5, 2.5), listOf(stop.id, stop.sequence, stop.name, stop.latitude, stop.longitude))
    }

    @Test
    fun lineIconsSplitTheNameAndEnlargeShortFirstWords() {
        val activity = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val metrics = activity.resources.displayMetrics
        for ((name, size) in listOf("Circular Norte" to 10f, "Linha Azul" to 12f)) {
            val view = LayoutInflater.from(activity).inflate(R.layout.line_icon, null)
            // json.put changes the shared object in place, so each pass draws the line under the
            // new name.
            val bitmap = SystemService().viewToBitmap(view, Line(json.put("name", name)))
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, metrics).toInt(), bitmap.width)
            val words = listOf(R.id.title_text, R.id.description_text).map { view.findViewById<TextView>(it) }
            assertEquals(name, words.joinToString(" ") { it.text })
            // Circular, with eight letters, gets 10 sp. Linha, with five letters, gets 12 sp.
            assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics), words[0].textSize, 0.01f)
        }
    }
}
