/*
 * Robolectric tests of navigation inside MainActivity. They check that each bottom tab keeps its
 * own back stack across tab switches, that the screen is not rebuilt on pause and resume, that
 * values from remote config are saved to prefs and their flag opens the clone screen first, and
 * that each main menu button reaches its destination.
 */
package com.belleren.capp

import android.widget.Button
import com.belleren.capp.TestApp.nav
import com.belleren.capp.TestApp.prefs
import com.belleren.capp.TestApp.selectTab
import com.belleren.capp.TestApp.showMainMenu
import com.belleren.capp.TestApp.shown
import com.belleren.capp.TestApp.start
import com.belleren.capp.clone.CloneMessengerFragment
import com.belleren.capp.clone.MainFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    @Test
    fun eachTabKeepsItsBackStack() {
        val main = start()
        showMainMenu(main)
        main.findViewById<Button>(R.id.direct_chat).performClick()
        TestApp.idle()
        assertEquals(R.id.directChatFragment, nav(main).currentDestination!!.id)

        selectTab(main, R.id.nav_settings)
        assertEquals(R.id.settingsFragment, nav(main).currentDestination!!.id)
        assertTrue(shown(main) is SettingsFragment)

        // Back on the first tab, its host still shows the direct chat opened before the switch, so
        // that tab's stack survived.
        selectTab(main, R.id.nav_clone_messenger)
        assertEquals(R.id.directChatFragment, nav(main).currentDestination!!.id)
        assertTrue(main.onSupportNavigateUp())
        TestApp.idle()
        assertEquals(R.id.mainFragment, nav(main).currentDestination!!.id)

        // Coming back to the app, from the chat app say, leaves the screen as it was.
        main.findViewById<Button>(R.id.direct_chat).performClick()
        TestApp.idle()
        val screen = shown(main).requireView()
        TestApp.controller.pause().resume()
        TestApp.idle()
        // assertSame shows that the fragment's view was kept, and not rebuilt, across pause and
        // resume.
        assertSame(screen, shown(main).requireView())
    }

    @Test
    fun remoteConfigValuesAreSavedAndTheFlagChoosesTheScreen() {
        val main = start()
        // At start the remote config values are written to prefs. The true show_clone_messenger_7
        // flag makes the clone screen appear first.
        assertTrue(prefs().getBoolean("show_clone_messenger_7", false))
        assertEquals("https://web.whatsapp.com/\ud83c\udf10/en", prefs().getString(WHATS_URL, null))
        assertTrue(prefs().getString(WHATS_USER_AGENT, null)!!.startsWith("Mozilla/5.0"))
        assertTrue(shown(main) is CloneMessengerFragment)

        showMainMenu(main)
        assertEquals(R.id.mainFragment, nav(main).currentDestination!!.id)
        assertTrue(shown(main) is MainFragment)
    }

    @Test
    fun mainMenuButtonsOpenTheirScreens() {
        val main = start()
        showMainMenu(main)
        for ((button, destination) in listOf(
            R.id.direct_chat to R.id.directChatFragment,
            R.id.status_btn to R.id.statusSaveFragment,
            R.id.saved_status to R.id.statusSaveFragment,
            R.id.settings_btn to R.id.settingsFragment,
        )) {
            main.findViewById<Button>(button).performClick()
            TestApp.idle()
            assertEquals(destination, nav(main).currentDestination!!.id)
            // Going up returns to the main menu, so each button is pressed from the same screen.
            nav(main).navigateUp()
            TestApp.idle()
        }
    }
}
