/*
 * Shows the transit lines in a list, filled first from a cached file and then from web requests
 * made on a timer. When the view is created, setViews loads the lines saved in lines.txt and sets
 * an adapter only if there are any. While the fragment is resumed, the timer runnable asks
 * WebService for the lines and reschedules itself; on pause it is removed. setLines turns a JSON
 * response into Line objects, pushes them into the adapter and overwrites the cache file, so the
 * next view creation starts from the latest data.
 */
package pt.velroza.minibus.fragments

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import org.json.JSONArray
import org.json.JSONObject
import pt.velroza.minibus.R
import pt.velroza.minibus.activities.MainActivity
import pt.velroza.minibus.adapters.LinesAdapter
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.services.SystemService
import pt.velroza.minibus.services.WebService

class ScheduleFragment : Fragment() {
    /**
     * A no-argument Handler posts to the looper of the thread that builds the fragment, so the
     * timer runs there.
     */
    private val handler: Handler = Handler()
    private val system = SystemService()
    private val web = WebService()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.schedule_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setViews()
    }

    private fun setViews() {
        // On an empty file no adapter is set; a later setLines sets one.
        val lines: ArrayList<Line> = system.readFromFile(activity as MainActivity, "lines.txt") as ArrayList<Line>

        if (lines.isNotEmpty()) {
            view!!.findViewById<ListView>(R.id.lines_list).adapter = LinesAdapter(activity as MainActivity, lines)
        }
    }

    fun setLines(objects: JSONObject) {
        val payload: JSONArray = objects.getJSONArray("payload")
        val lines: ArrayList<Line> = ArrayList()

        for (i in 0 until payload.length()) {
            lines.add(Line(payload.getJSONObject(i)))
        }

        // This needs a live view, so it may only be called while the view exists.
        val list = view!!.findViewById<ListView>(R.id.lines_list)
        // Reuses the adapter already on the list; if setViews found no cached lines there is none
        // yet, so one is made here and attached before the update.
        val adapter: LinesAdapter = list.adapter as LinesAdapter? ?: LinesAdapter(activity as MainActivity, lines).also { list.adapter = it }
        adapter.updateLines(lines)

        system.saveToFile(activity as MainActivity, lines, "lines.txt")
    }

    override fun onResume() {
        super.onResume()

        // Posting with no delay makes each resume fetch at once instead of waiting a full minute.
        handler.post(timer)
    }

    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(timer)
    }

    override fun onDestroy() {
        super.onDestroy()

        handler.removeCallbacks(timer)
    }

    // Requests the lines and reschedules itself every minute
    private val timer: Runnable = object : Runnable {
        override fun run() {
            web.getLines(activity as MainActivity)

            handler.postDelayed(this, 60000)
        }
    }
}
