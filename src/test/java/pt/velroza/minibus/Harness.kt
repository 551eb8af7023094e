package pt.velroza.minibus

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.support.v4.view.ViewPager
import api.ApiServer
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

/** Moves the clock on a second, drawing the activity's frames as the host would, so animations end. */
fun settle(activity: Activity? = null) {
    val canvas = Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888))
    repeat(20) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        activity?.window?.decorView?.draw(canvas)
    }
}

/** Launches the app: LoadingActivity downloads the town, then the MainActivity it opens starts. */
fun launch(): MainActivity {
    resetApi()
    val loading = Robolectric.buildActivity(LoadingActivity::class.java).setup().get()
    idleUntil { loading.isFinishing }
    return open(loading, MainActivity::class.java)
}

/** Starts the activity that the given one started last, as Android would. */
fun <T : Activity> open(from: Activity, type: Class<T>): T {
    val intent = shadowOf(from).nextStartedActivity
    check(intent.component?.className == type.name) { "started ${intent.component}" }
    return Robolectric.buildActivity(type, intent).setup().get().also { settle(it) }
}

/** The GoogleMap that a MapView hands to the app. */
fun mapOf(view: MapView): GoogleMap {
    var map: GoogleMap? = null
    view.getMapAsync { map = it }
    idleUntil { map != null }
    return map!!
}

fun MainActivity.mapFragment() =
    (findViewById<ViewPager>(R.id.view_pager).adapter as TabsAdapter).getItem(0)
