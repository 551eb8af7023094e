/*
 * Shows one stop of a minibus line: a header tinted with the line's colour, the stop's number and
 * name, a map with the line's route, the stop marker and a user position marker, and a list of
 * buses with arrival estimates. The line and stop arrive as parcelable intent extras. onCreate
 * builds the views and requests the map asynchronously. While the activity is resumed, a handler
 * runnable asks WebService for the stop's buses every five seconds; setBuses rebuilds the bus list
 * and markers from a JSON payload, and onError hides the next-bus panel. GPS fixes are stored in
 * PDManager and drawn by setLocation, but only once onMapReady has created the map and the user
 * marker.
 */
package pt.velroza.minibus.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import pt.velroza.minibus.R
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.models.Bus
import pt.velroza.minibus.models.Circuit
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop
import pt.velroza.minibus.services.SystemService
import pt.velroza.minibus.services.WebService

/**
 * The activity registers itself as both the map-ready callback and the GPS location listener.
 */
class DetailsActivity : Activity(), OnMapReadyCallback, LocationListener {
    // activity elements
    private lateinit var gps: Marker
    /**
     * Filled from the "line" extra; its colour string goes through Color.parseColor in several
     * places, so it must be a colour string that parseColor accepts.
     */
    private lateinit var line: Line
    /**
     * Holds the last user latitude and longitude as strings; the stop_item_information string
     * stored there marks that no fix is known yet.
     */
    private lateinit var manager: PDManager
    /**
     * Assigned only in onMapReady, so setLocation must not run before the map is ready, and
     * setBuses adds bus markers only once it is.
     */
    private lateinit var map: GoogleMap
    private lateinit var stop: Stop
    /**
     * Lazy so the system service is fetched on first use, after the activity is attached, rather
     * than during construction.
     */
    private val inflater: LayoutInflater by lazy {
        getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    /**
     * Only the bus markers from the latest poll; entries are nullable because each addMarker
     * result passes through a safe call.
     */
    private val markers = ArrayList<Marker?>()
    // service handler and runnable
    private val handler = Handler()
    private val system = SystemService()
    /**
     * The first run happens immediately from onResume, and each run re-posts itself 5000 ms later;
     * the chain ends when onPause, onDestroy or onBackPressed removes the callback.
     */
    private val timer = object : Runnable {
        override fun run() {
            web.getStopBuses(this@DetailsActivity, stop.id)
            handler.postDelayed(this, 5000)
        }
    }
    private val web = WebService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.details_activity)
        // configure activity
        setViews(savedInstanceState)
    }

    /**
     * Request code 0 here must match the check in onRequestPermissionsResult, which starts the
     * same updates once permission is granted; a 0 ms interval and 0 m distance ask for every GPS
     * fix.
     */
    private fun setViews(saved: Bundle?) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }
        else {
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this)
        }
        // Location callbacks arrive on this thread's looper after setViews returns, so manager is
        // set before onLocationChanged writes into it.
        manager = PDManager(applicationContext)
        // retrieve intent extras
        this.line = intent.getParcelableExtra("line")
        this.stop = intent.getParcelableExtra("stop")
        // modifies status bar color, when applicable
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(this.line.color)
        }
        // configures buses loading spinner
        val spinner: ProgressBar = findViewById(R.id.buses_loading)
        // MULTIPLY tints the spinner's indeterminate drawable with the line colour.
        spinner.indeterminateDrawable.setColorFilter(Color.parseColor(line.color), PorterDuff.Mode.MULTIPLY)
        // configure interface layout
        val background: RelativeLayout = findViewById(R.id.title_layout)
        background.setBackgroundColor(Color.parseColor(this.line.color))
        val header: TextView = findViewById(R.id.title_text)
        header.text = this.line.name
        val text: TextView = findViewById(R.id.stop_text)
        // The stop_text background must be a GradientDrawable, or this cast throws.
        (text.background as GradientDrawable).setColor(Color.parseColor(this.line.color))
        // Zero-pads the stop sequence to two digits: 7 becomes "07", while 12 stays "12".
        text.text = String.format(Locale.getDefault(), "%02d", this.stop.sequence)
        val textview: TextView = findViewById(R.id.name_text)
        textview.text = stop.name
        // configure map object
        val view:MapView = findViewById(R.id.map_view)
        // MapView needs the activity lifecycle forwarded to it: onCreate here, then onResume,
        // onDestroy and onLowMemory below.
        view.onCreate(saved)
        view.getMapAsync(this)
        // configure back button
        val button: ImageView = findViewById(R.id.back_image)
        button.setOnClickListener { onBackPressed() }
    }

    /**
     * distanceBetween writes the metres between the stop and the stored user position into
     * results[0]. The stored coordinates must parse as doubles, and gps must already exist.
     */
    private fun setLocation() {
        val results = FloatArray(1)
        Location.distanceBetween(this.stop.latitude, this.stop.longitude,
                manager.latitude.toDouble(), manager.longitude.toDouble(), results)
        // Over 1000 m the distance is shown in kilometres with one decimal, so 1534 becomes "1.5
        // km"; otherwise whole metres are truncated, so 850.7 becomes "850 m" and exactly 1000
        // becomes "1000 m".
        if (results[0] > 1000) {
            val textview: TextView = findViewById(R.id.location_text)
            val format = this.getString(R.string.stop_item_location)
            val distance = String.format(Locale.getDefault(), "%.1f", results[0]/1000)
            textview.text = String.format(format, distance + " km")
        }
        else {
            val textview: TextView = findViewById(R.id.location_text)
            val format = this.getString(R.string.stop_item_location)
            val distance = results[0].toInt()
            textview.text = String.format(format, distance.toString() + " m")
        }
        // The user marker is created hidden and appears on the first fix.
        if (!gps.isVisible) {
            gps.isVisible = true
        }
        gps.position = LatLng(manager.latitude.toDouble(), manager.longitude.toDouble())
    }

    /**
     * Expects a "payload" array whose objects each build one Bus. The previous poll's markers are
     * removed first, so every call replaces the buses rather than adding to them.
     */
    fun setBuses(objects: JSONObject) {
        if (markers.isNotEmpty()) {
            for (marker in markers)
                marker?.remove()
            markers.clear()
        }
        val values: JSONArray = objects.getJSONArray("payload")
        val buses = ArrayList<Bus>()
        for (i in 0 until values.length()) {
            buses.add(Bus(values.getJSONObject(i)))
        }
        val busesLayout: LinearLayout = findViewById(R.id.buses_layout)
        // Keeps the child at index 0 and removes every bus row added by the previous call; with
        // only that child left, the count is zero and nothing is removed.
        busesLayout.removeViews(1, busesLayout.childCount-1)
        for (i in buses.indices) {
            // A positive estimate fills the bus_item_about format; zero or a negative estimate
            // shows the bus_item_minibus text instead.
            val text = if (buses[i].estimate > 0)
                String.format(this.getString(R.string.bus_item_about), buses[i].estimate)
            else
                this.getString(R.string.bus_item_minibus)
            val layout: View = inflater.inflate(R.layout.bus_item, busesLayout, false)
            val textview: TextView = layout.findViewById(R.id.bus_text)
            textview.text = buses[i].name
            val subview: TextView = layout.findViewById(R.id.estimate_text)
            subview.text = text
            busesLayout.addView(layout)
            val mapView: MapView = findViewById(R.id.map_view)
            // The map is passed only so the icon gets layout parameters; the view is never
            // attached and is turned into a marker bitmap at scale 1.
            val icon:View = inflater.inflate(R.layout.bus_icon, mapView, false)
            val title: TextView = icon.findViewById(R.id.next_text)
            title.text = buses[i].name
            title.typeface = Typeface.DEFAULT_BOLD
            val time: TextView = icon.findViewById(R.id.time_text)
            time.text = text
            val info:LinearLayout = icon.findViewById(R.id.information_layout)
            (info.background as GradientDrawable).setColor(ContextCompat.getColor(this, R.color.orange_shade_1))
            // Anchor 0.5/0.2 pins the icon near its top centre; zIndex 2 draws bus markers above
            // the default-z stop marker and route.
            if (this::map.isInitialized)
                markers.add(map.addMarker(MarkerOptions()
                        .position(LatLng(buses[i].latitude, buses[i].longitude))
                        .anchor(0.5F, 0.2F)
                        .icon(system.viewToDescriptor(icon, 1F))
                        .title(buses[i].name))?.apply { zIndex = 2F })
        }
        // The next-bus panel is hidden when the payload is empty and shown otherwise.
        if (buses.isEmpty()) {
            findViewById<FrameLayout>(R.id.next_layout).visibility = View.GONE
        }
        else {
            findViewById<FrameLayout>(R.id.next_layout).visibility = View.VISIBLE
        }
        // With one to three buses the map fills its parent; with four or more it is fixed at 250
        // dp (500 px at density 2.0) to leave room for the list. With no buses the map keeps its
        // current layout.
        if (buses.isNotEmpty() && buses.size < 4) {
            val view: MapView = findViewById(R.id.map_view)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            view.layoutParams = params
        }
        else if (buses.isNotEmpty() && buses.size >= 4) {
            val view: MapView = findViewById(R.id.map_view)
            val height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250F, resources.displayMetrics).toInt()
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height)
            view.layoutParams = params
        }
    }

    /**
     * Scroll and zoom gestures are disabled, so the map stays centred on the stop at zoom 16.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        // initialize maps object
        MapsInitializer.initialize(applicationContext)
        map = googleMap
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.raw_map))
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(stop.latitude, stop.longitude), 16.0f))
        map.uiSettings?.isScrollGesturesEnabled = false
        map.uiSettings?.isZoomGesturesEnabled = false
        map.uiSettings?.isMapToolbarEnabled = false
        // The file must hold a map keyed by line id with a list of Circuit points for this line; a
        // missing entry turns the cast into an exception.
        val positions:Map<*, *> = system.readFromFile(this, "circuits.txt") as HashMap<*, *>
        val circuits:ArrayList<Circuit> = positions[line.id] as ArrayList<Circuit>
        // The route is drawn 10 px wide in the line colour, joining the points in list order.
        val route = PolylineOptions().width(10F)
        route.color(Color.parseColor(line.color))
        for (circuit in circuits)
            route.add(LatLng(circuit.latitude, circuit.longitude))
        map.addPolyline(route)
        val container: MapView = findViewById(R.id.map_view)
        val icon : View = inflater.inflate(R.layout.stop_icon, container, false)
        val text: TextView = icon.findViewById(R.id.stop_text)
        text.text = String.format(Locale.getDefault(), "%02d", stop.sequence)
        // SRC_IN replaces the background's colour with the line colour while keeping the shape's
        // transparency.
        icon.background.setColorFilter(Color.parseColor(line.color), PorterDuff.Mode.SRC_IN)
        map.addMarker(MarkerOptions()
                .position(LatLng(stop.latitude, stop.longitude))
                .anchor(0.5F, 0.5F)
                .icon(system.viewToDescriptor(icon, 1.5F)))
        val pin = ContextCompat.getDrawable(this, R.drawable.background_pin) as GradientDrawable
        // The user marker starts at the line's coordinates, hidden, and sits above the route with
        // zIndex 2.
        gps = map.addMarker(MarkerOptions()
                .position(LatLng(line.latitude, line.longitude))
                .anchor(0.5F, 0.5F)
                .icon(BitmapDescriptorFactory.fromBitmap(system.drawableToBitmap(pin))))
        gps.isVisible = false
        gps.zIndex = 2F
        if (this::gps.isInitialized) {
            // If either stored coordinate still holds the no-fix string, nothing is drawn yet;
            // otherwise the last known position is shown at once, without waiting for a new fix.
            if (manager.latitude == getString(R.string.stop_item_information) || manager.longitude == getString(R.string.stop_item_information))
                return
            setLocation()
        }
    }

    /**
     * The snackbar stays until its action dismisses it.
     */
    fun onError() {
        findViewById<FrameLayout>(R.id.next_layout).visibility = View.GONE
        val view = window.decorView.findViewById<View>(android.R.id.content)
        val snack = Snackbar.make(view, getString(R.string.error_item_generic), Snackbar.LENGTH_INDEFINITE)
        snack.setActionTextColor(ContextCompat.getColor(this, R.color.orange_shade_1))
        snack.setAction(getString(R.string.error_item_cancel)) {
            snack.dismiss()
        }
        snack.show()
    }

    /**
     * Stores the fix as strings in manager, where setLocation and onMapReady read it.
     */
    override fun onLocationChanged(location: Location?) {
        manager.latitude = location?.latitude.toString()
        manager.longitude = location?.longitude.toString()
        // the user marker only exists once the map is ready
        if (this::gps.isInitialized) {
            setLocation()
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    override fun onProviderEnabled(provider: String?) {
    }

    override fun onProviderDisabled(provider: String?) {
    }

    /**
     * The permission is checked again directly instead of reading the results array.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        if (requestCode == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0F, this)
            }
        }
    }

    /**
     * Polling starts immediately on every resume.
     */
    override fun onResume() {
        super.onResume()
        if (findViewById<View>(R.id.map_view) != null)
            findViewById<MapView>(R.id.map_view).onResume()
        handler.post(timer)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(timer)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (findViewById<View>(R.id.map_view) != null)
            findViewById<MapView>(R.id.map_view).onDestroy()
        handler.removeCallbacks(timer)
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (findViewById<View>(R.id.map_view) != null)
            findViewById<MapView>(R.id.map_view).onLowMemory()
    }

    /**
     * Plays the custom exit transition and stops polling when the user leaves by the back button.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(R.anim.push_left_semi, R.anim.push_right)
        handler.removeCallbacks(timer)
    }
}
