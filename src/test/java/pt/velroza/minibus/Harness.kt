package pt.velroza.minibus

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import android.widget.Button
import android.widget.TextView
import api.ApiServer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import pt.velroza.minibus.activities.LoadingActivity
import pt.velroza.minibus.activities.MainActivity
import pt.velroza.minibus.adapters.TabsAdapter
import java.net.URL
import java.time.Duration

/** The API stand-in on the address the app's resources name, started once for the test run. */
val api: ApiServer by lazy {
    val app = RuntimeEnvironment.getApplication()
    val url = URL(app.getString(R.string.web_host_url))
    ApiServer(url.port, url.path + app.getString(R.string.web_route_url))
}
private val sample by lazy { api.town.deepCopy() }

/** The API stand-in with the sample town, no failing route and no requests yet. */
fun resetApi(): ApiServer {
    api.town = sample.deepCopy()
    api.failing = null
    api.requests.clear()
    return api
}

/** Runs the main looper until the condition holds, letting Volley's replies arrive. */
fun idleUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
    }
}

/** Moves the clock on, drawing the activity's frames as the host would, so animations end. */
fun settle(activity: Activity? = null, seconds: Int = 1) {
    val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    repeat(20 * seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity?.window?.decorView?.draw(canvas)
    }
}

/** Runs the main looper for a while, for replies that should change nothing. */
fun idleFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    idleUntil { System.currentTimeMillis() > end }
}

/** Starts LoadingActivity, the launcher, against the sample town and waits until it hands over. */
fun download(): LoadingActivity {
    resetApi()
    // As a user who has let the app use the location.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
    idleUntil { loading.isFinishing }
    return loading
}

/** Launches the app: LoadingActivity downloads the town, then the MainActivity it opens starts. */
fun launch(): MainActivity = open(download(), MainActivity::class.java)

/** The text and the action of the snackbar that an activity shows, if any. */
fun snackbarOf(activity: Activity): Pair<TextView, Button>? {
    val text = activity.findViewById<TextView>(android.support.design.R.id.snackbar_text) ?: return null
    return text to activity.findViewById(android.support.design.R.id.snackbar_action)
}

/** Starts the activity that the given one started last, as Android would. */
fun <T : Activity> start(from: Activity, type: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    check(intent?.component?.className == type.name) { "started ${intent?.component}" }
    return Robolectric.buildActivity(type, intent).setup().also { settle(it.get()) }
}

fun <T : Activity> open(from: Activity, type: Class<T>): T = start(from, type).get()

/** The GoogleMap that a MapView hands to the app. */
fun mapOf(view: MapView): GoogleMap {
    var map: GoogleMap? = null
    view.getMapAsync { map = it }
    idleUntil { map != null }
    return map!!
}

fun MainActivity.tab(position: Int) =
    (findViewById<ViewPager>(R.id.view_pager).adapter as TabsAdapter).getItem(position)

/** The GoogleMap of the map tab or of a DetailsActivity. */
fun mapOf(screen: Activity) =
    mapOf(((screen as? MainActivity)?.tab(0)?.view ?: screen.window.decorView).findViewById<MapView>(R.id.map_view))
