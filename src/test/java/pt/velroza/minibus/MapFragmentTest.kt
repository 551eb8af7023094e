/*
 * Exercises MainActivity's map tab. It covers the selected line's route and stop markers, the
 * floating menu that switches lines, and the bus markers polled every five seconds while resumed.
 * It also covers the info windows for stops and buses, the location button, and the status check
 * that forces a new download. The tests drive the ApiServer's town JSON and read its request log,
 * and they reach the map through the harness's mapOf.
 */
package pt.velroza.minibus

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pt.velroza.minibus.activities.DetailsActivity
import pt.velroza.minibus.activities.LoadingActivity
import pt.velroza.minibus.activities.MainActivity
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {

    /**
     * line is 1-based: route(1) reads lines[0]. The result is the circuit as the server sends it,
     * so it can be compared point by point with the polyline.
     */
    private fun route(line: Int) = api.town.getAsJsonArray("lines")[line - 1].asJsonObject.getAsJsonArray("circuit")
            .map { LatLng(it.asJsonObject.get("lat").asDouble, it.asJsonObject.get("lng").asDouble) }

    @Test
    fun mapDrawsTheFirstLineAndTheMenuSwitchesLines() {
        val main = launch()
        val map = mapOf(main)
        val route = map.polylines.single()
        assertEquals(Color.parseColor("#1565C0"), route.color)
        assertEquals(route(1), route.points)
        // Only stop markers carry a tag. The user's pin has no title and stays hidden while there
        // is no fix.
        val stops = map.markers.filter { it.tag != null }
        assertEquals(listOf("Station", "Town Hall", "Hospital"), stops.map { it.title })
        assertEquals(listOf("Linha Azul, stop 1", "Linha Azul, stop 2", "Linha Azul, stop 3"), stops.map { it.snippet })
        assertEquals(LatLng(41.2950, -7.7440), stops[0].position)
        assertFalse(map.markers.single { it.title == null }.isVisible)

        val menu = main.tab(0).view!!.findViewById<FloatingActionMenu>(R.id.menu_fab)
        val buttons = (0 until menu.childCount).map { menu.getChildAt(it) }.filterIsInstance<FloatingActionButton>()
                .filter { it.colorNormal != main.getColor(R.color.orange_shade_1) }
        assertEquals(listOf(Color.parseColor("#2E7D32"), Color.parseColor("#1565C0")), buttons.map { it.colorNormal })
        menu.performMenuButtonClick()
        assertTrue(menu.isOpened)
        menu.performMenuButtonClick()
        assertFalse(menu.isOpened)

        menu.performMenuButtonClick()
        api.requests.clear()
        buttons[0].performClick()
        settle()
        assertFalse(menu.isOpened)
        assertEquals(route(2), map.polylines.single().points)
        assertEquals(listOf("Market", "University"), map.markers.filter { it.tag != null }.map { it.title })
        idleUntil { map.markers.any { it.title == "Minibus 3" } }
        assertEquals("buses?line_id=2", api.requests.first())

        // Picking the line already shown leaves the marker list equal to what it was before.
        menu.performMenuButtonClick()
        val drawn = map.markers
        buttons[0].performClick()
        settle()
        assertFalse(menu.isOpened)
        assertEquals(drawn, map.markers)
    }

    /**
     * Finds the menu's main button by its colour, which is grey while the menu is open and orange
     * while it is closed. settle then lets the open or close animation end.
     */
    private fun FloatingActionMenu.performMenuButtonClick() {
        (0 until childCount).map { getChildAt(it) }.first { (it as? FloatingActionButton)?.colorNormal ==
                context.getColor(if (isOpened) R.color.grey_shade_3 else R.color.orange_shade_1) }.performClick()
        settle()
    }

    @Test
    fun busesArePolledEveryFiveSecondsWhileResumed() {
        val controller = start(download(), MainActivity::class.java)
        val main = controller.get()
        val map = mapOf(main)
        idleUntil { map.markers.count { it.title?.startsWith("Minibus") == true } == 2 }
        val bus = map.markers.single { it.title == "Minibus 1" }
        assertEquals(LatLng(41.2970, -7.7444), bus.position)
        assertEquals(2f, bus.zIndex)

        // The next reply replaces the markers.
        api.town.getAsJsonArray("lines")[0].asJsonObject.getAsJsonArray("buses").remove(0)
        val asked = api.requests.count { it == "buses?line_id=1" }
        settle(seconds = 5)
        idleUntil { map.markers.none { it.title == "Minibus 1" } }
        assertEquals(asked + 1, api.requests.count { it == "buses?line_id=1" })
        assertEquals(1, map.markers.count { it.title == "Minibus 2" })

        // A failing poll shows the generic error with a cancel action.
        api.failing = "buses"
        settle(seconds = 5)
        idleUntil { snackbarOf(main) != null }
        assertEquals(main.getString(R.string.error_item_generic), snackbarOf(main)!!.first.text.toString())
        assertEquals(main.getString(R.string.error_item_cancel), snackbarOf(main)!!.second.text.toString())

        // While paused, 15 s of clock must bring no new request at all.
        controller.pause()
        val polled = api.requests.size
        settle(seconds = 15)
        assertEquals(polled, api.requests.size)
    }

    @Test
    fun stopWindowsOpenDetailsAndBusWindowsDoNot() {
        val main = launch()
        val map = mapOf(main)
        idleUntil { map.markers.any { it.title == "Minibus 1" } }
        val stop = map.markers.first { it.tag != null }
        // The stop's window shows its name, its line and stop number, on the line's colour.
        val window = map.infoWindowAdapter.getInfoWindow(stop)
        assertEquals("Station", window.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(View.VISIBLE, window.findViewById<View>(R.id.description_text).visibility)
        assertEquals("Linha Azul, stop 1", window.findViewById<TextView>(R.id.description_text).text.toString())
        assertEquals(Color.parseColor("#1565C0"),
                (window.findViewById<View>(R.id.information_layout).background as GradientDrawable).color!!.defaultColor)

        // The asserts below read the view built for the stop. They pass only if the adapter fills
        // that same view for the bus: title only, on orange.
        val bus = map.markers.first { it.title == "Minibus 1" }
        map.infoWindowAdapter.getInfoWindow(bus)
        assertEquals("Minibus 1", window.findViewById<TextView>(R.id.title_text).text.toString())
        assertEquals(View.GONE, window.findViewById<View>(R.id.description_text).visibility)
        assertEquals(main.getColor(R.color.orange_shade_1),
                (window.findViewById<View>(R.id.information_layout).background as GradientDrawable).color!!.defaultColor)
        map.onInfoWindowClickListener.onInfoWindowClick(bus)
        assertNull(shadowOf(main).peekNextStartedActivity())

        map.onInfoWindowClickListener.onInfoWindowClick(stop)
        val details = open(main, DetailsActivity::class.java)
        assertEquals(1, details.intent.getParcelableExtra<Line>("line")!!.id)
        assertEquals(11, details.intent.getParcelableExtra<Stop>("stop")!!.id)
    }

    @Test
    fun locationButtonMovesToTheFixOrOffersGpsSettings() {
        val loading = download()
        // Permission is denied before MainActivity starts, so the map tab must ask for it.
        shadowOf(loading.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val controller = start(loading, MainActivity::class.java)
        val main = controller.get()
        val map = mapOf(main)
        val locations = shadowOf(main.getSystemService(Context.LOCATION_SERVICE) as LocationManager)

        // The user allows the location when the map tab asks.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        shadowOf(main.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        // With GPS off, the location button shows a snackbar whose action opens the location
        // source settings.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        main.findViewById<View>(R.id.location_image).performClick()
        idleUntil { snackbarOf(main) != null }
        val (text, action) = snackbarOf(main)!!
        assertEquals(main.getString(R.string.main_activity_gps), text.text.toString())
        assertEquals(main.getString(R.string.main_activity_turn), action.text.toString())
        action.performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).nextStartedActivity.action)

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.301; longitude = -7.745 })
        // The fix is stored in PDManager as strings, so the test waits for the exact text.
        idleUntil { PDManager(main).latitude == "41.301" }
        assertEquals("-7.745", PDManager(main).longitude)
        // With a fix, the button centres the camera on it at zoom 15 and shows the pin there.
        main.findViewById<View>(R.id.location_image).performClick()
        assertEquals(LatLng(41.301, -7.745), map.camera.target)
        assertEquals(15f, map.camera.zoom)
        val pin = map.markers.single { it.title == null }
        assertTrue(pin.isVisible)
        assertEquals(LatLng(41.301, -7.745), pin.position)

        val fragment = main.tab(0)
        controller.pause().stop().destroy()
        // After destroy, the map fragment no longer listens for locations.
        assertFalse(locations.locationUpdateListeners.contains(fragment as LocationListener))
    }

    @Test
    fun newerStatusDropsTheSavedFilesAndDownloadsAgain() {
        val loading = download()
        val files = listOf("lines.txt", "stops.txt", "circuits.txt").map { File(loading.filesDir, it) }
        val main = open(loading, MainActivity::class.java)
        // MainActivity asks for status again after LoadingActivity has done so. With an unchanged
        // status, it keeps the files and starts nothing.
        idleUntil { api.requests.count { it == "status" } == 2 }
        idleFor(500)
        assertTrue(files.all { it.exists() })
        assertNull(shadowOf(main).peekNextStartedActivity())

        // A changed last_updated makes a new MainActivity delete stops.txt and circuits.txt and
        // start LoadingActivity. LoadingActivity then downloads all three files and saves the new
        // status.
        api.town.addProperty("last_updated", 1765000001L)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil { shadowOf(again).peekNextStartedActivity() != null }
        // The schedule tab may have saved lines.txt again since; the others stay deleted.
        assertTrue(files.drop(1).none { it.exists() })
        val reload = open(again, LoadingActivity::class.java)
        idleUntil { reload.isFinishing }
        assertTrue(files.all { it.exists() })
        assertEquals(1765000001L, PDManager(reload).status)
    }
}
