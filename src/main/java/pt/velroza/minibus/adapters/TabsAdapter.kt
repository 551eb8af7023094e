/*
 * Serves a pager's pages from two parallel lists filled by addFragment, so position n yields the
 * nth fragment added and its title.
 */
package pt.velroza.minibus.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

class TabsAdapter(manager: FragmentManager) : FragmentPagerAdapter(manager) {

    private val fragments: MutableList<Fragment> = mutableListOf()
    private val titles: MutableList<String> = mutableListOf()

    /**
     * Appending to both lists together keeps fragment and title indices aligned.
     */
    fun addFragment(fragment: Fragment,
                    title: String) {
        this.fragments.add(fragment)
        this.titles.add(title)
    }

    override fun getItem(position: Int) : Fragment {
        return this.fragments[position]
    }

    override fun getCount(): Int {
        return this.fragments.size
    }

    override fun getPageTitle(position: Int): CharSequence {
        return this.titles[position]
    }
}
