/*
 * Fetches transit data as JSON from a web API through Volley and hands each reply to the screen
 * that asked for it. Each public method builds a GET URL from two string resources plus an
 * endpoint name and an optional line or stop id, sets the same retry policy, and adds the request
 * to one lazily created queue shared through the companion object. Replies and errors are routed
 * by the caller's activity type. The loading screen gets direct callbacks, while the main screen's
 * replies go to the map or schedule fragment held by its tab adapter. Each method works only when
 * called from the activity types it casts to.
 */
package pt.velroza.minibus.services

import android.app.Activity
import android.support.v4.view.ViewPager
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject
import pt.velroza.minibus.R
import pt.velroza.minibus.activities.DetailsActivity
import pt.velroza.minibus.activities.LoadingActivity
import pt.velroza.minibus.activities.MainActivity
import pt.velroza.minibus.adapters.TabsAdapter
import pt.velroza.minibus.fragments.MapFragment
import pt.velroza.minibus.fragments.ScheduleFragment

class WebService {
    companion object {
        /**
         * This lives in the companion, so every WebService instance shares one queue. It stays
         * null until the first request is made.
         */
        private var queue: RequestQueue? = null
    }

    /**
     * The queue is built on first use from the application context rather than the activity, so
     * the shared queue does not keep the first calling activity alive.
     */
    private fun queue(activity: Activity): RequestQueue =
            queue ?: Volley.newRequestQueue(activity.applicationContext).also { queue = it }

    fun getStatus(activity: Activity) {
        // The URL is the host resource, then the route resource, then the endpoint name, as in
        // host + route + "status". Volley delivers the reply listener on the main thread, so it
        // can touch views.
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, activity.getString(R.string.web_host_url) + activity.getString(
                R.string.web_route_url) + "status",
                null, Response.Listener<JSONObject> { response ->
            if (activity is LoadingActivity) {
                activity.gotStatus(response)
            } else {
                // For any caller other than LoadingActivity, the reply goes to tab 0 of the view
                // pager, which this code casts to MapFragment.
                val viewPager = activity.findViewById<ViewPager>(R.id.view_pager)
                val adapter = viewPager?.adapter as TabsAdapter
                val mapFragment = adapter.getItem(0) as MapFragment
                mapFragment.setStatus(response)
            }
        }, Response.ErrorListener {
            // Failures go to the loading screen's own handler. Any other caller is cast to
            // MainActivity, so this method must only be called from those two activity types.
            if (activity is LoadingActivity) {
                activity.onError()
            } else {
                (activity as MainActivity).onError(activity.getString(R.string.error_item_generic), activity.getString(R.string.error_item_cancel))
            }
        })

        // This allows one retry, and the backoff multiplier of 1 keeps the timeout unchanged for
        // that retry. Every method here sets the same policy.
        jsObjRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        // Every call adds to the one request queue, whose threads serve the whole app.
        queue(activity).add(jsObjRequest)
    }

    fun getLines(activity: Activity) {
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, activity.getString(R.string.web_host_url) + activity.getString(
                R.string.web_route_url) + "lines",
                null, Response.Listener<JSONObject> { response ->
            if (activity is LoadingActivity) {
                activity.gotLines(response)
            } else {
                val viewPager = (activity as MainActivity).findViewById<ViewPager>(R.id.view_pager)
                val adapter = viewPager.adapter as TabsAdapter
                // Tab 1 is cast to ScheduleFragment, so line data refreshes the schedule when the
                // app is past the loading screen.
                val scheduleFragment = adapter.getItem(1) as ScheduleFragment
                scheduleFragment.setLines(response)
            }
        }, Response.ErrorListener {
            if (activity is LoadingActivity) {
                activity.onError()
            } else {
                (activity as MainActivity).onError(activity.getString(R.string.error_item_generic), activity.getString(R.string.error_item_cancel))
            }
        })

        jsObjRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        queue(activity).add(jsObjRequest)
    }

    fun getStop(activity: Activity, line: Int) {
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, activity.getString(R.string.web_host_url) + activity.getString(
                R.string.web_route_url) + "stops?line_id=" + line,
                null, Response.Listener<JSONObject> { response ->
            (activity as LoadingActivity).gotStop(response, line)
        }, Response.ErrorListener {
            (activity as LoadingActivity).onError()
        })

        jsObjRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        queue(activity).add(jsObjRequest)
    }

    fun getCircuit(activity: Activity, line: Int) {
        // This works like getStop, but asks for the line's circuit and passes the same line id
        // back through gotCircuit.
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, activity.getString(R.string.web_host_url) + activity.getString(
                R.string.web_route_url) + "circuit?line_id=" + line,
                null, Response.Listener<JSONObject> { response ->
            (activity as LoadingActivity).gotCircuit(response, line)
        }, Response.ErrorListener {
            (activity as LoadingActivity).onError()
        })

        jsObjRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        queue(activity).add(jsObjRequest)
    }

    fun getBuses(activity: Activity, line: Int) {
        // Only MainActivity may call this, and bus positions for the line go to the map tab.
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, activity.getString(R.string.web_host_url) + activity.getString(
                R.string.web_route_url) + "buses?line_id=" + line,
                null, Response.Listener<JSONObject> { response ->
            val viewPager = (activity as MainActivity).findViewById<ViewPager>(R.id.view_pager)
            val adapter = viewPager.adapter as TabsAdapter
            val mapFragment = adapter.getItem(0) as MapFragment
            mapFragment.setBuses(response)
        }, Response.ErrorListener {
            (activity as MainActivity).onError(activity.getString(R.string.error_item_generic), activity.getString(R.string.error_item_cancel))
        })

        jsObjRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        queue(activity).add(jsObjRequest)
    }

    fun getStopBuses(activity: Activity, stop: Int?) {
        // This asks for buses by stop instead of by line. Both the reply and the error go to
        // DetailsActivity, the only caller type this method accepts.
        val jsObjRequest = JsonObjectRequest(Request.Method.GET, activity.getString(R.string.web_host_url) + activity.getString(
                R.string.web_route_url) + "buses?stop_id=" + stop,
                null, Response.Listener<JSONObject> { response ->
            (activity as DetailsActivity).setBuses(response)
        }, Response.ErrorListener {
            (activity as DetailsActivity).onError()
        })

        jsObjRequest.retryPolicy = DefaultRetryPolicy(0, 1, 1f)

        queue(activity).add(jsObjRequest)
    }
}
