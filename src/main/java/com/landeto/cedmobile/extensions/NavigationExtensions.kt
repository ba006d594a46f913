package com.landeto.cedmobile.extensions

import android.content.Intent
import android.util.SparseArray
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * Gives each tab of the bottom navigation its own NavHostFragment and back stack, one per
 * navigation graph. The menu item ids must equal the graph ids. The returned LiveData holds the
 * NavController of the selected tab.
 */
fun BottomNavigationView.setupWithNavController(
        navGraphIds: List<Int>,
        fragmentManager: FragmentManager,
        containerId: Int,
        intent: Intent
): LiveData<NavController> {
    val graphIdToTag = SparseArray<String>()
    val selectedNavController = MutableLiveData<NavController>()
    // This stays 0 only when navGraphIds is empty.
    var firstGraphId = 0

    // Tags follow the list position, so after recreation the same tag finds the same host as long
    // as the order is unchanged.
    navGraphIds.forEachIndexed { index, navGraphId ->
        val tag = "bottomNavigation#$index"
        val navHostFragment = obtainNavHostFragment(fragmentManager, tag, navGraphId, containerId)
        // Keyed by the graph's own id, which must equal a menu item id for selection to find the
        // host.
        val graphId = navHostFragment.navController.graph.id
        if (index == 0) firstGraphId = graphId
        graphIdToTag.put(graphId, tag)
        // A deep link in the launching intent selects the tab whose graph handles it.
        if (navHostFragment.navController.handleDeepLink(intent) && selectedItemId != graphId) {
            selectedItemId = graphId
        }
        val transaction = fragmentManager.beginTransaction()
        // Only the selected tab's host stays attached and becomes the primary navigation fragment,
        // which receives back handling.
        if (selectedItemId == graphId) {
            selectedNavController.value = navHostFragment.navController
            transaction.attach(navHostFragment).setPrimaryNavigationFragment(navHostFragment)
        } else {
            transaction.detach(navHostFragment)
        }
        // Committed at once, so every host is in place before the listeners below are set.
        transaction.commitNow()
    }

    // Read after the loop, because a deep link may have changed selectedItemId.
    var selectedTag = graphIdToTag[selectedItemId]
    val firstTag = graphIdToTag[firstGraphId]

    setOnNavigationItemSelectedListener { item ->
        val newTag = graphIdToTag[item.itemId]
        // False leaves the selection as it is. A transaction after the state is saved would throw,
        // an unknown item has no host, and the current tab needs no change.
        if (fragmentManager.isStateSaved || newTag == null || newTag == selectedTag) {
            false
        } else {
            // Leaving a second tab first returns to the first one, so back from any tab ends there.
            fragmentManager.popBackStack(firstTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            val selectedFragment = fragmentManager.findFragmentByTag(newTag) as NavHostFragment
            // Selecting the first tab needs only the pop above, which reverses the detach and
            // attach. Naming the entry firstTag lets that pop, and the back button, remove it.
            if (newTag != firstTag) {
                fragmentManager.beginTransaction()
                        .detach(fragmentManager.findFragmentByTag(firstTag)!!)
                        .attach(selectedFragment)
                        .setPrimaryNavigationFragment(selectedFragment)
                        .addToBackStack(firstTag)
                        .setReorderingAllowed(true)
                        .commit()
            }
            selectedTag = newTag
            selectedNavController.value = selectedFragment.navController
            true
        }
    }

    // Selecting the current tab again returns it to its start destination.
    setOnNavigationItemReselectedListener { item ->
        val navController = (fragmentManager.findFragmentByTag(graphIdToTag[item.itemId]) as NavHostFragment).navController
        // False keeps the start destination itself on the stack.
        navController.popBackStack(navController.graph.startDestination, false)
    }

    // Back from another tab pops to the first one: keep the selection in step with it.
    fragmentManager.addOnBackStackChangedListener {
        // Setting selectedItemId runs the selection listener, which updates selectedTag and the
        // LiveData.
        if (selectedTag != firstTag && fragmentManager.backStackEntryCount == 0) {
            selectedItemId = firstGraphId
        }
    }
    return selectedNavController
}

private fun obtainNavHostFragment(
        fragmentManager: FragmentManager,
        tag: String,
        navGraphId: Int,
        containerId: Int
): NavHostFragment {
    // After a recreation the fragment manager already holds the host.
    (fragmentManager.findFragmentByTag(tag) as NavHostFragment?)?.let { return it }
    val navHostFragment = NavHostFragment.create(navGraphId)
    // Committed now so that the host's navController and graph are ready when the caller reads
    // them.
    fragmentManager.beginTransaction().add(containerId, navHostFragment, tag).commitNow()
    return navHostFragment
}
