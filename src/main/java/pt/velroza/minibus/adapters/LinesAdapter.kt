/*
 * Binds a list of bus lines to ListView rows, one Line per row, and reuses inflated rows through a
 * ViewHolder kept in each view's tag. The backing list is untyped, and getItem and getItemId cast
 * each element to Line, so the list must hold only Line objects. updateLines swaps in a new list
 * and tells the ListView to redraw. Tapping a row opens StopsActivity with that Line as the "line"
 * extra and a slide-in animation, which StopsActivity reverses on back.
 */
package pt.velroza.minibus.adapters

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.TextView
import pt.velroza.minibus.R
import pt.velroza.minibus.activities.StopsActivity
import pt.velroza.minibus.models.Line

class LinesAdapter(private val activity: Activity, private var lines: ArrayList<*>) : BaseAdapter() {
    private val inflater: LayoutInflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


    /**
     * Stores the given list reference itself; notifyDataSetChanged then makes the ListView call
     * getCount and getView again.
     */
    fun updateLines(lines: ArrayList<*>) {
        this.lines = lines

        notifyDataSetChanged()
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder

        // A null convertView means no recycled row is available, so the row is inflated and its
        // child views are looked up once; a recycled row reuses the holder from its tag.
        if (convertView == null) {
            view = inflater.inflate(R.layout.line_item, parent, false)

            viewHolder = ViewHolder()

            viewHolder.lineLayout = view.findViewById(R.id.line_layout)

            viewHolder.titleText = view.findViewById(R.id.title_text)

            viewHolder.notificationsLayout = view.findViewById(R.id.notifications_layout)

            viewHolder.descriptionText = view.findViewById(R.id.description_text)

            viewHolder.logoLayout = view.findViewById(R.id.logo_layout)

            viewHolder.titleLogoText = view.findViewById(R.id.title_logo_text)
            viewHolder.descriptionLogoText = view.findViewById(R.id.description_logo_text)

            viewHolder.busesText = view.findViewById(R.id.buses_text)
            viewHolder.stopsText = view.findViewById(R.id.stops_text)
            viewHolder.scheduleText = view.findViewById(R.id.schedule_text)

            viewHolder.separatorView = view.findViewById(R.id.separator_view)

            view.tag = viewHolder
        } else {
            view = convertView

            viewHolder = convertView.tag as ViewHolder
        }

        // Fills the logo's GradientDrawable background with the line colour and keeps the shape
        // defined in the layout.
        getItem(position)?.let { line ->
            (viewHolder.logoLayout?.background as GradientDrawable).setColor(Color.parseColor(line.color))

            viewHolder.titleText?.text = line.name
            viewHolder.titleText?.setBackgroundColor(Color.parseColor(line.color))
            viewHolder.descriptionText?.text = line.detail

            // The line name is shown split in two parts on the logo
            val lineName = line.name.split(Regex(" ")).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Splitting on single spaces turns "Linha A" into "Linha" on the title logo and "A" on
            // the description logo, so the name needs at least one space for lineName[1] to exist;
            // trailing empty tokens are dropped.
            viewHolder.titleLogoText?.text = lineName[0]
            viewHolder.descriptionLogoText?.text = lineName[1]

            // The counts are passed as strings, so the format patterns in these resources need a
            // placeholder that accepts a string, such as %s.
            viewHolder.busesText?.text =
                String.format(activity.getString(R.string.line_item_buses), line.buses.toString())

            viewHolder.stopsText?.text =
                String.format(activity.getString(R.string.line_item_stops), line.stops.toString())

            // An exception while reading the schedule is printed, and the rest of the row is still
            // bound.
            try {
                viewHolder.scheduleText?.text = line.schedule
            } catch (exception: Exception) {
                exception.printStackTrace()
            }

            // Rows are recycled, so the notifications of the previously bound line are cleared
            // before this line's are added.
            viewHolder.notificationsLayout?.removeAllViews()

            // Each notification gets its own inflated view. Any status other than "INFO" is styled
            // as a warning with red shades and a leading warning icon, and "INFO" keeps the
            // layout's default style.
            for (i in 0..line.notifications.size - 1) {
                val notification = inflater.inflate(R.layout.notification_item, parent, false)
                notification.findViewById<TextView>(R.id.notification_text).text =
                    line.notifications[i].message

                if (line.notifications[i].status != "INFO") {
                    notification.findViewById<TextView>(R.id.notification_text).setBackgroundColor(ContextCompat.getColor(
                        activity,
                        R.color.red_shade_2
                    ))
                    notification.findViewById<TextView>(R.id.notification_text).setTextColor(ContextCompat.getColor(
                        activity,
                        R.color.red_shade_1
                    ))
                    notification.findViewById<TextView>(R.id.notification_text).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_warning, 0, 0, 0)
                }

                viewHolder.notificationsLayout?.addView(notification)
            }

            // The separator colour is set again on every bind, like every other view in the row.
            viewHolder.separatorView?.setBackgroundColor(ContextCompat.getColor(activity, R.color.grey_shade_3))

            // The listener is replaced on every bind, so a recycled row always opens the line it
            // currently shows.
            viewHolder.lineLayout?.setOnClickListener {
                activity.startActivity(Intent(activity, StopsActivity::class.java).putExtra("line", line))
                activity.overridePendingTransition(R.anim.pull_right, R.anim.pull_right_semi)
            }
        }

        return view
    }


    override fun getCount(): Int {
        return lines.size
    }


    /**
     * Casts the untyped element to Line, and an element of another type throws ClassCastException.
     */
    override fun getItem(position: Int): Line? {
        return lines[position] as Line
    }


    /**
     * Uses the line's own id as the row id rather than its position.
     */
    override fun getItemId(position: Int): Long {
        return (lines[position] as Line).id.toLong()
    }

    /**
     * Caches a row's child views so that recycled rows skip findViewById; every field is set once,
     * when the row is inflated.
     */
    private class ViewHolder {
        var titleText: TextView? = null
        var descriptionText: TextView? = null
        var notificationsLayout: LinearLayout? = null
        var lineLayout: LinearLayout? = null
        var logoLayout: LinearLayout? = null
        var titleLogoText: TextView? = null
        var descriptionLogoText: TextView? = null
        var busesText: TextView? = null
        var stopsText: TextView? = null
        var scheduleText: TextView? = null
        var separatorView: View? = null
    }
}
