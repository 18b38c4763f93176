/*
 * Hosts two tabs, recent statuses then saved statuses, in a ViewPager linked to a TabLayout. The
 * banner id is set in onCreate, before the view exists, and the pager is filled once the view has
 * been created.
 */
package com.belleren.capp.status

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.belleren.capp.BaseFragment
import com.belleren.capp.R

class StatusSaveFragment : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerId = getString(R.string.fb_status_banner)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_status_saver, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The child fragment manager is used because the tab pages are nested inside this fragment
        // and so follow its lifecycle.
        val viewPagerAdapter = ViewPagerAdapter(childFragmentManager)
        viewPagerAdapter.add_fragments(
            RecentStatusFragment(),
            getString(R.string.tab_recent_status)
        )
        viewPagerAdapter.add_fragments(
            SavedStatusFragment(),
            getString(R.string.tab_saved_status)
        )
        requireView().findViewById<ViewPager>(R.id.viewPager).adapter = viewPagerAdapter
        // setupWithViewPager builds the tabs from the adapter, so the tab order and titles are the
        // ones passed to add_fragments above.
        requireView().findViewById<TabLayout>(R.id.tabLayout)
            .setupWithViewPager(requireView().findViewById<ViewPager>(R.id.viewPager))
    }

}
