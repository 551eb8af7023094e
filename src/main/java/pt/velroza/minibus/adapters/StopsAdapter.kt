/*
 * Feeds an AdapterView with the stops of one line. Each row shows the stop's sequence number and
 * name, the distance from the position saved in PDManager, and top and bottom connector bars
 * tinted in the line colour so the rows read as one route. Rows are recycled through a ViewHolder
 * kept in the view tag, and tapping a row opens DetailsActivity for that line and stop.
 */
package pt.velroza.minibus.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.location.Location
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView

import java.util.ArrayList
import java.util.Locale

import pt.velroza.minibus.R
import pt.velroza.minibus.activities.DetailsActivity
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop

/**
 * The stops list is untyped, and its elements are cast to Stop on every read, so it must hold only
 * Stop instances.
 */
class StopsAdapter(private var activity: Activity,
                   private var manager: PDManager,
                   private val line: Line,
                   private val stops: ArrayList<*>) : BaseAdapter() {

    private var inflater: LayoutInflater = this.activity
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        // A null convertView means no row can be reused, so one is inflated and its child views
        // are looked up once and cached in the tag. Reused rows take the cached holder and skip
        // findViewById.
        if (convertView == null) {
            view = this.inflater.inflate(R.layout.stop_item, parent, false)

            viewHolder = ViewHolder()

            viewHolder.stopLayout = view.findViewById(R.id.stop_layout)
            viewHolder.topConnector = view.findViewById(R.id.top_connector)
            viewHolder.bottomConnector = view.findViewById(R.id.bottom_connector)
            viewHolder.stopText = view.findViewById(R.id.stop_text)
            viewHolder.nameText = view.findViewById(R.id.name_text)
            viewHolder.locationText = view.findViewById(R.id.location_text)

            view.tag = viewHolder
        } else {
            view = convertView

            viewHolder = view.tag as ViewHolder
        }

        val stop: Stop? = getItem(position)

        if (stop != null) {
            if (viewHolder.stopText != null) {
                viewHolder.stopText?.text = stop.sequence.toString()
            }

            if (viewHolder.nameText != null) {
                viewHolder.nameText?.text = stop.name
            }

            // Distance is shown only when both saved coordinates differ from the
            // stop_item_information string, which PDManager returns when no coordinate has been
            // stored.
            if (this.manager.latitude != this.activity.getString(R.string.stop_item_information)
                    && this.manager.longitude != this.activity.getString(R.string.stop_item_information)) {
                setDistance(viewHolder.locationText, stop)
            }

            // The first row hides its top connector and the last row hides its bottom one, so the
            // route starts and ends at the outer stops; with a single stop both are hidden. Every
            // other edge is made visible again because a reused row may still be hidden from its
            // earlier position.
            if (position != 0) {
                setConnector(viewHolder.topConnector)
            } else {
                if (viewHolder.topConnector != null) {
                    viewHolder.topConnector?.visibility = View.INVISIBLE
                }
            }

            if (position != this.stops.size - 1) {
                setConnector(viewHolder.bottomConnector)
            } else {
                if (viewHolder.bottomConnector != null) {
                    viewHolder.bottomConnector?.visibility = View.INVISIBLE
                }
            }

            val background = viewHolder.stopText?.background
                    as GradientDrawable
            background.setColor(Color.parseColor(this.line.color))

            if (viewHolder.stopLayout != null) {
                // The listener is replaced on each bind, so a reused row opens the stop it now
                // shows, with the line and stop passed as extras.
                viewHolder.stopLayout?.setOnClickListener {
                    this.activity.startActivity(Intent(this.activity, DetailsActivity::class.java)
                            .putExtra("line", this.line)
                            .putExtra("stop", stop))
                    this.activity.overridePendingTransition(R.anim.pull_right, R.anim.pull_right_semi)
                }
            }
        }

        return view
    }

    override fun getCount(): Int {
        return this.stops.size
    }

    override fun getItem(position: Int): Stop? {
        return this.stops[position] as Stop
    }

    /**
     * Row ids come from the stop's own id rather than from its position.
     */
    override fun getItemId(position: Int): Long {
        return (this.stops[position] as Stop).id.toLong()
    }

    /**
     * Shows the distance in metres from Location.distanceBetween as text. Above 1000 it uses
     * kilometres with one decimal in the default locale, so 1534.7 gives 1.5 km; otherwise it
     * shows truncated whole metres, so 850.6 gives 850 m and exactly 1000 gives 1000 m.
     */
    private fun setDistance(location: TextView?, stop: Stop) {
        val distance = FloatArray(1)
        Location.distanceBetween(stop.latitude,
                stop.longitude,
                this.manager.latitude.toDouble(),
                this.manager.longitude.toDouble(),
                distance)

        if (distance[0] > 1000) {
            if (location != null) {
                location.text = String.format(this.activity.getString(R.string.stop_item_location),
                        String.format(Locale.getDefault(), "%.1f", (distance[0] / 1000)) + " km")
            }
        } else {
            if (location != null) {
                location.text = String.format(
                        this.activity.getString(R.string.stop_item_location),
                        distance[0].toInt().toString() + " m")
            }
        }
    }

    /**
     * Tints a connector's ColorDrawable background with the line colour, then makes the connector
     * visible.
     */
    private fun setConnector(view: View?) {
        val background = view?.background
                as ColorDrawable
        background.color = Color.parseColor(this.line.color)
        view?.visibility = View.VISIBLE
    }

    /**
     * Caches one row's child views so that scrolling does not repeat findViewById.
     */
    private class ViewHolder {
        internal var stopLayout: LinearLayout? = null
        internal var topConnector: View? = null
        internal var bottomConnector: View? = null
        internal var stopText: TextView? = null
        internal var nameText: TextView? = null
        internal var locationText: TextView? = null
    }
}
