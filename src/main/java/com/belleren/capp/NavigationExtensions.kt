package com.belleren.capp

import android.content.Intent
import android.util.SparseArray
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives each graph its own NavHostFragment in containerId, one per tab, so that every tab keeps
 * its own back stack. The selected tab's host is attached and the others are detached. The
 * returned LiveData holds the selected tab's NavController. Menu item ids must equal the graphs'
 * ids. Call it again after recreation: the hosts are found again by their tags.
 */
fun BottomNavigationView.setupWithNavController(
    navGraphIds: List<Int>,
    fragmentManager: FragmentManager,
    containerId: Int,
    intent: Intent
): LiveData<NavController> {
    val selectedNavController = MutableLiveData<NavController>()
    val graphIdToTag = SparseArray<String>()

    navGraphIds.forEachIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        val navHostFragment = fragmentManager.findFragmentByTag(tag) as NavHostFragment?
            ?: NavHostFragment.create(navGraphId).also {
                fragmentManager.beginTransaction().add(containerId, it, tag).commitNow()
            }
        val graphId = navHostFragment.navController.graph.id
        graphIdToTag.put(graphId, tag)
        // A deep link selects the tab whose graph holds it.
        if (navHostFragment.navController.handleDeepLink(intent)) selectedItemId = graphId
    }

    fun select(tag: String) {
        val selected = fragmentManager.findFragmentByTag(tag) as NavHostFragment
        val transaction = fragmentManager.beginTransaction()
        for (i in 0 until graphIdToTag.size()) {
            val other = graphIdToTag.valueAt(i)
            if (other != tag) transaction.detach(fragmentManager.findFragmentByTag(other)!!)
        }
        transaction.attach(selected).setPrimaryNavigationFragment(selected).setReorderingAllowed(true)
            .commitNow()
        selectedNavController.value = selected.navController
    }

    select(graphIdToTag[selectedItemId])
    setOnItemSelectedListener { item ->
        if (fragmentManager.isStateSaved) return@setOnItemSelectedListener false
        select(graphIdToTag[item.itemId])
        true
    }
    return selectedNavController
}
