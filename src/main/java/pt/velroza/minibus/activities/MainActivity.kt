/*
 * Hosts the main screen: a ViewPager with a map tab and a schedule tab linked to a TabLayout, plus
 * a side drawer. The drawer entries either switch tabs or open PricesActivity and AboutActivity.
 * The location button checks the GPS provider and either shows an error snackbar or asks the map
 * fragment to show the location. onError picks the snackbar action by comparing the message text
 * with the GPS message.
 */
package pt.velroza.minibus.activities

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentActivity
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pt.velroza.minibus.R
import pt.velroza.minibus.adapters.TabsAdapter
import pt.velroza.minibus.fragments.MapFragment
import pt.velroza.minibus.fragments.ScheduleFragment

class MainActivity : FragmentActivity() {

    /* Activity event methods. */

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.main_activity)

        /* Sets the activity's views. */
        setViews()
    }

    /* View management methods. */

    /**
     * Sets the activity's views.
     */
    private fun setViews() {

        /* Creates an adapter to hold the tabs. */
        val adapter = TabsAdapter(supportFragmentManager)

        // The map must be added first, because the drawer selects tab 0 for it and the location
        // button casts page 0 to MapFragment.
        adapter.addFragment(MapFragment(),resources.getString(R.string.main_activity_map))

        adapter.addFragment(ScheduleFragment(),resources.getString(R.string.main_activity_schedules))

        findViewById<ViewPager>(R.id.view_pager).adapter = adapter
        // With only two pages, a limit of 2 keeps both alive, so switching tabs does not recreate
        // either fragment.
        findViewById<ViewPager>(R.id.view_pager).offscreenPageLimit= 2

        /* Set the views and connect both. */
        findViewById<TabLayout>(R.id.tab_layout).setTabTextColors(ContextCompat.getColor(this,
                R.color.grey_shade_2),ContextCompat.getColor(this,R.color.white))
        // setupWithViewPager builds the tabs from the pager's adapter and keeps the selected tab
        // and the shown page in sync.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(findViewById<ViewPager>(R.id.view_pager))

        findViewById<TextView>(R.id.map_text).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            // Index 0 is the map, matching the order the fragments were added; getTabAt returns
            // null for a missing index, hence the safe call.
            findViewById<TabLayout>(R.id.tab_layout).getTabAt(0)?.select()
        }

        findViewById<TextView>(R.id.schedule_text).setOnClickListener {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            // Index 1 is the schedule tab, the second fragment added.
            findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)?.select()
        }

        findViewById<TextView>(R.id.prices_text).setOnClickListener {
            startActivity(Intent(this,PricesActivity::class.java))
            overridePendingTransition(R.anim.pull_right,R.anim.pull_right_semi)
        }

        findViewById<TextView>(R.id.about_text).setOnClickListener {
            startActivity(Intent(this,AboutActivity::class.java))
            overridePendingTransition(R.anim.pull_right,R.anim.pull_right_semi)
        }

        // A single image both opens and closes the start-side drawer, depending on its current
        // state.
        findViewById<ImageView>(R.id.menu_image).setOnClickListener {

            /* Toggles the menu drawer. */
            val drawerLayout : DrawerLayout = findViewById(R.id.drawer_layout)
            if(drawerLayout.isDrawerOpen(Gravity.START))
                drawerLayout.closeDrawer(Gravity.START)
            else
                drawerLayout.openDrawer(Gravity.START)
        }

        findViewById<ImageView>(R.id.location_image).setOnClickListener {

            /* Checks if the user has the GPS turned on. */
            val locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // When GPS is off, the message passed is the GPS string, which onError recognises in
            // order to offer the settings shortcut.
            if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
                onError(getString(R.string.main_activity_gps),getString(R.string.main_activity_turn))
            else {

                /* Gets the map fragment. */
                val adapter: TabsAdapter = findViewById<ViewPager>(R.id.view_pager).adapter as TabsAdapter

                /* Triggers the location bubble. */
                (adapter.getItem(0) as MapFragment).setLocation(true)
            }
        }
    }

    /* Error handling methods. */

    /**
     * To be called if an error occurred. */
    fun onError(error: String, action: String) {

        /* Reference the parent view. */
        val view = window.decorView.findViewById<View>(android.R.id.content)

        /* Notifies the user. */
        val snack = Snackbar.make(view,error,Snackbar.LENGTH_INDEFINITE)

        snack.setActionTextColor(ContextCompat.getColor(this,R.color.orange_shade_1))

        // The action is chosen by comparing message text, so only the exact main_activity_gps
        // string gets the settings shortcut; any other message only dismisses.
        if(error==getString(R.string.main_activity_gps))
            snack.setAction(action) {

                snack.dismiss()
                // This opens the system location settings so the user can enable the provider and
                // then press the location button again.
                startActivity(Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))

            }.show()
        else
            snack.setAction(action) {
                snack.dismiss()
            }.show()
    }
}

/*The end. */
