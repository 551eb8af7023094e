package pt.velroza.minibus

import android.support.design.widget.TabLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does: LoadingActivity, the launcher, downloads the town from the web API
 * stand-in and hands over to MainActivity, whose tabs and schedule list are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val main = launch()
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        println("Tabs: " + (0 until tabs.tabCount).joinToString(" | ") { tabs.getTabAt(it)!!.text.toString() })
        val list = main.findViewById<ListView>(R.id.lines_list)
        for (i in 0 until list.count) {
            val row = list.adapter.getView(i, null, list)
            println("Line: " + listOf(R.id.title_text, R.id.description_text, R.id.buses_text, R.id.stops_text,
                    R.id.schedule_text).joinToString(" | ") { row.findViewById<TextView>(it).text })
        }
    }
}
