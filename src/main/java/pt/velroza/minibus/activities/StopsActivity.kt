/*
 * Lists the stops of one bus line, received as the parcelable "line" extra, and tints the status
 * bar and title bar with that line's colour. The stops come from a map read from the cached file
 * "stops.txt" through SystemService and keyed by line id. The list adapter is set only when that
 * line has stops. Going back reverses the slide animation LinesAdapter uses to open this screen.
 */
package pt.velroza.minibus.activities

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import pt.velroza.minibus.R
import pt.velroza.minibus.adapters.StopsAdapter
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.services.SystemService

class StopsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.stop_activity)

        setViews()
    }


    private fun setViews() {
        // Expects the Line that LinesAdapter puts under "line" when a row is tapped.
        val line: Line = intent.getParcelableExtra("line")

        // Colouring the status bar needs API 21, so older devices keep the default status bar and
        // only the title views are tinted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Color.parseColor(line.color)
        }

        // line.color must be a string Color.parseColor accepts, such as "#RRGGBB".
        findViewById<RelativeLayout>(R.id.title_layout).setBackgroundColor(Color.parseColor(line.color))
        findViewById<TextView>(R.id.title_text).setBackgroundColor(Color.parseColor(line.color))
        findViewById<TextView>(R.id.title_text).text = line.name

        // Stops are stored per line id in a cached map; a line it lacks has no stops
        val stops = (SystemService().readFromFile(this, "stops.txt") as HashMap<*, *>)[line.id] as ArrayList<*>? ?: ArrayList<Any>()

        // With an empty stop list the ListView gets no adapter and stays blank.
        if (stops.isNotEmpty()) {
            findViewById<ListView?>(R.id.stops_list)?.adapter = StopsAdapter(this, PDManager(this), line, stops)
        }

        findViewById<ImageView>(R.id.back_image).setOnClickListener { onBackPressed() }
    }


    override fun onBackPressed() {
        super.onBackPressed()

        overridePendingTransition(R.anim.push_left_semi, R.anim.push_right)
    }
}
