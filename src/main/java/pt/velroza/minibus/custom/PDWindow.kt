/*
 * Supplies Google Maps info windows from one prebuilt view shared by every marker. Markers tagged
 * with a Stop get a panel tinted in the line colour, with their snippet as the description.
 * Untagged markers get an orange panel and no description. infoWindowClicked is not part of
 * InfoWindowAdapter, so the map's click listener has to call it, and it opens DetailsActivity only
 * for stop markers.
 */
package pt.velroza.minibus.custom

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

import pt.velroza.minibus.R
import pt.velroza.minibus.activities.DetailsActivity
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop

class PDWindow(
    private val activity: Activity,
    private val view: View,
    private val line: Line): GoogleMap.InfoWindowAdapter {

    fun infoWindowClicked(marker: Marker) {
        if (marker.tag != null) {
            this.activity.startActivity(Intent(this.activity, DetailsActivity::class.java)
                    .putExtra("line", this.line)
                    .putExtra("stop", marker.tag as Stop))
            this.activity.overridePendingTransition(R.anim.pull_right,
                    R.anim.pull_right_semi)
        }
    }

    /**
     * Never reached, since getInfoWindow always returns a view and the map uses getInfoContents
     * only when that returns null.
     */
    override fun getInfoContents(marker: Marker): View? {
        return null
    }

    override fun getInfoWindow(marker: Marker): View? {
        val titleText = view.findViewById<TextView>(R.id.title_text)
        titleText.text = marker.title

        return if (marker.tag != null) {
            this.stop(this.view,
                    marker)
        } else {
            this.bus(this.view)
        }
    }

    private fun stop(view: View, marker: Marker?): View {
        (view.findViewById<LinearLayout>(R.id.information_layout)
                .background as GradientDrawable)
                .setColor(Color.parseColor(this.line.color))

        // The shared view may still have its description hidden by bus, so it is shown again here.
        view.findViewById<TextView>(R.id.description_text).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.description_text).text = marker?.snippet

        return view
    }

    private fun bus(view: View): View {
        (view.findViewById<LinearLayout>(R.id.information_layout)
                .background as GradientDrawable)
                .setColor(ContextCompat.getColor(this.activity, R.color.orange_shade_1))

        view.findViewById<TextView>(R.id.description_text).visibility = View.GONE

        return view
    }
}
