/*
 * Checks the drawer and the plain info screens. The menu icon toggles the drawer, and its entries
 * pick a tab and close it or open Prices and About. Each of Prices, About and Disclaimer shows its
 * text once and finishes when its back image is tapped.
 */
package pt.velroza.minibus

import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.support.design.widget.TabLayout
import android.support.v4.widget.DrawerLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import pt.velroza.minibus.activities.AboutActivity
import pt.velroza.minibus.activities.DisclaimerActivity
import pt.velroza.minibus.activities.PricesActivity

@RunWith(RobolectricTestRunner::class)
class InfoScreensTest {

    @Test
    fun drawerSwitchesTabsAndOpensPricesAndAbout() {
        val main = launch()
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        val tabs = main.findViewById<TabLayout>(R.id.tab_layout)
        // This is the entries' common parent, so each entry id is looked up inside the drawer.
        val entries = main.findViewById<View>(R.id.map_text).parent as View

        main.findViewById<View>(R.id.menu_image).performClick(); settle(main)
        assertTrue(drawer.isDrawerOpen(Gravity.START))
        main.findViewById<View>(R.id.menu_image).performClick(); settle(main)
        assertFalse(drawer.isDrawerOpen(Gravity.START))

        // Schedule comes first and map second, so the selected tab really changes both times: from
        // 0 to 1, then back to 0.
        for ((entry, tab) in listOf(R.id.schedule_text to 1, R.id.map_text to 0)) {
            drawer.openDrawer(Gravity.START); settle(main)
            entries.findViewById<View>(entry).performClick(); settle(main)
            assertFalse(drawer.isDrawerOpen(Gravity.START))
            assertEquals(tab, tabs.selectedTabPosition)
        }

        main.findViewById<View>(R.id.prices_text).performClick()
        // open fails unless the click has just started exactly this activity class.
        open(main, PricesActivity::class.java)
        main.findViewById<View>(R.id.about_text).performClick()
        open(main, AboutActivity::class.java)
    }

    @Test
    fun aboutShowsVersionAndOpensDisclaimer() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // This is the version name and code as the About screen formats them.
        assertEquals("Version 1.1.5 (23)", about.findViewById<TextView>(R.id.version_text).text.toString())

        about.findViewById<View>(R.id.disclaimer_layout).performClick()
        open(about, DisclaimerActivity::class.java)

        about.findViewById<View>(R.id.back_image).performClick()
        assertTrue(about.isFinishing)
    }

    @Test
    fun pricesAndDisclaimerShowTheirTextAndGoBack() {
        for ((type, text) in listOf(PricesActivity::class.java to R.string.prices_activity_text,
                DisclaimerActivity::class.java to R.string.disclaimer_activity_text)) {
            val screen = Robolectric.buildActivity(type).setup().get()
            val shown = ArrayList<View>()
            // Exactly one view in the window must show the whole string.
            screen.window.decorView.findViewsWithText(shown, screen.getString(text), View.FIND_VIEWS_WITH_TEXT)
            assertEquals(1, shown.size)

            screen.findViewById<View>(R.id.back_image).performClick()
            assertTrue(screen.isFinishing)
        }
    }
}
