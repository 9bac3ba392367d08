/*
 * Supplies the fragments and tab titles for a pager. Index 0 is SensorFragment titled sensors,
 * index 1 is SlideshowFragment titled control, and any other index is ToolsFragment titled maps.
 * getItem builds a new fragment instance on every call.
 */
package com.eltevia.railway.ui.adapter

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.eltevia.railway.R
import com.eltevia.railway.ui.fragment.SensorFragment
import com.eltevia.railway.ui.fragment.slideshow.SlideshowFragment
import com.eltevia.railway.ui.fragment.tools.ToolsFragment

class DeviceDetailAdapter(_fm: FragmentManager, _behavior: Int, _context: Context) : FragmentPagerAdapter(_fm, _behavior) {

    /**
     * The page count is taken from the same argument that is passed to FragmentPagerAdapter as its
     * behavior flag.
     */
    private val numTabs = _behavior
    private val context = _context

    override fun getPageTitle(position: Int): CharSequence? {
        when (position) {
            0 -> return context.resources.getString(R.string.sensors)
            1 -> return context.resources.getString(R.string.control)
            else -> return context.resources.getString(R.string.maps)
        }
    }

    override fun getItem(position: Int): Fragment {
        when (position) {
            0 -> return SensorFragment()
            1 -> return SlideshowFragment()
            else -> return ToolsFragment()
        }
    }

    override fun getCount(): Int {
        return numTabs
    }
}
