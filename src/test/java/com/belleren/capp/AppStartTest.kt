/*
 * Robolectric tests of the app's start. The first test checks that the splash activity hands over
 * to MainActivity, and that MainActivity's bottom navigation carries the four tab ids in this
 * order, with the clone messenger graph's host and fragment shown first. The second test checks
 * that recreating the activity leaves the ads SDK's static listener list the same size, so a
 * recreated activity must not leave its old listener behind.
 */
package com.belleren.capp

import android.content.Intent
import android.os.Looper
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.belleren.capp.clone.CloneMessengerFragment
import com.unity3d.ads.UnityAds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashHandsOverToMainWithOneTabPerGraph() {
        TestApp.startProcess()
        // setup() drives the splash through create, start and resume, so any activity it starts is
        // recorded by its shadow.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Idling runs work posted during setup before the menu and the tab host are read.
        shadowOf(Looper.getMainLooper()).idle()
        val menu = main.findViewById<BottomNavigationView>(R.id.bottom_nav).menu
        assertEquals(
            listOf(R.id.nav_clone_messenger, R.id.nav_direct_chat, R.id.nav_save_status, R.id.nav_settings),
            (0 until menu.size()).map { menu.getItem(it).itemId })
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_container) as NavHostFragment
        assertEquals(R.id.nav_clone_messenger, host.navController.graph.id)
        assertTrue(TestApp.shown(main) is CloneMessengerFragment)
    }

    @Test
    fun recreationLeavesNoAdListenerOfTheOldActivity() {
        // The list object is fetched once by reflection and read again after recreation, so the
        // size difference counts listeners that were added and never removed.
        val listeners = UnityAds::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as List<*>
        TestApp.start()
        val registered = listeners.size
        TestApp.controller.recreate()
        TestApp.idle()
        assertEquals(registered, listeners.size)
    }
}
