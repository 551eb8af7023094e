/*
 * Decides at startup whether saved transit data can be used or must be downloaded, then hands off
 * to MainActivity. A chain of checks reads lines.txt, stops.txt and circuits.txt through
 * SystemService and requires every saved line id to have entries in both maps. Any failed check
 * calls web.getStatus to start downloading. The got methods fill the lines list and the stops and
 * circuits maps in stages, each stage starting only once the previous one has an entry for every
 * line. onSave writes all three files and reruns the checks, so MainActivity starts only after a
 * full validation.
 */
package pt.velroza.minibus.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v4.content.ContextCompat
import android.view.View
import com.crashlytics.android.Crashlytics
import io.fabric.sdk.android.Fabric
import org.json.JSONObject
import pt.velroza.minibus.R
import pt.velroza.minibus.custom.PDManager
import pt.velroza.minibus.models.Circuit
import pt.velroza.minibus.models.Line
import pt.velroza.minibus.models.Stop
import pt.velroza.minibus.services.SystemService
import pt.velroza.minibus.services.WebService
import java.io.File
import java.util.ArrayList
import java.util.HashMap

class LoadingActivity : Activity() {

    /* Access arrays. */
    private val lines = ArrayList<Line>()
    /**
     * Keyed by line id; it is filled by gotStop and written to stops.txt by onSave.
     */
    private val stops = HashMap<Int,ArrayList<Stop>>()
    /**
     * Keyed by line id like stops, so its size reaching lines.size means every line's circuits are
     * stored.
     */
    private val circuits = HashMap<Int,ArrayList<Circuit>>()

    /* Access services. */
    private val system = SystemService()
    private val web = WebService()

    /* Activity event methods. */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.loading_activity)

        /* Initializes the Fabric. */
        Fabric.with(this,Crashlytics())

        /* Checks if the lines are already saved. */
        checkLines()
    }

    /* Loading activity methods. */

    /**
     * Checks if the lines are already saved. */
    private fun checkLines() {

        // An empty saved list counts as missing, so a file holding zero lines also triggers a
        // download; the file is read a second time to pass the list on.
        if(File(filesDir,"lines.txt").exists()&&((system.readFromFile(this,"lines.txt")
                        as ArrayList<Line>).size>0))

            /* Checks if the stops are already saved. */
            checkStops(system.readFromFile(this,"lines.txt") as ArrayList<Line>)
        else

            /* Downloads the data. */
            web.getStatus(this)
    }

    /**
     * Checks if the stops are already saved. */
    private fun checkStops(lines: ArrayList<Line>) {

        // Here the map is only required to be nonempty; whether it covers every line is left to
        // checkStopsIntegrity.
        if(File(filesDir,"stops.txt").exists()&&((system.readFromFile(this,"stops.txt") as
                HashMap<Int,ArrayList<Stop>>).size>0))

            /* Checks the stops data integrity. */
            checkStopsIntegrity(lines)
        else

            /* Downloads the data. */
            web.getStatus(this)
    }

    /**
     * Checks the stops data integrity. */
    private fun checkStopsIntegrity(lines: ArrayList<Line>) {

        /* Check if there are stops for the saved lines. */
        val map = system.readFromFile(this,"stops.txt") as HashMap<Int,ArrayList<Stop>>
        for(line in lines) {
            if (!map.containsKey(line.id)) {
                web.getStatus(this)
                return
            }
        }

        /* Checks if the circuits are already saved. */
        checkCircuits(lines)
    }

    /**
     * Checks if the circuits are already saved. */
    private fun checkCircuits(lines: ArrayList<Line>) {

        if(File(filesDir,"circuits.txt").exists()&&((system.readFromFile(this,
                        "circuits.txt") as HashMap<Int,ArrayList<Circuit>>).size>0))

            /* Checks the circuits data integrity. */
            checkCircuitsIntegrity(lines)
        else

            /* Downloads the data. */
            web.getStatus(this)
    }

    /**
     * Checks the circuits data integrity. */
    private fun checkCircuitsIntegrity(lines: ArrayList<Line>) {

        /* Check if there are circuits for the saved lines. */
        val map = system.readFromFile(this,"circuits.txt") as HashMap<Int,ArrayList<Circuit>>
        // This applies the same per-line coverage rule as for stops; only after both maps pass is
        // the saved data treated as complete.
        for(line in lines) {
            if (!map.containsKey(line.id)) {
                web.getStatus(this)
                return
            }
        }

        // This is reached only when all three files exist, are nonempty and cover every saved
        // line.
        startActivity(Intent(this,MainActivity::class.java))
        overridePendingTransition(R.anim.pull_right,R.anim.pull_right_semi)

        // Finishing removes the loading screen from the back stack, so back from MainActivity does
        // not return here.
        finish()
    }

    /* Web callback methods. */

    /**
     * To be called when the status is retrieved. */
    fun gotStatus(objects: JSONObject) {

        val array = objects.getJSONArray("payload")

        // Only the last_updated value of the first payload element is stored, and the lines
        // download starts after it.
        PDManager(this).status = array.getJSONObject(0).getLong("last_updated")

        /* Downloads the data. */
        web.getLines(this)
    }

    /**
     * To be called when the line is retrieved. */
    fun gotLines(objects: JSONObject) {

        val array = objects.getJSONArray("payload")

        // A retry after a failed request starts over, so what the failed download got is dropped.
        lines.clear()
        stops.clear()
        circuits.clear()

        for(i in 0 until array.length())
            lines.add(Line(array.getJSONObject(i)))

        /* Downloads the data. */
        for(line in lines)
            // One stops request is made per line; gotStop waits until the map has one entry per
            // line before moving on.
            web.getStop(this,line.id)
    }

    /**
     * To be called when the stops are retrieved. */
    fun gotStop(objects: JSONObject,line: Int) {

        val array = objects.getJSONArray("payload")

        val stops = ArrayList<Stop>()
        for(i in 0 until array.length())
            stops.add(Stop(array.getJSONObject(i)))

        // put replaces any earlier list for the same line, so a repeated response for one id does
        // not raise the count.
        this.stops.put(line,stops)

        /* Checks if all the stops are retrieved. */
        if(this.stops.size==lines.size)
            // With 3 lines, the circuit requests go out only once the third distinct line's stops
            // are stored; earlier responses just store their list.
            for(l in lines)

                /* Downloads the data. */
                web.getCircuit(this,l.id)
    }

    /**
     * To be called when the circuits are retrieved. */
    fun gotCircuit(objects: JSONObject,line: Int) {

        val array = objects.getJSONArray("payload")

        val circuits = ArrayList<Circuit>()
        for(i in 0 until array.length())
            circuits.add(Circuit(array.getJSONObject(i)))

        // As with stops, a repeated line id overwrites its entry, so onSave runs once the map has
        // one entry per line.
        this.circuits.put(line,circuits)

        /* Checks if all the circuits are retrieved. */
        if(this.circuits.size==lines.size)

            /* Proceeds with the saving. */
            onSave()
    }

    /* Data management methods. */

    /**
     * Saves the data to files. */
    private fun onSave() {

        /* Saves the data. */
        system.saveToFile(this,lines,"lines.txt")
        // All three files are written before checkLines reruns, because that check reads the data
        // back from disk rather than using these fields.
        system.saveToFile(this,stops,"stops.txt")
        system.saveToFile(this,circuits,"circuits.txt")

        /* Checks again the stored data. */
        checkLines()
    }

    /* Error handling methods. */

    /**
     * To be called if an error occurred. */
    fun onError() {

        /* Reference the parent view. */
        val view = window.decorView.findViewById<View>(android.R.id.content)

        /* Notifies the user. */
        val snack = Snackbar.make(view,getString(R.string.error_item_generic),Snackbar.LENGTH_INDEFINITE)

        snack.setActionTextColor(ContextCompat.getColor(this,R.color.orange_shade_1))

        // The snackbar is indefinite, so it stays until the user taps retry, which restarts from
        // the status request.
        snack.setAction(getString(R.string.loading_activity_again)) {

            web.getStatus(this)
            snack.dismiss()

        }.show()
    }
}

/* The end. */
