/*
 * Shows a map of bus lines. It draws the selected line's route polyline, numbered stop markers and
 * a hidden position pin, then lays bus markers over them from a runnable that repeats every 5
 * seconds. setViews loads the lines from a cached file and starts the MapView. onMapReady builds
 * the floating line menu, draws the circuit and asks WebService for the status. The public
 * setBuses, setStatus and setLocation apply JSON replies and GPS fixes, and GPS fixes are stored
 * as strings in PDManager. map, line and manager are lateinit, so they must be set before
 * setCircuit, the timer or setLocation use them.
 */
package pt.velroza.minibus.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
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

import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

import org.json.JSONObject

import pt.velroza.minibus.R
import pt.velroza.minibus.activities.LoadingActivity
import pt.velroza.minibus.activities.MainActivity
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.custom.PDWindow
import pt.velroza.minibus.models.Bus
import pt.velroza.minibus.models.Circuit
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop
import pt.velroza.minibus.services.SystemService
import pt.velroza.minibus.services.WebService

/**
 * Registers itself as both the map-ready callback and the GPS listener, so those events arrive at
 * the overrides below.
 */
class MapFragment : Fragment(), OnMapReadyCallback, LocationListener {

    /**
     * Built again by each setCircuit call and hidden until setLocation has a fix; other code
     * checks isInitialized because a fix can arrive before the map is ready.
     */
    private lateinit var gps: Marker
    /**
     * Holds the last coordinates as strings and the status timestamp; setLocation treats a value
     * equal to the stop_item_information string as not yet known.
     */
    private lateinit var manager: PDManager

    private lateinit var map: GoogleMap
    private lateinit var line: Line
    /**
     * Filled from lines.txt; setMenu reverses this list in place, so the indices used after that
     * follow the reversed order.
     */
    private lateinit var lines: ArrayList<*>
    /**
     * Lazy, so it is only resolved once the fragment has an activity.
     */
    private val inflater: LayoutInflater by lazy {
        activity?.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    /**
     * Holds only the bus markers, so setBuses can remove them without touching the stop markers.
     */
    private val markers = ArrayList<Marker>()
    /**
     * Runs the timer on the looper of the thread that created the fragment.
     */
    private val handler = Handler()
    private val system = SystemService()
    private val web = WebService()
    // Requests the buses of the current line every 5 seconds
    private val timer = object: Runnable {
        override fun run() {
            // Reads line.id at each run, so after a line switch the next request is for the new
            // line.
            web.getBuses(activity as MainActivity, line.id)
            // The runnable reschedules itself, so it keeps running every 5000 ms until
            // removeCallbacks is called in onPause, onDestroyView or on a line switch.
            handler.postDelayed(this, 5000)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.map_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
    }

    private fun setViews() {
        val activity = activity as MainActivity
        if (ContextCompat.checkSelfPermission(activity.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked by the fragment, so that the answer reaches its onRequestPermissionsResult.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                0)
        } else {
            val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // A minimum time of 0 and a minimum distance of 0 mean every GPS fix is delivered to
            // onLocationChanged.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
        }
        manager = PDManager(activity.applicationContext)
        // The first entry becomes the default line; an empty file list would throw here.
        lines = system.readFromFile(activity, "lines.txt") as ArrayList<*>
        line = lines[0] as Line
        // The MapView gets onCreate before getMapAsync; its lifecycle is then forwarded in
        // onResume, onPause, onDestroyView and onLowMemory.
        view!!.findViewById<MapView>(R.id.map_view).onCreate(arguments)
        view!!.findViewById<MapView>(R.id.map_view).getMapAsync(this)
    }

    private fun setMenu() {
        // In-place reversal: lines A, B, C become C, B, A, and the buttons are added in that
        // order.
        lines.reverse()
        for (i in 0..(lines.size - 1)) {
            val button = FloatingActionButton(activity)
            button.buttonSize = FloatingActionButton.SIZE_NORMAL
            button.colorNormal = Color.parseColor((lines[i] as Line).color)
            button.colorPressed = Color.parseColor((lines[i] as Line).color)
            button.setColorRipple(ContextCompat.getColor(activity as MainActivity, R.color.white))
            button.setOnClickListener {
                // Picking the current line only closes the menu. A different line redraws the map
                // with animation, then the timer is removed and onResume posts it again, so buses
                // for the new line are requested at once and not after the old delay.
                if (line != lines[i] as Line) {
                    line = lines[i] as Line
                    setCircuit(true)
                    handler.removeCallbacks(timer)
                    onResume()
                } else {
                    closeMenu()
                }
            }
            @SuppressLint("InflateParams")
            val view = inflater.inflate(R.layout.line_icon, this.view!!.findViewById(R.id.menu_fab), false)
            // The button image is the line_icon layout rendered to a bitmap for this line.
            button.setImageBitmap(system.viewToBitmap(view, lines[i] as Line))
            this.view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).addMenuButton(button)
        }
        // Toggles the menu; openMenu and closeMenu also swap the icon and the button color.
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).setOnMenuButtonClickListener {
            val menu = view!!.findViewById<FloatingActionMenu>(R.id.menu_fab)
            if (menu.isOpened) {
                closeMenu()
            } else {
                openMenu()
            }
        }
    }

    private fun setCircuit(animate: Boolean) {
        // Removes every marker and polyline, including bus markers and the old gps pin, before the
        // line is redrawn.
        map.clear()
        // circuits.txt maps a line id to its list of Circuit points; the list order becomes the
        // polyline order.
        val circuits = (system.readFromFile(activity as MainActivity, "circuits.txt") as HashMap<*, *>)[line.id]
        val path = PolylineOptions().width(10F).color(Color.parseColor(line.color))
        for (i in 0..(circuits as ArrayList<*>).size - 1) {
            val latitude = (circuits[i] as Circuit).latitude
            val longitude = (circuits[i] as Circuit).longitude
            path.add(LatLng(latitude, longitude))
        }
        // Animated only on a menu switch; the first draw from onMapReady jumps straight to the
        // line's center and zoom.
        if (animate) {
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(line.latitude, line.longitude), line.zoom.toFloat()))
        } else {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom((LatLng(line.latitude, line.longitude)), line.zoom.toFloat()))
        }
        @SuppressLint("InflateParams")
        val view = inflater.inflate(R.layout.information_item, this.view!!.findViewById(R.id.map_view), false)
        val window = PDWindow(activity as MainActivity, view, line)
        map.setOnInfoWindowClickListener { marker: Marker ->
            window.infoWindowClicked(marker)
        }
        map.setInfoWindowAdapter(window)
        map.addPolyline(path)
        val stops = (system.readFromFile(activity as MainActivity, "stops.txt") as HashMap<*, *>)[line.id]
        for (i in 0..(stops as ArrayList<*>).size - 1) {
            @SuppressLint("InflateParams")
            val icon = inflater.inflate(R.layout.stop_icon, this.view!!.findViewById(R.id.map_view), false)
            // The stop icon shows the sequence as two digits, so 7 becomes "07".
            icon.findViewById<TextView>(R.id.stop_text).text = String.format(Locale.getDefault(), "%02d", (stops[i] as Stop).sequence)
            icon.background.setColorFilter(Color.parseColor(line.color), PorterDuff.Mode.SRC_IN)
            map.addMarker(MarkerOptions()
                .position(LatLng((stops[i] as Stop).latitude, (stops[i] as Stop).longitude))
                .anchor(0.5F, 0.5F)
                .icon(system.viewToDescriptor(icon, 1.5F))
                .title((stops[i] as Stop).name)
                .snippet(String.format(getString(R.string.information_item_description), line.name, (stops[i] as Stop).sequence)))
                .apply {
                    // The Stop travels on the marker as its tag; zIndex 1 keeps stops below the
                    // pin and the buses at 2.
                    tag = stops[i] as Stop
                }.zIndex = 1F
        }
        val icon = ContextCompat.getDrawable(activity as MainActivity, R.drawable.background_pin) as GradientDrawable
        // The pin starts at the line's center and stays hidden until setLocation shows it.
        gps = map.addMarker(MarkerOptions()
            .position(LatLng(line.latitude, line.longitude))
            .anchor(0.5F, 0.5F)
            .icon(BitmapDescriptorFactory.fromBitmap(system.drawableToBitmap(icon))))
        gps.isVisible = false
        gps.zIndex = 2F
        // Closes the menu after a line switch from it.
        if (this.view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).isOpened) {
            closeMenu()
        }
    }

    fun setLocation(animate: Boolean) {
        // Acts only while attached, after setCircuit has made the pin, and when both coordinates
        // are known.
        if (isAdded && this::gps.isInitialized && manager.latitude != getString(R.string.stop_item_information) && manager.longitude != getString(R.string.stop_item_information)) {
            if (animate) {
                // A fix asked for with animation zooms to level 15 on the user's position.
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    LatLng(
                        (manager.latitude).toDouble(),
                        (manager.longitude).toDouble()),
                    15F))
            }
            if (!gps.isVisible) {
                gps.isVisible = true
            }
            // Once the pin is visible, onLocationChanged calls this with no animation, so the pin
            // follows the fixes without moving the camera.
            gps.position = LatLng((manager.latitude).toDouble(), (manager.longitude).toDouble())
        }
    }

    fun setBuses(objects: JSONObject) {
        // Old bus markers are removed first, so each reply replaces the set of buses and does not
        // add to it.
        if (markers.isNotEmpty()) {
            for (i in 0..markers.size - 1) {
                markers[i].remove()
            }
            markers.clear()
        }
        // Each entry of the payload array becomes one Bus.
        val items = objects.getJSONArray("payload")
        val buses = ArrayList<Bus>()
        for (i in 0..items.length() - 1) {
            buses.add(Bus(items.getJSONObject(i)))
        }
        // Parsing runs even when detached, but markers are only added while the fragment is
        // attached.
        if (isAdded) {
            for (i in 0..buses.size - 1) {
                @SuppressLint("InflateParams")
                val icon = inflater.inflate(R.layout.bus_icon, view!!.findViewById(R.id.map_view), false)
                // A positive estimate is shown in the bus_item_about text; zero or less shows the
                // bus_item_minibus text.
                if (buses[i].estimate > 0) {
                    icon.findViewById<TextView>(R.id.time_text).text = String.format(getString(R.string.bus_item_about), buses[i].estimate)
                } else {
                    icon.findViewById<TextView>(R.id.time_text).text = getString(R.string.bus_item_minibus)
                }
                // The next stop number is padded to two digits, as for the stop markers.
                icon.findViewById<TextView>(R.id.next_text).text = String.format(getString(R.string.bus_item_next), String.format(Locale.getDefault(), "%02d", buses[i].next))
                (icon.findViewById<LinearLayout>(R.id.information_layout).background as GradientDrawable).setColor(ContextCompat.getColor(activity as MainActivity, R.color.orange_shade_1))
                // The anchor at 0.2 of the height puts the marker position near the top of the bus
                // icon.
                val marker = map.addMarker(MarkerOptions()
                    .position(LatLng(buses[i].latitude, buses[i].longitude))
                    .anchor(0.5F, 0.2F)
                    .icon(system.viewToDescriptor(icon, 1F))
                    .title(buses[i].name))
                marker.zIndex = 2F
                markers.add(marker)
            }
        }
    }

    private fun closeMenu() {
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).close(true)
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).menuIconView.setImageResource(R.drawable.menu_bus)
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).menuButtonColorNormal = ContextCompat.getColor(activity as MainActivity, R.color.orange_shade_1)
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).menuButtonColorPressed = ContextCompat.getColor(activity as MainActivity, R.color.orange_shade_1)
    }

    private fun openMenu() {
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).open(true)
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).menuIconView.setImageResource(R.drawable.icon_plus)
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).menuButtonColorNormal = ContextCompat.getColor(activity as MainActivity, R.color.grey_shade_3)
        view!!.findViewById<FloatingActionMenu>(R.id.menu_fab).menuButtonColorPressed = ContextCompat.getColor(activity as MainActivity, R.color.grey_shade_3)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // Initializes the Maps SDK before the style and markers are set.
        MapsInitializer.initialize(activity?.applicationContext)
        map = googleMap
        map.setMapStyle(MapStyleOptions.loadRawResourceStyle(activity, R.raw.raw_map))
        map.uiSettings.isMapToolbarEnabled = false
        // The menu and circuit need the map, so they are built here and not in setViews.
        setMenu()
        setCircuit(animate = false)
        // The status reply goes to setStatus and decides whether the cached files must be
        // reloaded.
        web.getStatus(activity as MainActivity)
    }

    override fun onLocationChanged(location: Location?) {
        // Coordinates are stored as strings; with a null location both fields become the text
        // "null".
        manager.latitude = location?.latitude.toString()
        manager.longitude = location?.longitude.toString()
        // A fix can come before onMapReady made the pin, and the pin only moves once setLocation
        // has shown it.
        if (this::gps.isInitialized) {
            if (gps.isVisible) {
                setLocation(false)
            }
        }
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {

    }

    override fun onProviderEnabled(provider: String?) {

    }

    override fun onProviderDisabled(provider: String?) {

    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Code 0 matches the request in setViews; the permission is checked again and grantResults
        // is not read.
        if (requestCode == 0) {
            if (ContextCompat.checkSelfPermission(activity as MainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                val locationManager = activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                // Starts the same GPS updates as setViews does when the permission was already
                // granted.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, this)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Forwards the resume to the MapView.
        if (view!!.findViewById<MapView>(R.id.map_view) != null) {
            view!!.findViewById<MapView>(R.id.map_view).onResume()
        }
        // Posts at once, and the runnable then reposts itself every 5000 ms.
        handler.post(timer)
    }

    override fun onPause() {
        super.onPause()
        if (view!!.findViewById<MapView>(R.id.map_view) != null) {
            view!!.findViewById<MapView>(R.id.map_view).onPause()
        }
        // Stops polling while the fragment is paused.
        handler.removeCallbacks(timer)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The fragment's view is still there, and is gone by onDestroy
        val mapView = view?.findViewById<MapView>(R.id.map_view)
        if (mapView != null) {
            mapView.onDestroy()
        }
        // Stops the polling and the GPS updates together with the view.
        handler.removeCallbacks(timer)
        (activity?.getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        // Forwards the low memory signal to the MapView.
        if (view!!.findViewById<MapView>(R.id.map_view) != null) {
            view!!.findViewById<MapView>(R.id.map_view).onLowMemory()
        }
    }

    /**
     * The payload's first entry carries last_updated, and this is compared with the timestamp kept
     * by manager.
     */
    fun setStatus(objects: JSONObject) {
        val status = objects.getJSONArray("payload")
        // Nothing happens if the reply arrives before setViews has created manager.
        if (this::manager.isInitialized) {
            val update = status.getJSONObject(0).getLong("last_updated")
            // Newer data on the server: drop the cached files and reload them
            if (update > manager.status) {
                File(activity?.filesDir, "lines.txt").delete()
                File(activity?.filesDir, "stops.txt").delete()
                File(activity?.filesDir, "circuits.txt").delete()
                // The animation pair plays the transition into the loading screen.
                activity?.startActivity(Intent(activity, LoadingActivity::class.java))
                activity?.overridePendingTransition(R.anim.push_left, R.anim.pull_right_semi)
            }
        }
    }

}
